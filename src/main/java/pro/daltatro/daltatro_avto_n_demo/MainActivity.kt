/*
 * Main screen that lists every stored device as a card built in code. onCreate opens the database,
 * starts the monitoring service when it may, sometimes clears old logs, asks for permissions and
 * calls main_creation. main_creation builds one card per devices row in position order, registers
 * per-serial receivers and launches one device_task per card so getParam can fill in the newest
 * readings. Each card's views and data sit in parallel lists at the card's index num_i, so every
 * list must grow in step and in the same order. The long-click menu, the add button and the drawer
 * change the devices table or preferences and then recreate the activity to rebuild all cards.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.util.Log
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URLEncoder
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlin.io.forEachLine
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_ALLFINE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_ALTITUDE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_BEARING
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_GPSTIME
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_HUMIDITY
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_ID
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_LATITUDE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_LONGITUDE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_NAME
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_RSSI
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SENTSERVER
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SENTSERVER2
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SERIAL
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_SPEED
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_TEMPERATURE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_TIME
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.KEY_VOLTAGE
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.TABLE_DEVICES
import pro.daltatro.daltatro_avto_n_demo.DBHelper.Companion.TABLE_DEVICE_LOG

const val HOTSPOT_SETTINGS_CLASS = "com.android.settings.TetherSettings"
/**
 * Package of the system settings app. toHotspotStg builds its component names with it to open the
 * hotspot screen.
 */
const val SETTINGS_PACKAGE = "com.android.settings"
const val numberOfDevices = 10
/**
 * Text size for the large temperature and humidity values on sensor cards, in the scaled-pixel
 * unit that setTextSize(float) uses.
 */
const val size_params = 30f
const val renew_period = 10_000L
/**
 * 31 days in milliseconds (86400 × 31 × 1000 = 2678400000), kept as a Long. The log cleanup in
 * onCreate multiplies it by the retention count to get its cutoff.
 */
const val millis_month = 86400L * 31 * 1000

