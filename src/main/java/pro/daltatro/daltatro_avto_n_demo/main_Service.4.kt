package pro.daltatro.daltatro_avto_n_demo

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.telephony.SmsManager
import java.io.File
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.coroutineScope

class main_Service : Service() {
    private val HttpServerPORT = 0
    private val device_writing = ArrayList<String>()
    private var data_not_writing: Boolean = false
    private var dbHelper: DBHelper? = null
    var notificationManager: NotificationManager? = null
    private var timer_demo: MutableList<Timer> = ArrayList()
    lateinit var sd: File
    var its_eeprom_reset = mutableListOf("")

    // есть ли записи, ещё не отправленные на сервер server_num
    private fun existsdatatosend(server_num: String, db_read: SQLiteDatabase): Boolean {
        // Only devices with allfine other than '0' and a model other than 'rs485' are checked. The
        // scan stops at the first device that has a log row whose server_num column is still '0'.
        val c = db_read.rawQuery("SELECT serial, model from devices WHERE allfine <> '0' AND model != 'rs485' ORDER BY position", null)
        if (c.moveToFirst()) {
            do {
                val serial = c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL))
                val model = c.getString(c.getColumnIndex(DBHelper.KEY_MODEL))
                // server_num is spliced in as a column name, not a value, so it must name a column
                // of device_log.
                val ccc = db_read.rawQuery("SELECT * from device_log WHERE serial = '" + serial + "' AND " + server_num + " = '0'", null)
                if (ccc.moveToFirst()) {
                    c.close()
                    ccc.close()
                    return true
                }
                ccc.close()
            } while (c.moveToNext())
        }
        c.close()
        return false
    }

    fun read_gps_data(time: Long, db_read: SQLiteDatabase): List<String> {
        val gpsdata = ArrayList<String>()
        // Takes the single gps_data row nearest to time within ±time_find_gps. For example, time
        // 1000 and window 30 searches 970..1030 and keeps the row with the smallest |1000 - time|.
        val ccc = db_read.rawQuery("SELECT * from gps_data WHERE time BETWEEN '" + (time - time_find_gps) + "' AND '" + (time + time_find_gps) + "' ORDER BY ABS(" + time + " - time) LIMIT 1", null)
        if (ccc.moveToFirst()) {
            val longitude = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_LONGITUDE))
            gpsdata.add(longitude)
            val latitude = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_LATITUDE))
            gpsdata.add(latitude)
            val altitude = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_ALTITUDE))
            gpsdata.add(altitude)
            val bearing = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_BEARING))
            gpsdata.add(bearing)
            val speed = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_SPEED))
            gpsdata.add(speed)
            val gpstime = ccc.getString(ccc.getColumnIndex(DBHelper.KEY_GPSTIME))
            gpsdata.add(gpstime)
        } else {
            // With no match the list still has six entries, so callers can always read positions
            // 0..5 as longitude, latitude, altitude, bearing, speed, gpstime.
            gpsdata.add("0")
            gpsdata.add("0")
            gpsdata.add("0")
            gpsdata.add("0")
            gpsdata.add("0")
            gpsdata.add("0")
        }
        ccc.close()
        return gpsdata
    }

    fun read_base_id(s_serial: String, db_read: SQLiteDatabase): String {
        val c = db_read.rawQuery("SELECT _id from devices WHERE serial = ?", arrayOf(s_serial))
        if (c.moveToFirst()) {
            c.moveToFirst()
            val db_id = c.getString(c.getColumnIndex(DBHelper.KEY_ID))
            c.close()
            return db_id
        }
        c.close()
        // "no" marks a serial that is not in devices.
        return "no"
    }

    fun chek_serial(s_serial: String, db_read: SQLiteDatabase): Boolean {
        // A serial in device_writing is refused before the database is read.
        if (device_writing.contains(s_serial)) {
            return false
        }
        // True only when the serial exists, datawriting is not '1' and allfine is nonzero.
        val c = db_read.rawQuery("SELECT allfine from devices WHERE serial = ? AND datawriting <> '1'", arrayOf(s_serial))
        if (c.moveToFirst()) {
            c.moveToFirst()
            val chek = c.getInt(c.getColumnIndex(DBHelper.KEY_ALLFINE))

            if (chek == 0) {
                c.close()
                return false
            } else {
                c.close()
                return true
            }
        } else {
            c.close()
            return false
        }
    }

    fun data_not_writing(): Boolean {
        // True exactly when device_writing is empty.
        return if (device_writing.size != 0 && device_writing.size > 0) {
            false
        } else {
            true
        }
    }

    inner class MyReceiverGPSstatus : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent) {

            val providerName = intent.getStringExtra("provider")
            val statusString = intent.getStringExtra("status")

            if (statusString != null) {
                when {
                    statusString.equals("disabled") -> {
                        showNotification("Отключен доступ к GPS данным, данные без GPS", 1)
                    }
                    statusString.equals("enabled") -> {
                        notificationManager!!.cancel(1)
                    }
                }
            }
        }
    }

    inner class MyReceiverTimetick : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Each tick also stores the catch time under "test2".
            showNotification("Ресивер работает : " + getDate(System.currentTimeMillis(), 2), 5005)
            val editor = appSettings!!.edit()
            editor.putString("test2", "Поймал время ${getDate(System.currentTimeMillis(), 2)}")
            editor.apply()
        }
    }

    inner class MyTimerTask_wifi : TimerTask() {
        override fun run() {
            if (!isWiFiOn()) {
                // Notification ids: 0 for Wi-Fi, 1 for GPS access, 2 for the GPS service, 5005 for
                // the time-tick check.
                showNotification("Отключена точка доступа", 0)
            } else if (notificationManager != null) {
                notificationManager!!.cancel(0)
            }
        }
    }

    inner class MyTimerTask_gps : TimerTask() {
        override fun run() {
            // A missing Service_gps_running flag counts as not running.
            if (!appSettings!!.getBoolean("Service_gps_running", false)) {
                showNotification("Отключена служба сбора GPS, данные записываются без GPS", 2)
            } else if (notificationManager != null) {
                notificationManager!!.cancel(2)
            }
        }
    }

    /**
     * Type 0 gives the date, 1 the time, 2 date then time, and any other value time then date, all
     * in the default zone and locale.
     */
    fun getDate(time: Long, type: Int): String {
        val timeZone = Calendar.getInstance().timeZone
        var simple: SimpleDateFormat
        when (type) {
            0 -> simple = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            1 -> simple = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            2 -> simple = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            else -> simple = SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.getDefault())
        }
        simple.timeZone = timeZone
        return simple.format(Date(time))
    }

    fun sms_send(number: String?, text: String) {
        val smsManager = SmsManager.getDefault()

        try {
            // No sent or delivery intents are given, and exceptions are only printed, so the
            // caller never learns whether the message went out.
            smsManager.sendTextMessage(number, null, text, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun timefromlast(timestamp: Long): String {
        // получить время назад
        val timenow = System.currentTimeMillis()
        // Seconds since timestamp. For example, 7200 gives " > 2 час." and 90000 gives " > 1
        // дней". A future timestamp gives a negative value and falls into " < 1 мин.".
        val dtime = (timenow - timestamp) / 1000

        var sented_time = " < 1 мин."
        if (dtime < 60) {
            sented_time = " < 1 мин."
        } else if (dtime >= 60 && dtime < 3600) {
            sented_time = " > " + dtime / 60 + " мин."
        } else if (dtime >= 3600 && dtime < 86400) {
            sented_time = " > " + dtime / 3600 + " час."
        } else if (dtime >= 86400) {
            sented_time = " > " + dtime / 86400 + " дней"
        }
        return sented_time
    }

    // подсчитываем количество радио датчиков на точке
    fun number_of_devices(s_serial: String, db_read: SQLiteDatabase): String {
        val c = db_read.rawQuery("SELECT COUNT(*) FROM devices_radio WHERE serial = ?", arrayOf(s_serial))
        if (c.moveToFirst()) {
            val num = c.getInt(0)
            c.close()
            return num.toString()
        }
        c.close()
        return "0"
    }


    // получаем время последней отправки на определенный сервер
    fun get_lasttimesended(s_serial: String, what: String, db_read: SQLiteDatabase): String {

        var sented_time = "--"

        // what is spliced in as a column name of device_log.
        val max = "SELECT MAX($what) FROM device_log WHERE serial = ? LIMIT 1"
        // получаем количество записей, у которых значение не 0
        val n_ytosend = "SELECT COUNT(*) FROM device_log WHERE serial = ? AND $what <> '0'"

        val c = db_read.rawQuery(max, arrayOf(s_serial))
        if (c.moveToFirst()) {
            val timestamp = c.getLong(0) // последнее время отправки

            // A timestamp of 0 or less keeps "--", so the result can read "-- (12)".
            if (timestamp > 0) {
                sented_time = timefromlast(timestamp)
            }

            val ccc = db_read.rawQuery(n_ytosend, arrayOf(s_serial))
            if (ccc.moveToFirst()) {
                // The count in brackets is the number of rows whose what column is not '0'.
                sented_time = "$sented_time (${ccc.getInt(0)})"
            }
        }
        return sented_time
    }

    // количество записей в таблице from для данного серийного номера
    fun get_count(s_serial: String, from: String, db_read: SQLiteDatabase): String {
        // from is spliced in as a table name and must have a serial column.
        val c = db_read.rawQuery("SELECT COUNT(*) FROM $from WHERE serial = ?", arrayOf(s_serial))
        if (c.moveToFirst()) {
            c.moveToFirst()
            val num = c.getInt(0)
            c.close()
            return num.toString()
        } else {
            // В таблице нет записей
            return "Нет данных"
        }
    }

    // получает все данные для последней записи
    suspend fun get_last_data(s_serial: String, need_update: Boolean, db_read: SQLiteDatabase): ArrayList<String> {

        return coroutineScope {
            // The service itself is passed on as the context.
            getLastDataBlock(s_serial, db_read, this@main_Service, need_update)
        }
    }

    private fun getIpAddress(): String {
        var ip = ""
        try {
            val enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces()
            while (enumNetworkInterfaces.hasMoreElements()) {
                val networkInterface = enumNetworkInterfaces
                        .nextElement()
                val enumInetAddress = networkInterface
                        .inetAddresses
                while (enumInetAddress.hasMoreElements()) {
                    val inetAddress = enumInetAddress
                            .nextElement()

                    // Lists only site-local addresses, one line per address with its interface
                    // name.
                    if (inetAddress.isSiteLocalAddress) {
                        val hostAddress = inetAddress.hostAddress
                        ip += "SiteLocalAddress:  " + networkInterface.name + " " + hostAddress + "\n"
                    }
                }
            }

        } catch (e: SocketException) {
            e.printStackTrace()

            ip += "Something Wrong! $e\n"
        }

        return ip
    }

    private val apIpAddress: String
        get() {

            var ip = ""
            try {
                val enumNetworkInterfaces = NetworkInterface
                        .getNetworkInterfaces()
                while (enumNetworkInterfaces.hasMoreElements()) {
                    val networkInterface = enumNetworkInterfaces
                            .nextElement()
                    val enumInetAddress = networkInterface
                            .inetAddresses
                    while (enumInetAddress.hasMoreElements()) {
                        val inetAddress = enumInetAddress
                                .nextElement()
                        // Only interfaces whose name contains "ap" are used. Each match appends
                        // address, port and the current time.
                        if (networkInterface.name.contains("ap")) {
                            if (inetAddress.isSiteLocalAddress) {
                                ip += inetAddress.hostAddress + ": " + HttpServerPORT + "\n" +
                                        getDate(System.currentTimeMillis(), 2)
                            }

                        }

                    }
                }

            } catch (e: SocketException) {
                e.printStackTrace()
                ip += "Something Wrong! $e\n"
            }

            return ip

        }

    fun resetwritingstatus() {
        val db = dbHelper!!.writableDatabase
        val values = ContentValues()
        values.put(DBHelper.KEY_DATA_W, 0)
        // A null where clause clears datawriting on every row of the devices table.
        db.update(DBHelper.TABLE_DEVICES, values, null, null)
    }

    // последнее записанное напряжение датчика
    fun getLastVoltage(s_serial: String, db_read: SQLiteDatabase): Double {

        // 4.2 is returned when the device has no log rows.
        var volt = 4.2

        // Newest row first, so the first row holds the latest voltage.
        val c = db_read.rawQuery("SELECT voltage from device_log WHERE serial = ? ORDER by time DESC", arrayOf(s_serial))
        if (c.moveToFirst()) {
            volt = c.getDouble(0)
            c.close()
            return volt
        } else {
            c.close()
            return volt
        }
    }

    fun getLastTimeStamp(s_serial: String, dev_rs: Boolean, db_read: SQLiteDatabase): String {
        var timestamp = "0"
        var tabluname = ""

        if (dev_rs) {
            tabluname = "device_radio_log"
        } else {
            tabluname = "device_log"
        }

        val c = db_read.rawQuery("SELECT MAX(time) from $tabluname WHERE serial = ?", arrayOf(s_serial))
        if (c.moveToFirst()) {
            c.moveToFirst()
            // переводим миллисекунды в секунды
            timestamp = (c.getLong(0) / 1000).toString()
            c.close()
            return timestamp
        } else {
            c.close()
            return timestamp
        }
    }

    // запускаем таймер симуляции для каждого демо-устройства
    private fun getSerialDemo() {
        val serials = ArrayList<String>()
        val c = dbHelper!!.readableDatabase.rawQuery("SELECT * from devices WHERE allfine <> '0' AND datawriting = '0' AND IP <>'0.0.0.0'", null)
        if (c.moveToFirst()) {
            var i = 0
            do {
                // Each device has its own preferences file, "mysettings" plus its _id, which holds
                // the demo_device flag.
                val mSettings = getSharedPreferences("mysettings" + c.getString(c.getColumnIndex(DBHelper.KEY_ID)), 0)
                val demo = mSettings.getBoolean("demo_device", false)
                val serial = c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL))
                val ip = c.getString(c.getColumnIndex(DBHelper.KEY_IP))
                val measure = c.getLong(c.getColumnIndex(DBHelper.KEY_MEASURE))
                if (demo) {
                    // i counts only demo devices, so timer_demo[i] is the timer just added only
                    // while timer_demo is empty when this method starts.
                    timer_demo.add(Timer())
                    val task_demo = MyTimerTask_demo(serial, ip, mSettings)
                    // The first demo timer starts after 1000 ms and each next one 500 ms later
                    // (1000, 1500, 2000…), so they don't fire together. The period is measure
                    // minutes: measure 5 gives 300000 ms. A measure of 0 or less makes
                    // Timer.schedule throw.
                    timer_demo[i].schedule(task_demo, 1000 + i.toLong() * 500, measure * 60000)
                    i++
                }
            } while (c.moveToNext())
        }
        c.close()
    }

    inner class MyTimerTask_demo(val serial: String, val ip: String, val devSet: SharedPreferences) : TimerTask() {

        override fun run() {
            // A new Simulator is built on every tick, so nothing carries over between runs.
            val simulator = Simulator(serial, ip, devSet)
            simulator.start()
        }
    }

}
