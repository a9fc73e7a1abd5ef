/*
 * Takes the largest value of column what in device_log for a serial. When that value is positive,
 * it stores its age text from timefromlast in result. Otherwise result keeps its earlier value.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

internal fun MainActivity.readLastTimeSent(
    what: String,
    s_serial: String,
    result: Ref.ObjectRef<String>
) {
    val db: SQLiteDatabase = dbHelper!!.readableDatabase
    val cursor = db.rawQuery(
        "SELECT MAX(" + what + ") FROM device_log WHERE serial = ?",
        arrayOf(s_serial)
    )
    if (cursor.moveToFirst()) {
        val last = cursor.getLong(0)
        if (last > 0) {
            result.element = timefromlast(last)
        }
    }
    cursor.close()
}
