/*
 * Shows an archive summary for one device over a chosen time range. onCreate reads the device id,
 * serial, time bounds and flags from the launching intent. It then queries device_log or
 * device_radio_log through DBHelper and fills two parallel lists: ar1 holds labels and ar2 holds
 * values. loadFragment packs those lists and the intent fields into a Bundle and swaps
 * fragment_info or fragment_data into the container. Ordinary devices get a bottom navigation bar
 * to switch between the two fragments, while rs485 devices go straight to fragment_data. Back and
 * the action bar home button both start the parent device screen and finish this one.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Extra and argument keys; their values match the string literals that onCreate and loadFragment
 * read and write, so a renamed key must change in both.
 */
const val FROM_TIME = "from_time"
const val TILL_TIME = "till_time"
const val S_ID = "id"
const val S_NAME = "name"
const val S_SERIAL = "serial"
const val S_SERIAL_R = "serial_r"
const val HUMID_TRUE = "device_with_humid"
const val NOW_TIME = "now_time"

/**
 * The activity is its own bottom navigation listener, but it registers itself only for devices
 * that are not rs485.
 */
class device_archive : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    private var mIdtheme: SharedPreferences? = null
    /**
     * Per-device folder under external storage, named after the serial and created in onCreate.
     */
    var sd: File? = null
    /**
     * Per-device preferences; lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSettings : SharedPreferences
    private var appSettings: SharedPreferences? = null
    private var s_id: String? = null
    private var s_serial: String? = null
    private var s_name: String? = null
    private var selection_time: String? = null
    /**
     * Inclusive bounds for the time column in every query; they stay 0 when the intent has no
     * extras, so only rows with time 0 would match.
     */
    private var from_time_for_archive: Long = 0
    private var till_time_for_archive: Long = 0
    private var device_with_humid = false
    private var device_is_rs485 = false
    /**
     * number_of_r must not exceed radio_devices.size, because loadFragment indexes radio_devices
     * from 0 up to number_of_r - 1.
     */
    var number_of_r = 0
    var radio_devices: MutableList<Pair<String?, Boolean>> = ArrayList()
    /**
     * Request code passed by permissions() and compared in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST = 1
    val APP_SETTINGS = "app_settings"

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The app_settings preferences are cached in appSettings on every callback, whatever the
        // request code or the grant results.
        val mSettings = getSharedPreferences(APP_SETTINGS, AppCompatActivity.MODE_PRIVATE)
        setAppSettings(mSettings)
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    " "
            }
        }
    }


    private fun setAppSettings(settings: SharedPreferences) {
        appSettings = settings
    }

    fun permissions() {
        // Both Bluetooth permissions are asked for together if either is missing; the request is
        // asynchronous, so onCreate goes on loading data without waiting for the answer.
        val permissionCheck_0: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH
        )
        val permissionCheck_1: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_ADMIN
        )

        if (permissionCheck_0 != PackageManager.PERMISSION_GRANTED || permissionCheck_1 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, arrayOf<String>(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
                ),
                MY_PERMISSIONS_REQUEST
            )
        }
    }

    fun loadFragment(fragment: Fragment): Boolean {
        // A fresh Bundle is built on every call from the current fields, so fragments always
        // receive the values that onCreate stored.
        val bundle = Bundle()
        bundle.putString("id", s_id)
        bundle.putString("serial", s_serial)
        bundle.putString("name", s_serial)
        bundle.putLong("from_time", from_time_for_archive)
        bundle.putLong("till_time", till_time_for_archive)
        bundle.putString("now_time", selection_time)
        bundle.putBoolean("device_with_humid", device_with_humid)
        bundle.putBoolean("device_is_rs485", device_is_rs485)
        // Radio entries are written only for rs485 devices, with indexed keys; for example,
        // number_of_r = 2 produces device_r_num_0, device_r_num_1, device_r_show_0 and
        // device_r_show_1.
        if (device_is_rs485) {
            bundle.putInt("number_of_device_r", number_of_r)
            for (i in 0 until number_of_r) bundle.putString(
                "device_r_num_" + i,
                radio_devices[i].first
            )
            for (i in 0 until number_of_r) bundle.putBoolean(
                "device_r_show_" + i,
                radio_devices[i].second
            )
        }
        // ar1 and ar2 are parallel lists: entry k of ar1 is the label for entry k of ar2, so both
        // must always grow together.
        bundle.putStringArrayList("list_info_1", ar1)
        bundle.putStringArrayList("list_info_2", ar2)
        fragment.arguments = bundle
        // replace swaps out whatever fragment is in the container; commit is scheduled and not run
        // immediately.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        // Always returns true, so onNavigationItemSelected marks the tapped item as selected.
        return true
    }

    private fun getDate(time: Long, i: Int): String {
        // Formats in the device's default time zone; i = 0 gives the date only, 1 the time only, 2
        // the date then the time, and any other value the time then the date. For example, time 0
        // with i = 2 in UTC gives "1970-01-01  00:00:00".
        val cal = Calendar.getInstance()
        val tz = cal.timeZone
        val date_format = when (i) {
            0 -> "yyyy-MM-dd"
            1 -> "HH:mm:ss"
            2 -> "yyyy-MM-dd  HH:mm:ss"
            else -> "HH:mm:ss   yyyy-MM-dd"
        }
        val sdf = SimpleDateFormat(date_format, Locale.getDefault())
        sdf.timeZone = tz
        return sdf.format(Date(time))
    }

    //Функция для взятия из базы данных самой ранней (i = 1) или самой поздней (i = 0) даты
    fun read_base_time(base_query: String, i: Int?): Long {
        // Each call opens and closes its own helper. The query must select the time column and be
        // ordered by time, as both callers' ORDER BY time queries are, so the first row is the
        // earliest and the last row the latest. An empty result returns 0, which getDate shows as
        // the epoch.
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        val cursor_1 = db.rawQuery(base_query, null)
        if (cursor_1.moveToFirst()) {
            if (i != null) {
                // The cursor is already on the first row here, so i == 1, null, or any value other
                // than 0 all return the earliest time.
                if (i == 1) cursor_1.moveToFirst()
            }

            if (i != null) {
                if (i == 0) cursor_1.moveToLast()
            }
            val time = cursor_1.getLong(cursor_1.getColumnIndex(DBHelper.KEY_TIME))
            cursor_1.close()
            dbHelper.close()
            return time
        }
        cursor_1.close()
        dbHelper.close()
        return 0
    }

    fun read_device_log(what: String): String {
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        // what is placed verbatim as the select expression, such as "MAX(temperature)"; single
        // quotes in the serial are doubled. Rows where temperature or humidity equals -10000 or
        // -127 are left out of every statistic, COUNT included. The table is device_radio_log for
        // rs485 devices and device_log otherwise.
        val base_query: String? = if (device_is_rs485) "SELECT " + what + " from " + "device_radio_log" + " WHERE serial = '" + s_serial?.replace("'", "''") +
                "' AND temperature != '-10000' AND humidity != '-10000' AND temperature != '-127' AND humidity != '-127' AND time BETWEEN '" + from_time_for_archive + "' AND '" + till_time_for_archive + "'"
        else "SELECT " + what + " from " + "device_log" + " WHERE serial = '" + s_serial?.replace("'", "''") +
                "' AND temperature != '-10000' AND humidity != '-10000' AND temperature != '-127' AND humidity != '-127' AND time BETWEEN '" + from_time_for_archive + "' AND '" + till_time_for_archive + "'"
        val cursor_1 = db.rawQuery(base_query, null)
        var temp: Float
        if (cursor_1.moveToFirst()) {
            cursor_1.moveToFirst()
            // Output format depends on the expression: COUNT gives an integer string, anything
            // containing "humidity" is truncated toward zero (55.8 becomes "55"), and the rest is
            // rounded to one decimal with a comma turned into a dot (21.46 becomes "21.5").
            val result = if (what.contains("COUNT")) cursor_1.getInt(0).toString() else if (what.contains(
                    "humidity"
                )
            ) cursor_1.getFloat(0)
                .toInt().toString() else {
                temp = cursor_1.getFloat(0)
                val df_1 = DecimalFormat("#0.0")
                val temperature_2 = df_1.format(temp)
                temperature_2.replace(",", ".")
            }
            cursor_1.close()
            dbHelper.close()
            return result
        }
        cursor_1.close()
        dbHelper.close()
        // An aggregate without GROUP BY always returns one row, so this text is reached only for
        // expressions that return no rows.
        return "Нет данных"
    }

    fun get_count_radio_devices(): Int {
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        // Counts radio sensors whose parent serial equals this device's serial; COUNT(*) always
        // yields a row, so the 0 fallback below is not reached for this query.
        val base_query = "SELECT COUNT(*) FROM devices_radio WHERE serial = '${s_serial?.replace("'", "''")}'"
        val cursor_1 = db.rawQuery(base_query, null)
        if (cursor_1.moveToFirst()) {
            cursor_1.moveToFirst()
            val temp = cursor_1.getInt(0)
            cursor_1.close()
            dbHelper.close()
            return temp
        }
        cursor_1.close()
        dbHelper.close()
        return 0
    }

    val list_info: List<Pair<String, String>> = ArrayList()
    val ar1 = ArrayList<String>()
    /**
     * Values may be null because s_serial and selection_time come from optional intent extras.
     */
    val ar2 = ArrayList<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_archive)
        val actionBar =
            supportActionBar
        //включаем кнопку НАЗАД на ActionBar
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        // Called before data loading; the permission result arrives later in
        // onRequestPermissionsResult.
        permissions()
        val arguments = intent.extras
        if (arguments != null) {
            s_id = arguments.getString("id")
            s_serial = arguments.getString("serial")
            s_name = arguments.getString("name")
            from_time_for_archive = arguments.getLong("from_time")
            till_time_for_archive = arguments.getLong("till_time")
            selection_time = arguments.getString("now_time")
            device_with_humid = arguments.getBoolean("device_with_humid")
            device_is_rs485 = arguments.getBoolean("device_is_rs485")
            if (device_is_rs485) {
                number_of_r = arguments.getInt("number_of_device_r")
                // Inserting at index i for i from 0 upward has the same effect as appending, so
                // the list order follows the extras' indexes.
                for (i in 0 until number_of_r) radio_devices.add(
                    i,
                    Pair(arguments.getString("device_r_num_$i"), arguments.getBoolean("device_r_show_$i"))
                )
            }
        }

        //Нижнее меню навигации показываем только для устройств без rs485
        if (!device_is_rs485) {
            val navView: BottomNavigationView = findViewById(R.id.nav_view_arch)
            navView.visibility = View.VISIBLE
            // The listener is registered only here, so rs485 devices never receive navigation
            // callbacks.
            navView.setOnNavigationItemSelectedListener(this)
        }
        // Both queries order by time, which read_base_time needs to pick the earliest and latest
        // rows; a null serial is concatenated as the text null.
        val select_base_device = "SELECT * from device_log WHERE serial = '" + s_serial?.replace("'", "''") + "' AND time BETWEEN '" + from_time_for_archive + "' AND '" + till_time_for_archive + "' ORDER BY time"
        val select_base_device_radio = "SELECT * from device_radio_log WHERE serial = '" + s_serial?.replace("'", "''") + "' AND time BETWEEN '" + from_time_for_archive + "' AND '" + till_time_for_archive + "' ORDER BY time"
        // Preferences file name built from the id; for example, id "5" gives "mysettings5".
        mSettings = getSharedPreferences("mysettings$s_id", Context.MODE_PRIVATE)
        super.setTitle(s_name)

        // получаем путь к папке устройства
        sd = File(Environment.getExternalStorageDirectory().toString() + "/DaltatroMobile/" + s_serial)
        // создаём папку, если её нет
        if (!sd!!.exists()) {
            // mkdir creates only the last folder in the path and returns false if a parent folder
            // is missing.
            sd!!.mkdir()
        }

        //Подготовка информации и вывод в альтернативном виде (в виде списка) во фрагмент
        ar1.add("Серийный номер регистратора")
        ar2.add(s_serial)
        ar1.add("Дата и время выборки")
        ar2.add(selection_time)
        ar1.add("Интервал записи данных")
        // Interval falls back to 10 when unset, shown as "10 мин.".
        ar2.add(mSettings.getInt("interval", 10).toString() + " мин.")

        //Информация о rs-485 устройствах добавляется ниже
        if (!device_is_rs485) {
            ar1.add("Дата, время первой записи")
            // With no rows in range, read_base_time returns 0, so the epoch date is shown here.
            ar2.add(getDate(read_base_time(select_base_device, 1), 2))
            ar1.add("Дата, время последней записи")
            ar2.add(getDate(read_base_time(select_base_device, 0), 2))
            ar1.add("Количество записей в выборке")
            ar2.add(read_device_log("COUNT(*)"))
            if (mSettings.getBoolean("enable_alerts", false)) {
                ar1.add("Нижний порог температуры")
                // -255.0 marks an unset threshold and shows "--". String.format uses the default
                // locale, so 5.0 can appear as "5,0 °C", unlike read_device_log, which replaces
                // commas.
                ar2.add(if (mSettings.getFloat("low_tempr_alert", -255.0f) == -255.0f) "--" else String.format(
                    "%.1f",
                    mSettings.getFloat("low_tempr_alert", -255.0f)
                ) + " °C")
            }
            if (mSettings.getBoolean("enable_alerts", false)) {
                ar1.add("Верхний порог температуры")
                ar2.add(if (mSettings.getFloat("hi_tempr_alert", -255.0f) == -255.0f) "--" else String.format(
                    "%.1f",
                    mSettings.getFloat("hi_tempr_alert", -255.0f)
                ) + " °C")
            }
            if (device_with_humid) {
                if (mSettings.getBoolean("enable_alerts", false)) {
                    ar1.add("Нижний порог влажности")
                    // -1.0 marks an unset humidity threshold; a set value is truncated, so 45.9 is
                    // shown as "45 %RH".
                    ar2.add(if (mSettings.getFloat("low_humid_alert", -1.0f) == -1.0f) "--" else mSettings.getFloat(
                        "low_humid_alert",
                        -1.0f
                    )
                        .toInt().toString() + " %RH")
                }
                if (mSettings.getBoolean("enable_alerts", false)) {
                    ar1.add("Верхний порог влажности")
                    ar2.add(if (mSettings.getFloat("hi_humid_alert", -1.0f) == -1.0f) "--" else mSettings.getFloat(
                        "hi_humid_alert",
                        -1.0f
                    )
                        .toInt().toString() + " %RH")
                }
            }
            ar1.add("Максимальная температура в выборке")
            // The unit is appended to whatever read_device_log returns, including its no-data
            // text.
            ar2.add(read_device_log("MAX(temperature)") + " °C")
            ar1.add("Минимальная температура в выборке")
            ar2.add(read_device_log("MIN(temperature)") + " °C")
            ar1.add("Средняя температура в выборке")
            ar2.add(read_device_log("AVG(temperature)") + " °C")
            if (device_with_humid) {
                ar1.add("Максимальная влажность в выборке")
                ar2.add(read_device_log("MAX(humidity)") + " %RH")
                ar1.add("Минимальная влажность в выборке")
                ar2.add(read_device_log("MIN(humidity)") + " %RH")
                ar1.add("Средняя влажность в выборке")
                ar2.add(read_device_log("AVG(humidity)") + " %RH")
            }
        }

        //Если устройство rs485, то сразу вызываем фрагмент data без нижнего меню
        if (device_is_rs485) {
            // rs485 devices show only the record range, the record count and the radio sensor
            // count; their count comes from device_radio_log because device_is_rs485 is set.
            ar1.add("Дата, время первой записи")
            ar2.add(getDate(read_base_time(select_base_device_radio, 1), 2))
            ar1.add("Дата, время последней записи")
            ar2.add(getDate(read_base_time(select_base_device_radio, 0), 2))
            ar1.add("Количество записей в выборке")
            ar2.add(read_device_log("COUNT(*)"))
            ar1.add("Количество радиодатчиков")
            ar2.add(get_count_radio_devices().toString())
            // fragment_data is loaded directly, since no navigation bar is shown for rs485
            // devices.
            loadFragment(fragment_data())
        } else loadFragment(fragment_info())
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Only the two known menu ids produce a fragment; any other id leaves fragment null, and
        // the !! below throws.
        var fragment: Fragment? = null
        when (menuItem.itemId) {
            R.id.navigation_home -> fragment = fragment_info()
            R.id.navigation_data -> fragment = fragment_data()
        }
        return loadFragment(fragment!!)
    }

    //Кнопка ActionBar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Starts a new instance of the parent screen instead of returning through the back stack,
        // then finishes this one. rs485 devices also pass the serial and use the slide animation.
        // Every item returns true.
        when (item.itemId) {
            android.R.id.home -> {
                //Если устройство rs485, то возвращаемся в device_main_radio, а не в device_main
                if (device_is_rs485) {
                    val main = Intent(this, device_main_radio::class.java)
                    main.putExtra("id", s_id)
                    main.putExtra("serial", s_serial)
                    startActivity(main)
                    this.overridePendingTransition(R.anim.right_out, R.anim.left_in)
                    finish()
                } else {
                    val main = Intent(this, device_main::class.java)
                    main.putExtra("id", s_id)
                    startActivity(main)
                    finish()
                }
            }
        }
        return true
    }

    override fun onBackPressed() {
        // Repeats the home-button branches and does not call super, so the default back handling
        // never runs.
        if (device_is_rs485) {
            val main = Intent(this, device_main_radio::class.java)
            main.putExtra("id", s_id)
            main.putExtra("serial", s_serial)
            startActivity(main)
            this.overridePendingTransition(R.anim.right_out, R.anim.left_in)
            finish()
        } else {
            val main = Intent(this, device_main::class.java)
            main.putExtra("id", s_id)
            startActivity(main)
            finish()
        }
    }

    fun recreateFragment(fragment: Fragment) {
        // Reloads the given fragment with a freshly built Bundle from the current fields.
        loadFragment(fragment)
    }
}
