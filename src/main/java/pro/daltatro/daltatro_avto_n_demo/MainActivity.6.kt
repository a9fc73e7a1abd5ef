package pro.daltatro.daltatro_avto_n_demo

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.os.Build
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.android.material.navigation.NavigationView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val context = this
    /**
     * The helper is created during construction, with this activity as its context.
     */
    private var dbHelper: DBHelper? = DBHelper(context)

    private var appSettings: SharedPreferences? = null

    private var test1: TextView? = null
    private var test2: TextView? = null
    private var test3: TextView? = null

    private fun clean_old_logs(del_time: Long) {
        val database = dbHelper!!.writableDatabase
        // Rows whose KEY_TIME is strictly below `del_time` are deleted from each table. The cutoff
        // is concatenated into the SQL as a number.
        database.delete(
            DBHelper.TABLE_DEVICE_LOG,
            DBHelper.KEY_TIME + "<" + del_time,
            null,
        )
        database.delete(
            DBHelper.TABLE_DEVICE_RADIO_LOG,
            DBHelper.KEY_TIME + "<" + del_time,
            null,
        )
        database.delete(
            DBHelper.TABLE_GPS_DATA,
            DBHelper.KEY_TIME + "<" + del_time,
            null,
        )
        // The counter is reset to 0 only after all three deletes return.
        appSettings!!.edit {
            putInt("time_to_chek", 0)
        }
    }

    /**
     * `month` is used only in the message text. `del_time` alone decides what gets deleted.
     */
    protected fun really_clean_old_logs(month: String, del_time: Long) {
        val do_del = LayoutInflater.from(context).inflate(
            R.layout.really_delete_or_clean,
            null,
        )
        val textview = do_del.findViewById<TextView>(R.id.tv_really)
        textview.text =
            "Найдены логи, которым больше $month мес. \nХотите удалить их?"
        val mDialogBuilder = AlertDialog.Builder(
            context,
        )
        mDialogBuilder.setView(do_del)
        // The dialog cannot be dismissed, so one of the two buttons always runs. Declining stores
        // 20 instead of 0.
        mDialogBuilder.setCancelable(false)
            .setPositiveButton(
                "ДА",
            ) { dialog, id -> clean_old_logs(del_time) }
            .setNegativeButton(
                "НЕТ",
            ) { dialog, id ->
                appSettings!!.edit {
                    putInt("time_to_chek", 20)
                }
            }
        val alertDialog = mDialogBuilder.create()
        alertDialog.show()
    }

    private fun getDate(time: Long, type: Int): String {
        // Dates are formatted in the device's current default time zone.
        val timeZone = Calendar.getInstance().timeZone
        val str =
            when (type) {
                // Types 0 to 2 choose a format. Any other value gives the time-first pattern.
                0 -> "yyyy-MM-dd"
                1 -> "HH:mm:ss"
                2 -> "yyyy-MM-dd HH:mm:ss"
                else -> "HH:mm:ss   yyyy-MM-dd"
            }
        val f: DateFormat = SimpleDateFormat(str, Locale.getDefault())
        f.timeZone = timeZone
        return f.format(Date(time))
    }

    fun timefromlast(timestamp: Long): String {
        var laststart = ""
        // This is the elapsed time in whole seconds, and the division truncates. For example, 7300
        // s gives " > 2 час.". A timestamp in the future gives a negative value, which shows " < 1
        // мин.".
        val time = (System.currentTimeMillis() - timestamp) / 1000
        if (time < 60) {
            laststart = " < 1 мин."
        }
        if (time >= 60 && time < 3600) {
            laststart = " > " + time / 60 + " мин."
        }
        if (time >= 3600 && time < 86400) {
            laststart = " > " + time / 3600 + " час."
        }
        if (time >= 86400) {
            laststart = " > " + time / 86400 + " дней"
        }
        return laststart
    }

    fun renew() {
        test1!!.text = appSettings!!.getString("test1", "тест1")
        test2!!.text = appSettings!!.getString("test2", "тест2")
        test3!!.text = appSettings!!.getString("test3", "тест2")
    }

    fun get_cur_ip(s_serial: String): String {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT ip FROM devices WHERE serial = ?",
            arrayOf(s_serial),
        )
        var ip = "Нет данных"

        // Only the first matching row is read. If no device has this serial, "Нет данных" is
        // returned. The cursor is closed on both paths.
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            ip = cursor.getString(0)
            cursor.close()
            return ip
        } else {
            cursor.close()
            return ip
        }

    }

    fun toHotspotStg(con: Context) {
        val intent = if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$WirelessSettingsActivity",
                ),
            )
                .putExtra(":settings:show_fragment", "com.android.settings.TetherSettingsActivity")
        } else {
            Intent(
                Intent.ACTION_MAIN,
                null,
            ).setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$TetherSettingsActivity",
                ),
            )
        }
        // The intent is launched with `con`, which can be any Context, not only this activity.
        intent.flags = 268435456
        con.startActivity(intent)
    }

    fun isWiFiOn(con: Context): Boolean {
        val wifiManager: WifiManager
        // The Huawei branch never reads the hotspot state, so `wifiManager` is only assigned in
        // the other branch.
        if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {
            // On Huawei the hotspot state is not queried: only the very first call reports it as off
            val appSettings = con.getSharedPreferences(
                "app_settings",
                MODE_PRIVATE,
            )
            // The flag is kept in "app_settings", so only the first call after the preferences are
            // cleared returns false. Every later call returns true.
            if (appSettings.getBoolean("firstStart_huawei", true)) {
                appSettings.edit().putBoolean("firstStart_huawei", false).apply()
                return false
            }
            return true
        } else {
            wifiManager = con.getSystemService("wifi") as WifiManager
            return try {
                // `getDeclaredMethod` looks only at methods declared on the runtime class. If the
                // method is missing, or the invoke or cast fails, the outer catch returns false.
                val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                val tmp = method.invoke(wifiManager) as Int
                // 12 and 13 are the "enabling" and "enabled" hotspot states
                if (tmp == 12 || tmp == 13) return true
                // This fallback is reached only when the state is neither 12 nor 13. If it fails,
                // the user sees a toast and the result is false.
                try {
                    val method2 = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
                    method2.isAccessible = true
                    method2.invoke(wifiManager) as Boolean
                } catch (t: Throwable) {
                    Toast.makeText(
                        con,
                        "Ошибка провекри точки",
                        Toast.LENGTH_SHORT,
                    ).show()
                    false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    /**
     * `join` waits for the job to finish before the element is read. If the job never sets it,
     * "Нет данных" is returned.
     */
    suspend fun get_count(s_serial: String, from: String): String = coroutineScope {
        val myobj = Ref.ObjectRef<String>()
        myobj.element = "Нет данных"

        val job1 = launch(Dispatchers.Default) { getCountJob(this@MainActivity, from, s_serial, myobj) }
        job1.join()
        return@coroutineScope myobj.element
    }

    fun get_count_devices(): Int {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM devices",
            null,
        )
        var count = 0
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            count = cursor.getInt(0)
            cursor.close()
            return count
        }
        cursor.close()
        return count
    }

    suspend fun get_allfine(s_serial: String): Int = coroutineScope {
        // The element starts at 0, and that value is returned if the job leaves it unchanged.
        val allfineint = Ref.IntRef()

        val job1 = launch(Dispatchers.Default) { getAllfineJob(this@MainActivity, s_serial, allfineint) }
        job1.join()
        return@coroutineScope allfineint.element
    }

    fun datawritingoroff(s_serial: String): String {
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT datawriting FROM devices WHERE serial = ? AND allfine <> '0'",
            arrayOf(s_serial),
        )
        val datawritingoroff: Int

        // This returns "off" when there is no row or allfine is '0'. Otherwise 1 gives "yes", 2
        // gives "conn", and anything else gives "no".
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            datawritingoroff = cursor.getInt(0)
            when (datawritingoroff) {
                1 -> {
                    cursor.close()
                    return "yes"
                }
                2 -> {
                    cursor.close()
                    return "conn"
                }
                else -> {
                    cursor.close()
                    return "no"
                }
            }
        } else {
            cursor.close()
            return "off"
        }
    }

    fun devices_exist(con: Context): Boolean {
        // This helper is a separate instance built from `con` and closed here. The member
        // `dbHelper` is not touched.
        val dbHelper = DBHelper(con)
        val cursor = dbHelper.readableDatabase.rawQuery(
            "SELECT * FROM devices WHERE allfine <> '0'",
            null,
        )

        if (!cursor.moveToFirst()) {
            cursor.close()
            dbHelper.close()
            return false
        } else {
            cursor.close()
            dbHelper.close()

            return true
        }
    }

    suspend fun get_parametrs(s_serial: String, what: String): String = coroutineScope {
            val myobj = Ref.ObjectRef<String>()
            // "--" is returned when the job does not set a value.
            myobj.element = "--"

            val job1 = launch(Dispatchers.Default) { getParametrsJob(this@MainActivity, what, s_serial, myobj) }
            job1.join()
            return@coroutineScope myobj.element
    }
}
