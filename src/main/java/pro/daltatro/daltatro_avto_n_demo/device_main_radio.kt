/*
 * Shows one hub device and the radio sensors attached to it, reading everything from the SQLite
 * tables behind DBHelper and from several SharedPreferences files. onCreate builds a collapsible
 * summary table for the hub (make_table), then one card per sensor (main_creation), then fills the
 * cards with the latest readings (update_TVs_r). Every per-sensor view and value is kept in
 * parallel lists indexed 0..num_r-1 in the order of devices_radio rows sorted by position, so all
 * of those lists must grow together. Local broadcasts keyed by the hub serial refresh the summary,
 * statuses and cards, or recreate the screen. Add, move, reset, delete and on/off actions write
 * the database and then call reload, which rebuilds the screen from scratch.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The activity expects intent extras "serial" and "id" for the hub. It acts as the drawer listener
 * so that onNavigationItemSelected receives the menu taps.
 */
class device_main_radio: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name of the app-wide preferences file, which holds keys such as "only_one_device" and
     * "serv_start_manualy" and is opened into appSettings in onCreate.
     */
    val APP_SETTINGS = "app_settings"
    private var appSettings: SharedPreferences? = null
    /**
     * Time in ms of the last back press in single-device mode; onBackPressed compares it against a
     * 2000 ms window.
     */
    private var back_pressed: Long = 0
    /**
     * Read from "only_one_device" in onCreate and again on every back press, so a change made
     * elsewhere takes effect on the next press.
     */
    var b_only_one_device: Boolean? = null

    /**
     * The hub's devices._id taken from the intent. It selects the hub row in make_table and is the
     * suffix of APP_PREF.
     */
    var s_id: String? = null
    /**
     * Per-hub preferences file "mysettings"+s_id. It holds the last sync text and time, the
     * compact-mode flag and the per-sensor name and add-time keys.
     */
    private var mSettings: SharedPreferences? = null
    /**
     * Layout container that gets one wrapping TableRow per sensor card from main_creation.
     */
    var table: TableLayout? = null
    /**
     * Number of sensor cards built so far. It is incremented only in main_creation and is the
     * upper bound for every loop over the per-card lists.
     */
    var num_r: Int = 0

    /**
     * Hub status from devices.allfine, refreshed by make_table. A value of 0 puts " отключен" into
     * the title, greys every card and forces the off frame in getParam.
     */
    var all_fine: Int? = null
    var navView: NavigationView? = null
    var toolbar: Toolbar? = null
    var compact_mode: Boolean = false
    var s_name: String? = null
    var s_serial: String? = null
    /**
     * Registered in onCreate for the action equal to the hub serial and unregistered in onDestroy.
     */
    val receive_data = MyReceiverData()
    /**
     * Registered for the action hub serial + "time"; each broadcast only rebuilds the summary
     * table.
     */
    val receive_data_200 = MyReceiverData_200()

    var test1: TextView? = null
    var test2: TextView? = null
    var test3: TextView? = null

    var timer: Timer? = null
    var mTimerTask: TimerTask? = null

    /**
     * Summary table filled by make_table; its visibility is toggled by tapping the sync header.
     */
    var table_parent: TableLayout? = null
    /**
     * Header table that holds the single row built from tv_sinh and tv_sinh2.
     */
    var ta_sinh: TableLayout? = null
    var tv_sinh: TextView? = null
    var tv_sinh2: TextView? = null

    /**
     * Whether the summary table is currently expanded. It starts collapsed and is flipped by the
     * header click listener.
     */
    var show_parent = false
    /**
     * Set in make_table when the last sync is older than two send intervals. While true, the sync
     * texts are red and the summary shows "--" for RSSI and battery.
     */
    var alert_connection = false
    var need_fake_data = false
    /**
     * fake_data writes fake_data_number + 1 time steps, from 0 up to this value inclusive.
     */
    var fake_data_number = 30

    private var device_id: SharedPreferences? = null

    val gray = Color.parseColor("#808080")

    /**
     * this_context and context are both just this activity; context is the one passed to views,
     * dialogs and DBHelper.
     */
    val this_context = this
    val context: Context = this

    /**
     * Assigned in onCreate as "mysettings"+s_id before mSettings is opened. whrite_serial_infile
     * reopens the same file by this name.
     */
    var APP_PREF = ""
    val DEVICE_ID = "device_id"

    /**
     * ar1 holds the labels and ar2 the values of the summary rows, paired by index. Both are
     * cleared at the start of every make_table.
     */
    val ar1 = ArrayList<String?>()
    val ar2 = ArrayList<String?>()

    /**
     * Markers appended after two spaces to a card's name: the first in compact mode, the second in
     * full mode. compact_mode relies on the two spaces to strip the old marker.
     */
    val st_comact_arrow: Spanned = Html.fromHtml("&#9660;")
    val st_full_arrow: Spanned = Html.fromHtml("&#9650;")

    /**
     * One entry per sensor card, appended together in main_creation, so index i in any of these
     * lists refers to the same card.
     */
    val table_device = mutableListOf<TableLayout>()
    val tv_name = mutableListOf<TextView>()
    /**
     * Per-card compact flag. onCreate adds one entry per card in index order, and a tap on the
     * card's name flips only that card without saving it.
     */
    val compact_local = mutableListOf<Boolean>()
    val tv_serial = mutableListOf<TextView>()
    val tv_model = mutableListOf<TextView>()
    val tv_rssi = mutableListOf<TextView>()
    val tv_voltage = mutableListOf<TextView>()
    val tv_temperature = mutableListOf<TextView>()
    val tv_humidity = mutableListOf<TextView>()
    val tv_t_limits = mutableListOf<TextView>()
    val tv_h_limits = mutableListOf<TextView>()
    val tv_test0 = mutableListOf<TextView>()
    val tv_test = mutableListOf<TextView>()

    /**
     * Sensor serials, names, statuses and models in card order. They feed limits_for_all_r;
     * l_i_allfine alone is refilled by update_all_fine.
     */
    val l_s_serial_r = mutableListOf<String >()
    val l_s_name_r = mutableListOf<String >()
    val l_i_allfine = mutableListOf<Int>()
    /**
     * True for models "DS18B20" and "DTS", which have no humidity. For these cards the humidity
     * value and limits stay hidden.
     */
    val b_model_list = mutableListOf<Boolean>()
    val s_model_list = mutableListOf<String>()

    /**
     * Fills card i from the newest device_radio_log row for this hub and sensor s_serial_r. It
     * formats the readings, shows the alert limits from the sensor's preference file, colours the
     * values against those limits and picks the card frame from i_allfine and the hub status. When
     * no log row exists, every value shows "--".
     */
    suspend fun getParam(s_serial_r: String, i: Int, i_allfine: Int) {
        coroutineScope {
            val dbHelper = DBHelper(context)
            val db = dbHelper.readableDatabase
            val st = "SELECT rssi, voltage, temperature, humidity, time, sentserver, sentserver2 from device_radio_log WHERE serial = ? AND serial_radio = ? ORDER BY time DESC LIMIT 1"
            // ORDER BY time DESC LIMIT 1 keeps only the latest reading. The hub serial comes from
            // the s_serial field, not from a parameter.
            var cursor = db.rawQuery(st, arrayOf(s_serial, s_serial_r))
            var rssi: Int? = null
            var rssi_s: String? = null
            var temp: Float? = null
            var temp_s: String? = null
            var humid: Float? = null
            var humid_s: String? = null
            var volt: Float? = null
            var volt_s: String? = null
            var datetime: Long? = null

            if (cursor.moveToFirst()) {
                val rssiIndex = cursor.getColumnIndex(DBHelper.KEY_RSSI)
                rssi = cursor.getInt(rssiIndex)
                rssi_s = rssi.toString()

                val tempIndex = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
                temp = cursor.getFloat(tempIndex)
                // The two sentinel values are shown as "Обрыв" instead of a number. Other values
                // get one decimal, and the comma from the default-locale formatter is swapped for
                // a dot, so 21.46 in a comma locale becomes "21.5".
                if (temp == -127.0f || temp == -10000.0f) temp_s = "Обрыв" else {
                    val df = DecimalFormat("#0.0")
                    temp_s = df.format(temp).replace(",", ".")
                }

                val humidIndex = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
                humid = cursor.getFloat(humidIndex)
                if (humid == -127.0f || humid == -10000.0f) humid_s = "Обрыв" else {
                    // Humidity is truncated, not rounded: 55.9 is shown as "55".
                    humid_s = humid.toInt().toString()
                }

                val voltIndex = cursor.getColumnIndex(DBHelper.KEY_VOLTAGE)
                volt = cursor.getFloat(voltIndex)
                val df2 = DecimalFormat("#0.0")
                // Voltage uses the same one-decimal, dot-separated format as temperature, so 3.27
                // becomes "3.3".
                volt_s = df2.format(volt).replace(",", ".")

                val timeIndex = cursor.getColumnIndex(DBHelper.KEY_TIME)
                datetime = cursor.getLong(timeIndex)

                val sentIndexServer = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER)
                val sentServer = cursor.getLong(sentIndexServer)
                val sentIndexServer2 = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER2)
                val sentServer2 = cursor.getLong(sentIndexServer2)

            }
            cursor.close()
            dbHelper.close()

            // The per-sensor settings file is named hub serial + "settings_radio" + sensor serial,
            // matching the names built in main_creation and limits_for_all_r.
            var s_settings_name = s_serial + "settings_radio" + s_serial_r
            var mSettings_r = getSharedPreferences(s_settings_name, Activity.MODE_PRIVATE)
            val alerts_on = mSettings_r.getBoolean("enable_alerts", false)
            tv_rssi[i].text = "RSSI: ${rssi_s ?: "--"} dB"
            tv_voltage[i].text = "АКБ: ${volt_s ?: "--"} V"
            tv_temperature[i].text = "${temp_s ?: "--"} °C"
            tv_humidity[i].text = "${humid_s ?: "--"} %RH"
            tv_test0[i].text = "Обновлено ${if (datetime != null) timefromlast(datetime) else "--"}"
            tv_test[i].text = "Записей: ${get_count(s_serial_r)}"
            if (alerts_on) {
                // Missing limits default to -255 for temperature and -1 for humidity. The
                // high-limit check is skipped when a limit still equals its default, but the
                // low-limit comparison always runs.
                val low_t: Float = mSettings_r.getFloat("low_tempr_alert", (-255).toFloat())
                val hi_t: Float = mSettings_r.getFloat("hi_tempr_alert", (-255).toFloat())
                val low_h = mSettings_r.getFloat("low_humid_alert", (-1).toFloat())
                val hi_h = mSettings_r.getFloat("hi_humid_alert", (-1).toFloat())
                tv_t_limits[i].text = "Границы: $low_t...$hi_t °C"
                tv_h_limits[i].text = "Границы: ${low_h.toInt()}...${hi_h.toInt()} %RH"
                // Colours apply only to sensors whose status is not 0; a disabled sensor keeps the
                // grey set in main_creation. Example: limits 2..8, a reading of 9.1 gets hi_color,
                // 1.5 gets low_color and 5.0 gets norma_color.
                if (i_allfine != 0) {
                    if (temp != null) {
                        if (temp < low_t) tv_temperature[i]
                            .setTextColor(low_color)
                        else if (hi_t != -255f && temp > hi_t) tv_temperature[i]
                            .setTextColor(hi_color)
                        else tv_temperature[i].setTextColor(norma_color)
                    }
                    if (humid != null) {
                        // Same rule for humidity: with limits 30..70, a reading of 75 gets
                        // hi_color. With a high limit left at -1, only the low check applies.
                        if (humid < low_h) tv_humidity[i]
                            .setTextColor(low_color)
                        else if (hi_h != -1f && humid > hi_h) tv_humidity[i]
                            .setTextColor(hi_color)
                        else tv_humidity[i].setTextColor(norma_color)
                    }
                }
            } else {
                tv_t_limits[i].text = "Границы не установлены"
                tv_h_limits[i].text = "Границы не установлены"
            }

            if (this@device_main_radio.all_fine != 0) {
                // Frame by sensor status: 5 (set for new or reset sensors) before connection, 2
                // main, 1 alert, 0 off, any other value main. When the hub itself is off (0),
                // every card gets the off frame regardless of sensor status.
                if (i_allfine == 5) table_device[i].setBackgroundResource(R.drawable.framestyle_before_conn) else if (i_allfine == 2) table_device[i].setBackgroundResource(R.drawable.framestyle_main) else if (i_allfine == 1) table_device[i].setBackgroundResource(R.drawable.frame_main_alert) else if (i_allfine == 0) table_device[i].setBackgroundResource(R.drawable.frame_main_off) else table_device[i].setBackgroundResource(R.drawable.framestyle_main)
            } else {
                table_device[i].setBackgroundResource(R.drawable.frame_main_off)
            }
        }
    }

    /**
     * Handles hub broadcasts. The extra "need_count" chooses the title: "no" shows the name, the
     * hub state and "startconn", any other value shows the write progress "current_count". The
     * extra "need_update" then chooses the refresh: "yes" rebuilds the summary, reloads statuses
     * and refills the cards; "chek" rebuilds only the summary; "recreate" rebuilds the whole
     * activity.
     */
    inner class MyReceiverData : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val update_need = intent.getStringExtra("need_update")
            val count = intent.getStringExtra("need_count")
            if (count == "no") {
                val startconn = intent.getStringExtra("startconn")
                // A null hub status is treated like an enabled hub, so only an explicit 0 adds "
                // отключен".
                setTitle(s_name + (if (all_fine == null || all_fine != 0) " " else " отключен") + " " + startconn)
            } else {
                val num = intent.getStringExtra("current_count")
                setTitle("Запись данных ($num %)")
            }

            if (update_need == "yes") {
                make_table()
                // Statuses are reloaded before the cards are refilled so that the refresh can see
                // the current l_i_allfine values.
                update_all_fine()
                update_TVs_r()
                // Sync texts are recoloured from alert_connection, which make_table has just
                // recomputed.
                if (alert_connection) {
                    tv_sinh!!.setTextColor(Color.RED)
                    tv_sinh2!!.setTextColor(Color.RED)
                } else {
                    tv_sinh!!.setTextColor(gray)
                    tv_sinh2!!.setTextColor(gray)
                }
            } else if (update_need == "chek") {
                make_table()
                if (alert_connection) {
                    tv_sinh!!.setTextColor(Color.RED)
                    tv_sinh2!!.setTextColor(Color.RED)
                } else {
                    tv_sinh!!.setTextColor(gray)
                    tv_sinh2!!.setTextColor(gray)
                }
            } else if (update_need=="recreate"){
                recreate()
            }
        }
    }

    /**
     * On a sync-time broadcast it rebuilds the summary, which rereads "200_last" and
     * "200_last_long" from mSettings.
     */
    inner class MyReceiverData_200 : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            intent.getStringExtra("200_last")
            make_table()
        }
    }

    val receive_reset = mutableListOf<BroadcastReceiver>()

    /**
     * Turns a past timestamp in ms into rough elapsed text using whole-unit integer division.
     * Under 60 s gives " < 1 мин.", then minutes, hours and days. Example: 7,500 s gives 7500/3600
     * = 2, so " > 2 час.". A timestamp in the future yields a negative age and also gives " < 1
     * мин.".
     */
    fun timefromlast(timef: Long): String {
        var time_f: String
        val timefromlast = (System.currentTimeMillis() - timef) / 1000
        if (timefromlast < 60) {
            time_f = " < 1 мин."
        } else if (timefromlast >= 60 && timefromlast < 3600) {
            time_f = " > " + timefromlast / 60 + " мин."
        } else if (timefromlast >= 3600 && timefromlast < 86400) {
            time_f = " > " + timefromlast / 3600 + " час."
        } else if (timefromlast >= 86400) {
            time_f = " > " + timefromlast / 86400 + " дней"
        } else {
            time_f = "--"
        }
        return time_f
    }

    /**
     * Copies three test strings from appSettings into the test views, with fixed fallbacks when a
     * key is absent.
     */
    fun renew() {
        test1!!.text = appSettings!!.getString("test1", "тест1")
        test2!!.text = appSettings!!.getString("test2", "тест2")
        test3!!.text = appSettings!!.getString("test3", "тест2")
    }

    /**
     * Width of the default display in pixels; every column width in this screen is derived from
     * it.
     */
    private fun getDisplayWidth(): Int {
        val display = this.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Formats ms since the epoch in the device time zone and locale. Type 0 gives the date, 1 the
     * time, 2 date and time, and any other value time then date.
     */
    private fun getDate(time: Long, type: Int): String {
        val timeZone = Calendar.getInstance().timeZone
        val pattern = when (type) {
            0 -> "yyyy-MM-dd"
            1 -> "HH:mm:ss"
            2 -> "yyyy-MM-dd HH:mm:ss"
            else -> "HH:mm:ss   yyyy-MM-dd"
        }
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        format.timeZone = timeZone
        return format.format(Date(time))
    }

    /**
     * The order of steps matters: the extras set s_serial and APP_PREF before the receivers and
     * preferences use them. tv_sinh and tv_sinh2 must exist before make_table colours them.
     * main_creation must fill the card lists and num_r before the compact loop below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The error reporter is bound before super.onCreate so failures during creation are also
        // reported.
        RoboErrorReporter.bindReporter(context)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Sets the password that enter_password compares against, replacing the field's initial
        // value.
        pass_settings = "12345678"
        val extras = getIntent().getExtras()
        // The extras are required; a missing key becomes the text "null" through toString.
        s_serial = extras!!.get("serial").toString()
        s_id = extras.get("id").toString()
        APP_PREF = "mysettings" + s_id
        mSettings = getSharedPreferences(APP_PREF, Activity.MODE_PRIVATE)
        // Broadcasts are scoped by action name: senders must use exactly the hub serial, or the
        // serial + "time", as the action.
        LocalBroadcastManager.getInstance(context).registerReceiver(receive_data , IntentFilter( s_serial))
        LocalBroadcastManager.getInstance(context).registerReceiver(receive_data_200, IntentFilter(s_serial + "time"))

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { new_device() }
        fab.visibility = View.GONE
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        navView = findViewById(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)

        toggle.syncState()
        navView!!.setNavigationItemSelectedListener(this)

        test1 = findViewById(R.id.test1)
        test2 = findViewById(R.id.test2)
        test3 = findViewById(R.id.test3)

        appSettings = getSharedPreferences(APP_SETTINGS, AppCompatActivity.MODE_PRIVATE)
        b_only_one_device = appSettings!!.getBoolean("only_one_device", false)

        val myServiceRunning = isMyServiceRunning(main_Service::class.java)
        // The MainActivity instance is used only to call its helpers, and each call is given this
        // activity.
        val main_activity = MainActivity()
        if (b_only_one_device == true) {
            main_activity.start_service(this, myServiceRunning)
        }

        // A grey toolbar signals that main_Service is not running.
        if (!myServiceRunning) toolbar!!.setBackgroundColor(Color.GRAY)
        val handler = Handler()
        main_activity.swipe_reload(this, handler, toolbar!!, appSettings!!)
        main_activity.menuItembyServiceStatus(this, isMyServiceRunning(main_Service::class.java))

        table = TableLayout(context)
        // The layout's table replaces the TableLayout created on the line above.
        table = findViewById(R.id.tableLayout)
        table_parent = findViewById(R.id.tableLayout_main_radio)

        ta_sinh = findViewById(R.id.tl_sinh_radio)
        ta_sinh?.setVisibility(View.VISIBLE)
        // k is the screen density, so 1 * k is one dp in pixels, and margins are multiples of it.
        val k = applicationContext.resources.displayMetrics.density
        var left = (1 * k).toInt()
        var top = (1 * k).toInt()
        var right = (1 * k).toInt()
        val bottom = (1 * k).toInt()
        tv_sinh = TextView(context)
        tv_sinh!!.text = "Синхронизировано" + Html.fromHtml("&#9660;")
        tv_sinh!!.gravity = Gravity.LEFT
        // The header splits the usable width 4/7 to 3/7. Example: a 1080 px display at density 2
        // gives (1080 - 40) * 4 / 7 = 594 px and (1080 - 40) * 3 / 7 = 445 px.
        tv_sinh!!.width = (getDisplayWidth() - 20 * left) * 4 / 7

        tv_sinh2 = TextView(context)
        // Shows the last sync text stored under "200_last", or "--" before the first sync.
        tv_sinh2!!.text = mSettings!!.getString("200_last", "--")
        tv_sinh2!!.gravity = Gravity.LEFT
        tv_sinh2!!.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        tv_sinh2!!.width = (getDisplayWidth() - 20 * left) * 3 / 7

        var tmp_row: TableRow = TableRow(context)
        var params_row: TableRow.LayoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        params_row.setMargins(10 * left, 5 * top, 0 * right, 0 * bottom)
        tmp_row.addView(tv_sinh, params_row)
        tmp_row.addView(tv_sinh2, params_row)
        ta_sinh!!.addView(tmp_row)
        make_table()
        main_creation()

        // Tapping the header flips show_parent, swaps the arrow and shows or hides the summary
        // table, which starts hidden.
        ta_sinh!!.setOnClickListener {
            if (show_parent) {
                show_parent = false
                tv_sinh!!.text = "Синхронизировано" + Html.fromHtml("&#9660;")
                table_parent?.setVisibility(View.GONE)
            } else {
                show_parent = true
                tv_sinh!!.text = "Синхронизировано" + Html.fromHtml("&#9650;")
                table_parent?.setVisibility(View.VISIBLE)
            }
        }
        // The saved global compact flag is applied to every card at start. Each card's own flag
        // starts equal to it, and tapping a name toggles only that card without saving.
        compact_mode = mSettings!!.getBoolean("compact_mode_rs", false)
        for (i in 0..num_r-1) {
            compact_mode(i, compact_mode)
            compact_local.add(compact_mode)
            tv_name[i].setOnClickListener {
                compact_local[i] = !compact_local[i]
                compact_mode(i, compact_local[i])
            }
        }
    }

    /**
     * Rebuilds the hub summary from the database. It reads the hub row (name, status, ip, measure,
     * send, serial) and sets the title, reads the newest hub log row and the newest radio log
     * time, recomputes alert_connection, and adds one label/value row per entry to the summary
     * table.
     */
    private fun make_table() {
        table_parent?.removeAllViews()
        ar1.clear()
        ar2.clear()
        var dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        val str = "SELECT * from devices WHERE _id = ?"
        var cursor = db.rawQuery(str, arrayOf(s_id))
        // The reads below assume the devices row for s_id exists.
        cursor.moveToFirst()
        var index = cursor.getColumnIndex(DBHelper.KEY_NAME)
        s_name = cursor.getString(index)
        index = cursor.getColumnIndex(DBHelper.KEY_ALLFINE)
        all_fine = cursor.getInt(index)
        index = cursor.getColumnIndex(DBHelper.KEY_IP)
        val ip = cursor.getString(index)
        index = cursor.getColumnIndex(DBHelper.KEY_MEASURE)
        val measure = cursor.getLong(index)
        index = cursor.getColumnIndex(DBHelper.KEY_SEND)
        val send = cursor.getLong(index)
        if (all_fine!! > 0) setTitle(s_name) else setTitle("$s_name отключен")
        index = cursor.getColumnIndex(DBHelper.KEY_SERIAL)
        // s_serial is reloaded from the database here, so the queries that follow use the stored
        // serial.
        s_serial = cursor.getString(index)
        cursor.close()
        var rssi: Int? = null
        var humidity: String? = null
        var voltage: Float? = null
        var voltage_s: String? = null
        val last_time: Long

        // Takes only the newest hub log row. Its humidity column is the value shown later under
        // the label "Версия прошивки:".
        var st = "SELECT rssi, voltage, temperature, humidity, time from device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
        cursor = db.rawQuery(st, arrayOf(s_serial))
        if (cursor.moveToFirst()) {
            index = cursor.getColumnIndex(DBHelper.KEY_RSSI)
            rssi = cursor.getInt(index)
            index = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
            cursor.getString(index)
            index = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
            humidity = cursor.getString(index)
            index = cursor.getColumnIndex(DBHelper.KEY_VOLTAGE)
            voltage = cursor.getFloat(index)
            val df = DecimalFormat("#0.0")
            // Voltage is shown with one decimal and a dot separator, as on the sensor cards.
            voltage_s = df.format(voltage)
            voltage_s = voltage_s?.replace(",", ".")
        }
        cursor.close()
        // The newest sensor reading of any of the hub's sensors; 0 stands for no reading and is
        // shown as "--".
        st = "SELECT time from device_radio_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
        cursor = db.rawQuery(st, arrayOf(s_serial))
        if (cursor.moveToFirst()) {
            last_time = cursor.getLong(0)
        } else {
            last_time = 0.toLong()
        }
        cursor.close()
        dbHelper.close()

        val time = System.currentTimeMillis()
        // The last sync time in ms. When it is 0 (never synced), alert_connection keeps its
        // previous value. Example: send 2 and measure 5 give 2*5*60*1000 = 600,000 ms, so the
        // alert turns on 1,200,000 ms (20 min) after the last sync.
        val time_200 = mSettings!!.getLong("200_last_long", 0)
        // the connection counts as lost after two missed send intervals
        if (time_200 != 0.toLong()) alert_connection = time > (time_200 + (send * measure * 60 * 1000) * 2)
        if (alert_connection) {
            tv_sinh!!.setTextColor(Color.RED)
            tv_sinh2!!.setTextColor(Color.RED)
        } else {
            tv_sinh!!.setTextColor(gray)
            tv_sinh2!!.setTextColor(gray)
        }
        tv_sinh2!!.text = mSettings!!.getString("200_last", "--")

        ar1.add("Последние показания:")
        ar2.add(if (last_time != 0.toLong()) getDate(last_time, 2) else "--")
        ar1.add("Серийный номер:")
        ar2.add(s_serial)
        ar1.add("Версия прошивки:")
        ar2.add(if (humidity != null) "$humidity" else "--")
        ar1.add("RSSI:")
        // RSSI and battery are hidden as "--" while the connection is considered lost, even if a
        // stored value exists.
        ar2.add((if (rssi == null || alert_connection) "--" else rssi.toString()) + " dB")
        ar1.add("АКБ:")
        ar2.add((if (voltage == null || alert_connection) "--" else voltage_s.toString()) + "  V")
        ar1.add("Количество записей:")
        // The "*" argument makes get_count count every radio log row of this hub.
        ar2.add(get_count("*"))
        ar1.add("Количество радиодатчиков:")
        // Counts every sensor registered to this hub, including disabled ones.
        ar2.add(number_of_devices())

        ar1.add("IP адрес:")
        ar2.add(if (ip != null) "$ip" else "--")

        // ar1 and ar2 are always appended in pairs above, so their sizes match.
        for (i in 0..ar1.size - 1) {
            table_parent!!.addView(add_row(ar1[i]!!, ar2[i]))
        }
    }

    /**
     * Number of devices_radio rows for the hub, as text. COUNT always returns one row, so the "0"
     * branch only covers an empty cursor.
     */
    fun number_of_devices(): String {
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        var st = "SELECT COUNT(*) FROM devices_radio WHERE serial = ?"
        val cursor = db.rawQuery(st, arrayOf(s_serial))
        if (cursor.moveToFirst()) {
            var cc = 0
            cc = cursor.getInt(0)
            cursor.close()
            dbHelper.close()
            return cc.toString()
        } else {
            cursor.close()
            dbHelper.close()
            return "0"
        }
    }

    /**
     * Builds one summary row: the label takes 4/7 of the usable width and the bold value takes
     * 3/7, both with the same margins. The label "Синхронизировано:" turns both cells red while
     * the alert is on. A label containing "IP" linkifies web URLs in the value.
     */
    fun add_row(tv1: String, tv2: String?): TableRow {
        val row = TableRow(context)
        val k = resources.displayMetrics.density
        var left = (1 * k).toInt()
        var top = (1 * k).toInt()
        var right = (1 * k).toInt()
        val bottom = (1 * k).toInt()
        var params_row: TableRow.LayoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        params_row.setMargins(10 * left, 5 * top, 0 * right, 0 * bottom)


        val tv_1 = TextView(context)
        tv_1.text = tv1
        tv_1.gravity = Gravity.LEFT
        if (tv1 == "Синхронизировано:") {
            if (alert_connection) tv_1.setTextColor(Color.RED)
        }
        tv_1.width = (getDisplayWidth() - 20 * left) * 4 / 7

        val tv_2 = TextView(context)
        tv_2.text = tv2
        tv_2.gravity = Gravity.LEFT
        tv_2.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        if (tv1 == "Синхронизировано:") {
            if (alert_connection) tv_2.setTextColor(Color.RED)
        }
        tv_2.width = (getDisplayWidth() - 20 * left) * 3 / 7
        if (tv1.contains("IP")) {
            Linkify.addLinks(tv_2, Linkify.WEB_URLS)
            tv_2.setLinksClickable(true)
        }

        row.addView(tv_1, params_row)
        row.addView(tv_2, params_row)
        return row
    }

    /**
     * Builds one card per sensor of this hub, in position order. It records the serial, name,
     * status and model in the parallel lists, creates the card's views and rows, wraps the card in
     * a clickable TableRow added to table, and increments num_r. Each new list entry is appended
     * first and then addressed with num_r, so every list gets exactly one add per row. runBlocking
     * keeps the caller on the main thread until all cards are built and filled.
     */
    fun main_creation() {
        runBlocking {
            var dbHelper = DBHelper(context)
            val db = dbHelper.readableDatabase
            var cursor = db.query(DBHelper.TABLE_DEVICES_RADIO, null, "serial = ?", arrayOf(s_serial), null, null, DBHelper.KEY_POSITION)
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                    val name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
                    val serial_r = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL_RADIO))
                    val model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                    // Temperature-only models hide the humidity value and humidity limits on their
                    // card.
                    val model_only_temp = model == "DS18B20" || model == "DTS"
                    s_model_list.add(model)
                    b_model_list.add(model_only_temp)
                    val all_fine = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
                    val file = s_serial + "settings_radio" + serial_r
                    val file_sett = getSharedPreferences(file, MODE_PRIVATE)
                    val alerts_on = file_sett.getBoolean("enable_alerts", false)
                    val start_time = System.currentTimeMillis()
                    l_s_serial_r.add(serial_r)
                    l_s_name_r.add(name)
                    l_i_allfine.add(all_fine)
                    val k = applicationContext.resources.displayMetrics.density
                    var left = (1 * k).toInt()
                    var top = (1 * k).toInt()
                    var right = (1 * k).toInt()
                    val bottom = (1 * k).toInt()

                    table_device.add(TableLayout(context))
                    // The card is sized to its content.
                    table_device[num_r].setLayoutParams(
                        ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT
                        )
                    )

                    var params_row: TableRow.LayoutParams = TableRow.LayoutParams()
                    // Cell margins inside a card: 5 dp left and right, 3 dp top and bottom.
                    params_row.setMargins(5 * left, 3 * top, 5 * right, 3 * bottom)


                    tv_name.add(TextView(context))
                    // Disabled sensors get " отключен" after the name. It is joined by one space,
                    // so compact_mode's cut at a double space keeps it.
                    tv_name[num_r].text = name + if (all_fine != 0) "" else " отключен"
                    tv_name[num_r].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    tv_name[num_r].setTypeface(Typeface.SERIF, Typeface.BOLD)
                    // Text is greyed when either the sensor or the whole hub is disabled; the same
                    // rule is repeated for each view of the card.
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_name[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_name[num_r].gravity = Gravity.CENTER
                    // The name spans the full width minus 40 dp; the other cells take half of that
                    // each.
                    tv_name[num_r].width = getDisplayWidth() - 40 * left

                    tv_serial.add(TextView(context))
                    tv_serial[num_r].text = "SN: $serial_r"
                    tv_serial[num_r].gravity = Gravity.CENTER
                    tv_serial[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_serial[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_model.add(TextView(context))
                    var par = ""
                    // The model code "DTV01" is shown as "ДТВ-01", and any other model as stored.
                    if (model.equals("DTV01")) par = "Датчик: " + "ДТВ-01" else par = "Датчик: $model"
                    tv_model[num_r].text = par
                    tv_model[num_r].gravity = Gravity.CENTER
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_model[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_model[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    var tmp_row = TableRow(context)
                    tmp_row.addView(tv_serial[num_r], params_row)
                    tmp_row.addView(tv_model[num_r], params_row)

                    tv_rssi.add(TextView(context))
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_rssi[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_rssi[num_r].gravity = Gravity.CENTER
                    tv_rssi[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    tv_voltage.add(TextView(context))
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_voltage[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_voltage[num_r].gravity = Gravity.CENTER
                    tv_voltage[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    var tmp_row_2 = TableRow(context)
                    tmp_row_2.addView(tv_rssi[num_r], params_row)
                    tmp_row_2.addView(tv_voltage[num_r], params_row)

                    tv_temperature.add(TextView(context))
                    tv_temperature[num_r].setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tv_temperature[num_r].setTextSize(30.toFloat())
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_temperature[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_temperature[num_r].gravity = Gravity.CENTER
                    tv_temperature[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    tv_humidity.add(TextView(context))
                    tv_humidity[num_r].setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tv_humidity[num_r].setTextSize(30.toFloat())
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_humidity[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    if (model_only_temp) tv_humidity[num_r].visibility = View.GONE
                    tv_humidity[num_r].gravity = Gravity.CENTER
                    tv_humidity[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    var tmp_row_3 = TableRow(context)
                    tmp_row_3.addView(tv_temperature[num_r], params_row)
                    tmp_row_3.addView(tv_humidity[num_r], params_row)

                    tv_t_limits.add(TextView(context))
                    tv_t_limits[num_r].gravity = Gravity.CENTER
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_t_limits[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_t_limits[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    tv_h_limits.add(TextView(context))
                    if (model_only_temp) tv_h_limits[num_r].visibility = View.GONE
                    tv_h_limits[num_r].gravity = Gravity.CENTER
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_h_limits[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_h_limits[num_r].width = (getDisplayWidth() - 40 * left) / 2

                    var tmp_row_4 = TableRow(context)
                    tmp_row_4.addView(tv_t_limits[num_r], params_row)
                    tmp_row_4.addView(tv_h_limits[num_r], params_row)

                    tv_test0.add(TextView(context))
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_test0[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_test0[num_r].gravity = Gravity.CENTER
                    tv_test0[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    tv_test.add(TextView(context))
                    if (all_fine == 0 || this@device_main_radio.all_fine == 0) tv_test[num_r].setTextColor(
                        resources.getColor(R.color.light_gray)
                    )
                    tv_test[num_r].gravity = Gravity.CENTER
                    tv_test[num_r].width = (getDisplayWidth() - 40 * left) / 2
                    var tmp_row_5 = TableRow(context)
                    tmp_row_5.addView(tv_test0[num_r], params_row)
                    tmp_row_5.addView(tv_test[num_r], params_row)

                    // Card layout from top to bottom: name, serial and model, RSSI and battery,
                    // temperature and humidity, limits, last update and record count.
                    table_device[num_r].addView(tv_name[num_r], params_row)
                    table_device[num_r].addView(tmp_row)
                    table_device[num_r].addView(tmp_row_2)
                    table_device[num_r].addView(tmp_row_3)
                    table_device[num_r].addView(tmp_row_4)
                    table_device[num_r].addView(tmp_row_5)

                    tmp_row = TableRow(context)
                    tmp_row.setLayoutParams(
                        ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            ConstraintLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    params_row = TableRow.LayoutParams()
                    // Outer spacing between cards: 10 dp on the left, top and right, none at the
                    // bottom.
                    params_row.setMargins(10 * left, 10 * top, 10 * right, 0 * bottom)
                    tmp_row.addView(table_device[num_r], params_row)
                    // Opening a sensor passes the hub id, the sensor's settings file name, the
                    // radio flag and the sensor serial to device_main, then closes this screen.
                    tmp_row.setOnClickListener {
                        val intent = Intent(context, device_main::class.java)
                        intent.putExtra("id", s_id)
                        intent.putExtra("file_sett_name", file)
                        intent.putExtra("device_is_radio", true)
                        intent.putExtra("serial_r", serial_r)
                        startActivity(intent)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        finish()
                    }
                    // The long-press listener receives this activity, the sensor's row id and its
                    // settings file name.
                    tmp_row.setOnLongClickListener(DeviceMainRadioDelOrMoveDeviceListener(this@device_main_radio, id, file))
                    table!!.addView(tmp_row)
                    num_r++
                } while (cursor.moveToNext())
            }
            cursor.close()
            dbHelper.close()
            // Cards are filled only after all of them exist, so every index below num_r is valid.
            update_TVs_r()
        }
    }

    /**
     * runBlocking returns only after every launched getParam has finished, so the caller sees all
     * cards filled. Each card is refreshed in its own coroutine on the calling (main) thread, the
     * one that may touch the card views.
     */
    fun update_TVs_r() {
        runBlocking {
            for (i in 0..num_r - 1) {
                launch {
                    updateTVsRItem(this@device_main_radio, i)
                }
            }
        }
    }

    /**
     * Refreshes sensor statuses in the same position order used by main_creation, so indices match
     * the cards only while the set of sensors has not changed since the cards were built.
     */
    fun update_all_fine() {
        l_i_allfine.clear()
        var dbHelper = DBHelper(context)
        val db = dbHelper.readableDatabase
        var cursor = db.query(
            DBHelper.TABLE_DEVICES_RADIO,
            null,
            "serial = ?",
            arrayOf(s_serial),
            null,
            null,
            DBHelper.KEY_POSITION
        )
        if (cursor.moveToFirst()) {
            do {
                val all_fine = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
                l_i_allfine.add(all_fine)
            } while (cursor.moveToNext())
        }
        cursor.close()
        dbHelper.close()
    }

    /**
     * Returns the age of the largest value of column what among this sensor's log rows, formatted
     * by timefromlast. The column name is pasted into the SQL. MAX always yields one row; with no
     * rows it is NULL, which is read as 0 and shown as "--".
     */
    private fun get_lasttimesended(s_serial_r: String, what: String): String {
        var last_time_sended: String
        var last_time: Long
        var dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        var cursor = db.rawQuery(
            "SELECT MAX(" + what + ") FROM device_radio_log WHERE serial = ? AND serial_radio = ?",
            arrayOf(s_serial, s_serial_r)
        )
        if (cursor.moveToFirst()) {
            last_time = cursor.getLong(0)
            last_time_sended = if (last_time > 0) timefromlast(last_time) else "--"
        } else {
            last_time_sended = "--"
        }
        cursor.close()
        dbHelper.close()
        return last_time_sended
    }

    /**
     * Switches card i between compact mode, where only the name, temperature and humidity are
     * visible, and full mode. The name is cut at its first double space before the new marker is
     * appended, so markers are replaced, not stacked. A name that itself contains two spaces loses
     * the text after them.
     */
    fun compact_mode(i: Int, compact_local: Boolean) {
        val tv_name_text = tv_name[i].text.toString()
        val tv_name_text_before_spaces = tv_name_text.substringBefore("  ")
        if (compact_local) {
            tv_serial[i].visibility = View.GONE
            tv_model[i].visibility = View.GONE
            tv_rssi[i].visibility = View.GONE
            tv_voltage[i].visibility = View.GONE
            tv_t_limits[i].visibility = View.GONE
            tv_h_limits[i].visibility = View.GONE
            tv_test0[i].visibility = View.GONE
            tv_test[i].visibility = View.GONE
            tv_name[i].text = tv_name_text_before_spaces + "  " + st_comact_arrow
        } else {
            tv_serial[i].visibility = View.VISIBLE
            tv_model[i].visibility = View.VISIBLE
            tv_rssi[i].visibility = View.VISIBLE
            tv_voltage[i].visibility = View.VISIBLE
            tv_t_limits[i].visibility = View.VISIBLE
            // In full mode the humidity limits reappear only for models that measure humidity.
            if (!b_model_list[i]) tv_h_limits[i].visibility = View.VISIBLE
            tv_test0[i].visibility = View.VISIBLE
            tv_test[i].visibility = View.VISIBLE
            tv_name[i].text = tv_name_text_before_spaces + "  " + st_full_arrow
        }
    }

    /**
     * Counts radio log rows of this hub: all of them for "*", otherwise only those of sensor
     * s_serial_r. The count is returned as text, and "Нет данных" is returned when the cursor is
     * empty.
     */
    fun get_count(s_serial_r: String): String {
        var count_s: String
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        if (s_serial_r == "*") {
            var st = "SELECT COUNT(*) FROM device_radio_log WHERE serial = ?"
            val cursor = db.rawQuery(st, arrayOf(s_serial))
            if (cursor.moveToFirst()) {
                cursor.moveToFirst()
                val count = cursor.getInt(0)
                count_s = count.toString()
            } else {
                cursor.close()
                dbHelper.close()
                return "Нет данных"
            }
            cursor.close()
            dbHelper.close()
            return count_s

        }
        var st =
            "SELECT COUNT(*) FROM device_radio_log WHERE serial = ? AND serial_radio = ?"
        val cursor = db.rawQuery(st, arrayOf(s_serial, s_serial_r))
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            val count = cursor.getInt(0)
            count_s = count.toString()
        } else {
            cursor.close()
            dbHelper.close()
            return "Нет данных"
        }
        cursor.close()
        dbHelper.close()
        return count_s
    }

    /**
     * Like number_of_devices, but takes the hub serial as an argument and returns an Int.
     */
    fun get_count_radio_devices(s_serial: String): Int {
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        var st = "SELECT COUNT(*) FROM devices_radio WHERE serial = ?"
        val cursor = db.rawQuery(st, arrayOf(s_serial))
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            val cc = cursor.getInt(0)
            cursor.close()
            dbHelper.close()
            return cc
        } else {
            cursor.close()
            dbHelper.close()
            return 0
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Cancels the timer if one was started and unregisters both receivers that onCreate
     * registered.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        var lbm_data = LocalBroadcastManager.getInstance(context)
        lbm_data.unregisterReceiver(receive_data)
        lbm_data.unregisterReceiver(receive_data_200)
    }

    /**
     * In single-device mode the first press shows a toast, and a second press within 2000 ms
     * closes an open drawer or otherwise performs the default back. Example: presses at 10,000 ms
     * and 11,500 ms pass, since 12,000 > 11,500. Otherwise it returns to MainActivity and
     * finishes.
     */
    override fun onBackPressed() {
        b_only_one_device = appSettings!!.getBoolean("only_one_device", false)
        if (b_only_one_device == true) {
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START) else super.onBackPressed()
            } else Toast.makeText(
                baseContext,
                "Нажмите еще раз для выхода",
                Toast.LENGTH_SHORT
            ).show()
            // The time is recorded on every press, so a third press is measured from the second
            // one.
            back_pressed = System.currentTimeMillis()
        } else {
            val itn: Intent = Intent(context, MainActivity::class.java)
            startActivity(itn)
            overridePendingTransition(R.anim.right_out, R.anim.left_in)
            finish()
        }
    }

    /**
     * Checks whether a service with the given class name appears in the running-services list from
     * ActivityManager.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Sets up two action-bar buttons. The compact switch flips the global mode, saves it as
     * "compact_mode_rs" and applies it to every card. The notification button opens the bulk
     * limits dialog.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val switch_item = menu.findItem(R.id.myswitch)
        val notif_item = menu.findItem(R.id.mynotif)
        switch_item.setActionView(R.layout.img_button_layout)
        notif_item.setActionView(R.layout.img_notif_all)
        val switch = switch_item.actionView.findViewById(R.id.imgForActionBar) as ImageButton
        // The switch icon is taken from the saved flag, so it matches the cards set up in
        // onCreate.
        compact_mode = mSettings!!.getBoolean("compact_mode_rs", false)
        var notif = notif_item.actionView.findViewById(R.id.img_notif_all) as ImageButton
        // The notification button is hidden when the hub has no sensor with status other than 0,
        // since limits_for_all_r would have nothing to list (the action bar shows an item's action
        // view whatever its own visibility, so the item itself is hidden).
        if (!devices_r_exist()) notif_item.isVisible = false
        if (compact_mode) switch.setImageResource(R.drawable.ic_open_full_24)
        else switch.setImageResource(R.drawable.ic_close_full)
        switch.setOnClickListener { v ->
            compact_mode = !compact_mode
            if (compact_mode)
                switch.setImageResource(R.drawable.ic_open_full_24)
            else switch.setImageResource(R.drawable.ic_close_full)
            val e = mSettings!!.edit()
            e.putBoolean("compact_mode_rs", compact_mode).apply()
            // Every card's own flag is overwritten, discarding per-card toggles. This relies on
            // compact_local holding one entry per card.
            for (i in 0..num_r - 1) {
                compact_local[i] = compact_mode
                compact_mode(i, compact_mode)
            }
        }
        notif.setOnClickListener { v ->
            limits_for_all_r()

        }
        // Shows the radio-specific drawer item on this screen.
        navView!!.menu.findItem(R.id.item_menu_radio).isVisible = true

        return true
    }

    /**
     * True when the hub has at least one sensor whose status is not 0.
     */
    fun devices_r_exist(): Boolean {
        var dbHelper = DBHelper(context)
        val db = dbHelper.readableDatabase
        var cursor = db.rawQuery(
            "SELECT * FROM devices_radio WHERE serial = ? AND allfine <> '0'",
            arrayOf(s_serial)
        )
        if (cursor.moveToFirst()) {
            cursor.close()
            dbHelper.close()
            return true
        }
        cursor.close()
        dbHelper.close()
        return false
    }

    /**
     * Every action-bar item is reported as handled without doing anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            else -> return true
        }
    }

    /**
     * Routes drawer items. Settings, backup and about pass "from_activity" = "radio" plus the hub
     * name, serial, id and status, then finish this screen. Radio settings first asks for the
     * password. The start/stop item toggles main_Service. The drawer is closed after any item.
     */
    override fun onNavigationItemSelected(myitem: MenuItem): Boolean {
        when (myitem.itemId) {
            R.id.nav_main_settings -> {
                var intent = Intent(this, main_settings::class.java)
                intent.putExtra("from_activity", "radio")
                intent.putExtra("name", s_name)
                intent.putExtra("serial", s_serial)
                intent.putExtra("id", s_id)
                intent.putExtra("all_fine", all_fine)
                startActivity(intent)
                finish()
            }

            R.id.nav_share -> {
                val intent: Intent = Intent(this, temp_gps_activity::class.java)
                startActivity(intent)
            }
            R.id.nav_backup -> {
                var intent = Intent(this, export_import::class.java)
                intent.putExtra("from_activity", "radio")
                intent.putExtra("name", s_name)
                intent.putExtra("serial", s_serial)
                intent.putExtra("id", s_id)
                intent.putExtra("all_fine", all_fine)
                startActivity(intent)
                finish()
            }
            R.id.nav_send -> {
                startActivity(Intent(context, archive_table_activity::class.java))
            }
            R.id.nav_radio_settings -> {
                enter_password()
            }
            R.id.nav_radio_archive -> {
                val dev_main = device_main()
                dev_main.dbHelper = DBHelper(this)
                // The archive dialog runs through a device_main instance whose dbHelper is set
                // first, with this activity passed as its context.
                dev_main.archive_dailog_new(this, s_serial!!, s_id!!, s_name!!, true)
            }
            R.id.nav_about -> {
                var intent = Intent(this, about_program::class.java)
                intent.putExtra("from_activity", "radio")
                intent.putExtra("name", s_name)
                intent.putExtra("serial", s_serial)
                intent.putExtra("id", s_id)
                intent.putExtra("all_fine", all_fine)
                startActivity(intent)
                finish()
            }
            R.id.nav_start_service -> {
                val service = Intent(this, main_Service::class.java)
                val e: SharedPreferences.Editor = appSettings!!.edit()
                var start_server = false
                // The item starts the service when it is not running and stops it when it is.
                start_server = !isMyServiceRunning(main_Service::class.java)
                var main_activity = MainActivity()
                if (start_server) {
                    if (main_activity.devices_exist(this)) {
                        // Starting needs at least one device and Wi-Fi on; with Wi-Fi off, it
                        // calls the helper for turning it on instead of starting the service.
                        if (!main_activity.isWiFiOn(this)) main_activity.really_turn_on(this) else {
                            // Android 8.0 and above require startForegroundService. Either way,
                            // the manual-start flag is saved and the screen is recreated.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                this.startForegroundService(service)
                                e.putBoolean("serv_start_manualy", true).apply()
                                reload()
                            } else {
                                startService(service)
                                e.putBoolean("serv_start_manualy", true).apply()
                                reload()
                            }
                        }
                    } else {
                        // With no devices, the service is stopped, the flag is cleared and the
                        // user is told that at least one enabled device is needed.
                        stopService(service)
                        e.putBoolean("serv_start_manualy", false).apply()
                        Toast.makeText(
                            applicationContext,
                            "Для работы службы необходмо хотя бы одно включенное устройство",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    stopService(service)
                    e.putBoolean("serv_start_manualy", false).apply()
                    finish()
                }
            }

        }

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Dialog for registering a new sensor on this hub. The OK listener is attached after show()
     * through getButton, so a failed check returns early and the dialog stays open. On success it
     * inserts the row, stores the name and add time, and recreates the screen.
     */
    protected fun new_device() {
        val lInflater = LayoutInflater.from(context)
        val view = lInflater.inflate(R.layout.new_device, null)
        var mBuider = AlertDialog.Builder(context)
        mBuider.setView(view)
        val t_name = view.findViewById<View>(R.id.edit_t_name) as EditText
        val t_serial = view.findViewById<View>(R.id.edit_t_serial_number) as EditText
        t_serial.hint = "от 1 до 65000"
        val tv_new = view.findViewById<View>(R.id.tv_new) as TextView
        tv_new.text = "Добавление нового радиодатчика"
        val rs485 = view.findViewById<View>(R.id.ch_device_rs485) as CheckBox
        rs485.visibility = View.GONE
        mBuider.setCancelable(false)
            .setPositiveButton("OK", null)
            .setNegativeButton("Отмена") { dialog, which -> }
        val dialog = mBuider.create()
        dialog.show()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            val name = t_name.text.toString()
            // a missing or non-numeric serial falls into the range check below
            val serial_r = (t_serial.text.toString().toIntOrNull() ?: 0).toString()
            if (name.isEmpty()) {
                Toast.makeText(applicationContext, "Задайте имя радиодатчика", Toast.LENGTH_LONG)
                    .show()
                return@setOnClickListener
            }

            // serial_r is always a valid integer string here. Examples: "007" is stored as "7";
            // "70000", "abc" and an empty field fail the 1..65000 check.
            val num_serial = Integer.parseInt(serial_r)
            if (1 > num_serial || num_serial > 65000) {
                Toast.makeText(
                    applicationContext,
                    "Не правильно указан серийный номер радиодатчика",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // The new position is one past the highest position in the whole devices_radio table
            // (the query has no hub filter), or 1 when the table is empty.
            var last_position = 1
            val values: ContentValues = ContentValues()
            val db: SQLiteDatabase = DBHelper(this).writableDatabase
            var cursor = db.query(
                DBHelper.TABLE_DEVICES_RADIO,
                null,
                null,
                null,
                null,
                null,
                DBHelper.KEY_POSITION
            )
            if (cursor.moveToLast()) {
                cursor.moveToLast()
                last_position = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION)) + 1
            }

            val reader_nodevice = db.rawQuery(
                "SELECT * from devices_radio WHERE serial = ? AND serial_radio = ?",
                arrayOf(s_serial, serial_r)
            )
            // The same sensor serial cannot be added twice to this hub, but may exist under
            // another hub.
            if (reader_nodevice.count > 0) {
                Toast.makeText(
                    applicationContext,
                    "Данное устройсво уже добавлено",
                    Toast.LENGTH_LONG
                ).show()
                cursor.close()
                reader_nodevice.close()
                db.close()
                return@setOnClickListener
            }

            values.put(DBHelper.KEY_NAME, name)
            values.put(DBHelper.KEY_SERIAL, s_serial)
            values.put(DBHelper.KEY_SERIAL_RADIO, serial_r)
            // A new sensor starts with status 5 and model "0"; status 5 gives the card its
            // before-connection frame.
            values.put(DBHelper.KEY_ALLFINE, 5)
            values.put(DBHelper.KEY_DATA_W, 0)
            values.put(DBHelper.KEY_POSITION, last_position)
            values.put(DBHelper.KEY_MODEL, "0")
            db.insert(DBHelper.TABLE_DEVICES_RADIO, null, values)
            cursor.close()
            reader_nodevice.close()
            db.close()

            whrite_serial_infile(serial_r, name)
            dialog.dismiss()
            reload()
        }
    }

    /**
     * Stores the sensor's name under "radio_device_name"+serial and the current time under
     * "device_added"+serial in the hub's preferences.
     */
    fun whrite_serial_infile(s_serial_r: String, s_name_r: String?) {
        mSettings = getSharedPreferences(APP_PREF, Activity.MODE_PRIVATE)
        mSettings!!.edit().putString("radio_device_name$s_serial_r", s_name_r).apply()
        val current_time: Long = System.currentTimeMillis()
        mSettings!!.edit().putLong("device_added$s_serial_r", current_time).apply()
    }

    /**
     * Long-press menu for one sensor row. Move up or down swaps its position value with the
     * neighbour in the hub's position order. Reset and delete go through the confirmation dialog.
     * Each move ends with reload. The on/off entry is hidden, but it is still wired to the
     * listener.
     */
    fun delete_or_move_r_device(s_id_now: String, file_name: String) {
        val lInflater = LayoutInflater.from(context)
        val view = lInflater.inflate(R.layout.delete_or_move_device, null)
        val move_up = view.findViewById(R.id.tv_move_up) as TextView
        val on_off = view.findViewById(R.id.tv_on_off) as TextView
        on_off.visibility = View.GONE
        val move_down = view.findViewById(R.id.tv_move_down) as TextView
        val reset_device = view.findViewById(R.id.tv_reset_device) as TextView
        val delete_device = view.findViewById(R.id.tv_delete_device) as TextView

        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        var name: String
        var cursor = db.rawQuery("SELECT * from devices_radio WHERE _id = ?", arrayOf(s_id_now))
        cursor.moveToFirst()
        name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        val all_fine_int = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
        var t_status: String
        // The on/off label is chosen from the current status: 0 offers to enable, anything else
        // offers to disable.
        if (all_fine_int == 0) {
            t_status = "Включить"
        } else {
            t_status = "Выключить"
        }
        on_off.text = t_status
        cursor.close()
        db.close()
        reset_device.text = "Сбросить информацию о радиодатчике $name"
        delete_device.text = "Удалить радиодатчик $name"

        var mBuider = AlertDialog.Builder(context)
        mBuider.setView(view)
        mBuider.setCancelable(true)
        val dialog = mBuider.create()
        dialog.show()
        var listener = View.OnClickListener { v ->
            when (v.id) {
                R.id.tv_on_off -> {
                    turn_on_off_device(s_id_now, all_fine_int, file_name)
                }

                R.id.tv_move_down -> {
                    var position_to_change: Int = 0
                    var current_position: Int = 0
                    var cursor_id_this: String
                    val db = dbHelper.writableDatabase
                    cursor = db.query(
                        DBHelper.TABLE_DEVICES_RADIO,
                        null,
                        "serial = ?",
                        arrayOf(s_serial),
                        null,
                        null,
                        DBHelper.KEY_POSITION
                    )
                    var index = cursor.getColumnIndex(DBHelper.KEY_ID)
                    var pos = cursor.getColumnIndex(DBHelper.KEY_POSITION)
                    cursor.moveToFirst()
                    var i =
                        0
                    // Finds the cursor index of the selected row, keeping its position value in
                    // current_position.
                    while (i < cursor.count) {
                        cursor_id_this = cursor.getString(index)
                        current_position = cursor.getInt(pos)
                        position_to_change = cursor.position
                        if (cursor_id_this == s_id_now) break
                        cursor.moveToNext()
                        i++
                    }

                    // The swap uses the rows' stored position values. Example: ids A, B, C with
                    // positions 3, 7, 9; moving B down gives C position 7 and B position 9. With
                    // no next row, a toast says the sensor is already last.
                    if (cursor.moveToPosition(position_to_change + 1)) {
                        cursor.moveToPosition(position_to_change + 1)
                        val position_down: Int = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
                        val position_down_id: String =cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                        cursor.close()

                        val contentValuesUp: ContentValues = ContentValues()
                        contentValuesUp.put(DBHelper.KEY_POSITION,current_position)
                        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValuesUp,  DBHelper.KEY_ID + "=?", arrayOf(position_down_id))

                        val contentValuesDown: ContentValues = ContentValues()
                        contentValuesDown.put(DBHelper.KEY_POSITION,position_down)
                        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValuesDown,  DBHelper.KEY_ID + "=?", arrayOf(s_id_now))

                        db.close()
                        dialog.dismiss()
                        reload()

                    } else {
                        Toast.makeText(applicationContext, "Устройство уже последнее", Toast.LENGTH_LONG).show()
                        db.close()
                        cursor.close()
                        dialog.dismiss()
                        reload()
                    }

                }

                R.id.tv_move_up -> {
                    var position_to_change: Int = 0
                    var current_position: Int = 0
                    var cursor_id_this: String
                    val db = dbHelper.writableDatabase
                    cursor = db.query(
                        DBHelper.TABLE_DEVICES_RADIO,
                        null,
                        "serial = ?",
                        arrayOf(s_serial),
                        null,
                        null,
                        DBHelper.KEY_POSITION
                    )
                    var index = cursor.getColumnIndex(DBHelper.KEY_ID)
                    var pos = cursor.getColumnIndex(DBHelper.KEY_POSITION)
                    cursor.moveToFirst()
                    var i =
                        0
                    while (i < cursor.count) {
                        cursor_id_this = cursor.getString(index)
                        current_position = cursor.getInt(pos)
                        position_to_change = cursor.position
                        if (cursor_id_this == s_id_now) break
                        cursor.moveToNext()
                        i++
                    }



                    // Mirror of move down. With positions 3, 7, 9, moving B up gives A position 7
                    // and B position 3. The first row cannot move and shows a toast.
                    if (cursor.moveToPosition(position_to_change - 1)) {
                        cursor.moveToPosition(position_to_change - 1)
                        val position_up: Int = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
                        val position_up_id: String =cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                        cursor.close()

                        val contentValuesUp: ContentValues = ContentValues()
                        contentValuesUp.put(DBHelper.KEY_POSITION,current_position)
                        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValuesUp, DBHelper.KEY_ID + "=?", arrayOf(position_up_id))

                        val contentValuesDown: ContentValues = ContentValues()
                        contentValuesDown.put(DBHelper.KEY_POSITION,position_up)
                        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValuesDown, DBHelper.KEY_ID + "=?", arrayOf(s_id_now))

                        db.close()
                        dialog.dismiss()
                        reload()

                    } else {
                        Toast.makeText(applicationContext, "Устройство уже первое", Toast.LENGTH_LONG).show()
                        cursor.close()
                        db.close()
                        dialog.dismiss()
                        reload()
                    }

                }

                R.id.tv_delete_device -> {
                    really_delete_or_clean(s_id_now, 1, file_name)
                }

                R.id.tv_reset_device -> {
                    really_delete_or_clean(s_id_now, 0, file_name)
                }


            }
        }

        on_off.setOnClickListener(listener)
        move_up.setOnClickListener(listener)
        move_down.setOnClickListener(listener)
        delete_device.setOnClickListener(listener)
        reset_device.setOnClickListener(listener)
    }

    /**
     * Deletes this sensor's radio log rows and resets its row to status 5, data_w 0 and model
     * "DTV01". When the row id is not found, the serial "no" is used for the delete and for the
     * preference key.
     */
    fun clear_device_log(s_id_now: String, del: Int) {
        val dbHelper = DBHelper(this)
        val db = dbHelper.writableDatabase
        var s_serial_r: String
        var cursor = db.rawQuery("SELECT serial_radio from devices_radio WHERE _id = ?", arrayOf(s_id_now))
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            s_serial_r = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL_RADIO))
            cursor.close()
        } else {
            cursor.close()
            s_serial_r = "no"
        }
        db.delete(DBHelper.TABLE_DEVICE_RADIO_LOG, "serial = ? AND serial_radio = ?", arrayOf(s_serial, s_serial_r))
        val contentValues = ContentValues()
        contentValues.put(DBHelper.KEY_ALLFINE, 5)
        contentValues.put(DBHelper.KEY_DATA_W, 0)
        contentValues.put(DBHelper.KEY_MODEL, "DTV01")
        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValues, DBHelper.KEY_ID + "=?", arrayOf(s_id_now))
        db.close()

        val e = mSettings!!.edit()
        // A reset (del 0) restarts the sensor's add time at now; a delete removes the key
        // entirely.
        if (del == 0) {
            val start_time = System.currentTimeMillis().toString()
            e.putLong("device_added$s_serial_r", start_time.toLong()).apply()
        } else e.remove("device_added$s_serial_r").apply()
    }

    /**
     * Confirmation dialog for a sensor. Action 0 clears the sensor's settings file and its log (a
     * reset). Action 1 also deletes the settings file and the sensor row. Both answers, yes and
     * no, end with reload.
     */
    protected fun really_delete_or_clean(s_id_now: String, i_action: Int, file_name: String) {
        val lInflater = LayoutInflater.from(context)
        val view = lInflater.inflate(R.layout.really_delete_or_clean, null)
        val tv_reall = view.findViewById(R.id.tv_really) as TextView
        val dbHelper = DBHelper(this)
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery("SELECT name from devices_radio WHERE _id = ?", arrayOf(s_id_now))
        cursor.moveToFirst()
        val name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        cursor.close()
        db.close()

        // The confirmation text names the action and the sensor read from devices_radio.
        val action: String = if (i_action == 1) "удалить радиодатчик " else "сбросить настройки радиодатчика "
        tv_reall.text = "Вы действительно хотите $action" + name + " ?" + "\nДанные безвозвратно будут утеряны"

        val mBuider = AlertDialog.Builder(context)
        mBuider.setView(view)
        mBuider.setCancelable(false)
            .setPositiveButton("ДА") { dialog, id ->

                when (i_action) {
                    0 -> {
                        val file_settings = file_name
                        val file = getSharedPreferences(file_settings, Context.MODE_PRIVATE)
                        file.edit().clear().apply()
                        clear_device_log(s_id_now, 0)
                        reload()
                    }

                    1 -> {
                        val file_settings = file_name
                        val file = getSharedPreferences(file_settings, Context.MODE_PRIVATE)
                        file.edit().clear().apply()
                        deleteSharedPreferences(file_settings)
                        clear_device_log(s_id_now, 1)
                        val db = dbHelper.writableDatabase
                        db.delete(DBHelper.TABLE_DEVICES_RADIO, DBHelper.KEY_ID + "=?", arrayOf(s_id_now))
                        db.close()
                        reload()
                    }
                }

            }
            .setNegativeButton("НЕТ") { dialog, id ->
                reload()
            }
        val alert = mBuider.create()
        alert.show()
    }

    /**
     * Toggles a sensor. An enabled sensor (status other than 0) is set to 0. A disabled one gets
     * back the status saved in its settings file, or 5 if none was saved. Example: status 2 goes
     * to 0 with 2 saved, and switching it on restores 2.
     */
    fun turn_on_off_device(s_id_now: String, i_status: Int, file_name: String) {

        var i_all_fine: Int
        val file = getSharedPreferences(file_name, Activity.MODE_PRIVATE)
        if (i_status == 0) i_all_fine = file.getInt("i_status_before_0", 5) else i_all_fine = 0

        val dbHelper = DBHelper(this)
        val db = dbHelper.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(DBHelper.KEY_ALLFINE, i_all_fine)
        db.update(DBHelper.TABLE_DEVICES_RADIO, contentValues, DBHelper.KEY_ID + "=?", arrayOf(s_id_now))
        db.close()

        // keep the current status so it can be restored when the device is switched back on
        if (i_status != 0) {
            val e = file.edit()
            e.putInt("i_status_before_0", i_status).apply()
        }
        reload()
    }

    /**
     * Recreating the activity reruns onCreate, so every list, card and count is rebuilt from the
     * database.
     */
    fun reload() {
        recreate()
    }

    /**
     * Initial value only; onCreate replaces it before any dialog can use it.
     */
    var pass_settings = "1"

    /**
     * Opens device_settings for the hub when the entered text equals pass_settings. On a mismatch
     * it shows a toast and stays on this screen.
     */
    protected fun enter_password() {
        val lInflater = LayoutInflater.from(context)
        val view = lInflater.inflate(R.layout.enter_password, null)
        val t_pass = view.findViewById<View>(R.id.et_enter_password) as TextInputEditText

        var mBuider = AlertDialog.Builder(context)
        mBuider.setView(view)
        mBuider.setCancelable(false)
            .setPositiveButton("OK") { dialog, which ->
                if (t_pass.text.toString() == pass_settings) {
                    val intent = Intent(context, device_settings::class.java)
                    intent.putExtra("id", s_id)
                    intent.putExtra("device_is_rs485", true)
                    intent.putExtra("only_limits", false)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(context, "Пароль не верный, вход в настройки невозможен", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("Отмена") { dialog, which -> }
        mBuider.create().show()
    }

    /**
     * Lets the user pick several sensors and edit their limits at once. Only sensors whose status
     * is not 0 are listed, all pre-checked. The master checkbox checks or clears them all. NEXT
     * passes the chosen settings file names and models to device_settings. It relies on
     * l_i_allfine, l_s_serial_r, l_s_name_r and s_model_list having the same length and order.
     */
    fun limits_for_all_r() {
        val list_id_dev = ArrayList<Pair<CheckBox, List<String>>>()
        val lInflater = LayoutInflater.from(context)
        val view = lInflater.inflate(R.layout.limits_for_all, null)
        var table = view.findViewById<TableLayout>(R.id.tl_limits_all)
        val all_cb = view.findViewById<CheckBox>(R.id.ch_limits_all)
        for (i in 0..l_s_serial_r.size - 1) {
            if (l_i_allfine[i] != 0) {
                // The master checkbox starts checked only when at least one sensor is listed.
                all_cb.isChecked = true
                list_id_dev.add(Pair(CheckBox(context), listOf(l_s_serial_r[i], l_s_name_r[i], s_model_list[i])))
            }
        }

        for (i in 0..(list_id_dev.size) - 1) {
            list_id_dev[i].first.isChecked = true
            list_id_dev[i].first.text = list_id_dev[i].second[1]
            table.addView(list_id_dev[i].first)
        }

        all_cb.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) for (i in 0..(list_id_dev.size) - 1) {
                list_id_dev[i].first.isChecked = true
            }
            else for (i in 0..(list_id_dev.size) - 1) {
                list_id_dev[i].first.isChecked = false
            }
        }

        val mBuider = AlertDialog.Builder(context)
        mBuider.setView(view)
        mBuider.setCancelable(false)
            .setPositiveButton("ДАЛЕЕ") { _, _ ->
                val file_sett_name_list = ArrayList<String>()
                val model_list = ArrayList<String>()

                for (i in 0..(list_id_dev.size) - 1) {
                    if (list_id_dev[i].first.isChecked) {
                        file_sett_name_list.add(s_serial + "settings_radio" + list_id_dev[i].second[0])
                        model_list.add(list_id_dev[i].second[2])
                    }
                }

                // An empty selection shows a toast and does not open the settings screen.
                if (file_sett_name_list.isNotEmpty()) {
                    val intent = Intent(this, device_settings::class.java)
                    intent.putStringArrayListExtra("model_list", model_list)
                    intent.putExtra("file_sett_name_list", file_sett_name_list)
                    intent.putExtra("device_is_radio", true)
                    intent.putExtra("only_limits", true)
                    intent.putExtra("limits_from_main", true)
                    intent.putExtra("id", s_id)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, "Выберите хотя бы одно устройство", Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton("ОТМЕНА") { dialog, which -> }
        mBuider.create().show()
    }

    /**
     * Writes generated history for the hub and all its sensors: fake_data_number + 1 samples, 5
     * min apart going back from now, each carrying the GPS fix nearest in time. At the end it
     * clears "need_fake_data" in the hub preferences.
     */
    private fun fake_data() {
        fun count_devices(): Int {
            val dbHelper = DBHelper(this)
            val db = dbHelper.readableDatabase
            var st = "SELECT COUNT(*) FROM devices_radio WHERE serial = ?"
            val cursor = db.rawQuery(st, arrayOf(s_serial))
            if (cursor.moveToFirst()) {
                val cc = cursor.getInt(0)
                cursor.close()
                dbHelper.close()
                return cc
            } else {
                cursor.close()
                dbHelper.close()
                return 0
            }
        }

        // Finds the gps_data fix closest to time_r: the first at or after it and the last at or
        // before it, with a tie going to the earlier one. Example: for 1000 with neighbours 970
        // and 1040, 40 >= 30 selects 970. With no match it returns six "0" strings.
        fun read_gps_data(time_r: Long): List<String> {
            val reg_gps_data = mutableListOf<String>()
            var gps_time = 0.toLong()
            var gps_time_2 = 0.toLong()
            var index: Int
            val dbHelper = DBHelper(applicationContext)
            val db = dbHelper.readableDatabase
            var st = "SELECT MIN(time) from gps_data WHERE time >= '" + time_r + "'"
            var st2 = "SELECT MAX(time) from gps_data WHERE time <= '" + time_r + "'"
            var cursor = db.rawQuery(st, null)
            if (cursor.moveToFirst()) {
                gps_time = cursor.getLong(0)
                cursor.close()
            } else {
                cursor.close()
                gps_time = 0.toLong()
            }

            cursor = db.rawQuery(st2, null)
            if (cursor.moveToFirst()) {
                gps_time_2 = cursor.getLong(0)
                cursor.close()
            } else {
                cursor.close()
            }

            st = "SELECT * from gps_data WHERE time = '" + (if (abs(gps_time - time_r) >= abs(time_r - gps_time_2)) gps_time_2.toString() else gps_time.toString()) + "'"
            cursor = db.rawQuery(st, null)
            if (cursor.moveToFirst()) {
                index = cursor.getColumnIndex(DBHelper.KEY_LONGITUDE)
                reg_gps_data.add(cursor.getString(index))
                index = cursor.getColumnIndex(DBHelper.KEY_LATITUDE)
                reg_gps_data.add(cursor.getString(index))
                index = cursor.getColumnIndex(DBHelper.KEY_ALTITUDE)
                reg_gps_data.add(cursor.getString(index))
                index = cursor.getColumnIndex(DBHelper.KEY_BEARING)
                reg_gps_data.add(cursor.getString(index))
                index = cursor.getColumnIndex(DBHelper.KEY_SPEED)
                reg_gps_data.add(cursor.getString(index))
                index = cursor.getColumnIndex(DBHelper.KEY_GPSTIME)
                reg_gps_data.add(cursor.getString(index))
                cursor.close()
                dbHelper.close()
                return reg_gps_data
            } else {
                reg_gps_data.add("0")
                reg_gps_data.add("0")
                reg_gps_data.add("0")
                reg_gps_data.add("0")
                reg_gps_data.add("0")
                reg_gps_data.add("0")
                cursor.close()
                dbHelper.close()
                return reg_gps_data
            }
        }

        var dbHelper = DBHelper(this)
        if (count_devices() > 0) {
            var db_w = dbHelper.writableDatabase
            var values: ContentValues = ContentValues()
            if (fake_data_number >= 0)
                for (i in 0..fake_data_number) {
                    // Sample i is i * 5 min before now, so i = 12 lies 60 min back.
                    val time = System.currentTimeMillis() - i * 5 * 60 * 1000
                    var gps_data = read_gps_data(time)
                    values.put(DBHelper.KEY_SERIAL, s_serial)
                    values.put(DBHelper.KEY_TIME, time)
                    // The hub temperature column holds the current sensor count.
                    values.put(DBHelper.KEY_TEMPERATURE, count_devices())
                    values.put(DBHelper.KEY_HUMIDITY, 1.1)
                    // i / 10 is integer division, so the voltage stays 4.2 for i 0..9 and drops to
                    // 3.2 for i 10..19.
                    values.put(DBHelper.KEY_VOLTAGE, (4.2 - (i / 10)))
                    values.put(DBHelper.KEY_RSSI, 70 - i)
                    values.put(DBHelper.KEY_SENTSERVER, 0)
                    values.put(DBHelper.KEY_SENTSERVER2, 0)
                    values.put(DBHelper.KEY_LONGITUDE, gps_data[0])
                    values.put(DBHelper.KEY_LATITUDE, gps_data[1])
                    values.put(DBHelper.KEY_ALTITUDE, gps_data[2])
                    values.put(DBHelper.KEY_BEARING, gps_data[3])
                    values.put(DBHelper.KEY_SPEED, gps_data[4])
                    values.put(DBHelper.KEY_GPSTIME, gps_data[5])
                    db_w.insert(DBHelper.TABLE_DEVICE_LOG, null, values)
                    var cursor_dev = db_w.rawQuery("SELECT * from devices_radio WHERE serial = ? ORDER BY position", arrayOf(s_serial))

                    if (cursor_dev.moveToFirst()) {
                        var j = 0
                        do {
                            val values1 = ContentValues()
                            val serial_r = cursor_dev.getString(cursor_dev.getColumnIndex(DBHelper.KEY_SERIAL_RADIO))
                            values1.put(DBHelper.KEY_SERIAL, s_serial)
                            values1.put(DBHelper.KEY_SERIAL_RADIO, serial_r)
                            // Sensor j in sample i gets temperature 28.3 - j - 0.5i; for example j
                            // = 1 and i = 4 give 25.3. Humidity and RSSI rise with both i and j.
                            values1.put(DBHelper.KEY_TEMPERATURE, (28.3 - j - (i * 0.5)))
                            values1.put(DBHelper.KEY_TIME, time)
                            values1.put(DBHelper.KEY_HUMIDITY, (55 + j + i))
                            // Both divisions are integer, so the voltage changes only every 5
                            // samples and every 10 sensors.
                            values1.put(DBHelper.KEY_VOLTAGE, (3.3 - (i / 5) + (j / 10)))
                            values1.put(DBHelper.KEY_RSSI, (40 + i + j))
                            values1.put(DBHelper.KEY_LONGITUDE, gps_data[0])
                            values1.put(DBHelper.KEY_LATITUDE, gps_data[1])
                            values1.put(DBHelper.KEY_ALTITUDE, gps_data[2])
                            values1.put(DBHelper.KEY_BEARING, gps_data[3])
                            values1.put(DBHelper.KEY_SPEED, gps_data[4])
                            values1.put(DBHelper.KEY_GPSTIME, gps_data[5])
                            values1.put(DBHelper.KEY_SENTSERVER, 0)
                            values1.put(DBHelper.KEY_SENTSERVER2, 0)
                            db_w.insert(DBHelper.TABLE_DEVICE_RADIO_LOG, null, values1)
                            j++
                        } while (cursor_dev.moveToNext())
                    }
                    cursor_dev.close()
                }
            val e = mSettings!!.edit()
            e.putBoolean("need_fake_data", false)
            e.apply()
        }
        dbHelper.close()
    }

    /**
     * Each run calls renew; the timer that would schedule it is cancelled in onDestroy.
     */
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            renew()
        }
    }
}
