package pro.daltatro.daltatro_avto_n_demo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask

import kotlin.io.forEachLine

import org.json.JSONArray
import org.json.JSONObject

class main_Service : Service()
{
    ////Змінні для звязку з активіті
    private var dbHelper: DBHelper? = null
    private var device_id: SharedPreferences? = null
    private var mNM: NotificationManager? = null
    private val context: Context
    private val gpsstatus = MyReceiverGPSstatus()
    private val notif_icon: Int
    //назва сервиса для бродткаста
    private val ACTION_LOCATION_BROADCAST: String
    private var CHANNEL_ID_2: String
    //id notification
    private val NOTIFICATION: Int
    private val DEVICE_ID: String
    private val st_sp_interval_server: Array<Int>

    var notif_flag_serv = false
    var notif_flag_serv2 = false
    var notificationManager: NotificationManager? = null
    var httpServerSocket: ServerSocket? = null

    ////Таймера
    private var timer_wifi: Timer? = null
    private var timer_gps: Timer? = null
    private var timer_receive: Timer? = null
    private var timer_rdt: Timer? = null
    private var timer_send: Timer? = null
    private var timer_send2: Timer? = null
    private var timer_chek:Timer?=null
    private var timer_demo = mutableListOf<Timer?>()

    /////Таймер на перевірку wifi точки
    private lateinit var mTimerTask_wifi: TimerTask
    //Таймер на активация сервиса gps//

    private lateinit var mTimerTask_gps: TimerTask
    private lateinit var mTimerTask_send: TimerTask
    private lateinit var mTimerTask_send2: TimerTask
    private lateinit var mTimerTask_chek: TimerTask

    /**
     * Notification id 0 is kept for the hotspot warning. It is cancelled once the hotspot reports
     * on again.
     */
    inner class MyTimerTask_wifi : TimerTask() {
        override fun run() {
            if (!isWiFiOn()) {
                showNotification("Отключена точка доступа" ,0)
            }
            else{
                if (notificationManager!=null)
                    notificationManager!!.cancel(0)
            }
        }
    }