/**
 * Activity for the device list. It also acts as the listener for the navigation drawer's items,
 * and the fields below hold the state that main_creation, getParam, compact_mode and the receivers
 * share.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    var navView: NavigationView? = null
    var toolbar: Toolbar? = null
    /**
     * One data receiver per card. main_creation registers each under an action equal to the card's
     * serial, and onDestroy unregisters them by the same index.
     */
    val receive_data: MutableList<BroadcastReceiver> = mutableListOf()
    /**
     * One receiver per card for the action serial + "reset". Index i belongs to card i, as in
     * receive_data.
     */
    val receive_reset: MutableList<BroadcastReceiver> = mutableListOf()
    private var lSwipeDetector: GestureDetectorCompat? = null
    private var appSettings: SharedPreferences? = null
    private val SWIPE_MIN_DISTANCE = 130
    private val SWIPE_MAX_DISTANCE = 300
    private val SWIPE_MIN_VELOCITY = 200

    /**
     * Time of the last back press. onBackPressed acts only when the next press comes within 2000
     * ms of it.
     */
    private var back_pressed: Long = 0

    /**
     * Number of cards built so far, which is also the index the next card gets. After
     * main_creation it equals the number of devices rows, and every loop over cards runs from 0
     * until num_i.
     */
    var num_i = 0
    /**
     * Whether main_Service was running at the last check. onCreate greys the toolbar when it is
     * false, and the drawer's service item flips it.
     */
    var check_service = false
    var mTimerTask: TimerTask? = null
    var timer: Timer? = null
    /**
     * Created in onCreate. number_of_devices, the query helpers and the readAllfine, readCount,
     * readLastTimeSent and readParametr extensions all use it, so none of them may run before
     * onCreate.
     */
    var dbHelper: DBHelper? = null
    var need_see_json = false
        private set
    /**
     * Global compact-view flag, loaded from compact_mode in app_settings. The action bar switch
     * toggles it, saves it and copies it into every compact_local entry.
     */
    var compact_mode = false
    // state of the new-device dialog; Отмена resets it
    var edit_state = false
    var cur_row_device = 0
    var chek_server_send: BroadcastReceiver? = null

    var test1: TextView? = null
    var test2: TextView? = null
    var test3: TextView? = null

    val this_context = this

    var chekApserver: BroadcastReceiver? = null

    /**
     * The path is fixed when the activity object is created, as the external storage root plus the
     * DaltatroMobile folder. The folder is not created here.
     */
    var sd = File(Environment.getExternalStorageDirectory().toString() + "/DaltatroMobile")

    //передача координат
    val ACTION_LOCATION_BROADCAST =
        LocationBroadcastService::class.java.name + "LocationBroadcast"
    /**
     * Extra keys of the location broadcast whose action is ACTION_LOCATION_BROADCAST.
     */
    val EXTRA_LATITUDE = "extra_latitude"
    val EXTRA_LONGITUDE = "extra_longitude"
    val EXTRA_ALTITUDE = "extra_altitude"
    val EXTRA_BEARING = "extra_bearing" //курс
    val EXTRA_SPEED = "extra_speed"
    val EXTRA_GPSTIME = "extra_gpstime"
    val EXTRA_PROVIDER = "extra_provider"

    val context: Context = this

    /**
     * Name of the app-wide preferences file. main_Service and isWiFiOn open the same name.
     */
    val APP_SETTINGS = "app_settings"
    val DEVICE_ID = "device_id"

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private val MY_PERMISSIONS_REQUEST: Int = 1

    /**
     * Container for the device rows. onCreate takes it from the layout before main_creation adds
     * rows, because main_creation uses table!!.
     */
    var table: TableLayout? = null
    private var device_id: SharedPreferences? = null

    //для режима сжатого отображения
    val st_comact_arrow: Spanned = Html.fromHtml("&#9660;")
    /**
     * Arrows appended to card names: the down arrow marks a compact card and the up arrow a full
     * one. compact_mode and MyReceiver_reset put two spaces before the arrow, and compact_mode
     * finds the bare name by cutting at those spaces.
     */
    val st_full_arrow: Spanned = Html.fromHtml("&#9650;")


    /**
     * Start of the per-card parallel lists. Entry i of each belongs to card i, and main_creation
     * appends to all of them in one pass per row, so they always have the same length and order.
     */
    val table_device: MutableList<TableLayout> = mutableListOf()
    val row_device: MutableList<TableRow> = mutableListOf()
    val tv_name: MutableList<TextView> = mutableListOf()
    val tv_comment: MutableList<TextView> = mutableListOf()
    val comment: MutableList<String> = mutableListOf()
    val st_id: MutableList<String> = mutableListOf()
    /**
     * Per-card device data, read by limits_for_all to decide which cards can take shared limits.
     */
    val i_allfine_list: MutableList<Int> = mutableListOf()
    val s_model_list: MutableList<String> = mutableListOf()
    val s_name_list: MutableList<String> = mutableListOf()
    val s_serial_list: MutableList<String> = mutableListOf()

    /**
     * Per-card compact state. onCreate fills it right after main_creation, one entry per card in
     * card order. The name tap and the action bar switch change it, and MyReceiver_reset reads it.
     */
    val compact_local: MutableList<Boolean> = mutableListOf()


    val tv_serial: MutableList<TextView> = mutableListOf()
    val tv_model: MutableList<TextView> = mutableListOf()
    val tv_rssi: MutableList<TextView> = mutableListOf()
    val tv_voltage: MutableList<TextView> = mutableListOf()
    val tv_temperature: MutableList<TextView> = mutableListOf()
    val tv_humidity: MutableList<TextView> = mutableListOf()
    val tv_t_limits: MutableList<TextView> = mutableListOf()
    val tv_h_limits: MutableList<TextView> = mutableListOf()
    /**
     * True for cards whose model is DS18B20. compact_mode keeps the humidity limit of these cards
     * hidden when it expands them.
     */
    val b_model_woHum_list: MutableList<Boolean> = mutableListOf()
    val tv_test0: MutableList<TextView> = mutableListOf()
    val tv_test: MutableList<TextView> = mutableListOf()
    val tv_sentserv: MutableList<TextView> = mutableListOf()
    val tv_sentserv2: MutableList<TextView> = mutableListOf()
    /**
     * Maps a serial to its card index so receivers can find their card. If the same serial appears
     * twice, the later card's index wins.
     */
    val serial_num_map: MutableMap<String, Int> = mutableMapOf()
    /**
     * Arguments for device_task. Entry i of l_s_id, l_s_serial, l_b_rs485, l_alert_connection and
     * l_i_allfine gives getParam the id, serial, rs485 flag, connection alert and allfine of card
     * i.
     */
    val l_s_id: MutableList<String> = mutableListOf()
    val l_s_serial: MutableList<String> = mutableListOf()

    val l_b_rs485: MutableList<Boolean> = mutableListOf()
    val l_alert_connection: MutableList<Boolean> = mutableListOf()
    val l_i_allfine: MutableList<Int> = mutableListOf()

    //сколько всего устройств имеет указанный серийник
    fun number_of_devices(s_serial: String): String {
        // Counts the devices_radio rows that have this gateway serial. getParam shows the count on
        // gateway cards as the sensor count. Returns it as text, which is 0 when there are no
        // rows.
        val db: SQLiteDatabase = dbHelper!!.readableDatabase
        val query = "SELECT COUNT(*) FROM devices_radio WHERE serial = ?"
        val cursor: Cursor = db.rawQuery(query, arrayOf(s_serial))
        var cnt = 0
        if (cursor.moveToFirst()) {
            cnt = cursor.getInt(0)
        }
        cursor.close()

        return cnt.toString()
    }

    // Shows the latest stored reading of a device in the views at position num
    suspend fun getParam(
        s_id: String,
        s_serial: String,
        num: Int,
        b_rs485: Boolean,
        alert_connection: Boolean,
        i_allfine: Int
    ) = coroutineScope {

        // device_task runs this on Dispatchers.Default. It opens its own DBHelper and reads the
        // newest device_log row of the serial. Then it reads the limits from mysettings<id> and
        // writes all texts of card num. When alert_connection is set, RSSI, voltage, temperature
        // and humidity show --. Gateway cards show the sensor count in the temperature view and
        // the firmware in the humidity view; putData stores that firmware in the humidity column
        // of the gateway's log rows.
        var rssi: Int? = null
        var voltage: String? = null
        var temperature: String? = null
        var humidty: String? = null
        var temperaturefloat: Float? = null
        var humidfloat: Float? = null
        var term_id: String? = null
        var time: Long? = null
        var sentserv: Long? = null
        var sentserv2: Long? = null
        var dbHelper: DBHelper? = null

        // A separate helper that is opened here and closed below, so the activity's shared
        // dbHelper stays open for other callers.
        dbHelper = DBHelper(context)
        var database = dbHelper.readableDatabase
        // Reads only the newest row by time. The columns are then found by name, so the order in
        // the select list does not matter.
        val queryString = "SELECT rssi, voltage, temperature, humidity, time, sentserver, " +
                "sentserver2 from device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
        val cursor = database.rawQuery(queryString, arrayOf(s_serial))

        if (cursor.moveToFirst()) {
            var voltageColIndex = cursor.getColumnIndex(DBHelper.KEY_RSSI)
            rssi = cursor.getInt(voltageColIndex)
            voltageColIndex = cursor.getColumnIndex(DBHelper.KEY_VOLTAGE)
            var voltagefloat = cursor.getFloat(voltageColIndex)
            var timeColIndex = cursor.getColumnIndex(DBHelper.KEY_TIME)
            time = cursor.getLong(timeColIndex)
            timeColIndex = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER)
            sentserv = cursor.getLong(timeColIndex)
            timeColIndex = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER2)
            sentserv2 = cursor.getLong(timeColIndex)

            // Gateway rows hold text in these columns (humidity carries the firmware), so they are
            // read as strings. Sensor rows are read as floats so they can be checked against the
            // limits below.
            if (b_rs485) {
                var termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
                temperature = cursor.getString(termperatureColIndex)
                termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
                term_id = cursor.getString(termperatureColIndex)
            } else {
                var termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
                temperaturefloat = cursor.getFloat(termperatureColIndex)
                termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
                humidfloat = cursor.getFloat(termperatureColIndex)

                // -127 is the broken-sensor value and shows as Обрыв. Any other value gets one
                // decimal, so 21.04 shows as 21.0.
                if (temperaturefloat == -127F) {
                    temperature = "Обрыв"
                } else {
                    val df = DecimalFormat("#0.0")
                    temperature = df.format(temperaturefloat).replace(",", ".")
                }
                if (humidfloat == -127F) {
                    humidty = "Обрыв"
                } else {
                    // Humidity is truncated, not rounded, so 45.9 shows as 45.
                    humidty = humidfloat.toInt().toString()
                }

            }
            val df = DecimalFormat("#0.0")
            voltage = df.format(voltagefloat).replace(",", ".")
        }
        cursor.close()
        dbHelper.close()

        // Limits come from the device's own preferences file. The defaults are -255 for
        // temperature and -1 for humidity. A maximum equal to its default is skipped in the colour
        // check, and a minimum at its default can never be undercut by a real reading.
        val Params = getSharedPreferences("mysettings" + s_id, Context.MODE_PRIVATE)
        val b_alerts = Params.getBoolean("enable_alerts", false)
        val f_t_min = Params.getFloat("low_tempr_alert", -255.0f)
        val f_t_max = Params.getFloat("hi_tempr_alert", -255.0f)
        val f_h_min = Params.getFloat("low_humid_alert", -1.0f)
        val f_h_max = Params.getFloat("hi_humid_alert", -1.0f)

        // -- is shown when no log row was found or when the connection is flagged as lost.
        val rssified = if (rssi != null && !alert_connection) rssi else "--"
        val voltaged = if (voltage != null && !alert_connection) voltage else "--"

        tv_rssi[num].text = "RSSI: " + rssified.toString() + " dB"
        tv_voltage[num].text = "АКБ: " + voltaged + " V"


        // Gateway card. number_of_devices queries the database on this coroutine's thread.
        if (b_rs485) {
            tv_temperature[num].text =
                "Кол-во датчиков: " + number_of_devices(s_serial)
            humidty = if (term_id != null && !alert_connection) term_id else "--"
            tv_humidity[num].text = "Версия прошивки: " + humidty
        } else {
            temperature = if (temperature != null && !alert_connection) temperature else "--"
            tv_temperature[num].text = temperature + " °C"
            humidty = if (humidty != null && !alert_connection) humidty else "--"
            tv_humidity[num].text = humidty + " %RH"

            // Floats print as Kotlin float text, so unset limits read -255.0...-255.0 °C. Humidity
            // limits are truncated to whole numbers, so unset ones read -1...-1.
            tv_t_limits[num].text = "Границы: " + f_t_min + "..." + f_t_max + " °C"
            tv_h_limits[num].text = "Границы: " + f_h_min.toInt() + "..." + f_h_max.toInt() + " %RH"

            // Colours change only when alerts are on, the device is not switched off (allfine 0)
            // and the connection is not flagged. With max 30 and a reading of 31.2 the text turns
            // hi_color. With min 10 and a reading of 8 it turns low_color. -127 always counts as
            // high.
            if (b_alerts) {
                // проверка на границы
                if (i_allfine != 0 && !alert_connection) {
                    if (temperaturefloat != null) {
                        if ((f_t_max != -255.0f && temperaturefloat > f_t_max) || temperaturefloat == -127.0f) {
                            tv_temperature[num].setTextColor(hi_color)
                        } else if (temperaturefloat < f_t_min) {
                            tv_temperature[num].setTextColor(low_color)
                        } else {
                            tv_temperature[num].setTextColor(norma_color)
                        }
                    }

                    if (humidfloat != null) {
                        if ((f_h_max != -1.0f && humidfloat > f_h_max) || humidfloat == -127.0f) {
                            tv_humidity[num].setTextColor(hi_color)
                        } else if (humidfloat < f_h_min) {
                            tv_humidity[num].setTextColor(low_color)
                        } else {
                            tv_humidity[num].setTextColor(norma_color)
                        }
                    }
                }
            } else {
                tv_t_limits[num].text = "Границы не установлены"
                tv_h_limits[num].text = "Границы не установлены"
            }
        }

        // Age of the newest log row, or -- when the device has no rows.
        tv_test0[num].text =
            "Обновлено " + if (time != null) timefromlast(time) else "--"

        // get_count is itself a suspend call that launches readCount on Dispatchers.Default and
        // waits for it. Gateways count device_radio_log rows and sensors count device_log rows.
        tv_test[num].text =
            "Записей: " + get_count(s_serial, if (b_rs485) "device_radio_log" else "device_log")

        // A sentserver value of 0 means the row has not been sent to that server yet, and it shows
        // as --. Otherwise the age of the last send is shown.
        tv_sentserv[num].text =
            if (sentserv != null && sentserv != 0L) "C1: " + timefromlast(sentserv) else "C1: --"

        tv_sentserv2[num].text =
            if (sentserv2 != null && sentserv2 != 0L) "C2: " + timefromlast(sentserv2) else "C2: --"
    }

    fun main_creation() = runBlocking {

        // Builds all cards. runBlocking keeps onCreate waiting until every device_task launched
        // below has finished, so each card has its readings before the method returns. The rows
        // come from devices in position order. For each row the views go into the parallel lists
        // at index num_i, both receivers are registered, and num_i is advanced.
        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)

        // Sorting by KEY_POSITION fixes the card order. The move up and move down items change
        // this order by swapping position values.
        val cursor: Cursor =
            dbHelper!!.readableDatabase.query(
                DBHelper.TABLE_DEVICES,
                null,
                null,
                null,
                null,
                null,
                DBHelper.KEY_POSITION
            )

        // An empty table shows only a toast asking for a device, and leaves num_i at 0.
        if (cursor.moveToFirst()) {
            val idIndex: Int = cursor.getColumnIndex(DBHelper.KEY_ID)
            val nameIndex: Int = cursor.getColumnIndex(DBHelper.KEY_NAME)
            val serialIndex: Int = cursor.getColumnIndex(DBHelper.KEY_SERIAL)
            val modelIndex: Int = cursor.getColumnIndex(DBHelper.KEY_MODEL)
            val allfineIndex: Int = cursor.getColumnIndex(DBHelper.KEY_ALLFINE)
            val sendIndex: Int = cursor.getColumnIndex(DBHelper.KEY_SEND)
            val measureIndex: Int = cursor.getColumnIndex(DBHelper.KEY_MEASURE)

            do {
                val id = cursor.getString(idIndex)
                val name = cursor.getString(nameIndex)
                val serial = cursor.getString(serialIndex)
                val model = cursor.getString(modelIndex)
                val allfine = cursor.getInt(allfineIndex)
                val send = cursor.getInt(sendIndex)
                val measure = cursor.getInt(measureIndex)
                val b_model_485 = model == "rs485"

                // The per-device file is mysettings plus the row id. 200_last_long is the time
                // HttpResponseThread last heard from the device, and it is 0 if the device has
                // never been heard from.
                val sharedPrefs =
                    getSharedPreferences("mysettings$id", Context.MODE_PRIVATE)
                val top_connection = sharedPrefs.getLong("200_last_long", 0L)
                val comment_st = sharedPrefs.getString("comment", "")
                val t_now = System.currentTimeMillis()

                // From here on, every list gets exactly one entry for this row, so index num_i
                // stays valid in all of them.
                comment.add(comment_st!!)
                // Lets receivers and MyReceiver_reset turn this serial back into the card index.
                serial_num_map[serial] = num_i
                st_id.add(id)
                i_allfine_list.add(allfine)
                s_model_list.add(model)
                s_name_list.add(name)
                s_serial_list.add(serial)
                b_model_woHum_list.add(model == "DS18B20")

                // no data for more than two send*measure periods
                val alert_connect = (top_connection != 0L) && (t_now > top_connection + send * measure*60*1000*2)

                // One dp in pixels. Margins and widths below are multiples of it: full-width texts
                // get displayWidth minus 40 dp, and paired texts get half of that.
                val marg = (1 * applicationContext.resources.displayMetrics.density).toInt()
                table_device.add(TableLayout(context))
                table_device[num_i].setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                // holders handed over to the data receiver
                val s_temperature = Ref.ObjectRef<String?>()
                val s_humidity = Ref.ObjectRef<String?>()
                val f_temperature = Ref.ObjectRef<Float?>()
                val f_humidity = Ref.ObjectRef<Float?>()

                var params: TableRow.LayoutParams = TableRow.LayoutParams()
                // 5 dp at the sides and 3 dp above and below. The same params object is passed to
                // every view of this card.
                params.setMargins(marg * 5, marg * 3, marg * 5, marg * 3)
                tv_name.add(TextView(context))
                // allfine 0 marks a switched-off device. Its name gets the отключен suffix and
                // every text on the card is greyed.
                tv_name[num_i].setText(
                    name +
                            if (allfine == 0) " отключен" else ""
                )
                tv_name[num_i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
                tv_name[num_i].setTypeface(Typeface.SERIF, Typeface.BOLD)
                if (allfine == 0) tv_name[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_name[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_name[num_i].setWidth(displayWidth - marg * 40)

                tv_comment.add(TextView(context))
                tv_comment[num_i].setText(comment[num_i])
                if (allfine == 0) tv_comment[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_comment[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_comment[num_i].setWidth(displayWidth - marg * 40)


                tv_serial.add(TextView(context))
                tv_serial[num_i].setText("SN: " + serial)
                tv_serial[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)

                tv_serial[num_i].setWidth((displayWidth - marg * 40) / 2)

                if (allfine == 0) tv_serial[num_i].setTextColor(resources.getColor(R.color.light_gray))

                tv_model.add(TextView(context))
                // Shown model label: DTV01 and rs485 get fixed labels, and any other model string
                // is shown as it is.
                tv_model[num_i].setText(
                    if (model.equals("DTV01")) "Датчик: ДТВ-01" else if (model.equals("rs485")) "Wi-Fi шлюз" else "Датчик: $model"
                )
                tv_model[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                if (allfine == 0) tv_model[num_i].setTextColor(resources.getColor(R.color.light_gray))

                tv_model[num_i].setWidth((displayWidth - marg * 40) / 2)
                // The serial and model share one row, each half-width.
                var tableRow0_sm = TableRow(context)
                tableRow0_sm.addView(tv_serial[num_i], params)
                tableRow0_sm.addView(tv_model[num_i], params)


                tv_rssi.add(TextView(context))
                if (allfine == 0) tv_rssi[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_rssi[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_rssi[num_i].setWidth((displayWidth - marg * 40) / 2)
                tv_voltage.add(TextView(context))
                if (allfine == 0) tv_voltage[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_voltage[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_voltage[num_i].setWidth((displayWidth - marg * 40) / 2)
                var tableRow0_vbat = TableRow(context)
                tableRow0_vbat.addView(tv_rssi[num_i], params)
                tableRow0_vbat.addView(tv_voltage[num_i], params)

                // The row wraps the card's table, and it receives the click and long-click
                // handlers.
                row_device.add(TableRow(context))
                row_device[num_i].setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                )

                // Card layout from top to bottom: name, comment, serial/model row, RSSI/voltage
                // row, the model-specific rows, the update/count row and the server row.
                table_device[num_i].addView(tv_name[num_i], params)
                table_device[num_i].addView(tv_comment[num_i], params)
                table_device[num_i].addView(tableRow0_sm)
                table_device[num_i].addView(tableRow0_vbat)
                tv_temperature.add(TextView(context))
                tv_humidity.add(TextView(context))
                tv_t_limits.add(TextView(context))
                tv_h_limits.add(TextView(context))

                // Gateway cards get one row of normal text with the sensor count and firmware.
                // Sensor cards get large bold temperature and humidity plus a limits row.
                if (b_model_485) {

                    if (allfine == 0) tv_temperature[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    tv_temperature[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    tv_temperature[num_i].setWidth((displayWidth - marg * 40) / 2)

                    if (allfine == 0) tv_humidity[num_i].setTextColor(resources.getColor(R.color.light_gray))
                    tv_humidity[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    tv_humidity[num_i].setWidth((displayWidth - marg * 40) / 2)


                    var tableRow1_p_h = TableRow(context)
                    tableRow1_p_h.addView(tv_temperature[num_i], params)
                    tableRow1_p_h.addView(tv_humidity[num_i], params)


                    table_device[num_i].addView(tableRow1_p_h)
                } else {

                    tv_temperature[num_i].setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tv_temperature[num_i].setTextSize(size_params)
                    if (allfine == 0) tv_temperature[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    tv_temperature[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    tv_temperature[num_i].setWidth((displayWidth - marg * 40) / 2)

                    tv_humidity[num_i].setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tv_humidity[num_i].setTextSize(size_params)
                    if (allfine == 0) tv_humidity[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    // A model without humidity hides both its humidity value and its humidity
                    // limit.
                    if (model.equals("DS18B20")) tv_humidity[num_i].setVisibility(View.GONE)
                    tv_humidity[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    tv_humidity[num_i].setWidth((displayWidth - marg * 40) / 2)

                    tv_t_limits[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    if (allfine == 0) tv_t_limits[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    tv_t_limits[num_i].setWidth((displayWidth - marg * 40) / 2)


                    if (model.equals("DS18B20")) tv_h_limits[num_i].setVisibility(View.GONE)
                    tv_h_limits[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    if (allfine == 0) tv_h_limits[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    tv_h_limits[num_i].setWidth((displayWidth - marg * 40) / 2)

                    var tableRow2_t = TableRow(context)
                    tableRow2_t.addView(tv_temperature[num_i], params)
                    tableRow2_t.addView(tv_humidity[num_i], params)

                    var tableRow2_limits = TableRow(context)
                    tableRow2_limits.addView(tv_t_limits[num_i], params)
                    tableRow2_limits.addView(tv_h_limits[num_i], params)

                    table_device[num_i].addView(tableRow2_t)
                    table_device[num_i].addView(tableRow2_limits)


                }


                tv_test0.add(TextView(context))
                if (allfine == 0) tv_test0[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_test0[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_test0[num_i].setWidth((displayWidth - marg * 40) / 2)

                tv_test.add(TextView(context))
                if (allfine == 0) tv_test[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_test[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_test[num_i].setWidth((displayWidth - marg * 40) / 2)

                var tableRow3_onoff = TableRow(context)
                tableRow3_onoff.addView(tv_test0[num_i], params)
                tableRow3_onoff.addView(tv_test[num_i], params)

                tv_sentserv.add(TextView(context))
                if (allfine == 0) tv_sentserv[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_sentserv[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_sentserv[num_i].setWidth((displayWidth - marg * 40) / 2)

                tv_sentserv2.add(TextView(context))
                if (allfine == 0) tv_sentserv2[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_sentserv2[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                tv_sentserv2[num_i].setWidth((displayWidth - marg * 40) / 2)

                var tableRow3_sent = TableRow(context)
                tableRow3_sent.addView(tv_sentserv[num_i], params)
                tableRow3_sent.addView(tv_sentserv2[num_i], params)

                table_device[num_i].addView(tableRow3_onoff)
                table_device[num_i].addView(tableRow3_sent)

                // Tapping a card opens the gateway screen (with id and serial) or the sensor
                // screen (with id and device_is_radio false), and finishes this activity.
                if (b_model_485) {

                    row_device[num_i].setOnClickListener {//вход в устройство радио

                        val intet_dt = Intent(context, device_main_radio::class.java)
                        intet_dt.putExtra("id", id)
                        intet_dt.putExtra("serial", serial)
                        startActivity(intet_dt)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        finish()

                    }

                }else{

                    row_device[num_i].setOnClickListener {

                        val intet_dt = Intent(context, device_main::class.java)
                        intet_dt.putExtra("id", id)
                        intet_dt.putExtra("device_is_radio", false)
                        startActivity(intet_dt)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)

                        finish()

                    }
                }

                // Background priority: a lost connection (unless the device is off), then off,
                // then the allfine code. 1 gives the alert frame and 2 the normal frame. 5 is what
                // new or reset devices hold until HttpResponseThread first hears from them. Any
                // other code gives the clickable frame on gateways and the normal frame on
                // sensors, so allfine 3 on a sensor gives framestyle_main.
                if (alert_connect && !(allfine == 0)) {//показываем alarm_conn
                    table_device[num_i].setBackgroundResource(R.drawable.frame_main_noconnect)
                } else {
                    if (allfine == 0) {//показываем allfine==0
                        table_device[num_i].setBackgroundResource(R.drawable.frame_main_off)
                    } else {
                        table_device[num_i].setBackgroundResource(
                            when (allfine) {
                                1 -> R.drawable.frame_main_alert
                                2 -> R.drawable.framestyle_main
                                5 -> R.drawable.framestyle_before_conn
                                else -> {
                                    if(b_model_485){
                                        R.drawable.frame_click
                                    }else{
                                        R.drawable.framestyle_main
                                    }
                                }
                            }
                        )
                    }
                }

                // 10 dp margins on the sides and top and none at the bottom, so consecutive cards
                // are spaced only by the top margin.
                var params_row = TableRow.LayoutParams()

                params_row.setMargins(marg * 10, marg * 10, marg * 10, marg * 0)
                row_device[num_i].addView(table_device[num_i], params_row);


                // A long press opens delete_or_move_device for this row's id.
                var long_click_device = DeviceLongClickListener(this@MainActivity, id, b_model_485)
                row_device[num_i].setOnLongClickListener(long_click_device)

                table!!.addView(row_device[num_i])
                l_s_id.add(id)
                l_s_serial.add(serial)
                l_b_rs485.add(b_model_485)
                l_alert_connection.add(alert_connect)
                l_i_allfine.add(allfine)
                // The data receiver gets the card's preferences, intervals, identity, allfine and
                // the four value holders. Its action is the serial, which is the action the
                // service's connection checks and HttpResponseThread broadcast for this device.
                receive_data.add(
                    MyReceiverData(
                        sharedPrefs,
                        send,
                        measure,
                        this@MainActivity,
                        serial,
                        name,
                        b_model_485,
                        s_temperature,
                        s_humidity,
                        f_temperature,
                        f_humidity,
                        allfine
                    )
                )

                LocalBroadcastManager.getInstance(this_context).registerReceiver(
                    receive_data[num_i], IntentFilter(serial)
                )

                // The reset receiver rewrites this card's name when HttpResponseThread broadcasts
                // serial + "reset" after an EEPROM reset.
                receive_reset.add(MyReceiver_reset(this@MainActivity, serial, name))

                LocalBroadcastManager.getInstance(this_context).registerReceiver(
                    receive_reset[num_i], IntentFilter(serial + "reset")
                )

                // Advanced last, so every list append above used the same index.
                num_i++

            } while (cursor.moveToNext())
                cursor.close()
            }  else {
                Toast
                    .makeText(context, "Добавьте новое устройство", Toast.LENGTH_LONG)
                    .show()
                cursor.close()
            }


            // One coroutine per card on Dispatchers.Default. The enclosing runBlocking returns
            // only after all of them finish.
            if (num_i > 0) {
                for (i in 0 until num_i) {
                    launch(Dispatchers.Default) {
                        device_task(this@MainActivity, i)
                    }
                }
            }




        }

    @SuppressLint("ResourceAsColor")
    fun limits_for_all(activity: Activity) {
        // Dialog that picks devices for editing their limits together. It lists only cards that
        // are on and are not gateways, each with a pre-checked box named after the device, and a
        // master box checks or clears them all. ДАЛЕЕ passes the ids, serials and models of the
        // checked devices to device_settings in only_limits mode and finishes this activity. If
        // none is checked, a toast asks for at least one.
        val l_limits_checkbox: MutableList<Pair<CheckBox, List<String>>> = mutableListOf()

        val view = LayoutInflater.from(activity).inflate(R.layout.limits_for_all, null)
        val tlLimits = view.findViewById<TableLayout>(R.id.tl_limits_all)
        val chContLimits = view.findViewById<CheckBox>(R.id.ch_limits_all)
        // i follows the position in st_id, so the other per-card lists must have the same length
        // and order as st_id.
        var i = -1
        if (st_id.isNotEmpty()) {
            for (i_id in st_id) {
                i++
                if (i_allfine_list[i] != 0 && s_model_list[i] != "rs485") {
                    // The master box starts checked as soon as any device is listed.
                    chContLimits.isChecked = true
                    l_limits_checkbox.add(
                        Pair(
                            CheckBox(activity),
                            listOf(
                                st_id[i],
                                s_serial_list[i],
                                s_name_list[i],
                                s_model_list[i]
                            )
                        )
                    )
                }
            }
        }
        if (l_limits_checkbox.isNotEmpty()) {
            var j = -1
            for (limits_checkbox in l_limits_checkbox) {
                j++
                l_limits_checkbox[j].first.isChecked = true
                l_limits_checkbox[j].first.text = l_limits_checkbox[j].second[2]
                tlLimits.addView(l_limits_checkbox[j].first)
            }
        }
        // The master box drives the child boxes only; unchecking one child does not change the
        // master.
        chContLimits.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (l_limits_checkbox.isNotEmpty()) {
                    var k = -1
                    for (limits_checkbox in l_limits_checkbox) {
                        k++
                        l_limits_checkbox[k].first.isChecked = true
                    }
                }
            } else {
                if (l_limits_checkbox.isNotEmpty()) {
                    var k = -1
                    for (limits_checkbox in l_limits_checkbox) {
                        k++
                        l_limits_checkbox[k].first.isChecked = false
                    }
                }
            }
        }

        val mDialogBuilder = AlertDialog.Builder(activity)
        mDialogBuilder.setView(view)
        mDialogBuilder
            .setCancelable(false)
            .setPositiveButton("ДАЛЕЕ") { dialog, id ->
                val l_id_n: MutableList<String> = mutableListOf()
                val l_serial_n: MutableList<String> = mutableListOf()
                val l_model_n: MutableList<String> = mutableListOf()
                // second holds id, serial, name and model in that order, so indices 0, 1 and 3
                // pick id, serial and model.
                if (l_limits_checkbox.isNotEmpty()) {
                    var q = -1
                    for (limits_checkbox in l_limits_checkbox) {
                        q++
                        if (l_limits_checkbox[q].first.isChecked) {
                            l_id_n.add(l_limits_checkbox[q].second[0])
                            l_serial_n.add(l_limits_checkbox[q].second[1])
                            l_model_n.add(l_limits_checkbox[q].second[3])
                        }
                    }
                }

                if (l_id_n.isNotEmpty()) {
                    val intent = Intent(activity, device_settings::class.java)
                    // mutableListOf builds a java.util.ArrayList on the JVM, so these casts hold.
                    intent.putStringArrayListExtra("id_list", l_id_n as ArrayList<String>)
                    intent.putStringArrayListExtra("serial_list", l_serial_n as ArrayList<String>)
                    intent.putStringArrayListExtra("model_list", l_model_n as ArrayList<String>)
                    intent.putExtra("only_limits", true)
                    intent.putExtra("limits_from_main", true)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(
                        activity,
                        "Выберите хотя бы одно устройство",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton("ОТМЕНА") { dialog, id ->
                dialog.cancel()
            }
        val alertDialog: AlertDialog = mDialogBuilder.create()
        alertDialog.show()
    }


    fun go_to_device(s_id: String, name: String) {
        // Small dialog with the device name and two buttons. Forward opens device_main for the id.
        // Limits opens device_settings in limits-only mode for a device that is neither rs485 nor
        // radio. Both finish this activity, and ОТМЕНА only closes the dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.go_to_device, null)
        val text = view.findViewById<TextView>(R.id.tv_name_dev)
        val dev_forward = view.findViewById<ImageButton>(R.id.dev_forward)
        val dev_limits = view.findViewById<ImageButton>(R.id.dev_limits)
        text.text = name
        dev_forward.setOnClickListener {
            val intent = Intent(context, device_main::class.java)
            intent.putExtra("id", s_id)
            intent.putExtra("device_is_radio", false)
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out) //анимация
            finish()
        }
        dev_limits.setOnClickListener {
            val intent = Intent(context, device_settings::class.java)
            intent.putExtra("id", s_id)
            intent.putExtra("device_is_rs485", false)
            intent.putExtra("device_is_radio", false)
            intent.putExtra("only_limits", true)
            intent.putExtra("limits_from_main", true)
            startActivity(intent)
            finish()
        }
        val mDialogBuilder = AlertDialog.Builder(context)
        mDialogBuilder.setView(view)
        mDialogBuilder
            .setCancelable(false)
            .setNegativeButton("ОТМЕНА") { dialog, id ->
                dialog.cancel()
            }
        val alertDialog: AlertDialog = mDialogBuilder.create()
        alertDialog.show()
    }

    fun compact_mode(i: Int, compact_local: Boolean) {
        // Shows card i as compact or full. The name text is cut at the first double space, which
        // drops the old arrow and anything after it, and then the matching arrow is appended.
        // Compact hides everything except the name and the temperature and humidity views.
        var name = tv_name[i].text.toString()
        val space = "  "
        // Without a double space the whole text is kept, so a bare name simply gets its first
        // arrow.
        name = name.substringBefore(space)
        var strNewBuilder = StringBuilder()
        if (compact_local) {
            tv_serial[i].visibility = View.GONE
            tv_comment[i].visibility = View.GONE
            tv_model[i].visibility = View.GONE
            tv_rssi[i].visibility = View.GONE
            tv_voltage[i].visibility = View.GONE
            tv_t_limits[i].visibility = View.GONE
            tv_h_limits[i].visibility = View.GONE
            tv_test0[i].visibility = View.GONE
            tv_test[i].visibility = View.GONE
            tv_sentserv[i].visibility = View.GONE
            tv_sentserv2[i].visibility = View.GONE
            strNewBuilder.append(name)
            strNewBuilder.append(space)
            strNewBuilder.append(st_comact_arrow)
            tv_name[i].text = strNewBuilder.toString()
        } else {
            tv_serial[i].visibility = View.VISIBLE
            tv_model[i].visibility = View.VISIBLE
            tv_rssi[i].visibility = View.VISIBLE
            tv_voltage[i].visibility = View.VISIBLE
            tv_t_limits[i].visibility = View.VISIBLE
            // DS18B20 cards leave their humidity limit hidden.
            if (b_model_woHum_list[i]) {//Если не модель с влажностью, то убирается её предел
            } else {
                tv_h_limits[i].visibility = View.VISIBLE
            }
            tv_test0[i].visibility = View.VISIBLE
            tv_test[i].visibility = View.VISIBLE
            // Gateway cards never show the two server lines, because gateway rows are excluded
            // from uploads.
            if (l_b_rs485[i]) {//Если устройство rs485, то отправка на сервер не показывается
                tv_sentserv[i].visibility = View.GONE
                tv_sentserv2[i].visibility = View.GONE
            } else {
                tv_sentserv[i].visibility = View.VISIBLE
                tv_sentserv2[i].visibility = View.VISIBLE
            }
            // The comment line appears only when the device has a non-blank comment, so an empty
            // comment takes no space.
            if (comment[i].isNullOrBlank()) {
                tv_comment[i].visibility = View.GONE
            } else {
                tv_comment[i].visibility = View.VISIBLE
            }
            strNewBuilder.append(name)
            strNewBuilder.append(space)
            strNewBuilder.append(st_full_arrow)
            tv_name[i].text = strNewBuilder.toString()
        }


    }

    private val displayWidth: Int get() {
        // Width of the default display in pixels, read again on every access. Card widths are
        // derived from it.
        val display = this.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    fun get_last_gps_data(param: String): String {
        // Returns column param from the last gps_data row ordered by time. It returns Нет данных
        // when the table is empty or the value is null. param is pasted into the SQL.
        val query ="SELECT $param from gps_data ORDER by time"
        val db = dbHelper!!.readableDatabase
        val cursor = db.rawQuery(query, null)
        if (cursor.moveToLast()) {
            cursor.moveToLast()
            val s_serial = cursor.getString(0) ?: "Нет данных"
            cursor.close()
            return s_serial
        } else {
            cursor.close()
            return "Нет данных"
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The answer to permissions(). Results with another request code are ignored.
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)

        if (requestCode != MY_PERMISSIONS_REQUEST) return
        // Index 0 and index 8 of the array sent by permissions() are fine and coarse location.
        // Unless both are granted, the activity finishes. Otherwise the DaltatroMobile folder is
        // created if it is missing.
        if (!(grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[8] == PackageManager.PERMISSION_GRANTED)
        ) {
            this.finish()
        } else {
            if (!sd.exists())
                sd.mkdir()
        }
    }

    fun permissions() {
        // Checks nine permissions. If any is missing, all nine are requested together and the
        // answer arrives in onRequestPermissionsResult. If all are granted, the storage folder is
        // created right away.
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)

        val state_permissoin_0: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val state_permissoin_1: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        val state_permissoin_2: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_WIFI_STATE
        )
        val state_permissoin_3: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CHANGE_WIFI_STATE
        )
        val state_permissoin_4: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_NETWORK_STATE
        )
        val state_permissoin_5: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CHANGE_NETWORK_STATE
        )
        val state_permissoin_6: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val state_permissoin_7: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val state_permissoin_8: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (state_permissoin_0 != PackageManager.PERMISSION_GRANTED || state_permissoin_1 != PackageManager.PERMISSION_GRANTED || state_permissoin_2 != PackageManager.PERMISSION_GRANTED || state_permissoin_3 != PackageManager.PERMISSION_GRANTED || state_permissoin_4 != PackageManager.PERMISSION_GRANTED || state_permissoin_5 != PackageManager.PERMISSION_GRANTED || state_permissoin_6 != PackageManager.PERMISSION_GRANTED || state_permissoin_7 != PackageManager.PERMISSION_GRANTED || state_permissoin_8 != PackageManager.PERMISSION_GRANTED
        ) {
            // The order of this array must match the indices that onRequestPermissionsResult
            // checks.
            val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            ActivityCompat.requestPermissions(
                this,
                permissions,
                MY_PERMISSIONS_REQUEST
            )
        } else {
            if (!sd.exists())
                sd.mkdir()
        }

    }

    private fun getMac(): String {
        // Returns the wlan0 hardware address as upper-case hex pairs joined by colons; bytes 0x0A
        // and 0xFF give 0A:FF. It returns an empty string when there is no wlan0, it has no
        // address, or listing the interfaces throws.
        val macAddress = ""
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                // %02X on a Byte prints negative bytes as their unsigned value, so -1 prints as
                // FF.
                val macBytes = nif.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    res1.append(String.format("%02X:", b))
                }
                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: java.lang.Exception) {
        }
        return macAddress
    }

    fun chek_old_logs(chek_time: Long): Boolean {
        // True if device_log, gps_data or device_radio_log has any row with time below chek_time.
        // The tables are checked in that order, and the check stops at the first hit.
        val db = dbHelper!!.readableDatabase
        val querySH0 =
            "SELECT * from device_log WHERE time < '${chek_time}'"
        val cursor = db.rawQuery(querySH0, null)
        if (cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        val querySH1 =
            "SELECT * from gps_data WHERE time < '${chek_time}'"
        val cursor1 = db.rawQuery(querySH1, null)

        if (cursor1.moveToFirst()) {
            cursor1.close()
            cursor.close()
            return true

        }

        val querySH2 =
            "SELECT * from device_radio_log WHERE time < '${chek_time}'"
        val cursor2 = db.rawQuery(querySH2, null)

        if (cursor2.moveToFirst()) {
            cursor2.close()
            cursor1.close()
            cursor.close()
            return true

        } else {
            cursor2.close()
            cursor1.close()
            cursor.close()
            return false

        }
    }

    private fun clean_old_logs(del_time: Long) {
        // Deletes the rows older than del_time from the device log, radio log and GPS tables.
        val database = dbHelper!!.writableDatabase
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
        // Keeps the counter at 0, so onCreate runs the age check again on every start.
        appSettings!!.edit {
            putInt("time_to_chek", 0)
        }
    }

    protected fun really_clean_old_logs(month: String, del_time: Long) {
        // Asks before deleting logs older than month months. ДА deletes them. НЕТ stores 20 in
        // time_to_chek, so onCreate skips the check on the next 20 starts, counting down by one
        // each time.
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
        // Formats time (ms) in the device's time zone. Type 0 gives the date, 1 the time, 2 date
        // and time, and any other value the time, three spaces, then the date.
        val timeZone = Calendar.getInstance().timeZone
        val str =
            when (type) {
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
        // Age of timestamp as rough text with whole units truncated. Under 60 s it is < 1 мин.,
        // under an hour > N мин., under a day > N час., and otherwise > N дней. For example 7500 s
        // ago gives > 2 час. A timestamp in the future gives a negative age and therefore < 1 мин.
        var laststart = ""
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
        // Copies the test1 to test3 strings from app_settings into the debug views. MyTimerTask
        // calls it.
        test1!!.text = appSettings!!.getString("test1", "тест1")
        test2!!.text = appSettings!!.getString("test2", "тест2")
        test3!!.text = appSettings!!.getString("test3", "тест2")
    }

    fun get_cur_ip(s_serial: String): String {
        // The stored ip of the device with this serial, or Нет данных if there is no row.
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT ip FROM devices WHERE serial = ?",
            arrayOf(s_serial),
        )
        var ip = "Нет данных"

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
        // Opens the system tethering screen. For the manufacturer this code checks by name, it
        // opens the wireless settings activity with a fragment extra instead.
        val intent = if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {
            Intent().setComponent(
                ComponentName(
                    SETTINGS_PACKAGE,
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
                    SETTINGS_PACKAGE,
                    "com.android.settings.Settings\$TetherSettingsActivity",
                ),
            )
        }
        // NEW_TASK lets con be any Context, not only an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        con.startActivity(intent)
    }

    fun isWiFiOn(con: Context): Boolean {
        // Reports the hotspot (Wi-Fi access point) state through hidden WifiManager methods called
        // by reflection. getWifiApState comes first; if it reports neither enabling nor enabled,
        // isWifiApEnabled decides. Any failure counts as off.
        val wifiManager: WifiManager
        if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {
            // On Huawei the hotspot state is not queried: only the very first call reports it as off
            val appSettings = con.getSharedPreferences(
                "app_settings",
                MODE_PRIVATE,
            )
            if (appSettings.getBoolean("firstStart_huawei", true)) {
                appSettings.edit().putBoolean("firstStart_huawei", false).apply()
                return false
            }
            return true
        } else {
            wifiManager = con.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The inner try catches only the second lookup and shows a toast. The outer catch
            // prints the first lookup's failure.
            return try {
                val method = wifiManager.javaClass.getDeclaredMethod("getWifiApState")
                val tmp = method.invoke(wifiManager) as Int
                // 12 and 13 are the "enabling" and "enabled" hotspot states
                if (tmp == 12 || tmp == 13) return true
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

    suspend fun get_count(s_serial: String, from: String): String = coroutineScope {
        // The holder starts as Нет данных. readCount runs on Dispatchers.Default and is awaited
        // before the holder is read.
        val myobj = Ref.ObjectRef<String>()
        myobj.element = "Нет данных"

        val job1 = launch(Dispatchers.Default) { this@MainActivity.readCount(from, s_serial, myobj) }
        job1.join()
        return@coroutineScope myobj.element
    }

    fun get_count_devices(): Int {
        // Number of devices rows. onCreate hides the add button from 10 devices on.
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
        // IntRef starts at 0, so a serial with no devices row also gives 0, the same value a
        // switched-off device has.
        val allfineint = Ref.IntRef()

        val job1 = launch(Dispatchers.Default) { this@MainActivity.readAllfine(s_serial, allfineint) }
        job1.join()
        return@coroutineScope allfineint.element
    }

    fun datawritingoroff(s_serial: String): String {
        // Maps the datawriting column of a device that is on to text: 1 gives yes, 2 gives conn,
        // and anything else no. It gives off when no device that is on has this serial.
        val cursor = dbHelper!!.readableDatabase.rawQuery(
            "SELECT datawriting FROM devices WHERE serial = ? AND allfine <> '0'",
            arrayOf(s_serial),
        )
        val datawritingoroff: Int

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
        // True if at least one device is not switched off. It uses its own DBHelper on con and
        // closes it before returning.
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
            // Starts at --, runs readParametr on Dispatchers.Default, waits for it, and returns
            // what it stored.
            val myobj = Ref.ObjectRef<String>()
            myobj.element = "--"

            val job1 = launch(Dispatchers.Default) { this@MainActivity.readParametr(what, s_serial, myobj) }
            job1.join()
            return@coroutineScope myobj.element
    }

////////////////////////////////////
    suspend fun get_lasttimesended(s_serial: String, what: String): String? = coroutineScope {
        // Starts at --, so a serial without a positive send time keeps --.
        val result1 = Ref.ObjectRef<String>()
        result1.element = "--"
        val job1 = launch(Dispatchers.Default) {
            this@MainActivity.readLastTimeSent(what, s_serial, result1)
        }
        job1.join()
        return@coroutineScope result1.element

    }

////////////////////////////////////////////
    fun menuItembyServiceStatus(act: Activity, serv_run:Boolean) {
        // The drawer's service item shows exit when the service runs and start when it does not.
        // onNavigationItemSelected toggles the service from this item.
        val navigationView: NavigationView =act.findViewById(R.id.nav_view)
        val menu: Menu =navigationView.menu
        val item: MenuItem = menu.findItem(R.id.nav_start_service)
        if (serv_run){
            item.setIcon(R.drawable.ic_shutdown)
            item.setTitle("Выход")
        }else{
            item.setIcon(R.drawable.ic_play_icon )
            item.setTitle("Запустить все службы")
        }

    }
    /////////////////////////////////////////////////

//////////////////////////////////////////////////////
//////////////////////////////////////////////////////
    override fun onStart(){
        // With only_one_device set, the list is skipped. The first device by position opens
        // directly (gateways with id, serial, name and allfine; sensors with id) and this activity
        // finishes. An empty table only shows a toast.
        super.onStart()
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        // onStart runs after onCreate, so main_creation has already built the cards at this point.
        if (appSettings!!.getBoolean("only_one_device", false)) {
            val dbHelper = DBHelper(this)
            val db = dbHelper.readableDatabase
            val cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
            if (cursor.moveToFirst()){
                cursor.moveToFirst()
                //читаем данные
                val id_fr_sql= cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                val name_device_sql = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
                val serial_number = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                val typedevice = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                val all_fine = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))

                // открываем интерфейс устройства
                if (typedevice == "rs485") {
                    val device_main = Intent(context, device_main_radio::class.java)
                    device_main.putExtra("id", id_fr_sql)
                    device_main.putExtra("serial", serial_number)
                    device_main.putExtra("name", name_device_sql)
                    device_main.putExtra("all_fine", all_fine)
                    startActivity(device_main)
                } else {
                    val device_main = Intent(context, device_main::class.java)
                    device_main.putExtra("id", id_fr_sql)
                    startActivity(device_main)
                }
                dbHelper.close()
                finish()
            }else {
                Toast.makeText(context, "База пустая", Toast.LENGTH_LONG).show()
                dbHelper.close()
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // Order in onCreate: the error reporter is bound before super.onCreate. dbHelper must
        // exist before start_service, get_count_devices, chek_old_logs and main_creation. table
        // must be set before main_creation. compact state is applied only after the cards exist.
        RoboErrorReporter.bindReporter(this)
        super.onCreate(savedInstanceState)

        // Keeps the screen on while this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)

        dbHelper = DBHelper(context)

        // The flag passed is whether the service already runs. start_service acts only when it
        // does not.
        start_service(this,isMyServiceRunning(main_Service::class.java))


        // Checked a second time after start_service, so a start that has just been requested is
        // usually seen as running.
        check_service = isMyServiceRunning(main_Service::class.java)
        if (!check_service){
            toolbar!!.setBackgroundColor(Color.GRAY)
        }


        // A Handler on the main looper. Pull-to-refresh posts its delayed reload on it.
        val handler = Handler()
        swipe_reload(this,handler,toolbar!!,appSettings!!)
        ///////////////////////////////////////////////////////

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { new_device() }

        // The add button disappears at 10 or more devices.
        if (get_count_devices()>9) {
            fab.visibility=View.GONE
        }else{
            fab.visibility=View.VISIBLE
        }

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView!!.setNavigationItemSelectedListener(this)

        //<editor-fold desc="MyReceiver_ServerAp">
        class MyReceiver_ServerAp : BroadcastReceiver() {
            // Appends serverIp, or the word nothing when the extra is absent, to the text of
            // test2.
            override fun onReceive(context: Context?, intent: Intent) {
                val serverIp = intent.getStringExtra("serverIp") ?: "nothing"
                val old_text = this@MainActivity.test2?.text.toString()
                this@MainActivity.test2!!.text = old_text + serverIp
            }
        }
        //</editor-fold>


        //<editor-fold desc="MyReceiver_Serversend">
        class MyReceiver_Serversend : BroadcastReceiver() {

            /**
             * Shows the sending status extras one per line in test1.
             */
            override fun onReceive(context: Context?, intent: Intent) {
                val last_con_serv_time = intent.getStringExtra("last_con_serv_time")
                val sending_server = intent.getStringExtra("sending_server")
                val flags = intent.getStringExtra("flags")
                val con_time = intent.getStringExtra("con_time")

                val conTimelast = intent.getLongExtra("con_time_last",0)
                // con_time_last arrives as a long and is formatted as date and time; a missing
                // extra becomes 0.
                val con_time_last=getDate(conTimelast,2)

                val last_resp = intent.getStringExtra("last_resp")

                this@MainActivity.test1!!.text = "$last_con_serv_time\n$sending_server\n$flags\n$con_time\n$con_time_last\n$last_resp"

            }
        }
        //</editor-fold>




        test1 = findViewById(R.id.test1)
        // The test views must be set before renew or the local receivers write to them.
        test2 = findViewById(R.id.test2)
        test3 = findViewById(R.id.test3)

////////////////////////////////////




        menuItembyServiceStatus(this,check_service)


        // A zero counter means a cleanup is due. Logs older than (i_sp_period + 1) units of
        // 2678400000 ms (31 days × 86400000) are cleared. With the default period of 5 the span is
        // 6 × 2678400000 = 16070400000 ms. millis_month is a Long, so the product cannot
        // overflow Int.
        var time_to_chek=appSettings!!.getInt( "time_to_chek", 0)
        // While the stored counter is 0, the check runs on every start, because this branch does
        // not save the counter. A stored value above 0 is decremented once per start until it
        // reaches 0.
        if(time_to_chek==0){
            time_to_chek=appSettings!!.getInt( "i_sp_period", 5)
            time_to_chek++
            //millisec. в месяце
            val mlsecinmonth = time_to_chek*millis_month //86400000 в сутках
            val month_ago = System.currentTimeMillis() - mlsecinmonth
            if( chek_old_logs(month_ago)) clean_old_logs(month_ago)
            /////////////
        }else{
            // The decremented value is saved, so a stored 20 means 20 starts without a check.
            time_to_chek--
            appSettings!!.edit().putInt("time_to_chek",time_to_chek ).apply()
        }


        ////////////////////////////////////////
//////////////GPS////////////////////////////////
////////GPS////////
        table = TableLayout(context)
        // The layout's TableLayout replaces the one just created, and main_creation adds rows to
        // it.
        table = findViewById<View>(R.id.tableLayout) as TableLayout
        val tvEnabledGPS = findViewById<View>(R.id.tvLocationGPS) as TextView

        // The permission request runs asynchronously; main_creation below does not wait for its
        // answer.
        permissions()

        val currenttime= System.currentTimeMillis()

///////////////////////////////////////////
        main_creation()

        // The saved global mode sets the starting state of every card.
        compact_mode=appSettings!!.getBoolean("compact_mode", false)

        // compact_local gets one entry per card in card order, and tapping a name flips only that
        // card.
        if (num_i > 0) {
            for (i in 0 until num_i) {
                compact_mode(i,compact_mode)
                compact_local.add(compact_mode)
                tv_name[i].setOnClickListener {
                    compact_local[i]=!compact_local[i]
                    compact_mode(i,compact_local[i])
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        // Unregisters both receivers of every card by index, then cancels the timer if one exists.
        super.onDestroy()
        if (num_i > 0) {
            for (i in 0 until num_i) {
                LocalBroadcastManager.getInstance(this_context).unregisterReceiver(receive_data[i])
                LocalBroadcastManager.getInstance(this_context).unregisterReceiver(receive_reset[i])
            }
        }
        if (timer != null) {
            timer!!.cancel()
        }
        timer=null
    }

    fun swipe_reload(act: Activity, handler: Handler, toolb: Toolbar, apSet: SharedPreferences) {
        // Sets up pull-to-refresh on act. The toolbar turns grey, and 1000 ms later on handler
        // swipeReloadRunnable stops the spinner and recreates act.
        fun isServiceRunning(activity: Activity, c: Class<*>): Boolean {
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (c.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        lateinit var runnable: Runnable
        // runnable is rebuilt on every pull, so each pull schedules its own recreate.
        act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            toolb.setBackgroundColor(Color.GRAY)
            // refresh the screen state after a short delay
            runnable = Runnable { swipeReloadRunnable(act, apSet, toolb, this) }
            handler.postDelayed(runnable, 1000)
        }
        act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        )
    }

    /**
     * Runs once the pull-to-refresh spinner has shown: the spinner stops and act (this screen,
     * device_main or device_main_radio) is built anew, reading its data, toolbar colour and
     * service item again. Only act is used, so it works on a MainActivity made by hand.
     */
    fun swipeReloadRunnable(act: Activity, apSet: SharedPreferences, toolb: Toolbar, main: MainActivity) {
        act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        act.recreate()
    }

    override fun onBackPressed() {
        // The first press only shows a toast. A second press within 2000 ms closes an open drawer,
        // or does the default back action when the drawer is closed. Every press resets the
        // window.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                super.onBackPressed()
            }
        } else Toast.makeText(baseContext, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
        back_pressed = System.currentTimeMillis()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Puts custom image buttons into two action items. The switch toggles compact mode for all
        // cards and saves it, and the bell opens limits_for_all.
        val activity = this@MainActivity
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.myswitch)
        val item1 = menu.findItem(R.id.mynotif)
        item.setActionView(R.layout.img_button_layout)
        item1.setActionView(R.layout.img_notif_all)
        val btnSwitch = item.actionView.findViewById<ImageButton>(R.id.imgForActionBar)
        val btnNotif = item1.actionView.findViewById<ImageButton>(R.id.img_notif_all)

        // The "limits for all" button is hidden when there are no devices (the action bar shows an
        // item's action view whatever its own visibility, so the item itself is hidden).
        if (!devices_exist(this)) item1.isVisible = false
        // The icon shows the state that a tap switches to: open-full while compact and close-full
        // while full.
        compact_mode = appSettings!!.getBoolean("compact_mode", false)

        if (compact_mode) btnSwitch.setImageResource(R.drawable.ic_open_full_24)
        else btnSwitch.setImageResource(R.drawable.ic_close_full)
        btnSwitch.setOnClickListener {
            compact_mode = !compact_mode
            if (compact_mode) btnSwitch.setImageResource(R.drawable.ic_open_full_24)
            else btnSwitch.setImageResource(R.drawable.ic_close_full)
            val add_settings = appSettings!!.edit()
            add_settings.putBoolean("compact_mode", compact_mode).apply()
            // Every per-card state is overwritten, so cards opened or closed by hand follow the
            // new global mode.
            for (i in 0 until num_i) {
                compact_local[i] = compact_mode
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
            // Each screen item starts its activity and finishes this one, so returning rebuilds
            // the list from scratch.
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

                // A tap starts the service when it is not running and stops it when it is.
                check_service = !isMyServiceRunning(main_Service::class.java)

                // Starting needs at least one device that is on and a running hotspot. If the
                // hotspot is off, only the really_turn_on dialog appears. A start saves
                // serv_start_manualy as true and recreates the screen. A stop saves false and
                // finishes the activity.
                if (check_service) {
                    if (devices_exist(context)) {
                        if (!isWiFiOn(context)) really_turn_on(this)
                        else { // WiFi ON
                            // From Android 8.0 a background-started service must be launched with
                            // startForegroundService and then call startForeground, which
                            // main_Service does in showNotification_2.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(sintent)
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
                        stopService(sintent)
                        spref.putBoolean("serv_start_manualy", false).apply()
                        Toast.makeText(applicationContext, "Для работы службы необходмо хотя бы одно включенное устройство", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Stopping also finishes the activity.
                    stopService(sintent)
                    spref.putBoolean("serv_start_manualy", false).apply()
                    finish()
                }
            }
        }

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        // Looks for the class name among the services that ActivityManager reports as running.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun start_service(act: Activity, ch_service: Boolean) {
        // Starts main_Service only when ch_service is false, some device is on, and the hotspot is
        // on. If the hotspot is off, really_turn_on asks to open its settings instead. A
        // successful start sets serv_start_manualy.
        val context: Context = act
        val intent = Intent(context, main_Service::class.java)
        val settings = act.getSharedPreferences("app_settings", MODE_PRIVATE)
        val ed = settings.edit()
        Build.MANUFACTURER.equals("Huawei", ignoreCase = true)
        settings.getBoolean("firstStart", true)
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

    fun getMillis(givenDateString: String):Long {
        // Midnight of the given yyyy-MM-dd in the device's time zone, in ms. Gives 0 when parsing
        // fails.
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
        // The current year in the device's time zone.
        val tz: TimeZone = Calendar.getInstance().timeZone
        val mCurrentTime = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        sdf.timeZone = tz
        val mCurrentDate = sdf.format(Date(mCurrentTime))
        return mCurrentDate.toInt()
    }

    fun check_serial(serial: String): Boolean {

        // Accepts exactly ten digits. Digits 1–4 must be a year from 2020 to the current year.
        // Digits 5–6 must be a month from 01 to 12. The first day of that month must not be in the
        // future. A serial with the current year and a later month fails only this last check.
        val regex = "\\d+".toRegex()

        if (serial.length != 10 || !regex.matches(serial)) return false
        // The length and digit checks come first, so substring and toInt always get four or two
        // digits here.
        if (serial.substring(0,4).toInt() < 2020) return false
        if (serial.substring(0,4).toInt() > current_year()) return false
        if (serial.substring(4,6).toInt() > 12) return false
        if (serial.substring(4,6).toInt() == 0) return false

        // пробуем из серийника сконвертировать милисекунды.
        // если получим дату меньше, чем текущие миллисекунды на устройстве, всё ок.
        // в ином случае - плохо
        var millis = getMillis(serial.substring(0,4) + "-" + serial.substring(4,6) + "-01")

        // Equal to now still passes.
        return millis <= System.currentTimeMillis()
    }

    fun whrite_serial_infile(s_serial: String, s_name: String?, b_rs485: Boolean, b_demo: Boolean) {
        // Finds the new row by serial. Its _id names the mysettings file that gets the serial,
        // name and demo flag, so this must run after the row is inserted. app_settings gets
        // device_added<serial>. A non-gateway, non-demo device also gets settings_http<serial>
        // holding the URL-encoded name.
        val db: SQLiteDatabase = dbHelper!!.getReadableDatabase()
        val c = db.rawQuery("SELECT _id, name from devices WHERE serial = ?", arrayOf(s_serial))
        c.moveToFirst()
        val i = c.getString(c.getColumnIndex(DBHelper.KEY_ID))
        c.close()

        val settings = getSharedPreferences("mysettings" + i, MODE_PRIVATE)
        settings.edit().putString("serial", s_serial).apply()
        settings.edit().putString("name", s_name).apply()
        settings.edit().putBoolean("demo_device", b_demo).apply()

        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        val add_settings = appSettings!!.edit()
        if (!b_rs485 && !b_demo) add_settings.putString("settings_http" + s_serial, "devicename=" + URLEncoder.encode(s_name, "UTF-8")).apply()
        add_settings.putLong("device_added" + s_serial, System.currentTimeMillis()).apply()
    }

    @SuppressLint("InflateParams")
    protected fun new_device() {
        // this is the Activity
        val activity = this@MainActivity

        // Get the layout inflater
        val inflater = LayoutInflater.from(context)
        // Add-device dialog with name, serial, gateway box and demo box.
        val dialogView = inflater.inflate(R.layout.new_device, null)

        //Создаем AlertDialog
        val mDialogBuilder = AlertDialog.Builder(context)

        //Передаем ссылку на разметку
        mDialogBuilder.setView(dialogView)

        val editName = dialogView.findViewById<View>(R.id.edit_t_name) as EditText

        val ch_rs485 = dialogView.findViewById<View>(R.id.ch_device_rs485) as CheckBox
        val ch_demo = dialogView.findViewById<View>(R.id.ch_device_demo) as CheckBox

        val serial = dialogView.findViewById<View>(R.id.edit_t_serial_number) as EditText

        // Отмена resets the dialog state fields and closes the dialog, as any negative button
        // does.
        mDialogBuilder
            .setCancelable(false)
            .setPositiveButton("OK", null)
            .setNegativeButton(
                "Отмена"
            ) { dialog, id ->
                edit_state = false
                cur_row_device = 0
            }

        //Создаем AlertDialog
        val alertDialog = mDialogBuilder.create()
        // сам диалог покажется а уже потом подменится обработчик нажатий
        alertDialog.show()
        // OK was given a null listener and is re-bound only after show(), because getButton
        // returns the button only once the dialog is shown. Clicks then go to new_device_confirm
        // instead of the default handler, which would dismiss the dialog before the input is
        // checked.
        val b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        b.setOnClickListener{
            new_device_confirm(editName, serial, ch_rs485, ch_demo, activity, alertDialog, it)
        }
    }

    private fun new_device_confirm(name: EditText, serial: EditText, ch_rs485: CheckBox, ch_demo: CheckBox, activity: MainActivity, infoDialog: AlertDialog, v: View){
        // Checks in order: a non-empty name, then check_serial, then that no row has this serial
        // yet. A new row gets the position after the last one, an ip from getWifiApIpAddress,
        // measure and send 1, allfine 5, datawriting 0, and model rs485 or DTV01. After the
        // preferences are written the dialog closes. A demo device then gets fake log rows and a
        // service restart, and the activity recreates. Any failed check shows a toast and leaves
        // the dialog open.
        val s_name:String = name.text.toString()
        val s_serial:String = serial.text.toString()
        val b_rs485:Boolean = ch_rs485.isChecked
        val b_demo:Boolean = ch_demo.isChecked
        if (s_name == ""){
            Toast.makeText(activity.applicationContext, "Задайте имя устройства", Toast.LENGTH_LONG).show()
        }
        else if (activity.check_serial(s_serial)) {
            val contentValues = ContentValues()
            val db = activity.dbHelper!!.writableDatabase
            val cursor: Cursor? = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
            // New device goes after the last one in position order
            val i_index:Int = if (cursor!!.moveToLast()) {
                cursor.moveToLast()
                1 + cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
            } else {
                1
            }
            val c: Cursor = db.rawQuery("SELECT * from devices WHERE serial = ?", arrayOf(s_serial))
            // A duplicate serial is refused before anything is written.
            if (c.count >0) {
                Toast.makeText(activity.applicationContext, "Данное устройство уже добавлено", Toast.LENGTH_LONG).show()
            }
            else{
                contentValues.put(DBHelper.KEY_NAME, s_name)
                contentValues.put(DBHelper.KEY_SERIAL, s_serial)
                // The ip ends in 10 followed by the position, so position 5 gives the last part
                // 105.
                contentValues.put(DBHelper.KEY_IP, activity.getWifiApIpAddress(i_index))
                contentValues.put(DBHelper.KEY_MEASURE, 1)
                contentValues.put(DBHelper.KEY_SEND, 1)
                contentValues.put(DBHelper.KEY_ALLFINE, 5)
                contentValues.put(DBHelper.KEY_DATA_W, 0)
                contentValues.put(DBHelper.KEY_POSITION, i_index)
                if (b_rs485) {
                    contentValues.put(DBHelper.KEY_MODEL, "rs485")
                } else {
                    contentValues.put(DBHelper.KEY_MODEL, "DTV01")
                }
                // The row must exist before whrite_serial_infile looks up its _id.
                db.insert(DBHelper.TABLE_DEVICES, null, contentValues)
                cursor.close()
                c.close()
                activity.whrite_serial_infile(s_serial, s_name, b_rs485, b_demo)
                infoDialog.dismiss()
                // Fake rows go in before the restart, so a running service sees the demo device on
                // its next start command.
                if (b_demo) {
                    activity.fake_data(s_serial)
                    activity.restartService()
                }
                activity.recreate()
            }
        }
        else {
            Toast.makeText(activity.applicationContext, "Не правильно указан серийный номер устройства", Toast.LENGTH_LONG).show()
        }
    }

    fun delete_or_move_device(s_id_now: String, b_rs485: Boolean) {
        // Long-click menu for one device. Reads the name and allfine by _id to label the on/off,
        // reset and delete items. Every item goes through whith_all, which closes over the status
        // read here.
        val layoutInflaterAndroid = LayoutInflater.from(context)
        val view = layoutInflaterAndroid.inflate(R.layout.delete_or_move_device, null)
        val tv_on_off = view.findViewById<View>(R.id.tv_on_off) as TextView
        val tv_move_up = view.findViewById<View>(R.id.tv_move_up) as TextView
        val tv_move_down = view.findViewById<View>(R.id.tv_move_down) as TextView
        val tv_reset_device = view.findViewById<View>(R.id.tv_reset_device) as TextView
        val tv_delete_device = view.findViewById<View>(R.id.tv_delete_device) as TextView
        var cursor: Cursor?
        var s_name: String
        var status: Int
        val db = dbHelper!!.readableDatabase
        // The id is pasted into the SQL; it comes from the devices table through main_creation.
        val query = "SELECT * from devices WHERE _id = '$s_id_now'"
        cursor = db.rawQuery(query, null)
        cursor.moveToFirst()
        s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        status = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
        if (status == 0) {
            tv_on_off.text = "Включить"
        } else {
            tv_on_off.text = "Выключить"
        }
        cursor.close()
        tv_reset_device.text = "Сбросить информацию об устройстве $s_name"
        tv_delete_device.text = "Удалить устройство $s_name"
        val infoDialog = AlertDialog.Builder(context)
        infoDialog.setView(view)
        infoDialog.setCancelable(true)
        val alertDialog = infoDialog.create()
        alertDialog.show()

        val activity = this

        fun whith_all(v: View){
            when (v.id){
                R.id.tv_delete_device->activity.really_delete_or_clean(s_id_now, 1, b_rs485)

                // Walks the cursor, in position order, to this device's row and keeps its cursor
                // index and position value. Then it swaps position values with the row before it.
                // With positions 1, 2, 3 and the device at 3, the device takes 2 and its neighbour
                // takes 3.
                R.id.tv_move_up->{
                    var i_index = 0
                    var i_index_now = 0
                    val db = dbHelper!!.writableDatabase
                    var cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
                    val idColIndex = cursor.getColumnIndex(DBHelper.KEY_ID)
                    val posColIndex = cursor.getColumnIndex(DBHelper.KEY_POSITION)
                    cursor.moveToFirst()
                    for (i in 0 until cursor.count) {
                        val id = cursor.getString(idColIndex)
                        i_index_now = cursor.getInt(posColIndex)
                        i_index = cursor.position
                        if (id == s_id_now) break
                        cursor.moveToNext()
                    }
                    // For the first row the target is -1. moveToPosition then returns false and a
                    // toast says the device is already first.
                    val i_index_to_change = i_index - 1
                    if (!cursor.moveToPosition(i_index_to_change)) {
                        Toast.makeText(activity.applicationContext, "Устройство уже первое", Toast.LENGTH_LONG).show()
                        cursor.close()
                        alertDialog.dismiss()
                        activity.reload()
                    }
                    else{
                        cursor.moveToPosition(i_index_to_change)
                        val i_index_next = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
                        val s_id_next = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                        cursor.close()
                        // Swap the position values of the two neighbouring devices
                        val contentValues = ContentValues()
                        // Two updates, one for each id, exchange the position values.
                        contentValues.put(DBHelper.KEY_POSITION, i_index_now)
                        db.update(DBHelper.TABLE_DEVICES, contentValues, DBHelper.KEY_ID + "=" + s_id_next, null)
                        val cv = ContentValues()
                        cv.put(DBHelper.KEY_POSITION, i_index_next)
                        db.update(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_ID + "=" + s_id_now, null)
                        alertDialog.dismiss()
                        activity.reload()
                    }
                }
                // Same as moving up, but with the next row. For the last row,
                // moveToPosition(count) fails and a toast says it is already last.
                R.id.tv_move_down->{
                    var i_index = 0
                    var i_index_now = 0
                    val db = dbHelper!!.writableDatabase
                    val cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
                    val idColIndex = cursor.getColumnIndex(DBHelper.KEY_ID)
                    val posColIndex = cursor.getColumnIndex(DBHelper.KEY_POSITION)
                    cursor.moveToFirst()
                    for (i in 0 until cursor.count) {
                        val id = cursor.getString(idColIndex)
                        i_index_now = cursor.getInt(posColIndex)
                        i_index = cursor.position
                        if (id == s_id_now) break
                        cursor.moveToNext()
                    }
                    // One past the device's cursor index.
                    val i_index_to_change = i_index + 1

                    if (!cursor.moveToPosition(i_index_to_change)) {
                        Toast.makeText(activity.applicationContext, "Устройство уже последнее", Toast.LENGTH_LONG).show()
                        cursor.close()
                        alertDialog.dismiss()
                        activity.reload()
                    }

                    else {
                        cursor.moveToPosition(i_index_to_change)
                        val i_index_next = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
                        val s_id_next = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                        cursor.close()
                        // Swap the position values of the two neighbouring devices
                        val contentValues = ContentValues()
                        contentValues.put(DBHelper.KEY_POSITION, i_index_now)
                        db.update(DBHelper.TABLE_DEVICES, contentValues, DBHelper.KEY_ID + "=" + s_id_next, null)
                        val cv = ContentValues()
                        cv.put(DBHelper.KEY_POSITION, i_index_next)
                        db.update(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_ID + "=" + s_id_now, null)
                        alertDialog.dismiss()
                        activity.reload()
                    }
                }

                // status is the allfine read when the dialog opened.
                R.id.tv_on_off-> activity.turn_on_off_device(s_id_now, status)

                // 0 asks for a reset, 1 (in the delete item) for deletion.
                R.id.tv_reset_device-> activity.really_delete_or_clean(s_id_now, 0, b_rs485)
            }
        }
        tv_on_off.setOnClickListener { whith_all(it) }
        tv_move_down.setOnClickListener { whith_all(it) }
        tv_move_up.setOnClickListener { whith_all(it) }
        tv_delete_device.setOnClickListener { whith_all(it) }
        tv_reset_device.setOnClickListener { whith_all(it) }
    }

    private fun delete_all_radio_prefs(s_serial:String){
        // Deletes the per-sensor preferences of every radio sensor of this gateway, named serial +
        // settings_radio + the sensor's serial. Context.deleteSharedPreferences needs API 24.
        val db: SQLiteDatabase = dbHelper!!.readableDatabase
        val c: Cursor = db.rawQuery("SELECT serial_radio from devices_radio WHERE serial = '$s_serial'", null)
        if (c.moveToFirst()) {
            do {
                deleteSharedPreferences(s_serial + "settings_radio" + c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL_RADIO)))
            } while (c.moveToNext())
        }
        c.close()
    }

    fun clear_device_log(s_id_now: String, del: Int, b_rs485: Boolean) {
        // Resets a device. It finds the serial by _id (no when there is no row), deletes its
        // device_log rows, and for gateways also its radio preferences, radio log and radio device
        // rows. Then it puts the devices row back to first-connection values.
        val db = dbHelper!!.writableDatabase
        var s_serial ="no"
        val query_s = "SELECT serial from devices WHERE _id = '$s_id_now'"
        val serial_cur = db.rawQuery(query_s, null)
        if(serial_cur.moveToFirst()){
            serial_cur.moveToFirst()
            s_serial= serial_cur.getString(serial_cur.getColumnIndex(DBHelper.KEY_SERIAL))
            serial_cur.close()
        }
        else serial_cur.close()
        val log_device = DBHelper.KEY_SERIAL
        // The serial is pasted without quotes, so the condition compares the column with a number.
        db.delete(DBHelper.TABLE_DEVICE_LOG, "$log_device=$s_serial", null)
        if (b_rs485){
            delete_all_radio_prefs(s_serial)
            db.delete(DBHelper.TABLE_DEVICE_RADIO_LOG, "$log_device=$s_serial", null)
            db.delete(DBHelper.TABLE_DEVICES_RADIO, "$log_device=$s_serial", null)
        }
        val contentValues = ContentValues()
        contentValues.put(DBHelper.KEY_ALLFINE, 5)
        contentValues.put(DBHelper.KEY_IP, "0.0.0.0")
        contentValues.put(DBHelper.KEY_DATA_W, 0)
        contentValues.put(DBHelper.KEY_MEASURE, 1)
        if (b_rs485) {
            contentValues.put(DBHelper.KEY_MODEL, "rs485")
        } else {
            contentValues.put(DBHelper.KEY_MODEL, "DTV01")
        }
        contentValues.put(DBHelper.KEY_SEND, 1)
        db.update(DBHelper.TABLE_DEVICES, contentValues, DBHelper.KEY_ID + "=" + s_id_now, null)
        val editor_settings_http = appSettings!!.edit()
        // del 0 (reset) sets a new added time and blanks the HTTP settings. Any other value
        // (delete) removes both keys.
        if(del ==0) {
            editor_settings_http.putLong("device_added$s_serial", System.currentTimeMillis()).apply()
            editor_settings_http.putString("settings_http$s_serial", "").apply()
        }
        else{
            editor_settings_http.remove("device_added$s_serial").apply()
            editor_settings_http.remove("settings_http$s_serial").apply()
        }
    }

    // The device dialogs, device data and storage helpers, the ARP and GPS data readers, and the
    // Wi-Fi hotspot address lookup.

    protected fun really_delete_or_clean(s_id_now: String, i_action: Int, b_rs485: Boolean) {
        // set up the dialog
        val builder = AlertDialog.Builder(this)
        // Confirmation dialog. i_action 1 deletes; the message treats any other value as a reset,
        // and ДА acts only on 0 or 1. A reset clears mysettings<id>, the logs and the row values.
        // A delete removes that file, clears the logs, then deletes the devices row. Both buttons
        // recreate the activity.
        val promptView: View =
            LayoutInflater.from(context).inflate(R.layout.really_delete_or_clean, null)
        val dtName = promptView.findViewById<View>(R.id.tv_really) as TextView

        val dbHelper = this.dbHelper!!
        val db = dbHelper.readableDatabase
        val dbcursor = db.rawQuery(
            "SELECT name from devices WHERE _id = ?",
            arrayOf(s_id_now)
        )

        dbcursor.moveToFirst()
        val nameID = dbcursor.getColumnIndex(KEY_NAME)
        // sName can be null, which prints as the word null in the message.
        val sName: String? = dbcursor.getString(nameID)
        dbcursor.close()

        var comment: String="Вы действительно хотите "
        comment += if (i_action == 1) "удалить устройство " else "сбросить настройки устройства "
        comment += sName+" ?"+"\n"+"Данные безвозвратно будут утеряны"

        dtName.text = comment

        builder.setView(promptView)

        // add the buttons
        val acontext = this
        builder.setCancelable(false)
            .setPositiveButton(("ДА")) { dialog: DialogInterface?, id: Int ->
                val s_stg: String = "mysettings" + s_id_now
                // Reset keeps the preferences file and empties it; delete removes the file.
                when (i_action) {
                    0 -> {
                        val sp = acontext.getSharedPreferences(s_stg, MODE_PRIVATE)
                        val editor = sp.edit()
                        editor.clear().apply()
                        acontext.clear_device_log(s_id_now, 0, b_rs485)
                        acontext.reload()
                    }

                    1 -> {
                        deleteSharedPreferences(s_stg)
                        acontext.clear_device_log(s_id_now, 1, b_rs485)
                        acontext.dbHelper!!
                            .writableDatabase
                            .delete(TABLE_DEVICES, "$KEY_ID=?", arrayOf(s_id_now))
                        acontext.reload()
                    }
                }
            }
            .setNegativeButton(("НЕТ")) { dialog: DialogInterface?, id: Int -> acontext.reload() }

        // create and show the alert dialog
        builder.create().show()
    }

    fun really_turn_on(context: Activity) {
        // set up the dialog
        val builder = AlertDialog.Builder(context)
        // Asks whether to open the hotspot settings. ДА calls toHotspotStg and НЕТ does nothing.
        // For the manufacturer whose hotspot state is not checked, the text warns that the user
        // must keep the hotspot on.
        val promptView: View =
            LayoutInflater.from(context).inflate(R.layout.really_delete_or_clean, null)
        val dtName = promptView.findViewById<View>(R.id.tv_really) as TextView
        var comment: String = "Для корректного мониторинга необходимо включить точку доступа, перейти в настройки точки доступа?"
        if (Build.MANUFACTURER.equals("Huawei", ignoreCase = true)) {comment = "На данном устройстве работа системной точки доступа не контролируется. " +
                    "Для корректной работы приложения необходимо следить, чтобы точка доступа на телефоне была включена. " +
                    "\n" + "Перейти в настройки точки доступа?"}

        dtName.text = comment
        builder.setView(promptView)

        // add the buttons
        val acontext = this
        builder.setCancelable(false)
            .setPositiveButton(("ДА")) { dialog: DialogInterface?, id: Int ->
                acontext.toHotspotStg(
                    context
                )
            }
            .setNegativeButton(("НЕТ")) { dialog: DialogInterface?, id: Int -> }

        // create and show the alert dialog
        builder.create().show()
    }

    fun turn_on_off_device(s_id_now: String, i_status: Int) {
        // Switches a device on or off. Off (status not 0) saves the current allfine as
        // i_status_before_0 and writes 0. On (status 0) writes back the saved value, or 5 when
        // none was saved. A device at status 2 that is switched off and on returns to 2.
        val sp_name = "mysettings" + s_id_now
        val sp = getSharedPreferences(sp_name, MODE_PRIVATE)
        var i_allowed = 0
        // i_allowed stays 0 when the device was on, which is the switched-off value.
        if (i_status == 0) {
            i_allowed = sp.getInt("i_status_before_0", 5)
        }
        val dbHelper = this.dbHelper!!
        val db = dbHelper.writableDatabase
        val args = ContentValues()
        args.put(KEY_ALLFINE, i_allowed)
        db.update(TABLE_DEVICES, args, KEY_ID + "=?", arrayOf(s_id_now))

        // The value to restore is saved only when the device is being switched off.
        if (i_status != 0) {
            val editor = sp!!.edit()
            editor.putInt("i_status_before_0", i_status).apply()
        }
        reload()
    }

    fun reload1() {
        // Restarts this screen with a fresh intent and no animation.
        val intent = Intent(this@MainActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()

    }

    fun reload() {
        // Rebuilds the activity, so main_creation reads the changed tables again.
        this.recreate()
    }

    private fun getARPIps(): List<Pair<String, String>> {
        // Runs ip neigh and keeps the IP and MAC pairs from lines that contain lladdr. Duplicates
        // are skipped. Standard output is read in full before the error stream is logged. On any
        // exception the pairs found so far are returned.
        val devices = ArrayList<Pair<String, String>>()
        try {
            val process =
                Runtime.getRuntime().exec("ip neigh")  // read new contents (current arp cache)
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            bufferedReader.forEachLine { line ->
                if (line.indexOf("lladdr") > 0) {
                    val ip: String
                    val mac: String
                    // Splits on single spaces: field 0 is the IP and field 5 the MAC. Runs of
                    // several spaces would shift the fields.
                    val ltft: List<String> = line.split(" ")
                    ip = ltft[0]
                    mac = ltft[5]
                    Log.d("ARP", "$ip  -  $mac")
                    val p = Pair(ip, mac)
                    if (!devices.contains(p)) {
                        devices.add(p)
                        Log.d("ARP2", "ADDED")
                    }
                }
            }

            val bufferedReaderError = BufferedReader(InputStreamReader(process.errorStream))
            bufferedReaderError.forEachLine { line -> Log.d("ARPerror", line) }

            bufferedReader.close()
            bufferedReaderError.close()
            process.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("ARPex", e.toString())
        }
        return devices
    }

    /**
     * Fills device_log with 1000 demo rows for serial, one per minute going back from now.
     * Temperatures run from 10 to 30, humidity 20–80, voltage 3.8–4.2 and RSSI −90 to −60. GPS
     * fields are 0. Both sentserver columns are set to now, so the send tasks treat the rows as
     * already sent.
     */
    private fun fake_data(serial:String)
    {
        // ближайшая по времени запись GPS в пределах time_find_gps, иначе шесть нулей
        fun read_gps_data (i_time:Long,db : SQLiteDatabase) : List<String>
        {


            // Six strings, nearest row first.
            val list : MutableList<String> = mutableListOf()
            var sql : String =""
            sql += "SELECT * from gps_data" +
                    " WHERE time" +
                    " BETWEEN '" + (i_time - time_find_gps) +
                    "' AND '" + (i_time + time_find_gps) +
                    "' ORDER BY ABS(" + i_time + " - time) LIMIT 1"

            val gpscursor = db.rawQuery(sql, null)
            //устанавливаем курсор на первую строку
            var b_gps_find : Boolean = false

            if (gpscursor.moveToFirst())
            {
                val longi = gpscursor.getString(gpscursor.getColumnIndex(KEY_LONGITUDE))
                list.add(longi)
                b_gps_find = true}

            if (b_gps_find)
            {
                val lati = gpscursor.getString(gpscursor.getColumnIndex(KEY_LATITUDE))
                list.add(lati)
                val alti = gpscursor.getString(gpscursor.getColumnIndex(KEY_ALTITUDE))
                list.add(alti)
                val bear = gpscursor.getString(gpscursor.getColumnIndex(KEY_BEARING))
                list.add(bear)
                val speed = gpscursor.getString(gpscursor.getColumnIndex(KEY_SPEED))
                list.add(speed)
                val gpstime = gpscursor.getString(gpscursor.getColumnIndex(KEY_GPSTIME))
                list.add(gpstime)
                gpscursor.close()
            }
            else
            {
                list.add("0")
                list.add("0")
                list.add("0")
                list.add("0")
                list.add("0")
                list.add("0")
                gpscursor.close()
            }

            return list
        }

        val r = Random()

        val dbHelper = this.dbHelper!!
        val db = dbHelper.writableDatabase
        val args = ContentValues()

        var i_now = System.currentTimeMillis()

        for (j in 0 until 1000)
        {
            // Minute steps: j 999 lies 59940000 ms before now. The Int product stays in range.
            var i = i_now - 60*1000*1*j

            val longi = 0

            read_gps_data(i,db)

            var lati = 0

            var alt = 0

            args.put(KEY_SERIAL, serial)
            args.put(KEY_TIME, i)
            val Tmp = 10 + 20*r.nextFloat()
            // One decimal: 23.456 becomes 234.56, rounds to 235 and is divided back to 23.5.
            args.put(KEY_TEMPERATURE, (Tmp*10.0).roundToInt()/10.0)
            val Humi = (20..80).random()
            args.put(KEY_HUMIDITY, Humi)
            // The float factor keeps the value below 4.2 before rounding.
            val Ipm = 3.8f+0.39999986f*r.nextFloat()
            args.put(KEY_VOLTAGE,(Ipm*10.0).roundToInt()/10.0)
            val RSSI = (-90..-60).random()
            args.put(KEY_RSSI, RSSI)
            // Marked as sent at the current time, so existsdatatosend finds none of these rows.
            args.put(KEY_SENTSERVER, i_now)
            args.put(KEY_SENTSERVER2, i_now)


            args.put(KEY_LONGITUDE,longi)
            args.put(KEY_LATITUDE,lati)
            args.put(KEY_ALTITUDE,alt)
            args.put(KEY_BEARING,0)
            args.put(KEY_SPEED,0)
            args.put(KEY_GPSTIME,0)



            db.insert(TABLE_DEVICE_LOG,null,args)

        }}


    //    перезапуск сервиса, если он запущен
    fun restartService() {
        // Only a running service is restarted: stop, then start again (a foreground start on
        // 8.0+), and serv_start_manualy is set.
        if (isMyServiceRunning(main_Service::class.java)) {
            val intent = Intent(this,main_Service::class.java)
            val editor = appSettings!!.edit()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                stopService(intent)
                startForegroundService(intent)
                editor.putBoolean("serv_start_manualy",true).apply()
            }
            else
            {
                stopService(intent)
                startService(intent)
                editor.putBoolean("serv_start_manualy",true).apply()
            }
        }
    }


    fun getWifiApIpAddress(i:Int): String {

        // Builds a device address on the hotspot's subnet. It takes the first non-loopback IPv4
        // address of an interface whose name contains ap and replaces the last part with 10
        // followed by i, so a.b.c.1 with i 3 becomes a.b.c.103. Without such an interface a fixed
        // prefix is used.
        var end = "10" + i
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf: NetworkInterface = en.nextElement()
                if (intf.getName().contains("ap")) {
                    val enumIpAddr: Enumeration<InetAddress> = intf.getInetAddresses()
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress: InetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress() && inetAddress.address.size == 4) {
                            val sAddress = inetAddress.getHostAddress()

                            val startIP = sAddress.substringBeforeLast(".");

                            // Only the first matching address is used.
                            return startIP + "." + end
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
        }
        return "192.168.0." + end
    }


    inner class MyTimerTask : TimerTask() {
        /**
         * Timer task that refreshes the debug texts with renew; it runs on the Timer's thread.
         */
        override fun run() {

            renew()
        }
    }

}
