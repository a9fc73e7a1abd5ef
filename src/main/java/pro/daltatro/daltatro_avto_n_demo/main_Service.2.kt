package pro.daltatro.daltatro_avto_n_demo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.ArrayList
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class main_Service : Service(){

    private var device_id: SharedPreferences? = null
    val context: Context = this
    var time_json: Long = 0//последнее время получения данных json от сервера (time_json + 'st_sp_connection')
    var dbHelper: DBHelper? = null

    val gpsstatus = MyReceiverGPSstatus()

    var at_sendserver_getts = SendDatatoServer()
    var at_sendserver2_getts = SendDatatoServer()
    var at_sendserver_data = SendDatatoServer()
    var at_sendserver2_data = SendDatatoServer()

    var locationManager: LocationManager? = null

    var can_send_data: Boolean = true
    var can_send_data2: Boolean = false//можно ли отправлять данные на второй сервер
    var data_not_writing: Boolean = true

    var last_resp_serv: String = "no response"//полученый последний ответ от сервера
    var json_size = "0"

    var httpServerSocket: ServerSocket? = null
    val HttpServerPORT: Int = 21029

    var sender_writing: Boolean = false//отправитель в процессе записи
    var NOTIFY_ID: Int = 0

    private val NOTIFICATION = R.string.main_service_started
    var notificationManager: NotificationManager? = null
    private var mNM: NotificationManager? = null
    var CHANNEL_ID: String = "Уведомления"//назначение канала для уведомлений
    var CHANNEL_ID_2: String = "Служба мониторинга"//назначение канала для постоянной службы
    private var notManager: ArrayList<NotificationManager>? = null
    private var notif_flag_serv: Boolean = false
    private var notif_flag_serv2: Boolean = false

    val DEVICE_ID: String = "device_id"

    var timer_wifi: Timer? = null
    var timer_gps: Timer? = null
    var timer_receive: Timer? = null
    var timer_rdt: Timer? = null
    var timer_send: Timer? = null
    var timer_send2: Timer? = null
    var timer_chek: Timer? = null

    var mTimerTask_wifi: TimerTask? = null
    var mTimerTask_gps: TimerTask? = null
    var mTimerTask_rdt: TimerTask? = null
    var mTimerTask_receive: TimerTask? = null
    var mTimerTask_send: TimerTask? = null
    var mTimerTask_send2: TimerTask? = null
    var mTimerTask_chek: TimerTask? = null

    var timer_demo: MutableList<Timer> = ArrayList()

    private var sd: File
    var last_time_con_serv: Long = 0

    private var its_eeprom_reset: MutableList<String> = ArrayList()

    init {
        // The path is fixed when the service object is constructed, not when the service starts.
        sd = File(Environment.getExternalStorageDirectory().toString()+"/DaltatroMobile")

    }

    // MAC-адрес wlan0, при его отсутствии - случайный UUID
    private fun getMac(): String {
        try {
            val all =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only wlan0 is considered, compared case-insensitively; every other interface is
                // skipped.
                if (!nif.getName().equals(
                        "wlan0",
                        ignoreCase = true
                    )
                ) continue
                // A wlan0 without a hardware address ends the search at once with a fresh random
                // UUID, so repeated calls can return different values.
                val macBytes =
                    nif.getHardwareAddress() ?: return UUID.randomUUID().toString()
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Formatter treats a negative Byte as unsigned, so 0xAB prints "AB" rather
                    // than a sign-extended value; bytes 02,AB give "02:AB:" before the trailing
                    // colon is cut.
                    res1.append(String.format("%02X:", b))
                }
                // An empty address array gives an empty string here, not a UUID.
                if (res1.length > 0) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        // Reached when no interface is named wlan0 or when any exception is thrown while listing
        // interfaces.
        return UUID.randomUUID().toString()
    }

    val device_reading: MutableList<String> = ArrayList()//хранилище приборов, считываемых (цифра статуса считывания)

    val device_writing: MutableList<String> = ArrayList()//хранилище приборов, записывающих свои файлы сами

    val st_sp_interval_server = arrayOf(1, 3, 5, 10, 15, 30, 60, 120, 360, 720)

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
     * Four entries, as many as serv_1_names has keys.
     */
    val server1 = arrayOf("", "", "", "")
    /**
     * Four entries, as many as serv_2_names has keys.
     */
    val server2 = arrayOf("", "", "", "")

    private fun errortofile(type: Int, s_serial: String, date: Long, error: String): Unit {//type- тип списка ошибки

        val write_to_file: WriteCSVHelper

        val sd_time = getDate(date, 3)

        // Files are grouped in one folder per serial; the name joins the error type and the
        // formatted date, and that same date is the first column of the line.
        write_to_file = WriteCSVHelper("DaltatroMobile/$s_serial","Er_" + type.toString() + "_" + sd_time, ";")

        val str = arrayOf(getDate(date, 3), error)
        write_to_file.writeLine(str)// пишем запись

    }

    var perem = "test1"

    val notif_icon = R.drawable.logo_notif//иконка уведомлений

    val ACTION_LOCATION_BROADCAST = LocationBroadcastService::class.java.name + "LocationBroadcast" //отправка широковещательного сообщения в Main для конкретного типа сообщений
    val st_sp_connection = arrayOf(0, 2, 5, 10, 30, 50, 100)//интервалы подключения к серверам


    /*************Создание уведомлений***************/

    //канал для постоянной службы (без звука, вибрации и света)
    private fun createNotificationChannel_2() {
        // Channels exist only from Android 8.0 (API 26); on older versions nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence =
                "Канал работы сервиса"

            val importance =
                NotificationManager.IMPORTANCE_NONE

            val channel: NotificationChannel
            // The channel ID is the string in CHANNEL_ID_2, so renaming that string registers a
            // separate channel instead of changing the existing one.
            channel = NotificationChannel(CHANNEL_ID_2, name, importance)


            channel.enableLights(false)
            channel.enableVibration(false)
            // With no sound URI and no attributes the channel plays no sound.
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
            // Same rule as the service channel: the text in CHANNEL_ID is the channel's identity.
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

        // Request code 0 with FLAG_UPDATE_CURRENT means both notification methods share one
        // PendingIntent, each call updating it.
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

            // Needs the field set by createNotificationChannel() beforehand; on Android 8.0+ this
            // branch never assigns it, so the !! throws if the channel was not created first.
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
            // A repeat index of -1 plays the pattern once. Below 8.0 the phone is vibrated
            // directly here as well as through the builder.
            vibrator.vibrate(vib, -1, null)
            msg = builder.build()

            // Posting with a notify_id that is already shown replaces that notification.
            notificationManager!!.notify(notify_id, msg)
        }
    }


    //оповещение + номер прибора
    fun showNotification_device(text_notif: String?, notify_id: Int, name: String) {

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
            // Below 8.0 the manager is fetched on every call, so these notifications do not depend
            // on a channel having been created.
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

}