    /**
     * accept() blocks until a client connects. Closing httpServerSocket in onDestroy makes it
     * throw an IOException, which ends this loop and the thread.
     */
    inner class HttpServerThread : Thread() {
        override fun run() {
            try {
                httpServerSocket = ServerSocket(httpServerPORT)
                getIpAddress()
                while (true){
                    val socket = httpServerSocket!!.accept()
                    var httpResponseThread = HttpResponseThread(socket)
                    // Each connection gets its own thread, so a slow client does not hold up
                    // accept().
                    httpResponseThread.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun showNotification_2() {
        val text = getText(R.string.main_service_started)

        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java), 0
        )

        // Set the info for the views that
        // show in the notification panel.
        if (Build.VERSION.SDK_INT >= 26) {
            val notification: Notification = Notification.Builder(this, CHANNEL_ID_2)
                .setSmallIcon(notif_icon) // the icon for the status bar
                .setTicker(text) // the text to display in the ticker
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setUsesChronometer(true)
                .setContentTitle(getText(R.string.main_service_label)) // the label of the entry
                .setContentText(text) // the contents of the entry
                .setOngoing(true)
                .build()
            // We use the id later to cancel the notification.
            startForeground(NOTIFICATION, notification)
        } else {
            mNM = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notification: Notification = Notification.Builder(this)
                .setSmallIcon(notif_icon) // the icon for the status bar
                .setTicker(text) // the text to display in the ticker
                .setWhen(System.currentTimeMillis()) // the time stamp
                .setUsesChronometer(true)
                .setContentTitle(getText(R.string.main_service_label)) // the label of the entry
                .setContentText(text) // the contents of the entry
                .setOngoing(true)
                .build()
            mNM!!.notify(NOTIFICATION, notification)
        }
    }

    fun showNotification_send(progres: Int, notify_id: Int) {
        val builder: NotificationCompat.Builder

        // Set the info for the views that
        // show in the notification panel.
        if (Build.VERSION.SDK_INT >= 26) {
            builder =
                NotificationCompat.Builder(this, CHANNEL_ID_2)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentText("Отправка данных на сервер")
                    .setProgress(4, progres, false)
                    .setChannelId(this.CHANNEL_ID_2)
            val notification = builder.build()
            notificationManager!!.notify(notify_id, notification)

        } else {
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            builder =
                NotificationCompat.Builder(this, CHANNEL_ID_2)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentText("Отправка данных на сервер")
                    .setProgress(4, progres, false)
            val notification = builder.build()
            notificationManager!!.notify(notify_id, notification)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // TODO: Return the communication channel to the service.
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {

        //Глобальні змінні
        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
        dbHelper = DBHelper(applicationContext)

        device_id = getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE)
        //отримати інформацію для першого запуску
        if (device_id!!.getBoolean("first_run", true)){
            device_id!!.edit().apply{
                putBoolean("first_run", false)
                putString("device_id", getMac())
                apply()
            }
        }

        //create 2 channel for notification if android 8+
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ both channels must exist before showNotification_2() posts on
            // CHANNEL_ID_2.
            createNotificationChannel()
            createNotificationChannel_2()
        }

        // On API 26+ this calls startForeground(), so it runs in onCreate before any command work
        // starts.
        showNotification_2()
        //запуск gps broadcaster
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsstatus,
            IntentFilter(ACTION_LOCATION_BROADCAST))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        appSettings!!.edit().apply{
            // Other code reads this flag. onDestroy sets it back to false.
            putBoolean("main_Service_running", true)
            apply()
        }
        resetwritingstatus()
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ the location service is started as a foreground service. Below 26 it is
            // stopped and then started again, which restarts it.
            startForegroundService( Intent(this, LocationBroadcastService::class.java))
        }
        else{
            this.stopService(Intent(this, LocationBroadcastService::class.java))
            this.startService(Intent(this, LocationBroadcastService::class.java))

        }
        //запуск сервера с обновлениями
        HttpServerThread().start()
        //запуск таймера для перевірки точки
        if (!android.os.Build.MANUFACTURER.equals("Huawei", ignoreCase = true) && timer_wifi==null){
            timer_wifi = Timer()
            mTimerTask_wifi = MyTimerTask_wifi()
            timer_wifi!!.schedule(mTimerTask_wifi, 5000,  chek_wifi_period)
        }
        //запуск таймера для отримання gps
        if (timer_gps == null){
            timer_gps = Timer()
           mTimerTask_gps = MyTimerTask_gps()
            timer_gps!!.schedule(mTimerTask_gps, 20000,  get_gps_period)
        }
        if (timer_send == null){
            timer_send = Timer()
            mTimerTask_send = MyTimerTask_send()
            // The delay and the period both come from st_sp_interval_server at the index stored in
            // settings, default index 0, converted from minutes to ms. For example, an entry of 5
            // gives 300000 ms.
            timer_send!!.schedule(mTimerTask_send,(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong(),(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong())
        }
        if (timer_send2 == null){
            timer_send2 = Timer()
            mTimerTask_send2 = MyTimerTask_send2()
            // It uses the same period as timer_send but starts 5000 ms later, so each send2 run
            // follows the send run by about 5 s.
            timer_send2!!.schedule(mTimerTask_send2,(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000+5000).toLong(),(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong())
        }
        if(timer_chek==null){
            timer_chek = Timer()
            mTimerTask_chek = MyTimerTask_chek()
            // The first run comes after min_before_chek_start minutes, then the task repeats every
            // 60000 ms.
            timer_chek!!.schedule(mTimerTask_chek,(min_before_chek_start*60000).toLong(),60000)
        }
        getSerialDemo()
        // With START_STICKY the system recreates the service after killing it and calls this again
        // with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // These flags are cleared so code reading the settings sees the service and the access
        // point as stopped.
        appSettings!!.edit().apply{
            putBoolean("main_Service_running", false)
            putBoolean("ap_started", false)
            apply()
        }
        if (httpServerSocket != null) {
            try {
                httpServerSocket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        //закрываю таймер
        if (timer_wifi != null) {
            timer_wifi!!.cancel()
            timer_wifi = null
        }
        if (timer_gps != null) {
            timer_gps!!.cancel()
            timer_gps = null
        }
        //закрываю таймер
        if (timer_receive != null) {
            timer_receive!!.cancel()
            timer_receive = null
        }
        if (timer_rdt != null) {
            timer_rdt!!.cancel()
            timer_rdt = null
        }
        if (timer_send != null) {
            timer_send!!.cancel()
            timer_send = null
        }
        if (timer_send2 != null) {
            timer_send2!!.cancel()
            timer_send2 = null
        }
        if (timer_chek != null){
            timer_chek!!.cancel()
            timer_chek = null
        }
        // The j > 0 guard is needed because a do-while body runs once even on an empty list.
        val j = timer_demo.size
        if (j > 0) {
            var i = 0
            do {
                if (timer_demo[i] != null) {
                    timer_demo[i]!!.cancel()
                }
                i++
            } while (i < j)
        }
        timer_demo.clear()

        if (Build.VERSION.SDK_INT >= 26) {
            // Passing true also removes the notification posted through startForeground().
            stopForeground(true)
        } else {
            // Cancel the persistent notification.
            if (mNM != null)
                mNM!!.cancel(NOTIFICATION)
        }
        if (notificationManager != null)
            notificationManager!!.cancelAll()
        stopService(Intent(this, LocationBroadcastService::class.java))
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsstatus)
        //закрываю сервер
        if (httpServerSocket != null) {
            try {
                httpServerSocket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun isWiFiOn(): Boolean {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
            val tmp = method.invoke(wifiManager) as Int
            // Any state other than 12 or 13 falls back to isWifiApEnabled. If either reflective
            // call fails, the result is false.
            return if (tmp == 12 || tmp == 13) true else try {
                val method1 = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                method1.isAccessible = true
                method1.invoke(wifiManager) as Boolean
            } catch (ignored: Throwable) {
                Toast.makeText(this, "Ошибка провекри точки", Toast.LENGTH_SHORT).show()
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getARPIps(): List<String> {
        val mutableList: MutableList<String> = mutableListOf()
        try {
            val output = Runtime.getRuntime().exec("ip neigh")
            val input = BufferedReader(InputStreamReader(output.inputStream))
            input.forEachLine {
                // Collapsing double spaces makes the single-space search below find the end of the
                // address.
                val line = it.replace("  ", " ") // replace double spaces in output by single space
                // Only neighbours in these two subnets are collected, and the 192.168.127. prefix
                // is tried first.
                var suffixIndex = line.indexOf("192.168.127.")
                if (suffixIndex < 0) suffixIndex = line.indexOf("192.168.43.") //hotspot
                if (suffixIndex >= 0) {
                    val afterSuffix = line.substring(suffixIndex)
                    val endsubstr = '_'
                    val indexofspace = afterSuffix.indexOf(' ')
                    val ip: String = when {
                        indexofspace in 12..15 -> afterSuffix.substring(0, indexofspace)
                        (afterSuffix.indexOf(endsubstr) == 13) -> afterSuffix.substring(0, 13)
                        else -> afterSuffix.substring(0, 12)
                    }
                    // Duplicates are dropped, and addresses keep the order in which they were
                    // first seen.
                    if (mutableList.indexOf(ip) == -1) mutableList.add(ip)
                }
            }
            // stderr is read only after stdout reaches end of stream, and its lines are only
            // logged.
            val error = BufferedReader(InputStreamReader(output.errorStream))
            error.forEachLine {
                Log.d("ARPex", it)
            }
            input.close()
            error.close()
            output.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("ARPex", e.toString())
        }
        return mutableList
    }

//get all devises from db
    private fun getDevices(db_read:SQLiteDatabase):String {
        //get the json obj
        val jsonArray = JSONArray()
        val jsonObject = JSONObject()
        // The request always carries cmd get_last_ts.
        jsonObject.put("cmd","get_last_ts")
        var sensor:String
        var ts:Int
        var model:String
        //get devices list
        var cursor: Cursor = db_read.rawQuery("SELECT serial, measure, model from devices WHERE allfine <> '0' AND model != 'rs485' ORDER BY position", null)
        if (cursor.moveToFirst()) {
            do {
                val jsonObjectData = JSONObject()
                sensor = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                // save_interval is 60 times the stored measure. For example, a measure of 5 gives
                // 300.
                ts = 60*cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_MEASURE))
                model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                jsonObjectData.put("serial",sensor)
                jsonObjectData.put("save_interval",ts)
                jsonArray.put(jsonObjectData)
                //get 485 loger devices
                if(model=="rs485"){
                    val cursor2: Cursor = db_read.rawQuery("SELECT serial_radio from devices_radio WHERE allfine <> '0' AND serial = ? ORDER BY position", arrayOf(sensor))
                    if (cursor2.moveToFirst()) {
                        do {
                            val jsonObjectData2 = JSONObject()
                            // A child serial is the parent serial with the radio serial appended
                            // directly, with no separator.
                            jsonObjectData2.put("serial",sensor + cursor2.getString(cursor2.getColumnIndex(DBHelper.KEY_SERIAL_RADIO)))
                            jsonObjectData2.put("save_interval",ts)
                            jsonArray.put(jsonObjectData2)
                        } while (cursor2.moveToNext())
                    }
                    cursor2.close()
                }
                else {
                    jsonObjectData.put("serial",sensor)
                    jsonObjectData.put("save_interval",ts)
                    jsonArray.put(jsonObjectData)
                }
            } while (cursor.moveToNext())
            // "data" is added only when the query returns at least one row. An empty result yields
            // just the cmd field.
            jsonObject.put("data",jsonArray)
        }
        cursor.close()
        return jsonObject.toString()
    }
}
