/*
 * Runs a started Android service that follows the device position from both the GPS and the
 * network providers. Each fix is rebroadcast in-process through LocalBroadcastManager under
 * ACTION_LOCATION_BROADCAST. onCreate shows the service notification and registers one listener
 * per provider. onStartCommand records a running flag in shared preferences and starts a timer
 * that raises need_gps_data once a minute. The next fix from either listener then stores one row
 * in the GPS table through write_data, which lowers the flag again. onDestroy clears the running
 * flag, stops the timer, unregisters both listeners and removes the notification.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Timer
import java.util.TimerTask

class LocationBroadcastService : Service() {

    /**
     * Replaced by a new DBHelper on every write_data call.
     */
    var dbHelper: DBHelper? = null
    /**
     * Assigned in onCreate; onStartCommand and onDestroy dereference it with !!, so they depend on
     * onCreate having run first, as the service lifecycle guarantees.
     */
    var appSettings: SharedPreferences? = null

    // настройки сервиса
    val notif_icon = R.drawable.logo_notif

    private var notificationManager: NotificationManager? = null

    private var mNM: NotificationManager? = null
    /**
     * The string resource id doubles as the notification id for startForeground, notify and
     * cancel, so every call must use this same value.
     */
    private val NOTIFICATION = R.string.service_gps_started

    /**
     * Must match the channel id created in createNotificationChannel, because the API 26+ builder
     * refers to that channel by this id.
     */
    var CHANNEL_ID_3 = "Служба сбора GPS данных"

    val APP_SETTINGS = "app_settings"

    /**
     * Receivers filter on this action: the class name with the suffix appended directly, e.g.
     * "pro.daltatro.daltatro_avto_n_demo.LocationBroadcastServiceLocationBroadcast". Location and
     * provider-status broadcasts share it.
     */
    val ACTION_LOCATION_BROADCAST = LocationBroadcastService::class.java.name + "LocationBroadcast"
    val EXTRA_LATITUDE = "extra_latitude"
    val EXTRA_LONGITUDE = "extra_longitude"
    val EXTRA_ALTITUDE = "extra_altitude"
    val EXTRA_BEARING = "extra_bearing"
    val EXTRA_SPEED = "extra_speed"
    val EXTRA_GPSTIME = "extra_gpstime"
    val EXTRA_PROVIDER = "extra_provider"

    /**
     * Minimum time between updates in milliseconds and minimum distance in metres; both are
     * converted to Long and Float at the requestLocationUpdates calls.
     */
    private val MIN_TIME = 1000
    private val MIN_DISTANCE = 1

    /**
     * Written by the timer thread and read and cleared by the location callbacks, so rows are
     * stored only for fixes that arrive after a timer tick.
     */
    var need_gps_data = false      // признак получения записи GPS

    // The two providers' listeners, removed again in onDestroy.
    var gps_listener: LocationListener? = null
    var net_listener: LocationListener? = null

    /**
     * 60000 ms, one raised flag per minute.
     */
    val get_gps_period: Long = 60000      // периодичность записи данных GPS


    /*
    *
    *      Таймер работы по записи данных GPS
    *
    *                   */

    var timer_gps: Timer? = null
    var mTimerTask_gps: TimerTask? = null

    /**
     * Importance NONE, together with lights, vibration and sound switched off, keeps the service's
     * channel silent.
     */
    private fun createNotificationChannel() {
        // NotificationChannel на более новых устройствах
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel_3 = NotificationChannel(
                    CHANNEL_ID_3,
                    "Канал работы сервиса сбора GPS",
                    NotificationManager.IMPORTANCE_NONE
            )
            mChannel_3.enableLights(false)
            mChannel_3.enableVibration(false)
            mChannel_3.setSound(null, null)
            val service = getSystemService(NotificationManager::class.java)
            service.createNotificationChannel(mChannel_3)
        }

    }

    /**
     * On API 26+ the service is promoted to the foreground with the notification. Below that, the
     * notification is only posted as ongoing and carries a content intent that opens
     * temp_gps_activity; the PendingIntent is attached only on that branch.
     */
    fun showNotification() {
        val text = getText(R.string.service_gps_started)
        val notificationIntent = Intent(this, temp_gps_activity::class.java)
        val contentIntent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, 0
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification: Notification = Notification.Builder(this, CHANNEL_ID_3)
                    .setSmallIcon(notif_icon)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setUsesChronometer(true)
                    .setContentTitle(getText(R.string.main_service_label))
                    .setContentText(text)
                    .setOngoing(true)
                    .build()
            startForeground(NOTIFICATION, notification)
        } else {
            // Kept in a field so that onDestroy can cancel the same notification on pre-26
            // devices.
            mNM =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification: Notification = Notification.Builder(this)
                    .setSmallIcon(notif_icon)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setUsesChronometer(true)
                    .setContentTitle(getText(R.string.main_service_label))
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .build()
            mNM!!.notify(NOTIFICATION, notification)
        }
    }


    override fun onCreate() {
        super.onCreate()

        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)


        // показываем уведомление сервиса в строке состояния

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must run before showNotification, whose API 26+ builder names this channel.
            createNotificationChannel()
        }
        showNotification()

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Each provider has its own try block, so a missing permission (SecurityException) or an
        // absent provider (IllegalArgumentException) for one still lets the other register.
        try {

            // Sends the last known fix at once, so receivers have a position before the first
            // update; a null result is dropped by sendBroadcastMessage.
            val lastknow_location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            sendBroadcastMessage(lastknow_location)

            // The also block runs while the arguments are evaluated, before the request is made,
            // so gps_listener is set even when the request throws.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME.toLong(), MIN_DISTANCE.toFloat(), object : LocationListener {
                override fun onLocationChanged(location: Location?) {
                    sendBroadcastMessage(location)
                    // Whichever provider delivers first after a timer tick supplies the stored
                    // row.
                    if (need_gps_data) write_data(location)
                }

                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                }

                override fun onProviderEnabled(provider: String) {
                    // When the provider is available again.
                    sendMessageStatus(provider, 1)
                }

                // The GPS listener reports provider changes as status 1 or 0, while the network
                // listener below reports none.
                override fun onProviderDisabled(provider: String) {
                    sendMessageStatus(provider, 0)
                }
            }.also { gps_listener = it })
        } catch (e: SecurityException) {
            Log.e(Service_GPS_data.TAG, "Fail to request location update", e)
        } catch (e: IllegalArgumentException) {
            Log.e(Service_GPS_data.TAG, "GPS provider does not exist", e)
        }

        // при запуске программы отправляем последние сохраненными данными
        // если они есть

        try {

            val lastknow_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            sendBroadcastMessage(lastknow_location)

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME.toLong(), MIN_DISTANCE.toFloat(), object : LocationListener {
                override fun onLocationChanged(location: Location?) {
                    // сфформировали BroadCastReceive и отправили в него координаты
                    sendBroadcastMessage(location)

                    // если запросили данные GPS, то записываем их в БД
                    if (need_gps_data) write_data(location)
                }

                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                }

                override fun onProviderEnabled(provider: String) {
                }

                override fun onProviderDisabled(provider: String) {
                }
            }.also { net_listener = it })
        } catch (e: SecurityException) {
            Log.e(Service_GPS_data.TAG, "Fail to request location update", e)
        } catch (e: IllegalArgumentException) {
            Log.e(Service_GPS_data.TAG, "GPS provider does not exist", e)
        }
    }

    // отправка статуса провайдера
    fun sendMessageStatus(provider: String, status: Int) {
        // Maps 0, 1 and 2 to "disabled", "enabled" and "changed". Any other value sends only the
        // "provider" extra. Receivers tell these broadcasts from location broadcasts by which
        // extras are present.
        val intent = Intent(ACTION_LOCATION_BROADCAST)
        when (status) {
            0 -> intent.putExtra("status", "disabled")
            1 -> intent.putExtra("status", "enabled")
            2 -> intent.putExtra("status", "changed")
        }
        intent.putExtra("provider", provider)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    // получение результата работы GPS и его фиксация в нужном формате
    fun sendBroadcastMessage(location: Location?) {
        // A null location sends nothing at all.
        if (location != null) {
            val intent = Intent(ACTION_LOCATION_BROADCAST)
            intent.putExtra(EXTRA_LATITUDE, location.latitude)
            intent.putExtra(EXTRA_LONGITUDE, location.longitude)
            intent.putExtra(EXTRA_ALTITUDE, location.altitude)
            intent.putExtra(EXTRA_BEARING, location.bearing)
            intent.putExtra(EXTRA_SPEED, location.speed)
            intent.putExtra(EXTRA_GPSTIME, location.time)
            // These flags let a receiver tell a real speed or bearing of 0 from one the fix does
            // not have.
            intent.putExtra("hasspeed", location.hasSpeed())
            intent.putExtra("hasbearing", location.hasBearing())
            // "gps" becomes "GPS" and "network" becomes "NET"; any other provider name leaves
            // EXTRA_PROVIDER out.
            if (location.provider == "gps") {
                intent.putExtra(EXTRA_PROVIDER, "GPS")
            } else if (location.provider == "network") {
                intent.putExtra(EXTRA_PROVIDER, "NET")
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    @SuppressLint("WrongConstant", "DefaultLocale")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The Kotlin apply block returns the editor, and the trailing apply() is Editor.apply,
        // which commits the flag asynchronously.
        appSettings!!.edit().apply {
            putBoolean("Service_gps_running", true)
        }.apply()

        // настрйока таймера сохранения данных GPS

        if (timer_gps == null) {
            // Первое число это задержка после первого запуска в миллисекундах, вторая это пауза между запусками
            timer_gps = Timer()
            mTimerTask_gps = MyTimerTask_gps()
            // The null check keeps repeated start commands from creating extra timers. For a start
            // at t=0, the flag rises at 5 s, 65 s, 125 s and so on.
            timer_gps!!.schedule(mTimerTask_gps, 5000, get_gps_period)
        }

        // If we get killed, after returning from here, restart
        return Service.START_STICKY
    }

    // Класс, раз в период запрашивающий запись данных GPS

    inner class MyTimerTask_gps : TimerTask() {
        /**
         * Runs on the Timer's own background thread and only raises the flag; if no fixes arrive,
         * nothing is written.
         */
        override fun run() {
            need_gps_data = true

            fun runOnUiThread() {}
        }
    }


    // запись данных GPS в БД
    fun write_data(location: Location?) {


        // подключаемся к БД, записываем данные GPS устройства и выключаемся
        dbHelper = DBHelper(applicationContext)
        val cv = ContentValues()
        // Each call opens the database, inserts one row and closes it again.
        val db: SQLiteDatabase = dbHelper!!.writableDatabase
        val c = db.query(DBHelper.TABLE_GPS_DATA, null, null, null, null, null, DBHelper.KEY_TIME)

        // KEY_TIME holds the device clock at the time of writing, while KEY_GPSTIME holds the
        // fix's own timestamp.
        cv.put(DBHelper.KEY_TIME, System.currentTimeMillis())

        if (location != null) {
            cv.put(DBHelper.KEY_SIGNAL, "OK")
            cv.put(DBHelper.KEY_LONGITUDE, location.longitude)
            cv.put(DBHelper.KEY_LATITUDE, location.latitude)
            cv.put(DBHelper.KEY_ALTITUDE, location.altitude)
            cv.put(DBHelper.KEY_BEARING, location.bearing)
            cv.put(DBHelper.KEY_SPEED, location.speed)
            cv.put(DBHelper.KEY_GPSTIME, location.time)
        } else {
            // A null fix still produces a row, marked "NO SIGNAL" with every numeric field set to
            // zero.
            cv.put(DBHelper.KEY_SIGNAL, "NO SIGNAL")
            cv.put(DBHelper.KEY_LONGITUDE, 0.0)
            cv.put(DBHelper.KEY_LATITUDE, 0.0)
            cv.put(DBHelper.KEY_ALTITUDE, 0.0)
            cv.put(DBHelper.KEY_BEARING, 0.0)
            cv.put(DBHelper.KEY_SPEED, 0.0)
            cv.put(DBHelper.KEY_GPSTIME, 0)
        }

        // пишем в базу в таблицу GPS устройства
        db.insert(DBHelper.TABLE_GPS_DATA, null, cv)


        c.close()
        db.close()

        // Lowered only after the insert, so the next row waits for the next timer tick.
        need_gps_data = false
    }

    // чистим лишние данные
    fun delete_old_data() {}

    /**
     * Returning null makes this a started-only service that cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    @SuppressLint("WrongConstant")
    override fun onDestroy() {
        super.onDestroy()

        appSettings!!.edit().apply {
            // Cleared so that readers of "Service_gps_running" see the service as stopped.
            putBoolean("Service_gps_running", false)
        }.apply()

        if (timer_gps != null) {
            // Cancelling the timer stops any further ticks from raising need_gps_data.
            timer_gps!!.cancel()
            timer_gps = null
        }

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Unregistering both listeners stops location callbacks once the service is destroyed.
        gps_listener?.let { locationManager.removeUpdates(it) }
        net_listener?.let { locationManager.removeUpdates(it) }

        // выключаем всплывающее уведомление непосредственно в строке состояний системы
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // stopForeground(true) also removes the foreground notification; older devices cancel
            // the notification posted under the same id.
            stopForeground(true)
        else
            mNM?.cancel(NOTIFICATION)

        if (notificationManager != null)
            notificationManager!!.cancelAll()

    }




}
