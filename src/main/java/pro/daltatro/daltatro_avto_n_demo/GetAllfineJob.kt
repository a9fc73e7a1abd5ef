/*
 * Reads the allfine value of the device with this serial from the devices table into rezult. If no
 * row matches, rezult keeps whatever value it already held.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

internal fun MainActivity.readAllfine(s_serial: String, rezult: Ref.IntRef) {
    val db: SQLiteDatabase = dbHelper!!.readableDatabase
    val cursor = db.rawQuery("SELECT allfine FROM devices WHERE serial = ?", arrayOf(s_serial))
    if (cursor.moveToFirst()) {
        cursor.moveToFirst()
        rezult.element = cursor.getInt(0)
    }
    cursor.close()
}
