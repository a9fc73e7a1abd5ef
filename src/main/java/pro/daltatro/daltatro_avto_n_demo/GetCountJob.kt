/*
 * Counts the rows of table from that carry this serial and stores the count as text in rezult. The
 * table name is pasted into the SQL and the serial is bound as a parameter.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.Ref

internal fun MainActivity.readCount(from: String, s_serial: String, rezult: Ref.ObjectRef<String>) {
    val db: SQLiteDatabase = dbHelper!!.readableDatabase
    val cursor = db.rawQuery("SELECT COUNT(*) FROM $from WHERE serial = ?", arrayOf(s_serial))
    if (cursor.moveToFirst()) {
        cursor.moveToFirst()
        rezult.element = cursor.getInt(0).toString()
        cursor.close()
    }
}
