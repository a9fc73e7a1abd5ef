package pro.daltatro.daltatro_avto_n_demo

import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class main_Service : Service() {

    val device_writing: MutableList<String> = mutableListOf()              // список приборов пишущихся в БД в данный момент

    var notificationManager: NotificationManager? = null


    inner class HttpResponseThread : Thread() {
        private var serial: String? = null
        private val appSettings: SharedPreferences = this@main_Service.getSharedPreferences("mysettings", MODE_PRIVATE)
        private var intent: Intent = Intent()
        private var device_is_rs485 = false

        // сохранение данных в базу
        private fun putData(content: String) {

    // отключаем отображение элементов во ФРагменте
    intent.putExtra("startconn", "")
    // The same Intent object is reused for every broadcast. Extras set here stay until
    // overwritten, so each later broadcast resets need_update and need_count explicitly.
    intent.putExtra("need_update", "no")
    intent.putExtra("need_count", "no")
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    //если сообщение в формате JSON и начинается с {
    if (content.startsWith("{")) {
        try {
            val jObject = JSONObject(content)
            var s_serial: String
            val model: String
            var name: String
            var s_server_time : Long
            var time: Long
            var temp: Double
            var humid: Double
            var voltage: Double
            var rssi: Int
            var firmware: String
            var measure_interval: Int
            var send_interval: Int
            val comment: String

            s_serial = jObject.getString("serial")
            model = jObject.getString("sensor_type")
            s_server_time = System.currentTimeMillis()

            // если устройство RS485
            if (device_is_rs485) {
                // Marks the serial as being written to the database until all its records are
                // stored. It is removed after putDataRs485 returns.
                device_writing.add(s_serial)
                // Each device has its own preferences file, named "mysettings" followed by its
                // base id.
                val settings = this@main_Service.getSharedPreferences("mysettings" + read_base_id(s_serial, db_w), MODE_PRIVATE)
                val id_base = get_last_ids(db_w).toMutableList()
                name = jObject.getString("device_name")
                firmware = jObject.getString("fw")
                var values = ContentValues()
                values.put(DBHelper.KEY_NAME, name)
                db_w.updateWithOnConflict(
                    DBHelper.TABLE_DEVICES,
                    values,
                    DBHelper.KEY_SERIAL + "=?",
                    arrayOf(s_serial),
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // cначала пишем данные по устройству в DEVICE_LOG
                rssi = jObject.getInt("rssi")
                voltage = jObject.getDouble("voltage")
                // The raw value is divided by 1000: 3300 is stored as 3.3.
                voltage /= 1000.0
                // A zero reading is replaced by the last voltage stored for this serial, so a zero
                // doesn't enter the log.
                if (voltage == 0.0) {
                    voltage = getLastVoltage(s_serial, db_w)
                }
                time = s_server_time

                // DEVICE_LOG gets a row only if none exists for this serial and time. Time is the
                // server clock in milliseconds, so duplicates are skipped only within the same
                // millisecond.
                val cursorJSA: Cursor = db_w.rawQuery(
                    "SELECT time from device_log WHERE serial = ? AND time  = ?",
                    arrayOf(s_serial, time.toString())
                )
                if (!cursorJSA.moveToFirst()) {
                    values = ContentValues()
                    values.put(DBHelper.KEY_SERIAL, s_serial)
                    values.put(DBHelper.KEY_TIME, time)
                    values.put(DBHelper.KEY_MODEL, model)
                    values.put(DBHelper.KEY_HUMIDITY, firmware)
                    values.put(DBHelper.KEY_VOLTAGE, voltage)
                    values.put(DBHelper.KEY_RSSI, rssi)
                    values.put(DBHelper.KEY_SENTSERVER, s_server_time)
                    values.put(DBHelper.KEY_SENTSERVER2, s_server_time)
                    db_w.insert(DBHelper.TABLE_DEVICE_LOG, null, values)

                    // The firmware preference is updated only when a new DEVICE_LOG row was
                    // inserted.
                    val prefEditor = settings.edit()
                    prefEditor.putString("device_firmware", firmware)
                    prefEditor.apply()
                }
                cursorJSA.close()

                // затем по радиоудлинителям
                val array = jObject.getJSONArray("data")
                var j = 0
                val length = array.length()
                while (j < length) {
                    val jArray_rdu = array.getJSONArray(j)

                    var s_serial_rdu: String = jArray_rdu.getString(1)
                    // Record times arrive in seconds and are stored in milliseconds: 1000 becomes
                    // 1000000.
                    val set_time = jArray_rdu.getLong(0) * 1000
                    temp = jArray_rdu.getDouble(2)
                    humid = jArray_rdu.getDouble(3)
                    rssi = jArray_rdu.getInt(4)
                    voltage = jArray_rdu.getDouble(5)

                    voltage /= 1000.0

                    // Out-of-range temperatures are stored as -10000.0 instead of being dropped,
                    // so the row is still written.
                    if (temp < -100 || temp > 250) temp = -10000.0
                    // A humidity of exactly 156 is treated the same as a value outside 0..100.
                    if (humid == 156.0 || humid < 0 || humid > 100) {
                        humid = -10000.0
                    }

                    values = ContentValues()
                    values.put(DBHelper.KEY_SERIAL, s_serial)
                    values.put(DBHelper.KEY_SERIAL_RADIO, s_serial_rdu)
                    values.put(DBHelper.KEY_TIME, set_time)
                    // Links each radio-extender row to the DEVICE_LOG row written above with the
                    // same time.
                    values.put(DBHelper.KEY_PARENT_TIME, time)
                    values.put(DBHelper.KEY_TEMPERATURE, temp)
                    values.put(DBHelper.KEY_HUMIDITY, humid)
                    values.put(DBHelper.KEY_VOLTAGE, voltage)
                    values.put(DBHelper.KEY_RSSI, rssi)
                    values.put(DBHelper.KEY_SENTSERVER, set_time)
                    values.put(DBHelper.KEY_SENTSERVER2, set_time)
                    db_w.insert(DBHelper.TABLE_DEVICE_RADIO_LOG, null, values)

                    //обновляем количество загруженного
                    if (array.length() != 1) {
                        if (j == 0) {
                            intent.putExtra("need_count", "yes")
                            intent.putExtra("need_update", "no")
                            intent.putExtra("current_count", "0")
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
                        // Progress is sent only when the integer percentage is a multiple of 5.
                        // With 40 records, j = 1 gives 2 * 100 / 40 = 5, which is sent; j = 0
                        // gives 100 / 40 = 2, which is not. That is why j == 0 sends "0"
                        // separately.
                        if ((j + 1) * 100 / array.length() % 5 == 0) {
                            val current_count = ((j + 1) * 100 / array.length()).toString()
                            intent.putExtra("need_count", "yes")
                            intent.putExtra("need_update", "no")
                            intent.putExtra("current_count", current_count)
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
                    } else {
                        intent.putExtra("need_update", "yes")
                        intent.putExtra("need_count", "no")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    }
                    j++
                }

                // затем обрабатываем данные по датчикам
                val array_sensors = jObject.getJSONArray("sensors")
                val ref = Ref.BooleanRef()
                // BooleanRef starts as false.
                putDataRs485(array_sensors, this, id_base, s_serial, this@main_Service, s_server_time, name, settings, ref)
                this@main_Service.device_writing.remove(s_serial)
            }
            else {  // если устройство Daltatro
                // Daltatro data is written only when chek_serial accepts the serial. Otherwise the
                // message causes no database or preference changes.
                if (this@main_Service.chek_serial(s_serial, db_w)) {
                    // Marked as being written until putDataRecords returns.
                    device_writing.add(s_serial)
                    val settings =
                        this@main_Service.getSharedPreferences("mysettings" + read_base_id(s_serial, db_w), MODE_PRIVATE)
                    // The same server timestamp is used for break and alert timing and is passed
                    // to putDataRecords.
                    time = System.currentTimeMillis()
                    measure_interval = jObject.getInt("measure_interval")
                    send_interval = jObject.getInt("sending_interval")
                    name = jObject.getString("device_name")
                    firmware = jObject.getString("fw")
                    // comment is optional in the message and defaults to an empty string.
                    comment = if (jObject.has("comment"))
                        jObject.getString("comment")
                    else ""
                    // The setting is in minutes and converted to milliseconds: 5 becomes 5 * 1000
                    // * 60 = 300000.
                    val alert_repeat = (settings.getInt("alert_repeat", 0) * 1000 * 60).toLong()
                    var t_alert_time = settings.getLong("t_alert_time", 0) // время прошлого сообщения по темпер
                    var h_alert_time = settings.getLong("h_alert_time", 0) // время прошлого сообщения по влажности
                    val alert_delay = jObject.getInt("alarm_delay")
                    val temp_now = jObject.getDouble("temp_now").toFloat()
                    val hum_now = jObject.getDouble("hum_now").toFloat()

                    val temp_alarm_JS = jObject.getJSONObject("temp_alarm")
                    val temp_high_alarm = temp_alarm_JS.getDouble("high").toFloat()
                    val temp_low_alarm = temp_alarm_JS.getDouble("low").toFloat()
                    val temp_alarm_flag = temp_alarm_JS.getInt("alarm_flag")
                    val hum_alarm_JS = jObject.getJSONObject("hum_alarm")
                    val hum_high_alarm = hum_alarm_JS.getDouble("high").toFloat()
                    val hum_low_alarm = hum_alarm_JS.getDouble("low").toFloat()
                    val hum_alarm_flag = hum_alarm_JS.getInt("alarm_flag")

                    var values = ContentValues()
                    values.put(DBHelper.KEY_MODEL, model)
                    values.put(DBHelper.KEY_MEASURE, measure_interval)
                    values.put(DBHelper.KEY_SEND, send_interval)
                    values.put(DBHelper.KEY_NAME, name)

                    val alert_system = settings.getBoolean("enable_alerts", false)
                    val prefEditor = settings.edit()
                    val pref = prefEditor

                    /*первым делом правеяем на обрыв датчика*/
                    if (temp_now == 128.9f && hum_now == 118f || temp_now == -127f && hum_now == 0f ||
                        temp_now == 85f && hum_now == 0f
                    ) {
                        var number_of_notif_break = settings.getInt("number_of_notif_break", 0)
                        var notif_break_time = settings.getLong("alert_time_sensor_break", 0)
                        // 60 * 1000 * 60 = 3600000 ms.
                        val notifPeriod = 60 * 1000 * 60 // период между уведомлениями, 60 минут

                        // A break sets KEY_ALLFINE to 1 whether or not alerts are enabled.
                        values.put(DBHelper.KEY_ALLFINE, 1)
                        // если увеомлений меньше 3-х, то увеличиеваем число уведомлений, записываем время и вызываем уведомление
                        if ((number_of_notif_break < 3) && ((time - notif_break_time) > notifPeriod)) {
                            this@main_Service.showNotification_device(
                                "Обрыв датчика",
                                (s_serial.substring(2) + "4").toInt(),
                                name
                            )
                            // pref and prefEditor are the same editor, so each apply also writes
                            // whatever else is pending in it. The final apply below writes the
                            // interval and threshold values.
                            pref.putLong("alert_time_sensor_break", time).apply()
                            pref.putInt("number_of_notif_break", number_of_notif_break + 1).apply()
                        }
                    } else {
                        //если обрыва нет или он вновеный, то ввсе сбрасываем счетчики
                        pref.putLong("alert_time_sensor_break", 0).apply()
                        pref.putInt("number_of_notif_break", 0).apply()
                        // а также удаляем уведомление, если оно бало показано
                        if (this@main_Service.notificationManager != null)
                            this@main_Service.notificationManager!!.cancel((s_serial.substring(2) + "4").toInt())
                        // а также выставляем статус системы тревоги в БД
                        if (alert_system) {
                            // The comparisons are strict, so a value equal to a limit counts as in
                            // range and gives KEY_ALLFINE 2.
                            if (temp_now > temp_high_alarm
                                || temp_now < temp_low_alarm
                                || hum_now > hum_high_alarm
                                || hum_now < hum_low_alarm
                            ) {
                                values.put(DBHelper.KEY_ALLFINE, 1)
                            } else {
                                values.put(DBHelper.KEY_ALLFINE, 2)
                            }
                            // рассматриваем отдельно Высокую и низкую температуру
                            if (temp_alarm_flag == 1) {
                                // проверка на  необходимость отправки повторного уведомления, если нарушение повторное
                                if (time > (t_alert_time + alert_repeat) && alert_repeat != 0L ||
                                    alert_repeat == 0L && t_alert_time == 0L
                                ) {

                                    val NOTIFY_ID_TEMP = (s_serial.substring(2) + "2").toInt()
                                    val temp_warning = "Температура НЕ в норме: $temp_now С"

                                    this@main_Service.showNotification_device(temp_warning, NOTIFY_ID_TEMP, name)
                                    pref.putLong("t_alert_time", time).apply()

                                    val sms: String = "Alarm!" + "\n" +
                                            "t=" + temp_now + "°C" + "\n" +
                                            "(" + temp_low_alarm + "°С...$temp_high_alarm°С)" + "\n" +
                                            "s/n: $s_serial" + "\n" +
                                            name

                                    /*отправляем SMS, если требуется по таймеру*/
                                    if (settings.getBoolean("send_sms", false)) {
                                        // The numbers tel1 to tel3 come from the app-wide
                                        // "mysettings". Only send_sms is read from the per-device
                                        // file. Empty numbers are skipped.
                                        if (!appSettings.getString("tel1", "").equals("")) {
                                            sms_send(appSettings.getString("tel1", ""), sms)
                                        }
                                        if (!appSettings.getString("tel2", "").equals("")) {
                                            sms_send(appSettings.getString("tel2", ""), sms)
                                        }
                                        if (!appSettings.getString("tel3", "").equals("")) {
                                            sms_send(appSettings.getString("tel3", ""), sms)
                                        }
                                    }
                                }
                            } else {  // если все сброшено, сбрасываем время последнего повторения и убираем уведомление

                                pref.putLong("t_alert_time", 0).apply()

                                if (this@main_Service.notificationManager != null) {
                                    this@main_Service.notificationManager!!.cancel(
                                        (s_serial.substring(2) + "2").toInt()
                                    )
                                }
                            }
                            // рассматриваем отдельно высокую и низкую влажность
                            if (hum_alarm_flag == 1) {
                                // проверка на  необходимость отправки повторного уведомления, если нарушение повторное
                                if (time > (h_alert_time + alert_repeat) && alert_repeat != 0L ||
                                    alert_repeat == 0L && h_alert_time == 0L
                                ) {
                                    val NOTIFY_ID_HUM = (s_serial.substring(2) + "3").toInt()
                                    // Humidity is truncated to a whole number in the text: 55.9
                                    // becomes 55.
                                    val warning = "Влажность НЕ в норме: " + hum_now.toInt() + " %RH"
                                    this@main_Service.showNotification_device(warning, NOTIFY_ID_HUM, name)
                                    pref.putLong("h_alert_time", time).apply()

                                    val sms = "Alarm!\n" +
                                            "RH=${hum_now.toInt()}%\n" +
                                            "(${hum_low_alarm.toInt()}%...${hum_high_alarm.toInt()}%)\n" +
                                            "s/n: $s_serial\n" +
                                            name
                                    /*отправляем SMS, если требуется по таймеру*/
                                    if (settings.getBoolean("send_sms", false)) {
                                        if (!appSettings.getString("tel1", "").equals("")) {
                                            sms_send(appSettings.getString("tel1", ""), sms)
                                        }
                                        if (!appSettings.getString("tel2", "").equals("")) {
                                            sms_send(appSettings.getString("tel2", ""), sms)
                                        }
                                        if (!appSettings.getString("tel3", "").equals("")) {
                                            sms_send(appSettings.getString("tel3", ""), sms)
                                        }
                                    }
                                }
                            } else {  // если все сброшено, сбрасываем время последнего повторения и убираем уведомление

                                pref.putLong("h_alert_time", 0).apply()

                                if (this@main_Service.notificationManager != null) {
                                    this@main_Service.notificationManager!!.cancel(
                                        (s_serial.substring(2) + "3").toInt()
                                    )
                                }
                            }
                        }else{values.put(DBHelper.KEY_ALLFINE, 3)}
                    }
                    // CONFLICT_IGNORE: if the update would violate a constraint, the row is left
                    // unchanged and no exception is raised.
                    db_w.updateWithOnConflict(
                        DBHelper.TABLE_DEVICES,
                        values,
                        DBHelper.KEY_SERIAL + "=?",
                        arrayOf(s_serial),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                    // обновляем данные в SharedPref
                    pref.putInt("interval", measure_interval)
                    pref.putInt("interval_server", send_interval)
                    pref.putString("device_firmware", firmware)
                    pref.putFloat("low_tempr_alert", temp_low_alarm)
                    pref.putFloat("hi_tempr_alert", temp_high_alarm)
                    pref.putFloat("low_humid_alert", hum_low_alarm)
                    pref.putFloat("hi_humid_alert", hum_high_alarm)
                    pref.putInt("alert_delay", alert_delay)
                    // Stores the position that get_repeat_poz returns for the device's
                    // alarm_delay.
                    pref.putInt("alert_delay_poz", this@main_Service.get_repeat_poz(alert_delay))
                    pref.putString("comment", comment)

                    pref.apply()

                    //обрабатываем данные по приборам от DaltatroAvtoN
                    rssi = jObject.getInt("rssi")
                    voltage = jObject.getDouble("voltage")
                    voltage /= 1000.0
                    if (voltage == 0.0) {
                        voltage = getLastVoltage(s_serial, db_w)
                    }
                    // The voltage is passed by reference, so putDataRecords can change it.
                    val voltage_ref = Ref.DoubleRef()
                    voltage_ref.element = voltage


                    // а теперь обрабатываем пришедшие от устройства данные
                    val array = jObject.getJSONArray("data")
                    val demo_device = settings.getBoolean("demo_device", false)
                // A fresh empty map is passed on every call, so nothing carries over between
                // messages.
                putDataRecords(array, s_serial, this, LinkedHashMap(), voltage_ref, rssi, demo_device, time,this@main_Service)

                    // удаляем из списка устройство, закончившее писать в базу
                    this@main_Service.device_writing.remove(s_serial)
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("parce_JS_rdt", e.toString())
            // если возникла ошибка, мы все равно должны снять пометку о том. что сериал пишется
            if (this@main_Service.device_writing.contains(serial)) this@main_Service.device_writing.remove(
                serial
            )
        }

    } else   // если возникла ошибка, мы все равно должны снять пометку о том. что сериал пишется
        if (this@main_Service.device_writing.contains(serial)) this@main_Service.device_writing.remove(
            serial
        )

}

        private fun putDataRs485(
            array: JSONArray,
            thread: HttpResponseThread,
            ids: List<String>,
            sSerial: String,
            service: main_Service,
            timeMs: Long,
            deviceName: String,
            preferences: SharedPreferences,
            ref: Ref.BooleanRef
        ):Boolean = runBlocking {
            ref.element
        }

        private suspend fun fetchPoints(service: main_Service, thread: HttpResponseThread, timeMs: Long): List<String> = coroutineScope {
            mutableListOf<String>()
        }


        private fun fillGpsMap(
            array: JSONArray,
            map: Map<Long, List<String>>,
            thread: HttpResponseThread,
            service: main_Service
        ) {
            runBlocking {
            }

        }
    }
}
