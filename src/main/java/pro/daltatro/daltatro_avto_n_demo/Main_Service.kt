/*
 * Long-running monitoring service. onCreate sets up preferences, the device id, notification
 * channels, the GPS-status receiver and a restart receiver registered once per process.
 * onStartCommand starts the location service, an HTTP server that devices post to, and timers for
 * the hotspot, GPS, server uploads, connection checks and demo devices. Each accepted connection
 * gets an HttpResponseThread that answers, stores readings and raises alerts. The send timers
 * upload unsent rows to up to two servers through SendDatatoServer in two steps, get_last_ts then
 * put_data. device_reading and device_writing mark serials in use so other tasks skip them.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.Vibrator
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.io.forEachLine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

val APP_SETTINGS = "app_settings"
/**
 * Top-level and shared by the whole process. onCreate assigns it; MainActivity's field of the same
 * name is a separate variable.
 */
var appSettings: SharedPreferences? = null

val try_connection_times = 3
val time_period_between_connect = 30000L
/**
 * Timeout in ms for the reachability checks in checkYa and checkGoogle.
 */
val connect_google = 8000
/**
 * Period in ms of the hotspot check timer.
 */
val chek_wifi_period = 20000L
/**
 * Period in ms of the GPS-service check timer.
 */
val get_gps_period = 30000L
val chek_device_time = 25000L
/**
 * Minutes before the first connection check; it then repeats every minute.
 */
val min_before_chek_start = 2L
/**
 * Half-width in ms (5 minutes) of the window in which a GPS row is matched to a reading.
 */
val time_find_gps = 300000
val get_device_log_time = 30000L
val devices_connect_time = 15000
val start_send_time = 10000L
val start_receive_time = 1000L
val start_send_server_time = 4000L
val login = "daltatro"
val pass = "YOUR_PASSWORD"
/**
 * Alert delay options. get_repeat_poz stores the index of a delay in this list.
 */
val i_sp_otsr = arrayOf(0, 5, 10, 15, 30, 60, 120)
/**
 * Vibration pattern in ms: wait 1000, vibrate 500, then zero-length steps.
 */
var vib = longArrayOf(1000L, 500L, 0L, 0L, 0L)
var mReservation: WifiManager.LocalOnlyHotspotReservation? = null
/**
 * The application context on which the TIME_TICK receiver that restarts main_Service is
 * registered, so that it is registered once per process.
 */
var reloadServiceContext: Context? = null

class main_Service : Service(){
    private var device_id: SharedPreferences? = null
    val context: Context = this
    /**
     * getJSONFromDeviceLog stores in it how many ms building the last JSON array took.
     */
    var time_json: Long = 0//последнее время получения данных json от сервера (time_json + 'st_sp_connection')
    var dbHelper: DBHelper? = null

    val gpsstatus = MyReceiverGPSstatus()

    /**
     * One task per server and step: getts sends the get_last_ts request and data sends the
     * put_data body. A send timer starts only when neither of its server's tasks is RUNNING. An
     * AsyncTask runs once, so a new instance replaces these before each run.
     */
    var at_sendserver_getts = SendDatatoServer()
    var at_sendserver2_getts = SendDatatoServer()
    var at_sendserver_data = SendDatatoServer()
    var at_sendserver2_data = SendDatatoServer()

    var locationManager: LocationManager? = null

    /**
     * Cleared while a server-1 exchange runs and set again when it ends, or when the check timer
     * finds sending stalled.
     */
    var can_send_data: Boolean = true
    var can_send_data2: Boolean = true//можно ли отправлять данные на второй сервер
    var data_not_writing: Boolean = true

    var last_resp_serv: String = "no response"//полученый последний ответ от сервера
    var json_size = "0"

    var httpServerSocket: ServerSocket? = null
    /**
     * Port of the local HTTP server that devices connect to.
     */
    val HttpServerPORT: Int = 21029

    var sender_writing: Boolean = false//отправитель в процессе записи
    var NOTIFY_ID: Int = 0

    /**
     * String resource id that is reused as the id of the ongoing service notification.
     */
    private val NOTIFICATION = R.string.main_service_started
    var notificationManager: NotificationManager? = null
    private var mNM: NotificationManager? = null
    var CHANNEL_ID: String = "Уведомления"//назначение канала для уведомлений
    var CHANNEL_ID_2: String = "Служба мониторинга"//назначение канала для постоянной службы
    private var notManager: ArrayList<NotificationManager>? = null
    /**
     * Set when the server-1 stall alert is shown. While it is set, the check timer does not show
     * that alert again.
     */
    private var notif_flag_serv: Boolean = false
    private var notif_flag_serv2: Boolean = false

    val DEVICE_ID: String = "device_id"

    /**
     * onStartCommand creates each timer only when it is null, so repeated start commands do not
     * duplicate them. onDestroy cancels them and sets them back to null.
     */
    var timer_wifi: Timer? = null
    var timer_gps: Timer? = null
    var timer_receive: Timer? = null
    var timer_rdt: Timer? = null
    var timer_send: Timer? = null
    var timer_send2: Timer? = null
    var timer_chek: Timer? = null

    var mTimerTask_rdt: TimerTask? = null
    var mTimerTask_receive: TimerTask? = null

    private var sd: File
    var last_time_con_serv: Long = 0

    init {
        sd = File(Environment.getExternalStorageDirectory().toString()+"/DaltatroMobile")

    }

    // MAC-адрес wlan0, при его отсутствии - случайный UUID
    private fun getMac(): String {
        try {
            val all =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.getName().equals(
                        "wlan0",
                        ignoreCase = true
                    )
                ) continue
                val macBytes =
                    nif.getHardwareAddress() ?: return UUID.randomUUID().toString()
                val res1 = StringBuilder()
                for (b in macBytes) {
                    res1.append(String.format("%02X:", b))
                }
                if (res1.length > 0) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return UUID.randomUUID().toString()
    }

    val device_reading: MutableList<String> = ArrayList()//хранилище приборов, считываемых (цифра статуса считывания)

    /**
     * chek_serial rejects serials listed here, so a device gets busy answers while its data is
     * being stored.
     */
    val device_writing: MutableList<String> = ArrayList()//хранилище приборов, записывающих свои файлы сами

    /**
     * Server interval options in minutes, chosen by i_sp_interval_server. Index 2 gives 5 minutes,
     * so the send timer fires every 300000 ms.
     */
    val st_sp_interval_server = arrayOf(1, 3, 5, 10, 15, 30, 60, 120, 360, 720)

    /**
     * Preference keys for server 1's host, port, login and password, read into server1 in this
     * order.
     */
    val serv_1_names = arrayOf(
        "server1_name",
        "server1_port",
        "server1_login",
        "server1_pass"
    )

    val serv_2_names = arrayOf(
        "server2_name",
        "server2_port",
        "server2_login",
        "server2_pass"
    )

    /**
     * MyTimerTask_send fills these: 0 host, 1 port, 2 login, 3 password. onPostExecute reads them
     * again for the second step.
     */
    val server1 = arrayOf("", "", "", "")
    val server2 = arrayOf("", "", "", "")

    /**
     * Appends one line of the time and the error text. WriteCSVHelper gets the folder
     * DaltatroMobile/<serial>, a file name made of Er_, the type and the time, and ; as separator.
     */
    private fun errortofile(type: Int, s_serial: String, date: Long, error: String): Unit {//type- тип списка ошибки

        val write_to_file: WriteCSVHelper

        val sd_time = getDate(date, 3)

        write_to_file = WriteCSVHelper("DaltatroMobile/$s_serial","Er_" + type.toString() + "_" + sd_time, ";")

        val str = arrayOf(getDate(date, 3), error)
        write_to_file.writeLine(str)// пишем запись

    }

    var perem = "test1"

    val notif_icon = R.drawable.logo_notif//иконка уведомлений

    /**
     * Must equal MainActivity's value, so both sides use the same action for location broadcasts.
     */
    val ACTION_LOCATION_BROADCAST = LocationBroadcastService::class.java.name + "LocationBroadcast" //отправка широковещательного сообщения в Main для конкретного типа сообщений
    /**
     * These values are multipliers: a limit is the value times an interval, so index 0 gives 0 and
     * switches the check off.
     */
    val st_sp_connection = arrayOf(0, 2, 5, 10, 30, 50, 100)//интервалы подключения к серверам


    /*************Создание уведомлений***************/

    //канал для постоянной службы (без звука, вибрации и света)
    private fun createNotificationChannel_2() {
        // Channel for the ongoing service notification, at the lowest importance with no light,
        // vibration or sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence =
                "Канал работы сервиса"

            val importance =
                NotificationManager.IMPORTANCE_NONE

            val channel: NotificationChannel
            channel = NotificationChannel(CHANNEL_ID_2, name, importance)


            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager: NotificationManager
            notificationManager = getSystemService<NotificationManager>(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    //канал для уведомлений (звук, вибрация, свет)
    private fun createNotificationChannel() {
        // Alert channel at high importance with a red light, the vib pattern and the default
        // notification sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sound_type: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val name: CharSequence =
                "Канал для уведомлений"

            val importance =
                NotificationManager.IMPORTANCE_HIGH
            val channel: NotificationChannel
            channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setLightColor(Color.RED)
            channel.setVibrationPattern(vib)
            channel.setSound(sound_type, audioAttributes)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager = getSystemService<NotificationManager>(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    fun showNotification(text_notif: String?, notify_id: Int) {

        // Posts an alert with notify_id on CHANNEL_ID, replacing any alert with the same id. On
        // 8.0+ notificationManager must already be set by createNotificationChannel. Below 8.0 it
        // is fetched here, and sound, light and vibration are set on the notification itself. Ids
        // in use: 0 hotspot, 1 GPS access, 2 GPS service, 3 and 4 internet, 101/102 upload
        // progress, 201–203 servers, and serial-based ids for devices.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )

        val msg: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            msg = NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(notif_icon)

                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text_notif)

                .setChannelId(CHANNEL_ID)
                .build()

            notificationManager!!.notify(notify_id, msg)
        } else {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setVibrate(vib)
                .setLights(Color.RED, 3000, 3000)
                .setAutoCancel(true)
                .setSmallIcon(notif_icon)
                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text_notif)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(vib, -1, null)
            msg = builder.build()

            notificationManager!!.notify(notify_id, msg)
        }
    }


    //оповещение + номер прибора
    fun showNotification_device(text_notif: String?, notify_id: Int, name: String) {

        // Like showNotification, but titled with the device name and opening MainActivity when
        // tapped.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )

        val msg: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//андройд 8.0 +
            msg = NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(notif_icon)

                .setContentTitle(name)
                .setContentText(text_notif)
                .setContentIntent(contentIntent) //по нажатию переход в приложение

                .setChannelId(CHANNEL_ID)
                .build()

            notificationManager!!.notify(notify_id, msg)
        } else {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setVibrate(vib)
                .setLights(Color.RED, 3000, 3000)
                .setAutoCancel(true)
                .setSmallIcon(notif_icon)
                .setContentTitle(name)
                .setContentText(text_notif)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(vib, -1, null)
            msg = builder.build()

            notificationManager!!.notify(notify_id, msg)
        }
    }

