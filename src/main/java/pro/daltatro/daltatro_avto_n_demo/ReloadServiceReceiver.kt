/*
 * On each broadcast it receives, restarts main_Service when that service is not among the running
 * services and the flag serv_start_manualy in the app_settings preferences is true. onReceive
 * reads the preferences fresh on every call, asks isMyServiceRunning to compare class names
 * against ActivityManager's list of running services, and then starts the service. getDate formats
 * a time for display, and showNotification posts an alert on the CHANNEL_ID channel.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ReloadServiceReceiver : BroadcastReceiver() {
    var i = 10
    private var appSettings: SharedPreferences? = null
    val APP_SETTINGS = "app_settings"
    val ACTION = "android.intent.action.TIME_TICK"
    var CHANNEL_ID = "Уведомления"
    private var notificationManager: NotificationManager? = null
    val notif_icon = R.drawable.logo_notif

    /**
     * Does nothing when the service is already running or the flag is absent: the default of false
     * means no restart until the flag has been saved as true.
     */
    override fun onReceive(context: Context, intent: Intent) {
            this.appSettings = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
            val serviceIntent = Intent(context, main_Service::class.java)
            if (!isMyServiceRunning(context, main_Service::class.java)) {
                if (appSettings!!.getBoolean("serv_start_manualy", false)) {
                        // From Android O a background start must use startForegroundService, and
                        // the started service then has to call startForeground soon or the system
                        // stops it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(serviceIntent)
                        } else {
                            context.stopService(serviceIntent)
                            context.startService(serviceIntent)
                        }
                }
            }
    }

    /**
     * Picks the pattern by mod: 0 gives only the date as yyyy-MM-dd, 1 gives only the time as
     * HH:mm:ss, and any other value gives the time followed by the date. The pattern is formatted
     * in the device's current time zone and default locale.
     */
    private fun getDate(time: Long, mod: Int): String {
        val tz = Calendar.getInstance().timeZone
        val dateFormat = when (mod) {
            0 -> "yyyy-MM-dd"
            1 -> "HH:mm:ss"
            else -> "HH:mm:ss yyyy-MM-dd"
        }
        val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
        sdf.timeZone = tz
        return sdf.format(Date(time))
    }


    /**
     * Matches on the fully qualified class name, so only an exact class counts. From Android O
     * getRunningServices still lists the caller's own services, which is all this check needs.
     */
    private fun isMyServiceRunning(context: Context, serviceClass: Class<*>) : Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The receiver is passed in explicitly, and its notificationManager field is overwritten on
     * each call. On O and later, sound and vibration come from the channel settings; below O they
     * are set on the notification itself.
     */
    private fun showNotification(
        receiver: ReloadServiceReceiver,
        context: Context,
        text: String,
        id: Int
    ) {
        receiver.notificationManager =
            context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationCompat.Builder(context, receiver.CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(receiver.notif_icon)
                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text)
                .setChannelId(receiver.CHANNEL_ID)
                .build()
            receiver.notificationManager!!.notify(id, notification)
        } else {
            receiver.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val builder = NotificationCompat.Builder(context, receiver.CHANNEL_ID)
                .setVibrate(vib)
                .setLights(Color.RED, 3000, 3000)
                .setAutoCancel(true)
                .setSmallIcon(receiver.notif_icon)
                .setContentTitle("ВНИМАНИЕ")
                .setContentText(text)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            val mVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A repeat index of -1 plays the vibration pattern once, in addition to the vibration
            // set on the notification.
            mVibrator.vibrate(vib, -1, null)
            val notification = builder.build()
            receiver.notificationManager!!.notify(id, notification)
        }
    }

}
