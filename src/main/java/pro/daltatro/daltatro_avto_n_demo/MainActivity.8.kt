package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    private val context: Context = this
    private val APP_SETTINGS = "app_settings"

    var compact_mode = false
    private var appSettings: SharedPreferences? = null
    private var check_service = false
    private var navView: NavigationView? = null
    private var dbHelper: DBHelper? = null

    private var back_pressed: Long = 0L

    override fun onBackPressed() {
        // Back acts only if the previous press was less than 2000 ms ago. For example, presses at
        // 0 ms and 1500 ms: the second one closes the drawer or leaves the activity. A lone press
        // only shows the toast.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
            }
        } else Toast.makeText(baseContext, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
        // Updated on every press, so each press starts a new 2000 ms window.
        back_pressed = System.currentTimeMillis()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val activity = this@MainActivity
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.myswitch)
        val item1 = menu.findItem(R.id.mynotif)
        item.setActionView(R.layout.img_button_layout)
        item1.setActionView(R.layout.img_notif_all)
        val btnSwitch = item.actionView.findViewById<ImageButton>(R.id.imgForActionBar)
        val btnNotif = item1.actionView.findViewById<ImageButton>(R.id.img_notif_all)

        // The "limits for all" button is hidden when there are no devices.
        if (!devices_exist(this)) btnNotif.visibility = View.GONE
        // appSettings must already be set when the menu is created, or this throws.
        compact_mode = appSettings!!.getBoolean("compact_mode", false)

        if (compact_mode) btnSwitch.setImageResource(R.drawable.ic_open_full_24)
        else btnSwitch.setImageResource(R.drawable.ic_close_full)
        btnSwitch.setOnClickListener {
            compact_mode = !compact_mode
            if (compact_mode) btnSwitch.setImageResource(R.drawable.ic_open_full_24)
            else btnSwitch.setImageResource(R.drawable.ic_close_full)
            val add_settings = appSettings!!.edit()
            add_settings.putBoolean("compact_mode", compact_mode).apply()
            // The new mode is applied to every index from 0 to num_i - 1, and it is saved first so
            // it persists.
            for (i in 0 until num_i) {
                compact_mode(i, compact_mode)
            }
        }
        btnNotif.setOnClickListener {
            limits_for_all(activity)
        }
        navView!!.menu.findItem(R.id.debug_items)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        //noinspection SimplifiableIfStatement
        if (item.itemId == R.id.myswitch) return true
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // Each screen item opens its activity and finishes this one, so back does not return
            // here.
            R.id.nav_main_settings -> {
                startActivity(Intent(this, main_settings::class.java))
                finish()
            }
            R.id.nav_send ->  {
                startActivity(Intent(this, archive_table_activity::class.java))
                finish()
            }
            R.id.nav_share -> {
                startActivity(Intent(this, temp_gps_activity::class.java))
                finish()
            }
            R.id.nav_backup -> {
                startActivity(Intent(this, export_import::class.java))
                finish()
            }
            R.id.nav_about -> {
                startActivity(Intent(this, about_program::class.java))
                finish()
            }
            R.id.nav_start_service -> {
                val context = this
                val sintent = Intent(context, main_Service::class.java)
                val spref = appSettings!!.edit()

                // Flips on each tap and starts out false. If WiFi is off, really_turn_on runs and
                // the flag stays flipped even though no service is started.
                check_service = !check_service

                if (check_service) {
                    if (devices_exist(context)) {
                        if (!isWiFiOn(context)) really_turn_on(this)
                        else { // WiFi ON
                            // From Android O, the service is started with startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(sintent)
                                // Records that the service was started by hand from this menu.
                                spref.putBoolean("serv_start_manualy", true).apply()
                                this.reload()
                            }
                            else {
                                startService(sintent)
                                spref.putBoolean("serv_start_manualy", true).apply()
                                this.reload()
                            }
                        }
                    } else { // устройств нет, запускать нельзя
                        // With no devices the service is stopped and the manual flag is cleared
                        // rather than starting it.
                        stopService(sintent)
                        spref.putBoolean("serv_start_manualy", false).apply()
                        Toast.makeText(applicationContext, "Для работы службы необходмо хотя бы одно включенное устройство", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    stopService(sintent)
                    spref.putBoolean("serv_start_manualy", false).apply()
                    // Stopping the service also closes this activity.
                    finish()
                }
            }
        }

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches by class name. Since Android O, getRunningServices lists only this app's own
        // services.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun start_service(act: Activity, ch_service: Boolean) {
        val context: Context = act
        val intent = Intent(context, main_Service::class.java)
        val settings = act.getSharedPreferences("app_settings", 0)
        val ed = settings.edit()
        Build.MANUFACTURER.equals("Huawei", ignoreCase = true)
        settings.getBoolean("firstStart", true)
        // Starts the service only when no device is being added, at least one device exists and
        // WiFi is on. Otherwise nothing happens, or really_turn_on is called.
        if (!ch_service) { // если не добавляем устр-во
            if (devices_exist(context)) {
                if (!isWiFiOn(context)) {
                    really_turn_on(act)
                } else { // WiFi ON
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        act.startForegroundService(intent)
                        ed.putBoolean("serv_start_manualy", true).apply()
                    } else {
                        act.startService(intent)
                        ed.putBoolean("serv_start_manualy", true).apply()
                    }
                }
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd" as midnight in the device's default time zone. On a ParseException it
     * returns 0, which any <= now comparison accepts.
     */
    fun getMillis(givenDateString: String):Long {
        val tz: TimeZone = Calendar.getInstance().timeZone
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        var timeInMilliseconds: Long = 0
        sdf.timeZone = tz
        try {
            val mDate = sdf.parse(givenDateString)
            timeInMilliseconds = mDate!!.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return timeInMilliseconds
    }

    fun current_year():Int{
        val tz: TimeZone = Calendar.getInstance().timeZone
        val mCurrentTime = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        sdf.timeZone = tz
        val mCurrentDate = sdf.format(Date(mCurrentTime))
        return mCurrentDate.toInt()
    }

    /**
     * A valid serial has exactly 10 digits. The first four are a year from 2020 to the current
     * year, and the next two are a month from 01 to 12. The last four digits are not checked.
     */
    fun check_serial(serial: String): Boolean {

        val regex = "\\d+".toRegex()

        if (serial.length != 10 || !regex.matches(serial)) return false
        if (serial.substring(0,4).toInt() < 2020) return false
        if (serial.substring(0,4).toInt() > current_year()) return false
        if (serial.substring(4,6).toInt() > 12) return false
        if (serial.substring(4,6).toInt() == 0) return false

        // пробуем из серийника сконвертировать милисекунды.
        // если получим дату меньше, чем текущие миллисекунды на устройстве, всё ок.
        // в ином случае - плохо
        var millis = getMillis(serial.substring(0,4) + "-" + serial.substring(4,6) + "-01")

        // This rejects a month later in the current year. For example, with the clock in March
        // 2024, "2024051234" becomes 2024-05-01 00:00 local time, which is still ahead, so the
        // check fails.
        return millis <= System.currentTimeMillis()
    }

    /**
     * Expects a devices row with this serial to already exist. Its _id names the per-device
     * preferences file, "mysettings" + id.
     */
    fun whrite_serial_infile(s_serial: String, s_name: String?, b_rs485: Boolean, b_demo: Boolean) {
        val db: SQLiteDatabase = dbHelper!!.getReadableDatabase()
        val c = db.rawQuery("SELECT _id, name from devices WHERE serial = ?", arrayOf(s_serial))
        c.moveToFirst()
        val i = c.getString(c.getColumnIndex(DBHelper.KEY_ID))
        c.close()

        val settings = getSharedPreferences("mysettings" + i, 0)
        settings.edit().putString("serial", s_serial).apply()
        settings.edit().putString("name", s_name).apply()
        settings.edit().putBoolean("demo_device", b_demo).apply()

        val appSettings_local = getSharedPreferences(APP_SETTINGS, 0)
        // Also replaces the activity's appSettings with the app_settings file.
        appSettings = appSettings_local
        val add_settings = appSettings!!.edit()
        // The HTTP settings string is stored only for devices that are neither RS485 nor demo. The
        // added time is stored for every device.
        if (!b_rs485 && !b_demo) add_settings.putString("settings_http" + s_serial, "devicename=" + s_name).apply()
        add_settings.putLong("device_added" + s_serial, System.currentTimeMillis()).apply()
    }

    @SuppressLint("InflateParams")
    protected fun new_device() {
        // this is the Activity
        val activity = this@MainActivity

        // Get the layout inflater
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.new_device, null)

        //Создаем AlertDialog
        val mDialogBuilder = AlertDialog.Builder(context)

        //Передаем ссылку на разметку
        mDialogBuilder.setView(dialogView)

        val editName = dialogView.findViewById<View>(R.id.edit_t_name) as EditText

        val ch_rs485 = dialogView.findViewById<View>(R.id.ch_device_rs485) as CheckBox
        val ch_demo = dialogView.findViewById<View>(R.id.ch_device_demo) as CheckBox

        val serial = dialogView.findViewById<View>(R.id.edit_t_serial_number) as EditText

        mDialogBuilder
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .setNegativeButton(
                "Отмена"
            ) { dialog, id ->
                edit_state = false
                // Cancelling clears the edit state and the selected device row.
                cur_row_device = 0
            }

        //Создаем AlertDialog
        val alertDialog = mDialogBuilder.create()
        // сам диалог покажется а уже потом подменится обработчик нажатий
        alertDialog.show()
        // OK was given a null listener and is re-bound only after show(), because getButton
        // returns the button only once the dialog is shown. Clicks then go to new_device_ok
        // instead of the default handler, which would dismiss the dialog before the input is
        // checked.
        val b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        b.setOnClickListener{
            new_device_ok(editName, serial, ch_rs485, ch_demo, activity, alertDialog, it)
        }
    }

}