    ////Таймера
    private var timer_demo = mutableListOf<Timer?>()

    /////Таймер на перевірку wifi точки
    private lateinit var mTimerTask_wifi: TimerTask
    //Таймер на активация сервиса gps//

    private lateinit var mTimerTask_gps: TimerTask
    private lateinit var mTimerTask_send: TimerTask
    private lateinit var mTimerTask_send2: TimerTask
    private lateinit var mTimerTask_chek: TimerTask

    inner class MyTimerTask_wifi : TimerTask() {
        /**
         * Every chek_wifi_period, shows alert 0 while the hotspot is off and clears it when the
         * hotspot is on.
         */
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

    inner class HttpServerThread : Thread() {
        /**
         * Binds the server socket on HttpServerPORT and hands every accepted connection to a new
         * HttpResponseThread. The loop ends when accept throws, for example after onDestroy closes
         * the socket. A second thread that cannot bind the port stops at the catch.
         */
        override fun run() {
            try {
                httpServerSocket = ServerSocket(HttpServerPORT)
                getIpAddress()
                while (true){
                    val socket = httpServerSocket!!.accept()
                    var httpResponseThread = HttpResponseThread(socket)
                    httpResponseThread.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun showNotification_2() {
        // Ongoing service notification. On 8.0+ it makes the service foreground with id
        // NOTIFICATION, which a service started with startForegroundService must do soon after
        // starting. Below 8.0 it is only posted.
        val text = getText(R.string.main_service_started)

        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java), 0
        )

        // Set the info for the views that
        // show in the notification panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Upload progress on the service channel, in steps 0–4: 0 queued, 1 request started, 2
        // data built, 3 data response received, 4 rows marked sent. Id 101 is server 1 and 102 is
        // server 2.
        val builder: NotificationCompat.Builder

        // Set the info for the views that
        // show in the notification panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Uses the application context, so the helper does not hold on to the service instance.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            createNotificationChannel_2()
        }

        // Called in onCreate so that startForeground comes soon after startForegroundService.
        showNotification_2()
        //запуск gps broadcaster
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsstatus,
            IntentFilter(ACTION_LOCATION_BROADCAST))
        // перезапуск службы по TIME_TICK: такой ресивер работает только зарегистрированный в коде,
        // на контексте приложения, чтобы пережить остановку службы
        if (reloadServiceContext != applicationContext) {
            reloadServiceContext = applicationContext
            val reloadServiceReceiver = ReloadServiceReceiver()
            applicationContext.registerReceiver(reloadServiceReceiver, IntentFilter(reloadServiceReceiver.ACTION))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Marks the service as running, clears every datawriting flag, restarts the location
        // service, starts the HTTP server and creates any missing timers.
        appSettings!!.edit().apply{
            putBoolean("main_Service_running", true)
            apply()
        }
        // Sets datawriting to 0 on every devices row on each start, so flags left by an
        // interrupted run do not block devices.
        resetwritingstatus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On 8.0+ this starts the location service in the foreground. Below 8.0 it is stopped
            // and started again.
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
            // The first run and the period both equal the chosen interval; index 0 gives 1 minute,
            // or 60000 ms.
            timer_send!!.schedule(mTimerTask_send,(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong(),(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong())
        }
        if (timer_send2 == null){
            timer_send2 = Timer()
            mTimerTask_send2 = MyTimerTask_send2()
            // Server 2 uses the same period but starts 5000 ms later, so the two exchanges are
            // offset.
            timer_send2!!.schedule(mTimerTask_send2,(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000+5000).toLong(),(st_sp_interval_server[appSettings!!.getInt("i_sp_interval_server", 0 )]*60000).toLong())
        }
        if(timer_chek==null){
            timer_chek = Timer()
            mTimerTask_chek = MyTimerTask_chek()
            // First run after min_before_chek_start minutes (120000 ms), then every 60000 ms.
            timer_chek!!.schedule(mTimerTask_chek,min_before_chek_start*60000,60000)
        }
        // Every start command adds timers for demo devices, and onDestroy cancels all of them.
        getSerialDemo()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Marks the service as stopped and closes the server socket so the accept loop ends. Then
        // it cancels every timer including the demo timers, removes the notifications, stops the
        // location service and unregisters the GPS receiver.
        super.onDestroy()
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Hotspot state by reflection: getWifiApState 12 or 13 counts as on, and otherwise
        // isWifiApEnabled decides. A failure of the first lookup gives false.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        try {
            val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
            val tmp = method.invoke(wifiManager) as Int
            // A failure of the second lookup shows a toast and gives false.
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
        // Collects unique neighbour IPs from ip neigh that lie on one of the two subnets the code
        // searches for. Double spaces are collapsed first so that the space after the IP can be
        // found.
        val mutableList: MutableList<String> = mutableListOf()
        try {
            val output = Runtime.getRuntime().exec("ip neigh")
            val input = BufferedReader(InputStreamReader(output.inputStream))
            input.forEachLine {
                val line = it.replace("  ", " ") // replace double spaces in output by single space
                var suffixIndex = line.indexOf("192.168.127.")
                if (suffixIndex < 0) suffixIndex = line.indexOf("192.168.43.") //hotspot
                if (suffixIndex >= 0) {
                    val afterSuffix = line.substring(suffixIndex)
                    val endsubstr = '_'
                    val indexofspace = afterSuffix.indexOf(' ')
                    // The IP ends at the next space when that space is 12 to 15 characters in.
                    // Otherwise it is cut at 13 characters when an underscore is there, and at 12
                    // characters in all other cases. A 13-character address followed by a space
                    // has the space at index 13, so the whole address is kept.
                    val ip: String = when {
                        indexofspace in 12..15 -> afterSuffix.substring(0, indexofspace)
                        (afterSuffix.indexOf(endsubstr) == 13) -> afterSuffix.substring(0, 13)
                        else -> afterSuffix.substring(0, 12)
                    }
                    if (mutableList.indexOf(ip) == -1) mutableList.add(ip)
                }
            }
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
        // Builds the get_last_ts request. Each device that is on and is not a gateway, in position
        // order, gets an entry with serial and save_interval. With no such device the data key is
        // left out.
        val jsonObject = JSONObject()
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
                // Seconds: measure 5 gives 300.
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
            jsonObject.put("data",jsonArray)
        }
        cursor.close()
        return jsonObject.toString()
    }

    /**
     * Serials whose reset time is to be broadcast after their next request-3 answer.
     * HttpResponseThread removes a serial once it has broadcast it.
     */
    var its_eeprom_reset = mutableListOf("")

    // есть ли записи, ещё не отправленные на сервер server_num
    private fun existsdatatosend(server_num: String, db_read: SQLiteDatabase): Boolean {
        // True when any device that is on and is not a gateway has a device_log row with 0 in
        // column server_num, meaning not yet sent. server_num is pasted into the SQL as a column
        // name.
        val c = db_read.rawQuery("SELECT serial, model from devices WHERE allfine <> '0' AND model != 'rs485' ORDER BY position", null)
        if (c.moveToFirst()) {
            do {
                val serial = c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL))
                val model = c.getString(c.getColumnIndex(DBHelper.KEY_MODEL))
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
        // Six strings from the gps_data row closest to time within ±time_find_gps ms: longitude,
        // latitude, altitude, bearing, speed and gpstime. Six zeros when there is no such row.
        val gpsdata = ArrayList<String>()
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
        // The _id of the device with this serial, or no. Callers build mysettings<id> from it, so
        // an unknown serial gives the file mysettingsno.
        val c = db_read.rawQuery("SELECT _id from devices WHERE serial = ?", arrayOf(s_serial))
        if (c.moveToFirst()) {
            c.moveToFirst()
            val db_id = c.getString(c.getColumnIndex(DBHelper.KEY_ID))
            c.close()
            return db_id
        }
        c.close()
        return "no"
    }

    fun chek_serial(s_serial: String, db_read: SQLiteDatabase): Boolean {
        // Accepts a serial only when it is not being written, has a devices row with datawriting
        // other than 1, and has an allfine other than 0.
        if (device_writing.contains(s_serial)) {
            return false
        }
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
        // True when no device is currently being written.
        return if (device_writing.size != 0 && device_writing.size > 0) {
            false
        } else {
            true
        }
    }

    inner class MyReceiverGPSstatus : BroadcastReceiver() {

        /**
         * Acts on the status extra of the location broadcast: disabled shows alert 1 and enabled
         * clears it.
         */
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
        /**
         * On each tick it posts alert 5005 with the time and stores the same time under test2.
         */
        override fun onReceive(context: Context?, intent: Intent) {
            showNotification("Ресивер работает : " + getDate(System.currentTimeMillis(), 2), 5005)
            val editor = appSettings!!.edit()
            editor.putString("test2", "Поймал время ${getDate(System.currentTimeMillis(), 2)}")
            editor.apply()
        }
    }

    inner class MyTimerTask_gps : TimerTask() {
        /**
         * Shows alert 2 while Service_gps_running is false and clears it otherwise.
         */
        override fun run() {
            if (!appSettings!!.getBoolean("Service_gps_running", false)) {
                showNotification("Отключена служба сбора GPS, данные записываются без GPS", 2)
            } else if (notificationManager != null) {
                notificationManager!!.cancel(2)
            }
        }
    }

    fun getDate(time: Long, type: Int): String {
        // Same formats as MainActivity.getDate, except that the last one has a single space
        // between time and date.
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
        // Sends one SMS through the default SmsManager. Errors are printed and dropped.
        val smsManager = SmsManager.getDefault()

        try {
            smsManager.sendTextMessage(number, null, text, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun timefromlast(timestamp: Long): String {
        // получить время назад
        val timenow = System.currentTimeMillis()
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
        // Number of radio sensors stored for this gateway serial, as text.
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

        // Age of the newest send in column what, or -- when there is none. The count of rows with
        // what not 0 follows in parentheses, e.g. > 5 мин. (120).
        var sented_time = "--"

        val max = "SELECT MAX($what) FROM device_log WHERE serial = ? LIMIT 1"
        // получаем количество записей, у которых значение не 0
        val n_ytosend = "SELECT COUNT(*) FROM device_log WHERE serial = ? AND $what <> '0'"

        val c = db_read.rawQuery(max, arrayOf(s_serial))
        if (c.moveToFirst()) {
            val timestamp = c.getLong(0) // последнее время отправки

            if (timestamp > 0) {
                sented_time = timefromlast(timestamp)
            }

            val ccc = db_read.rawQuery(n_ytosend, arrayOf(s_serial))
            if (ccc.moveToFirst()) {
                sented_time = "$sented_time (${ccc.getInt(0)})"
            }
        }
        return sented_time
    }

    // количество записей в таблице from для данного серийного номера
    fun get_count(s_serial: String, from: String, db_read: SQLiteDatabase): String {
        // Row count as text. COUNT(*) always yields one row.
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

        // Hands this coroutine scope, the service, the serial and the database to getLastData.
        return coroutineScope {
            getLastData(this, this@main_Service, s_serial, db_read, need_update)
        }
    }

    private fun getIpAddress(): String {
        // Lists the site-local addresses of all interfaces as text lines; errors are appended to
        // the text.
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

            // Site-local addresses on interfaces whose names contain ap, each followed by the
            // server port and the current time.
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
        // Sets datawriting to 0 on every device row.
        val db = dbHelper!!.writableDatabase
        val values = ContentValues()
        values.put(DBHelper.KEY_DATA_W, 0)
        db.update(DBHelper.TABLE_DEVICES, values, null, null)
    }

    // последнее записанное напряжение датчика
    fun getLastVoltage(s_serial: String, db_read: SQLiteDatabase): Double {

        // Newest stored voltage of the serial, or 4.2 when there is none. putData uses it when a
        // device reports 0.
        var volt = 4.2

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
        // Newest time in seconds (ms / 1000), from device_radio_log for gateways and from
        // device_log otherwise. An empty MAX reads as 0, so a serial without rows gives 0.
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

    // позиция задержки оповещения в списке i_sp_otsr (как alert_delay_poz в настройках прибора)
    fun get_repeat_poz(alert_delay: Int): Int {
        // Example: 15 gives 3, and a delay not in the list gives 0.
        return i_sp_otsr.indexOf(alert_delay).coerceAtLeast(0)
    }

    // запускаем таймер симуляции для каждого демо-устройства
    private fun getSerialDemo() {
        // Schedules one MyTimerTask_demo for each demo device (demo_device in its preferences)
        // that is on, not writing and has an ip. The first starts after 1000 ms and each next one
        // 500 ms later, and each repeats every measure minutes. The second with measure 2 starts
        // at 1500 ms and repeats every 120000 ms.
        val serials = ArrayList<String>()
        val c = dbHelper!!.readableDatabase.rawQuery("SELECT * from devices WHERE allfine <> '0' AND datawriting = '0' AND IP <>'0.0.0.0'", null)
        if (c.moveToFirst()) {
            var i = 0
            do {
                val mSettings = getSharedPreferences("mysettings" + c.getString(c.getColumnIndex(DBHelper.KEY_ID)), 0)
                val demo = mSettings.getBoolean("demo_device", false)
                val serial = c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL))
                val ip = c.getString(c.getColumnIndex(DBHelper.KEY_IP))
                val measure = c.getLong(c.getColumnIndex(DBHelper.KEY_MEASURE))
                if (demo) {
                    timer_demo.add(Timer())
                    val task_demo = MyTimerTask_demo(serial, ip, mSettings)
                    // i counts only demo devices, so it indexes the timer just added.
                    timer_demo[i]!!.schedule(task_demo, 1000 + i.toLong() * 500, measure * 60000)
                    i++
                }
            } while (c.moveToNext())
        }
        c.close()
    }

    inner class MyTimerTask_demo(val serial: String, val ip: String, val devSet: SharedPreferences) : TimerTask() {

        /**
         * Every run starts a new Simulator for this device.
         */
        override fun run() {
            val simulator = Simulator(serial, ip, devSet)
            simulator.start()
        }
    }

    // Задача по отправке данных на Сервер 1
    inner class MyTimerTask_send : TimerTask() {
        override fun run() {
            // Loads the server-1 settings. It starts step one (get_last_ts) only when a host is
            // set, sending is allowed, no device is being written, neither server-1 task is
            // running, and unsent rows exist.
            val db_r = dbHelper!!.readableDatabase
            var i = 0
            // i runs from 1 to 4, so server1[0..3] receive the four keys in order.
            while (true) {
                i++
                server1[i - 1] = appSettings!!.getString(serv_1_names[i - 1], "").toString()
                if (i > 3) break
            }
            if (server1[0] != "" && can_send_data && data_not_writing() && at_sendserver_getts.getStatus() != AsyncTask.Status.RUNNING && at_sendserver_data.getStatus() != AsyncTask.Status.RUNNING) {
                // есть данные для отправки?
                if (existsdatatosend("sentserver",db_r)) {
                    showNotification_send(0, 101)
                    at_sendserver_getts = SendDatatoServer()
                    at_sendserver_getts.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "http://" + server1[0] + ":" + server1[1],
                        server1[2],
                        server1[3],
                        "sentserver",
                        getDevices(db_r)
                    )
                }
            }

        }

        @Throws(IOException::class)
        private fun checkYa(): String {
            var str_res: String
            val waited: Long = System.currentTimeMillis()
            str_res = "No connect > "+ connect_google +" ms."
            val addresses = InetAddress.getAllByName("87.250.250.242")
            for (address in addresses) {
                if (address.isReachable(connect_google)) {
                    str_res = (System.currentTimeMillis() - waited).toString() + " ms."
                }
            }
            return str_res
        }

    }

    // Задача по отправке данных на Сервер 2 (по аналогии)
    inner class MyTimerTask_send2 : TimerTask() {
        override fun run() {
            // Same as the server-1 task for server 2. It is skipped when server 2 has the same
            // host as server 1.
            val db_r = dbHelper!!.readableDatabase
            var i = 0
            while (true) {
                i++
                server2[i - 1] = appSettings!!.getString(serv_2_names[i - 1], "").toString()
                if (i > 3) break
            }
            // удаленный сервер (если есть)
            if (server2[0] != "" && server2[0] != server1[0] && can_send_data2 && data_not_writing() && at_sendserver2_getts.getStatus() != AsyncTask.Status.RUNNING && at_sendserver2_data.getStatus() != AsyncTask.Status.RUNNING) {
                // есть данные для отправки?
                if (existsdatatosend("sentserver2",db_r)) {
                    showNotification_send(0, 102)
                    at_sendserver2_getts = SendDatatoServer()
                    at_sendserver2_getts.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "http://" + server2[0] + ":" + server2[1],
                        server2[2],
                        server2[3],
                        "sentserver2",
                        getDevices(db_r)
                    )
                }
            }

        }
    }

    //  Задача по проверке наличия связи с приборами и передачи данных на серверы

    inner class MyTimerTask_chek : TimerTask() {






        private fun resetreadingifIP0(db_w:  SQLiteDatabase) {
            //если связь рабочая, но IP = 0.0.0.0
            var cursor = db_w.rawQuery("SELECT serial,ip from devices WHERE allfine <> '0' AND datawriting = '0' AND IP = '0.0.0.0'", null)
            if (cursor .moveToFirst()) {
                do {
                    var s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    if (s_serial in device_reading) device_reading.remove(s_serial)
                    if (s_serial in device_writing) device_writing.remove(s_serial)
                } while (cursor.moveToNext())
                cursor.close()
            }else cursor.close()

        }

        private fun l_timefromlast(date:Long):String {
            // Formats a duration in ms, not a timestamp. Under 60 s it shows seconds; 90000 ms
            // gives > 1 мин.
            val delta = date / 1000
            if (delta < 60) {
                return  "$delta сек."
            }else if (delta >= 60 && delta < 3600) {
                val minutes = delta / 60
                return  " > $minutes мин."
            } else if (delta >= 3600 && delta < 86400) {
                val hours = delta / 3600
                return   " > $hours час."
            } else if (delta >= 86400) {
                val days = delta / 86400
                return  " > $days дней"
            } else return "--"
        }

        private fun get_lasttime(s_serial:String,wht:String,db_read:SQLiteDatabase): Long {
            // For all it returns the maximum of column wht over all of device_log. Otherwise it
            // returns the newest time of that serial and ignores wht. -1 means no row, and an
            // empty MAX reads as 0.
            var res = -1L
            val query = "SELECT time FROM device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
            val cursor = if (s_serial == "all") db_read.rawQuery("SELECT MAX($wht) FROM device_log", null) else db_read.rawQuery(query, arrayOf(s_serial))
            if (cursor.moveToFirst()) res = cursor.getLong(0)
            cursor.close()
            return res
        }

        private fun get_lastvoltage(s_serial:String,db_read:SQLiteDatabase): Float {
            // -1 when the serial has no rows, which tells the caller to skip the battery check.
            var res = -1.0f
            val cursor = db_read.rawQuery("SELECT voltage FROM device_log WHERE serial = ? ORDER by time DESC", arrayOf(s_serial))
            if (cursor.moveToFirst()) res = cursor.getFloat(0)
            cursor.close()
            return res
        }




        private fun existSend(server_num:String,db_r: SQLiteDatabase): Boolean {
            // Same test as existsdatatosend, with the serial bound as a parameter.
            val cursor = db_r.rawQuery("SELECT serial, model from devices WHERE allfine <> '0' AND model != 'rs485' ORDER BY position", null)
            if (cursor.moveToFirst()) {
                do {
                    val s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    val model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                    val logCursor = db_r.rawQuery("SELECT * from device_log WHERE serial = ? AND "+server_num+" = '0'", arrayOf(s_serial))
                    if (logCursor.moveToFirst()) {
                        cursor.close()
                        logCursor.close()
                        return true
                    }
                    logCursor.close()
                } while (cursor.moveToNext())
                cursor.close()
                return false
            } else {
                cursor.close()
                return false
            }
        }

        override fun run() {
            var mess = ""
            val db_r: SQLiteDatabase = dbHelper!!.readableDatabase
            resetreadingifIP0(db_r) // если вдруг IP = 0.0.0.0 чистим все от постороннего
            val millis = System.currentTimeMillis()
            val serv1 = appSettings!!.getString(serv_1_names[0], "")
            val serv2 = appSettings!!.getString(serv_2_names[0], "")
            val sp_conn_s1 = appSettings!!.getInt("i_sp_connection_s1", 0)
            val sp_conn_s2 = appSettings!!.getInt("i_sp_connection_s2", 0)
            val sp_conn = appSettings!!.getInt("i_sp_connection", 2)
            val delay_ping = appSettings!!.getInt("i_sp_interval_server", 0)
            val alarmvoltage = appSettings!!.getString("alarm_voltage", "2.00")!!.toFloat()
            // Connection index 2 (×5) with interval index 1 (3 min) gives 5 × 3 × 60000 = 900000
            // ms. Index 0 gives 0 and switches the stall alert off.
            val conn_param_s1 = st_sp_connection[sp_conn_s1] * st_sp_interval_server[delay_ping] * 60 * 1000
            val conn_param_s2 = st_sp_connection[sp_conn_s2] * st_sp_interval_server[delay_ping] * 60 * 1000
            // The newest send time over all devices, 0 when nothing has ever been sent.
            val delta_send_s1 = get_lasttime("all", "sentserver", db_r)
            val delta_send_s2 = get_lasttime("all", "sentserver2", db_r)

            // With a limit set, a stall longer than the limit shows alert 201 and frees sending,
            // and a shorter gap clears the alert. Without a limit, a gap of more than three
            // intervals only frees sending.
            if (serv1 != "") {
                if (delta_send_s1 > 0 && conn_param_s1 != 0 && existSend("sentserver",db_r) && !notif_flag_serv) {
                    if (millis - delta_send_s1 > conn_param_s1) {
                        showNotification("Отсутствует передача данных на Сервер 1", 201)
                        can_send_data = true
                        sender_writing = false
                        notif_flag_serv = true
                    } else if (notificationManager != null) {
                        //удаление вибрации
                        notificationManager!!.cancel(201)
                        notif_flag_serv = false
                    }
                }else if (delta_send_s1 > 0 && existSend("sentserver",db_r) && millis - delta_send_s1 > st_sp_interval_server[delay_ping] * 3 * 60 *1000) {
                    can_send_data = true
                    sender_writing = false
                }
            }
            if (serv2 != "") {
                if (serv2 != serv1) {
                    if (delta_send_s2 > 0 && conn_param_s2 != 0 && existSend("sentserver2",db_r) && !notif_flag_serv2) {
                        if (millis - delta_send_s2 > conn_param_s2) {
                            showNotification("Отсутствует передача данных на Сервер 2", 202)
                            can_send_data2 = true
                            sender_writing = false
                            notif_flag_serv2 = true
                        } else if (notificationManager != null) {
                            notificationManager!!.cancel(202)
                            notif_flag_serv2 = false
                        }
                    } else if (delta_send_s2 > 0 && existSend("sentserver2", db_r) && millis - delta_send_s2 > st_sp_interval_server[delay_ping] * 3 * 60 * 1000) {
                        can_send_data2 = true
                        sender_writing = false
                    }
                } else if(serv2 == serv1 && serv1 != "") {
                    showNotification("Имена серверов совпадают, исправьте ситуацию", 203)
                }
            }

            val cursor = db_r.rawQuery("SELECT * from devices WHERE allfine <> '0'", null)
            if (cursor.moveToFirst()) {
                do {
                    val s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    val allfine = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
                    val s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
                    val time_measure = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_MEASURE))
                    val interval_send = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SEND))
                    val data_w = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_DATA_W))
                    val ip = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_IP))
                    // Time the device was added, defaulting to now, so a device without the key is
                    // never old enough for the never-connected alert.
                    val delta_get_ts = appSettings!!.getLong("device_added$s_serial", millis) // время добавления
                    val delta_get = appSettings!!.getLong("device_last_200$s_serial", millis) // время последнего получения timestamp
                    // Connection index 2 (×5) with measure 1 and send 1 gives 5 × 1 × 1 × 60000 =
                    // 300000 ms.
                    val getts_delta = st_sp_connection[sp_conn] * time_measure * interval_send * 60 * 1000 // максимальное время ожидания связи
                    // получить последнее время во всех записях девайса девайса
                    val last_data = get_lasttime(s_serial,"time", db_r)//девайс
                    // получить последнее напряжение во всех записях
                    val last_voltage = get_lastvoltage(s_serial,db_r) //девайс

                    // Only idle devices that have an ip are polled. The card's receiver gets the
                    // two last-send texts, the age of the last data, allfine, and startconn
                    // carrying the ip.
                    if (data_w == 0 && !(s_serial in device_reading) && ip != "0.0.0.0" && !(s_serial in device_writing)) { // нет передачи

                        // начало проверки на отсутствие связи
                        val sendIntent = Intent(s_serial)
                        val parms = arrayListOf(
                            get_lasttimesended(s_serial,"sentserver",db_r),
                            get_lasttimesended(s_serial,"sentserver2",db_r),
                            if (last_data == -1L) "--" else timefromlast(last_data), // только вычисление строки и данные
                            allfine.toString(),
                            "no"
                        )
                        sendIntent.putStringArrayListExtra("last_params", ArrayList(parms))
                        sendIntent.putExtra("startconn",ip)
                        sendIntent.putExtra("need_update", "chek")
                        sendIntent.putExtra("need_count", "no")


                        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent)
                    }
                    // Time since the device was added, used only when no data has ever arrived.
                    val diff_ts = millis - delta_get_ts //девайс

                    // контроль связи с прибором включен
                    if (sp_conn > 0 ) {
                        // Notification ids are the serial as an Int. A device never heard from is
                        // flagged once it was added more than 20 minutes ago.
                        if (last_data > 0L ) {
                            // = предельное время ожидания связи (милисекунды)
                            if (millis - last_data > getts_delta ) {
                                mess = "Отсутствует связь " + l_timefromlast(millis - last_data)
                                showNotification_device(mess, s_serial.toInt(),s_name)
                                sender_writing = false
                            } else { //удаление вибрации
                                if (notificationManager != null) notificationManager!!.cancel(s_serial.toInt())
                            }
                        } else {
                            // 20 minutes = 1200000 ms.
                            if (diff_ts > 20*60*1000 ) {
                                mess = "Связь ни разу не установлена > 20 мин."
                                showNotification_device(mess, s_serial.toInt(),s_name)
                            }
                        }
                    } else {
                        // With the connection check off, a gap of more than three measure × send
                        // periods only frees sending.
                        if (last_data > 0L && (millis - last_data > 3 *time_measure * interval_send * 60 * 1000)) {
                            sender_writing = false
                        }
                    }
                    // The id is the serial without its first two characters, with 1 appended.
                    // Suffixes 2, 3 and 4 are used for the temperature, humidity and sensor-break
                    // alerts.
                    if (last_voltage != -1f) {
                        if (last_voltage < alarmvoltage) {
                            mess = "Батарея разряжена: " + last_voltage + " В"
                            showNotification_device(mess, (s_serial.substring(2) + "1").toInt(),s_name)
                        } else { //удаление вибрации
                            if (notificationManager != null) notificationManager!!.cancel((s_serial.substring(2) + "1").toInt())
                        }
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
    }

    /**
     * All task inputs are Strings.
     */
    inner class SendDatatoServer : AsyncTask<String?, Void?, String?>() {
        /**
         * Opened in onPreExecute. getJSONFromDevices and the log readers use it.
         */
        lateinit var db_w: SQLiteDatabase

        var proverka = "Нет связи"

        var resultString: String? = null

        private var server_num: String? = null

        /**
         * Set in onPreExecute when no network is up. doInBackground then skips the request and
         * returns an empty result.
         */
        var no_connection = false

        override fun onPreExecute() {
            // Runs synchronously inside executeOnExecutor, so for step one it runs on the timer's
            // thread. It opens the database, stamps last_time_con_serv, and sets no_connection
            // with alert 4 when no network transport is up.
            db_w = dbHelper!!.writableDatabase
            last_time_con_serv = System.currentTimeMillis()
            if (!isNetworkAvailable(context)) {
                no_connection = true
                showNotification(
                    "В телефоне отключены все каналы интернет, данные не передаются на сервер",
                    4
                )
            } else {
                if (notificationManager != null) {
                    notificationManager!!.cancel(4)
                }
            }
        }

        override fun doInBackground(vararg path: String?): String {

            // path holds 0 URL, 1 login, 2 password, 3 column name (sentserver or sentserver2) and
            // 4 JSON body. A get_last_ts_resp answer becomes the put_data body through
            // getJSONFromDevices. A put_data_resp answer marks rows as sent and returns
            // data_sended. Errors and non-200 answers return an empty string.
            val device_id_str = device_id!!.getString("device_id", "")

            var reader: BufferedReader? = null
            var resultString = ""
            val urlString = path[0]
            server_num = path[3]
            // The server's flag is cleared before the request, so no new exchange starts while
            // this one runs.
            if (server_num == "sentserver2") {
                can_send_data2 = false
                showNotification_send(1, 102)
            } else {
                can_send_data = false
                showNotification_send(1, 101)
            }
            val url = URL(urlString)
            val data = path[4]
            val urlConnection = url.openConnection() as HttpURLConnection
            if (!no_connection) {
                var responseCode = 0
                try {
                    urlConnection.requestMethod = "POST"
                    urlConnection.setRequestProperty("Daltatro-Protocol", "3")
                    urlConnection.setRequestProperty("Daltatro-Token", device_id_str)
                    urlConnection.doOutput = true
                    urlConnection.doInput = true
                    urlConnection.connectTimeout = 20000
                    urlConnection.readTimeout = 10000
                    // Byte length of the body, also sent as Content-Length.
                    json_size = data!!.toByteArray().size.toString()
                    urlConnection.setRequestProperty(
                        "Content-Length",
                        "" + data.toByteArray().size.toString()
                    )
                    val os = urlConnection.outputStream
                    os.write(data.toByteArray(charset("UTF-8")))
                    os.close()
                    urlConnection.connect()
                    responseCode = urlConnection.responseCode

                    // Only a 200 answer is read. Its body must be a JSON object with cmd.
                    if (urlConnection.responseCode == 200) {
                        reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                        val buf = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            buf.append(line).append("\n")
                        }


                        val json_ans = JSONObject(buf.toString())
                        val cmd_ans = json_ans.getString("cmd")

                        // Each data item carries serial and last_ts, the newest time the server
                        // already holds for that serial.
                        if (cmd_ans == "get_last_ts_resp") {
                            val serial_ts = ArrayList<Pair<String, String>>()
                            val devices_for_send = json_ans.getJSONArray("data")
                            val deviceCount: Int = devices_for_send.length()
                            if (deviceCount > 0) {
                                for (i in 0 until deviceCount) {
                                    val jsonobject = devices_for_send.getJSONObject(i)
                                    serial_ts.add(
                                        Pair(
                                            jsonobject.getString("serial"),
                                            jsonobject.getString("last_ts")
                                        )
                                    )
                                }
                            }
                            // The built body contains put_data, which onPostExecute looks for to
                            // start step two.
                            resultString = getJSONFromDevices(serial_ts, server_num)
                        } else if (cmd_ans == "put_data_resp") {
                            if (server_num!!.contains("2")) {
                                showNotification_send(3, 102)
                            } else {
                                showNotification_send(3, 101)
                            }
                            val jsonobject_data = json_ans.getJSONArray("data")
                            val serial_ts = ArrayList<Pair<String, String>>()
                            val deviceCount: Int = jsonobject_data.length()
                            if (deviceCount > 0) {
                                for (i in 0 until deviceCount) {
                                    val jsonobject = jsonobject_data.getJSONObject(i)
                                    serial_ts.add(
                                        Pair(
                                            jsonobject.getString("serial"),
                                            jsonobject.getString("last_ts")
                                        )
                                    )
                                }
                            }
                            resultString = writedatasended(serial_ts, server_num, db_w)
                        }
                    }
                } catch (e: Exception) {
                    // a failed attempt returns an empty result; the response code is still recorded
                } finally {
                    // Records the time and the last response code, which is 0 when the request
                    // failed before an answer.
                    last_resp_serv =
                        getDate(System.currentTimeMillis(), 2) + " " + responseCode
                    reader?.close()
                    urlConnection.disconnect()
                }
            } else {
                urlConnection.disconnect()
            }
            return resultString
        }

        override fun onPostExecute(result: String?) {
            // Chains the exchange. A result containing put_data (the body just built) starts a new
            // data task for the same server. Anything else (data_sended or empty) ends the
            // exchange: the progress alert is cleared and sending is allowed again.
            super.onPostExecute(result)
            if (server_num == "sentserver2") {
                if (result!!.contains("put_data")) {
                    at_sendserver2_data = SendDatatoServer()
                    at_sendserver2_data.executeOnExecutor(
                        THREAD_POOL_EXECUTOR,
                        "http://" + server2[0] + ":" + server2[1],
                        server2[2],
                        server2[3],
                        "sentserver2",
                        result
                    )

                } else {
                    if (notificationManager != null) {
                        notificationManager!!.cancel(102)
                    }
                    can_send_data2 = true
                    sender_writing = false
                }
            } else {
                if (result!!.contains("put_data")) {
                    at_sendserver_data = SendDatatoServer()
                    at_sendserver_data.executeOnExecutor(
                        THREAD_POOL_EXECUTOR,
                        "http://" + server1[0] + ":" + server1[1],
                        server1[2],
                        server1[3],
                        "sentserver",
                        result
                    )
                } else {
                    if (notificationManager != null) {
                        notificationManager!!.cancel(101)
                    }
                    can_send_data = true
                    sender_writing = false
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        private fun writedatasended(
            serial_ts: List<Pair<String, String>>,
            server_num: String?,
            db_write: SQLiteDatabase
        ): String {
            // For each serial and last_ts the server confirmed, stamps the server's column with
            // now on the still-unsent rows up to last_ts. The last entry also shows step 4 and
            // allows sending again.
            sender_writing = true
            val deviceCount = serial_ts.size
            if (deviceCount > 0) {
                for (i in 0 until deviceCount) {
                    var serial = serial_ts[i].first
                    val last_ts = serial_ts[i].second
                    // A serial longer than ten characters is a gateway serial (first ten) plus a
                    // radio sensor serial; a 12-character serial gives a gateway part of 10 and a
                    // sensor part of 2. Such rows live in device_radio_log.
                    if (serial.length > 10) {
                        val serial_radio = serial.substring(10)
                        serial = serial.substring(0, 10)
                        val cv = ContentValues()
                        cv.put(server_num, System.currentTimeMillis())
                        db_write.updateWithOnConflict(
                            DBHelper.TABLE_DEVICE_RADIO_LOG,
                            cv,
                            "$server_num = '0' AND time <= ? AND serial = ? AND serial_radio = ?",
                            arrayOf(last_ts, serial, serial_radio),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    } else {
                        val cv = ContentValues()
                        cv.put(server_num, System.currentTimeMillis())
                        db_write.updateWithOnConflict(
                            DBHelper.TABLE_DEVICE_LOG,
                            cv,
                            "$server_num = '0' AND time <= ? AND serial = ?",
                            arrayOf(last_ts, serial),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                    // An empty confirmation list leaves the flag as it is; onPostExecute sets it
                    // again afterwards.
                    if (i == serial_ts.size - 1) {
                        if (server_num == "sentserver2") {
                            showNotification_send(4, 102)
                            can_send_data2 = true
                        } else {
                            showNotification_send(4, 101)
                            can_send_data = true
                        }
                    }
                }
            }
            sender_writing = false
            return "data_sended"
        }

        private fun isNetworkAvailable(context: Context): Boolean {
            // On API 23+ the active network must have a Wi-Fi, cellular, Ethernet or Bluetooth
            // transport. Older versions use NetworkInfo.isConnected.
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val activeNetwork =
                    connectivityManager.getNetworkCapabilities(network) ?: return false
                return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
                return activeNetworkInfo.isConnected
            }
        }

        private fun checkGoogle(context: Context) {
            // Background check of a public web page. 200 clears alerts 3 and 4 and no_connection.
            // Any other code or an IOException shows alert 3.
            Thread {
                val url = "http://www.google.com/"
                val urlc = URL(url).openConnection() as HttpURLConnection
                try {
                    urlc.setRequestProperty("User-Agent", "test")
                    urlc.setRequestProperty("Connection", "close")
                    urlc.connectTimeout = connect_google
                    urlc.connect()
                    if (urlc.responseCode == 200) {
                        if (notificationManager != null) {
                            notificationManager!!.cancel(3)
                            notificationManager!!.cancel(4)
                        }
                        no_connection = false
                    } else {
                        showNotification(
                            "Нет интернет соединения, данные не передаются на сервер",
                            3
                        )
                    }
                } catch (e: IOException) {
                    showNotification(
                        "Плохое интернет соединение, попытка передачи будет осуществлена позже",
                        3
                    )
                } finally {
                    urlc.disconnect()
                }
            }.start()
        }

        private fun checkYa(context: Context) {
            // Tries one page in the background and falls back to checkGoogle on a non-200 answer
            // or any failure.
            Thread {
                try {
                    val url = "http://ya.ru/"
                    val urlc = URL(url).openConnection() as HttpURLConnection
                    try {
                        urlc.setRequestProperty("User-Agent", "test")
                        urlc.setRequestProperty("Connection", "close")
                        urlc.connectTimeout = connect_google
                        urlc.connect()
                        if (urlc.responseCode == 200) {
                            if (notificationManager != null) {
                                notificationManager!!.cancel(3)
                                notificationManager!!.cancel(4)
                            }
                            no_connection = false
                        } else {
                            checkGoogle(context)
                        }
                    } catch (e: IOException) {
                        checkGoogle(context)
                    } finally {
                        urlc.disconnect()
                    }
                } catch (t: Throwable) {
                    checkGoogle(context)
                }
            }.start()
        }

        // Checks in the background whether ya.ru is reachable and shows or clears the no-connection notification
        private fun checkYa() {
            Thread {
                for (address in InetAddress.getAllByName("87.250.250.242")) {
                    if (address.isReachable(connect_google)) {
                        if (notificationManager != null) {
                            notificationManager!!.cancel(3)
                            notificationManager!!.cancel(4)
                        }
                        no_connection = false
                    } else {
                        showNotification("Нет интернет соединения (http://www.ya.ru/)", 3)
                    }
                }
            }.start()
        }

        private fun getJSONFromDevices(serial_ts: List<Pair<String, String>>, server_num: String?): String {
            // Builds the put_data body. For each serial the server asked about, it checks that the
            // device (and, for a combined serial, the radio sensor) is on and has unsent rows
            // newer than last_ts. Such a device is added under data.<serial> with its ip, a
            // timestamp, its numeric type and the rows as channels. Devices with no such rows are
            // left out.
            val rootObject = JSONObject()
            rootObject.put("cmd", "put_data")
            val devicesObject = JSONObject()
            for (i in serial_ts.indices) {
                val s_serial: String = serial_ts[i].first
                val last_ts: String = serial_ts[i].second
                // Combined serial: the first ten characters name the gateway and the rest the
                // radio sensor.
                if (s_serial.length > 10) {
                    val s_serial_main = s_serial.substring(0, 10)
                    val s_serial_r = s_serial.substring(10)
                    val main_overall = db_w.rawQuery("SELECT * from devices WHERE allfine <> '0' AND serial = ?", arrayOf(s_serial_main))
                    if (main_overall.moveToFirst()) {
                        val overall = db_w.rawQuery("SELECT * from devices_radio WHERE allfine <> '0' AND serial = ? AND serial_radio = ?", arrayOf(s_serial_main, s_serial_r))
                        if (overall.moveToFirst()) {
                            val s_model = overall.getString(overall.getColumnIndex(DBHelper.KEY_MODEL))
                            // DS18B20 (3) and DTS (7) have no humidity sensor
                            val model_w_humid = (get_model_number(s_model) != 3 && get_model_number(s_model) != 7)
                            if (getJSONFromDeviceRadioLog(s_serial_main, s_serial_r, server_num, last_ts, model_w_humid) != null) {
                                val deviceObject = JSONObject()
                                deviceObject.put("ip", main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_IP)))
                                deviceObject.put("timestamp", System.currentTimeMillis())
                                val s_ty = overall.getString(overall.getColumnIndex(DBHelper.KEY_MODEL))
                                deviceObject.put("type", get_model_number(s_ty))
                                deviceObject.put("channels", getJSONFromDeviceRadioLog(s_serial_main, s_serial_r, server_num, last_ts, model_w_humid))
                                devicesObject.put(s_serial, deviceObject)
                            }
                        }
                        overall.close()
                    }
                    main_overall.close()
                } else {
                    val main_overall = db_w.rawQuery("SELECT * from devices WHERE allfine <> '0' AND serial = ?", arrayOf(s_serial))
                    if (main_overall.moveToFirst()) {
                        val s_ty = main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_MODEL))

                        if (getJSONFromDeviceLog(s_serial, server_num, last_ts, s_ty) != null) {
                            val deviceObject = JSONObject()
                            deviceObject.put("ip", main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_IP)))
                            deviceObject.put("timestamp", System.currentTimeMillis())
                            val s_type = main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_MODEL))
                            deviceObject.put("type", get_model_number(s_type))
                            deviceObject.put("channels", getJSONFromDeviceLog(s_serial, server_num, last_ts, s_ty))
                            devicesObject.put(s_serial, deviceObject)
                        }
                    }
                    main_overall.close()
                }
            }
            rootObject.put("data", devicesObject)
            val jsonString = rootObject.toString()
            if (server_num!!.contains("2")) {
                showNotification_send(2, 102)
            } else {
                showNotification_send(2, 101)
            }
            return jsonString
        }

        private fun get_model_number(s_model: String): Int {
            // Numeric type codes sent to the server; rs485 maps to 20 and any unknown model to 0.
            return when (s_model) {
                "DHT22" -> 2
                "DS18B20" -> 3
                "SHT31" -> 13
                "DTS" -> 7
                "DTV01" -> 6
                "rs485" -> 20
                else -> 0
            }
        }

        private fun getJSONFromDeviceLog(s_serial: String, server_number: String?, last_ts: String, s_model: String): JSONArray? {
            // Returns up to 100 unsent rows newer than last_ts, oldest first, or null when there
            // are none. Gateways send only time, temperature, voltage and RSSI. Models without
            // humidity leave humidity out.
            val time1 = System.currentTimeMillis()
            val jsonArray = JSONArray()
            var i = 0
            val main_stream = db_w.rawQuery("SELECT * from device_log WHERE serial = ? AND time > ? AND " + server_number + " = '0' ORDER BY time", arrayOf(s_serial, last_ts))
            if (main_stream.moveToFirst()) {
                do {
                    // Every row of a sensor also carries the GPS fields stored with it.
                    if (!s_model.equals("rs485")) {
                        val jsonObject = JSONObject()
                        jsonObject.put("time", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_TIME)))
                        jsonObject.put("temperature", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                        if (!s_model.equals("DS18B20") && !s_model.equals("DTS"))
                            jsonObject.put("humidity", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_HUMIDITY)))
                        jsonObject.put("voltage", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                        jsonObject.put("rssi", main_stream.getInt(main_stream.getColumnIndex(DBHelper.KEY_RSSI)))
                        jsonObject.put("longitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_LONGITUDE)))
                        jsonObject.put("latitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_LATITUDE)))
                        jsonObject.put("altitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_ALTITUDE)))
                        jsonObject.put("bearing", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_BEARING)))
                        jsonObject.put("speed", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_SPEED)))
                        jsonObject.put("gpstime", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_GPSTIME)))
                        jsonArray.put(jsonObject)
                    } else {
                        val jsonObject = JSONObject()
                        jsonObject.put("time", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_TIME)))
                        jsonObject.put("temperature", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                        jsonObject.put("voltage", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                        jsonObject.put("rssi", main_stream.getInt(main_stream.getColumnIndex(DBHelper.KEY_RSSI)))
                        jsonArray.put(jsonObject)
                    }
                    // The loop stops after the 100th row even if more remain; they go out in a
                    // later exchange.
                    i++
                } while ((main_stream.moveToNext()) && i < 100)
                main_stream.close()
                time_json = System.currentTimeMillis() - time1
                return jsonArray
            } else {
                main_stream.close()
                return null
            }
        }

        private fun getJSONFromDeviceRadioLog(s_serial: String, s_serial_r: String, server_number: String?, last_ts: String, model_w_humid: Boolean): JSONArray? {
            // Like getJSONFromDeviceLog for one radio sensor, with a limit of 200 rows and
            // humidity only when model_w_humid is true.
            val jsonArray = JSONArray()

            var i = 0
            val main_stream_radio = db_w.rawQuery("SELECT * from device_radio_log WHERE serial = ? AND serial_radio = ? AND time > ? AND " + server_number + " = '0' ORDER BY time", arrayOf(s_serial, s_serial_r, last_ts))
            if (main_stream_radio.moveToFirst()) {
                do {
                    val jsonObject = JSONObject()
                    jsonObject.put("time", main_stream_radio.getLong(main_stream_radio.getColumnIndex(DBHelper.KEY_TIME)))
                    jsonObject.put("temperature", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                    if (model_w_humid)
                        jsonObject.put("humidity", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_HUMIDITY)))
                    jsonObject.put("voltage", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                    jsonObject.put("rssi", main_stream_radio.getInt(main_stream_radio.getColumnIndex(DBHelper.KEY_RSSI)))
                    jsonObject.put("longitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_LONGITUDE)))
                    jsonObject.put("latitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_LATITUDE)))
                    jsonObject.put("altitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_ALTITUDE)))
                    jsonObject.put("bearing", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_BEARING)))
                    jsonObject.put("speed", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_SPEED)))
                    jsonObject.put("gpstime", main_stream_radio.getLong(main_stream_radio.getColumnIndex(DBHelper.KEY_GPSTIME)))
                    jsonArray.put(jsonObject)
                    i++
                } while ((main_stream_radio.moveToNext()) && i < 200)
                main_stream_radio.close()
                return jsonArray
            } else {
                main_stream_radio.close()
                return null
            }
        }
    }

    inner class HttpResponseThread(socket_h: Socket?) : Thread() {
        /**
         * Handles one device connection. The intents built in run carry updates to that device's
         * card.
         */
        var socket: Socket? = socket_h


        /**
         * This thread's own handle on app_settings, hiding the top-level variable of the same
         * name.
         */
        val appSettings: SharedPreferences = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        var intent = Intent()
        var intent_time = Intent()
        var intent_reset = Intent()
        var serial: String? = null
        var s_model: String? = null
        /**
         * Set when the thread object is created, right after accept, and stored as the device's
         * last contact.
         */
        val last_200: Long = System.currentTimeMillis()
        var url: String? = null
        var device_is_rs485 = false
        val intent_s = Intent("serverAp")
        lateinit var db_w: SQLiteDatabase

        override fun run() {
            // Reads the request up to a line holding ~ and parses serial and request from it. A
            // serial that chek_serial rejects gets status busy. Otherwise the thread broadcasts
            // the contact time, stores it in the device's preferences, moves allfine from 5 to 3,
            // saves the reported ip and tells the card it is connecting. Then it handles request
            // 1, 2 or 3. Malformed JSON gets the default error answer.
            var response = """{"response": 2, "status": "error"}"""
            db_w = dbHelper!!.writableDatabase
            try {
                val get_request = get_request(BufferedReader(InputStreamReader(socket!!.getInputStream())))
                try {
                    val jsonOBJ = JSONObject(get_request)
                    val s_serial = jsonOBJ.getString("serial")
                    val i_request = jsonOBJ.getInt("request")
                    // Unknown, switched-off, writing or datawriting-1 serials are all answered
                    // busy.
                    if (chek_serial(s_serial, db_w)) {
                        serial = s_serial
                        intent = Intent(serial)
                        intent_time = Intent(serial + "time")
                        intent_reset = Intent(serial + "reset")
                        intent_time.putExtra("200_last", getDate(last_200, 2))
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_time)

                        // The device answered, so any pending poll mark is removed.
                        if (device_reading.contains(s_serial)) { device_reading.remove(s_serial) }

                        val sett = "mysettings" + read_base_id(s_serial, db_w)
                        val sD = getSharedPreferences(sett, MODE_PRIVATE)
                        val editor_mode: SharedPreferences.Editor? = sD.edit()
                        editor_mode?.putString("200_last", getDate(last_200, 2))
                        editor_mode?.putLong("200_last_long", last_200)
                        editor_mode?.apply()

                        val ip = jsonOBJ.getString("ip")
                        val cv = ContentValues()
                        val selectQuery = "SELECT allfine, model from devices WHERE serial = ?"
                        val c = db_w.rawQuery(selectQuery, arrayOf(s_serial))
                        if (c.moveToFirst()) {
                            // The first contact moves a new or reset device from 5 to 3.
                            if (c.getInt(c.getColumnIndex(DBHelper.KEY_ALLFINE)) == 5) cv.put(DBHelper.KEY_ALLFINE, 3)
                            device_is_rs485 = c.getString(c.getColumnIndex(DBHelper.KEY_MODEL)) == "rs485"
                        }
                        cv.put(DBHelper.KEY_IP, ip)
                        db_w.updateWithOnConflict(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_SERIAL + "=?", arrayOf(s_serial), SQLiteDatabase.CONFLICT_IGNORE)
                        intent.putExtra("startconn", "Соединение..")
                        intent.putExtra("need_update", "no")
                        intent.putExtra("need_count", "no")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        // 1 asks for the settings answer. 2 carries data, which is stored before
                        // ok is sent. 3 also clears pending settings and limits and may broadcast
                        // an EEPROM reset time.
                        when (i_request) {
                            1 -> response = getResponse(this, this@main_Service, s_serial)
                            2 -> {
                                putData(get_request)
                                response = """{"response": 2, "status": "ok"}"""
                            }
                            3 -> {
                                // Blanks the settings and limits waiting for this device before
                                // answering.
                                appSettings!!.edit().apply {
                                    putString("settings_http$serial", "").apply()
                                    putString("limits_http$serial", "").apply()
                                }
                                response = getResponse(this, this@main_Service, s_serial)
                                if (its_eeprom_reset.contains(s_serial)) {
                                    intent_reset.putExtra("200_last_eeprom_reset", getDate(System.currentTimeMillis(), 2))
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent_reset)
                                    its_eeprom_reset.remove(s_serial)
                                }
                            }
                        }
                    } else response = """{"response": 2, "status": "busy"}"""
                } catch (e: JSONException) {
                    // Clears the poll mark and tells the card to stop its spinner. The error
                    // answer is still sent.
                    e.printStackTrace()
                    Log.d("parce_JS", e.toString())
                    e.toString()
                    if (device_reading.contains(serial)) { device_reading.remove(serial) }
                    intent.putExtra("startconn", "") // броадкаст для убирания крутилки
                    intent.putExtra("need_update", "no")
                    intent.putExtra("need_count", "no")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                // отсылаем ответ
                val out = PrintWriter(socket!!.getOutputStream(), true)
                out.print(response)
                out.flush()
                socket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        private fun get_request_b(buf: InputStream): String { // читает поток до символа "~"
            // Reads raw bytes into a 1024000-byte buffer until the text contains ~, and returns
            // what comes before it.
            val buffer = ByteArray(1024000)
            var b_string = ""
            try {
                val inputSok = DataInputStream(buf)
                var stop_read = false
                var band_read = 0
                while (!stop_read) {
                    band_read = inputSok.read(buffer)
                    b_string += String(buffer, 0, band_read)
                    if (b_string.contains("~")) {
                        stop_read = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            b_string = b_string.substringBefore("~")
            return b_string
        }
        @Throws(IOException::class)
        private fun get_request(buf: BufferedReader): String { // читает строки до строки "~"
            // Line-based reader used by run. Each line is added until a line that is exactly ~ or
            // the end of the stream.
            var stop_read = false
            var line_str: String?
            val stringBuilder = StringBuilder()
            while (!stop_read){
                line_str = buf.readLine()
                // null - соединение закрыто без "~"
                if  (line_str == null || line_str == "~") stop_read = true
                else stringBuilder.append(("\n                        " + line_str + "\n    \n                        ").trimIndent())
            }
            line_str = stringBuilder.toString()
            line_str = line_str.substringBefore("~")
            return line_str
        }

        private fun getResponse(s_serial: String): String {
            // Answer for request 1: response 1, the serial, and one key per radio sensor of this
            // gateway mapped to its name.
            return runBlocking {
                // ответ с именами радиодатчиков устройства
                val jsonOBJ = JSONObject()
                jsonOBJ.put("response", 1)
                jsonOBJ.put("serial", s_serial)
                for (id in get_last_ids(db_w)) jsonOBJ.put(id, get_name_r(id, db_w))
                jsonOBJ.toString()
            }
        }

        fun toJson(st: String): String {
            // Turns key=value&... into a JSON object with URL-decoded values. time and last become
            // numbers, so time=5&name=a%20b gives {"time":5,"name":"a b"}.
            val jsonOBJ = JSONObject()
            val massTemp = mutableListOf<String>().apply { st.split("&").forEach { add(it) } }
            for (g in massTemp.indices) {
                val param = massTemp[g].substringBefore("=")
                val value = URLDecoder.decode(massTemp[g].substringAfter("="), "UTF-8")
                if (param == "time" || param == "last")  jsonOBJ.put(param, value.toLong())
                else jsonOBJ.put(param, value)
            }
            return jsonOBJ.toString()
        }

        private fun get_last_ids(db_read: SQLiteDatabase): List<String>{
            // Serial numbers of all radio sensors stored for this thread's gateway serial.
            var ids = mutableListOf<String>()
            val q = "SELECT serial_radio FROM devices_radio WHERE serial = ?"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString()))
            if (cursor.moveToFirst()) do { ids.add(cursor.getString(0)) } while(cursor.moveToNext())
            cursor.close()
            return ids
        }
        fun make_old_ids_off(old_ids: List<String>, db_write: SQLiteDatabase) {
            // Switches off each listed radio sensor of this gateway and puts it after the highest
            // position among sensors that are still on. With the highest such position at 4, the
            // first sensor goes to 5. The next query still finds 4, so the next sensor also gets
            // 5.
            var i = 0
            if (old_ids.isNotEmpty()) {
                do {
                    val q_position = "SELECT position FROM devices_radio WHERE serial = ? AND allfine != '0' order by position DESC LIMIT 1"
                    val cx = db_write.rawQuery(q_position, arrayOf(serial.toString()))
                    var cx_max = 0
                    if (cx.moveToFirst()) cx_max = cx.getInt(0)
                    val cv_radio = ContentValues()
                    cv_radio.put(DBHelper.KEY_ALLFINE, 0)
                    cv_radio.put(DBHelper.KEY_POSITION, cx_max + 1)
                    db_write.updateWithOnConflict(DBHelper.TABLE_DEVICES_RADIO, cv_radio, DBHelper.KEY_SERIAL + "=? AND " + DBHelper.KEY_SERIAL_RADIO + "=?", arrayOf(serial.toString(), old_ids[i]), SQLiteDatabase.CONFLICT_IGNORE)
                    cx.close()
                    i += 1
                } while (i < old_ids.size )
            }
        }
        fun get_last_param_r(id: String, param: String, db_read: SQLiteDatabase): Float{
            // Newest value of param for one radio sensor, or 0 if there is none. param is pasted
            // into the SQL.
            val q = "SELECT $param FROM device_radio_log WHERE serial = ? AND serial_radio = ? ORDER BY time"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString(), id))
            if (cursor.moveToLast()) {
                val res = cursor.getFloat(0)
                cursor.close()
                return res
            }
            cursor.close()
            return 0f
        }
        fun get_name_r(id: String, db_read: SQLiteDatabase): String{
            // Stored name of one radio sensor of this gateway, or an empty string.
            val q = "SELECT name FROM devices_radio WHERE serial = ? AND serial_radio = ?"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString(), id))
            if (cursor.moveToFirst()) {
                val res = cursor.getString(0)
                cursor.close()
                return res
            }
            cursor.close()
            return ""
        }

        fun get_model_by_num(number: Int): Pair<String, Boolean> {
            // Reverse of get_model_number: the name and whether the model has humidity. 3 gives
            // DS18B20 and false; an unknown number gives "0" and true.
            val nums = mutableListOf(2, 3, 6, 7, 13, 20)
            val names = arrayOf("DHT22", "DS18B20", "DTV01", "DTS", "SHT31", "rs485")
            val dig = arrayOf(true, false, true, false, true, false)
            return if (nums.contains(number)) Pair(names[nums.indexOf(number)], dig[nums.indexOf(number)])
            else Pair("0", true)
        }

        // сохранение данных в базу
        private fun putData(content: String) {

    // отключаем отображение элементов во ФРагменте
    intent.putExtra("startconn", "")
    // Stores a request-2 message and first tells the card to drop its spinner. Only text starting
    // with { is handled. For gateways it writes the name, one device_log row, the radio readings
    // and then the sensors through putDataRs485. For sensors accepted by chek_serial it writes
    // device settings and alarm state, then the readings through putDataDataR. The serial stays in
    // device_writing the whole time and is removed at the end or on a JSON error.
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
                // Marks the gateway as writing, so its further requests are answered busy until
                // the end.
                device_writing.add(s_serial)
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
                // Voltage arrives in millivolts, so 3950 becomes 3.95. 0 means no value, and the
                // last stored voltage is used instead.
                voltage /= 1000.0
                if (voltage == 0.0) {
                    voltage = getLastVoltage(s_serial, db_w)
                }
                time = s_server_time

                val cursorJSA: Cursor = db_w.rawQuery(
                    "SELECT time from device_log WHERE serial = ? AND time  = ?",
                    arrayOf(s_serial, time.toString())
                )
                // At most one gateway row per exact time.
                if (!cursorJSA.moveToFirst()) {
                    values = ContentValues()
                    values.put(DBHelper.KEY_SERIAL, s_serial)
                    values.put(DBHelper.KEY_TIME, time)
                    values.put(DBHelper.KEY_MODEL, model)
                    // The gateway's firmware goes into the humidity column, which is where
                    // getParam reads it.
                    values.put(DBHelper.KEY_HUMIDITY, firmware)
                    values.put(DBHelper.KEY_VOLTAGE, voltage)
                    values.put(DBHelper.KEY_RSSI, rssi)
                    // Both send columns are filled, so the gateway row never counts as unsent.
                    values.put(DBHelper.KEY_SENTSERVER, s_server_time)
                    values.put(DBHelper.KEY_SENTSERVER2, s_server_time)
                    db_w.insert(DBHelper.TABLE_DEVICE_LOG, null, values)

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
                    // Each entry is an array: 0 time in s, 1 radio serial, 2 temperature, 3
                    // humidity, 4 RSSI, 5 voltage in mV.
                    val jArray_rdu = array.getJSONArray(j)

                    var s_serial_rdu: String = jArray_rdu.getString(1)
                    val set_time = jArray_rdu.getLong(0) * 1000
                    temp = jArray_rdu.getDouble(2)
                    humid = jArray_rdu.getDouble(3)
                    rssi = jArray_rdu.getInt(4)
                    voltage = jArray_rdu.getDouble(5)

                    voltage /= 1000.0

                    // Out-of-range values are stored as -10000: temperature outside −100…250, or
                    // humidity outside 0…100 or exactly 156.
                    if (temp < -100 || temp > 250) temp = -10000.0
                    if (humid == 156.0 || humid < 0 || humid > 100) {
                        humid = -10000.0
                    }

                    // Radio rows start with the send columns set to their own time;
                    // writedatasended selects rows by 0 in those columns.
                    values = ContentValues()
                    values.put(DBHelper.KEY_SERIAL, s_serial)
                    values.put(DBHelper.KEY_SERIAL_RADIO, s_serial_rdu)
                    values.put(DBHelper.KEY_TIME, set_time)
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
                        // With more than one entry, the card gets a count at j 0 and then whenever
                        // the percentage is a multiple of 5. With 40 entries, j 1 gives 5 % and j
                        // 3 gives 10 %. A single entry asks the card to refresh instead.
                        if (j == 0) {
                            intent.putExtra("need_count", "yes")
                            intent.putExtra("need_update", "no")
                            intent.putExtra("current_count", "0")
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        }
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
                // Set by putDataR485; the value is not read afterwards in this method.
                val sensor_added = Ref.BooleanRef()
                putDataRs485(array_sensors, this, id_base, s_serial, this@main_Service, s_server_time, name, settings, sensor_added)
                // The writing mark is removed only after the sensors are stored.
                this@main_Service.device_writing.remove(s_serial)
            }
            else {  // если устройство Daltatro
                // Daltatro data is written only when chek_serial accepts the serial. Otherwise the
                // message causes no database or preference changes.
                if (this@main_Service.chek_serial(s_serial, db_w)) {
                    // Marked as being written until putDataDataR returns.
                    device_writing.add(s_serial)
                    val settings =
                        this@main_Service.getSharedPreferences("mysettings" + read_base_id(s_serial, db_w), MODE_PRIVATE)
                    // The same server timestamp is used for break and alert timing and is passed
                    // to putDataDataR.
                    time = System.currentTimeMillis()
                    // The device's intervals, name, firmware and alarm settings are read here; a
                    // missing key throws JSONException and skips storing.
                    measure_interval = jObject.getInt("measure_interval")
                    send_interval = jObject.getInt("sending_interval")
                    name = jObject.getString("device_name")
                    firmware = jObject.getString("fw")
                    comment = if (jObject.has("comment"))
                        jObject.getString("comment")
                    else ""
                    // alert_repeat is stored in minutes, so 5 gives 300000 ms.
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
                        // A reading that matches one of these value pairs counts as a broken
                        // sensor: allfine becomes 1, and at most three Обрыв датчика alerts are
                        // shown, at least 60 minutes (3600000 ms) apart. A normal reading resets
                        // the counter and clears the alert.
                        var number_of_notif_break = settings.getInt("number_of_notif_break", 0)
                        var notif_break_time = settings.getLong("alert_time_sensor_break", 0)
                        val notifPeriod = 60 * 1000 * 60 // период между уведомлениями, 60 минут

                        // Allfine 1 on a sensor card gives the alert frame.
                        values.put(DBHelper.KEY_ALLFINE, 1)
                        // если увеомлений меньше 3-х, то увеличиеваем число уведомлений, записываем время и вызываем уведомление
                        if ((number_of_notif_break < 3) && ((time - notif_break_time) > notifPeriod)) {
                            this@main_Service.showNotification_device(
                                "Обрыв датчика",
                                (s_serial.substring(2) + "4").toInt(),
                                name
                            )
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
                            // With alerts on, allfine is 1 when any value is outside its limits
                            // and 2 otherwise; with alerts off it is 3. Notifications follow the
                            // device's own alarm_flag. They repeat after alert_repeat ms, or
                            // appear once when alert_repeat is 0 until the flag clears. With a
                            // repeat of 300000 and the last alert at 1000000, time 1200000 is
                            // silent and 1400000 alerts again.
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

                                    // Temperature alert id: serial without its first two
                                    // characters, with 2 appended.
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
                                        // "app_settings". Only send_sms is read from the per-device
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

                                // A cleared flag resets the repeat time, so the next violation
                                // alerts at once.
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
                    // Model, intervals, name and allfine go into the device's row in one update.
                    db_w.updateWithOnConflict(
                        DBHelper.TABLE_DEVICES,
                        values,
                        DBHelper.KEY_SERIAL + "=?",
                        arrayOf(s_serial),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                    // обновляем данные в SharedPref
                    pref.putInt("interval", measure_interval)
                    // The device's own limits and alarm delay overwrite the phone-side copy on
                    // every message, so the phone shows what the device uses.
                    pref.putInt("interval_server", send_interval)
                    pref.putString("device_firmware", firmware)
                    pref.putFloat("low_tempr_alert", temp_low_alarm)
                    pref.putFloat("hi_tempr_alert", temp_high_alarm)
                    pref.putFloat("low_humid_alert", hum_low_alarm)
                    pref.putFloat("hi_humid_alert", hum_high_alarm)
                    pref.putInt("alert_delay", alert_delay)
                    // Index of the delay in i_sp_otsr, 0 when the delay is not in the list.
                    pref.putInt("alert_delay_poz", this@main_Service.get_repeat_poz(alert_delay))
                    pref.putString("comment", comment)

                    pref.apply()

                    //обрабатываем данные по приборам от DaltatroAvtoN
                    rssi = jObject.getInt("rssi")
                    voltage = jObject.getDouble("voltage")
                    voltage /= 1000.0
                    // 0 millivolts means no value, so the last stored voltage is used.
                    if (voltage == 0.0) {
                        voltage = getLastVoltage(s_serial, db_w)
                    }
                    // The voltage is passed by reference, so putDataDataR can change it.
                    val voltage_ref = Ref.DoubleRef()
                    voltage_ref.element = voltage


                    // а теперь обрабатываем пришедшие от устройства данные
                    val array = jObject.getJSONArray("data")
                    // Passed on to putDataDataR.
                    val demo_device = settings.getBoolean("demo_device", false)
                // Blocks this connection thread until the readings are stored; the answer is sent
                // only afterwards.
                runBlocking { putDataDataR(array, s_serial, this@HttpResponseThread, LinkedHashMap(), voltage_ref, rssi, demo_device, time,this@main_Service) }

                    // удаляем из списка устройство, закончившее писать в базу
                    this@main_Service.device_writing.remove(s_serial)
                }
            }

        } catch (e: JSONException) {
            // Only JSONException is caught here; it logs and removes the writing mark.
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

        /**
         * Runs putDataR485 inside runBlocking with a mutable copy of the sensor id list, blocking
         * the connection thread until it returns.
         */
        private fun putDataRs485(
            array: JSONArray,
            thread: HttpResponseThread,
            ids: List<String>,
            sSerial: String,
            service: main_Service,
            timeMs: Long,
            deviceName: String,
            preferences: SharedPreferences,
            sensor_added: Ref.BooleanRef
        ):Boolean = runBlocking {
            putDataR485(this, array, thread, ids.toMutableList(), sSerial, service, timeMs, deviceName, preferences, sensor_added)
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
