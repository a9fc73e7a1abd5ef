/*
 * Builds a list of display strings for one device serial. It reads the device row and the newest
 * log row from SQLite, formats the values, and adds the results of helper lookups that run on
 * Dispatchers.Default. Indices 0–4 are always added. Values from index 5 onward are added only
 * when need_update is true.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

@Suppress("UNUSED_VARIABLE")
suspend fun getLastData(scope: CoroutineScope, service: main_Service, s_serial: String,
                        db_read: SQLiteDatabase, need_update: Boolean): ArrayList<String>
{
    val list = ArrayList<String>()
    var allfine: Int? = null; var s_temperature: String? = null; var s_humidity: String? = null
    var rssi: Int? = null; var f_voltage: Float? = null; var s_voltage: String? = null
    var s_time: String; var humidity: Float? = null; var f_temperature: Float? = null
    var time: Long? = null

    var isrs485 = false

    val sLastData = "SELECT * from device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
    val sDevice = "SELECT * FROM devices WHERE serial = ?"

    val cDevice: Cursor = db_read.rawQuery(sDevice, arrayOf(s_serial))
    // With no device row, allfine stays null, so index 3 becomes the text "null", and isrs485
    // stays false.
    if (cDevice.moveToFirst()) {
        allfine = cDevice.getInt(cDevice.getColumnIndex(DBHelper.KEY_ALLFINE))
        val model = cDevice.getString(cDevice.getColumnIndex(DBHelper.KEY_MODEL))
        isrs485 = model == "rs485"
    }
    cDevice.close()

    val cLastData: Cursor = db_read.rawQuery(sLastData, arrayOf(s_serial))
    if (cLastData.moveToFirst()) {
        rssi = cLastData.getInt(cLastData.getColumnIndex(DBHelper.KEY_RSSI))
        f_voltage = cLastData.getFloat(cLastData.getColumnIndex(DBHelper.KEY_VOLTAGE))
        // For example, 12.34 formats as "12.3". The comma replacement forces a dot in locales that
        // use a comma as the decimal separator.
        s_voltage = DecimalFormat("#0.0").format(f_voltage).replace(",", ".")
        time = cLastData.getLong(cLastData.getColumnIndex(DBHelper.KEY_TIME))
        // For rs485 models, humidity is read as raw text and no temperature is read from the log.
        if (isrs485) {
            s_temperature = "Обрыв"
            s_humidity = cLastData.getString(cLastData.getColumnIndex(DBHelper.KEY_HUMIDITY))
        } else {
            f_temperature = cLastData.getFloat(cLastData.getColumnIndex(DBHelper.KEY_TEMPERATURE))
            humidity = cLastData.getFloat(cLastData.getColumnIndex(DBHelper.KEY_HUMIDITY))
            // A stored value of exactly -127 is shown as the text "Обрыв" instead of a number.
            // Humidity is truncated, so 55.9 becomes "55".
            s_temperature =
                if (f_temperature == -127f) "Обрыв"
                else DecimalFormat("#0.0").format(f_temperature).replace(",", ".")
            s_humidity = if (humidity == -127f) "Обрыв" else humidity.toInt().toString()
        }
    }
    cLastData.close()


    // Both lookups run concurrently. Awaiting s1 before s2 keeps their results at indices 0 and 1
    // whichever finishes first.
    val s1 = scope.async(Dispatchers.Default) { getLastSentServer(service, s_serial, db_read) }
    val s2 = scope.async(Dispatchers.Default) { getLastSentServer2(service, s_serial, db_read) }

    list.add(s1.await()) // на 0 месте
    list.add(s2.await()) // на 1 месте
    s_time = "--"
    if (time != null)
        s_time = time.let { service.timefromlast(it) }
    list.add(s_time) //на 2 месте время прошедшее с последней отправки данных
    list.add(allfine.toString()) // на 3 месте статус
    list.add("no") //на 4 месте метка "no"

    if (need_update) {

        list.add(if (rssi != null) rssi.toString() else "--") // на 5 на сигнал
        list.add(if (f_voltage != null) s_voltage!! else "--") // на 6 на напря
        if (isrs485)
            // For rs485 devices, this slot holds the result of number_of_devices instead of a
            // temperature reading.
            s_temperature = service.number_of_devices(s_serial, db_read)
        else {
            if (f_temperature == null) s_temperature = "--"
        }
        if (s_temperature!=null) {
            list.add(s_temperature)
        }
        if (if (isrs485) s_humidity == null else humidity == null) s_humidity = "--"
        if (s_humidity!=null) {
            list.add(s_humidity)
        }  //на 8 влажность
        // isrs485 is wrapped in a new Ref.BooleanRef for getCountForLog, and the result is awaited
        // at once.
        val s_count = scope.async(Dispatchers.Default) { getCountForLog(service, s_serial, Ref.BooleanRef().also { it.element = isrs485 }, db_read) }
        list.add(s_count.await()) // 9
    }

    return list
}
