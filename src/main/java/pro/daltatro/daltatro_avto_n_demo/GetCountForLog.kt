/*
 * Returns get_count for the serial, using the radio log table when bRs485 is set and the plain log
 * table otherwise.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

suspend fun getCountForLog(
    service: main_Service,
    serial: String,
    bRs485: Ref.BooleanRef,
    db: SQLiteDatabase,
): String {
    val logTable = if (bRs485.element) "device_radio_log" else "device_log"
    return service.get_count(serial, logTable, db)
}
