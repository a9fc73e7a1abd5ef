/*
 * Reads column what from the newest device_log row of a serial and turns it into display text in
 * rezult. rssi is copied as text. time and the sentserver columns become an age through
 * timefromlast, with 0 shown as --. Any other column is read as a number: -127 becomes Обрыв,
 * humidity is cut to a whole number, and the rest get one decimal. If there is no row, rezult
 * keeps the caller's default.
 */
package pro.daltatro.daltatro_avto_n_demo

import java.text.DecimalFormat
import kotlin.jvm.internal.Ref

internal fun MainActivity.readParametr(
    what: String,
    s_serial: String,
    rezult: Ref.ObjectRef<String>
) {
    val db = dbHelper!!.readableDatabase
    val cursor = db.rawQuery(
        "SELECT " + what + " FROM device_log WHERE serial = ? " +
            "order by time DESC LIMIT 1", arrayOf(s_serial)
    )
    if (cursor.moveToFirst()) {
        when (what) {
            "rssi" -> rezult.element = cursor.getString(0)
            else -> if (what == "time" || what.contains("sentserver")) {
                if (cursor.getLong(0) == 0L) {
                    rezult.element = "--"
                } else {
                    rezult.element = timefromlast(cursor.getLong(0))
                }
            } else {
                val adjust = cursor.getFloat(0)
                // -127 is stored when the sensor line is broken
                if (adjust == -127f) {
                    rezult.element = "Обрыв"
                } else {
                    if (what == "humidity") {
                        rezult.element = adjust.toInt().toString()
                    } else {
                        // Gives one decimal with a dot in every locale. For example 23.46 becomes
                        // 23.5, and a comma-decimal locale's 23,5 is also turned into 23.5.
                        rezult.element =
                            DecimalFormat("#0.0").format(adjust).replace(",".toRegex(), ".")
                    }
                }
            }
        }
    }
    cursor.close()
}
