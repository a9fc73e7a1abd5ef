/*
 * Shows the live state of one data logger, or of one radio sensor attached to it, as two large
 * temperature and humidity readouts above a label/value table. The values come from the SQLite
 * tables behind DBHelper and from per-device SharedPreferences. onCreate reads the intent extras,
 * opens the preferences and database, registers two local broadcast receivers keyed by the logger
 * serial and builds the table. Each broadcast rebuilds it through make_table or make_table_radio,
 * which refill the shared ar1/ar2 lists and the reused readouts. Buttons and the drawer lead to
 * settings, alert limits and an archive range dialog.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class device_main : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * True when the screen shows a radio sensor of a logger rather than the logger itself; it is
     * set only from the "device_is_radio" extra in onCreate and selects make_table_radio over
     * make_table everywhere, including in both receivers.
     */
    var device_is_radio = false
    /**
     * Row id of the logger in the devices table, taken from the "id" extra; it also names the
     * preferences file "mysettings" + id, so it must be read before mSettings is opened.
     */
    var s_id: String? = null
    /**
     * Copied from the devices row; a value above zero gives the plain name as title, otherwise the
     * name gets the disabled suffix, both in onCreate and in MyReceiverData.
     */
    var all_fine: Int? = null
    /**
     * Compared with the text typed in enter_password; onCreate replaces this initial value before
     * any button can be pressed.
     */
    var pass_settings = "1"

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST = 1        //  разрешение на запрет блокировки экрана

    /**
     * Both receivers are inner classes so they can call this activity's table builders; they are
     * registered in onCreate and unregistered in onDestroy.
     */
    val receive_data = MyReceiverData()
    val receive_data_200 = MyReceiverData_200()
    /**
     * Text size in dip of both readouts.
     */
    val size = 60.0f
    /**
     * Only a false value would use the branch that puts both readouts side by side in one
     * TableRow.
     */
    val strings2 = true      // true - температура и влажность отображаются колонкой, false - в строчку
    var limits_clicked = false
    var enable_alert = false
    /**
     * Sentinels: -255 means a temperature limit is not set and -1 that a humidity limit is not
     * set; make_table and make_table_radio reload all four from preferences on every rebuild.
     */
    var low_tempr_alert = -255.0f     //   настройки оповещений в Preferences
    var hi_tempr_alert = -255.0f
    var low_humid_alert = -1.0f
    var hi_humid_alert = -1.0f
    /**
     * Reference to the activity itself, used for intents, dialogs and toasts built inside
     * listeners and lambdas.
     */
    val context: Context = this
    /**
     * Time in ms of the last back press, used by onBackPressed for the two-press exit.
     */
    private var back_pressed: Long = 0
    lateinit var tv_temperature: TextView
    lateinit var tv_humidity: TextView
    /**
     * Captured in onCreate from a fresh TextView before any colour is applied, so each rebuild can
     * first restore the theme colour.
     */
    lateinit var tv_default_colors: ColorStateList
    /**
     * Set by make_table when the last synchronisation is older than twice the transmission
     * interval; it blanks RSSI, voltage and the readouts, and add_row paints the synchronisation
     * row red while it holds.
     */
    var alert_connection = false
    var s_name: String? = null
    var s_serial: String? = null
    /**
     * Fields ending in _r describe the radio sensor; s_serial_r comes from the "serial_r" extra
     * and, together with the logger's s_serial, selects the sensor's rows in devices_radio and
     * device_radio_log.
     */
    var s_name_r: String? = null
    var all_fine_r: Int? = null
    var s_serial_r: String? = ""
    var dbHelper: DBHelper? = null
    /**
     * Holds the two readouts followed by one row per ar1 entry; both builders empty it first.
     */
    var table_device: TableLayout? = null
    var navView: NavigationView? = null

    var b_settings: ImageButton? = null
    var b_archive: ImageButton? = null
    var b_limits: ImageButton? = null

    var toolbar: Toolbar? = null

    /**
     * Reopened from RADIO_PREF on each make_table_radio call; only that builder reads it.
     */
    private lateinit var rSettings: SharedPreferences
    private lateinit var mSettings: SharedPreferences  //   настройки и комментарий прибора
    /**
     * App-wide preferences: only_one_device changes start-up and back behaviour, and the service
     * toggle writes serv_start_manualy here.
     */
    private lateinit var appSettings: SharedPreferences

    /**
     * Name of the preferences file holding the radio sensor's alert settings; it comes from the
     * "file_sett_name" extra and is handed on to device_settings.
     */
    var RADIO_PREF: String? = ""                 // временный preference для радио

    val APP_SETTINGS = "app_settings"           //  настройки

    /**
     * Parallel lists: ar1 holds the labels and ar2 the values at the same index. The table loop
     * walks ar1's size and reads ar2 by the same index, so every add to one must be matched by an
     * add to the other.
     */
    val ar1 = ArrayList<String>()             // массивы строк для заполнения таблицы
    val ar2 = ArrayList<String?>()

    /**
     * Rebuilds the logger view: it reads the devices row for s_id and the newest device_log row
     * for its serial, loads the alert settings from mSettings, decides whether the link is stale,
     * colours and fills the readouts and then appends one add_row per label/value pair. It expects
     * the devices row to exist, since the result of the first moveToFirst is not checked before
     * the columns are read.
     */
    private  fun make_table() {
        // Removing all views also detaches the reused readouts from the table, so they can be
        // added again further down; adding a view that still has a parent throws.
        table_device?.removeAllViews()

        ar1.clear()
        ar2.clear()

        var data = dbHelper!!.readableDatabase
        var query = "SELECT * from devices WHERE _id = ?"
        var cursor: Cursor = data.rawQuery(query, arrayOf(s_id.toString()))       // Заполнение board

        cursor.moveToFirst()
        s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        var model: String? = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
        var ip: String? = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_IP))
        // measure_time is the collection interval in minutes and send_time a multiplier of it, as
        // the rows below show measure_time and measure_time * send_time as minutes.
        val measure_time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_MEASURE))
        val send_time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SEND))
        s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))

        cursor.close()

        // Заполнение board
        query = "SELECT rssi, voltage, temperature, humidity, time from device_log WHERE serial = ?" +
                " ORDER BY time DESC LIMIT 1"
        // Only the newest log row is fetched; when the serial has no log rows every reading stays
        // null and is shown as "--".
        cursor = data.rawQuery(query, arrayOf(s_serial.toString()))

        var rssi: Int? = null
        var voltage: Float? = null
        var voltage_str: String? = null
        var temperature_str_def: String? = null
        var temperature_str: String? = null
        var temperature: Float? = null
        var humidity_str: String? = null
        var humidity: Float? = null
        var time = 0L

        if (cursor.moveToFirst()) {
            rssi = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_RSSI))
            temperature = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE))
            humidity = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_HUMIDITY))
            time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_TIME))
            voltage = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_VOLTAGE))

            // -127 is the value treated as a sensor break: the text becomes the break word, and
            // the readout is painted red after its text is set.
            if (temperature == -127.0f) {
                temperature_str_def = "Обрыв"
                temperature_str = "Обрыв"
            } else {
                // DecimalFormat follows the default locale, so a comma separator such as "21,5" is
                // turned into "21.5".
                temperature_str_def = java.text.DecimalFormat("#0.0").format(temperature)
                temperature_str = temperature_str_def.replace(",", ".")
            }
            // Humidity is shown truncated to a whole number, so 45.8 becomes "45".
            if (humidity != -127.0f) humidity_str =
                humidity.toInt().toString() else humidity_str = "Обрыв"
            voltage_str = java.text.DecimalFormat("#0.0").format(voltage)
            voltage_str = voltage_str.replace(",", ".")
        }
        cursor.close()

        // Defaults match the sentinels, so a device whose settings were never saved shows no
        // limits and uses normal colouring only if alerts are enabled.
        enable_alert = mSettings.getBoolean("enable_alerts", false)
        low_tempr_alert = mSettings.getFloat("low_tempr_alert", -255f)
        hi_tempr_alert = mSettings.getFloat("hi_tempr_alert", -255f)
        low_humid_alert = mSettings.getFloat("low_humid_alert", -1f)
        hi_humid_alert = mSettings.getFloat("hi_humid_alert", -1f)
        val comment = mSettings.getString("comment", "")
        // Time in ms of the last synchronisation; 0 means none was recorded, and alert_connection
        // then keeps whatever value it already had.
        val long_200 = mSettings.getLong("200_last_long", 0)
        val cur_time = System.currentTimeMillis()

        // The link counts as stale after more than two transmission intervals: with measure_time 5
        // and send_time 3 the limit is 5 * 3 * 60 * 1000 * 2 = 1,800,000 ms, i.e. 30 minutes after
        // the last sync. The product is a Long because both interval factors are Longs.
        if (long_200 != 0L) alert_connection =
            cur_time > long_200 + (send_time * measure_time * 60 * 1000 * 2)

        // One dip in whole pixels, truncated: a density of 2.625 gives k = 2. It scales the
        // margins of the side-by-side layout.
        val k = (1 * applicationContext.resources.displayMetrics.density).toInt()

        // The comment row comes first and only when the stored text is non-blank.
        if (!comment.isNullOrBlank()) {
            ar1.add("Комментарий:")
            ar2.add(comment)
        }

        ar1.add("Синхронизировано:")
        ar2.add(mSettings.getString("200_last", "--"))

        ar1.add("Серийный номер:")
        ar2.add(s_serial)

        ar1.add("Версия прошивки:")
        ar2.add(mSettings.getString("device_firmware", "--"))

        ar1.add("RSSI:")
        // A missing reading and a stale link both show "--", and the unit is appended either way,
        // giving "-- dB".
        ar2.add((if (rssi == null) "--" else if (alert_connection) "--" else rssi.toString()) + " dB")

        ar1.add("АКБ:")
        ar2.add((if (voltage == null) "--" else if (alert_connection) "--" else voltage_str.toString()) + "  V")

        ar1.add("Последнее измерение:")
        // getDate type 2 gives "yyyy-MM-dd HH:mm:ss"; a time of 0 means no log row was found.
        ar2.add(if (time != 0L) getDate(time, 2) else "--")

        ar1.add("Интервал сбора данных:")
        ar2.add(measure_time.toString() + " мин.")

        ar1.add("Интервал передачи данных:")
        // Transmission interval is the collection interval times send_time, e.g. 5 * 3 = 15 min.
        ar2.add((measure_time * send_time).toString() + " мин.")

        ar1.add("Количество записей:")
        // s_serial was read from the devices row above, so it is non-null when that row has a
        // serial.
        ar2.add(get_count(s_serial!!))

        ar1.add("IP адрес:")
        // Falls back to "--" when the column is null; add_row turns web addresses in this row's
        // value into links because the label contains "IP".
        ar2.add(ip ?: "--")

        // The reused views go back to their default colour first, so a break's red or an
        // earlier alert colour doesn't stay on a later normal reading.
        tv_temperature.setTextColor(tv_default_colors)
        tv_humidity.setTextColor(tv_default_colors)
        if (enable_alert) {
            //  добавляем в массив строки с пороговыми значениями оповещений
            if (temperature != null) {
                // Colour choice order: below the low limit, then above a set high limit, else
                // normal. An unset low limit of -255 is below any real reading and never matches,
                // while an unset high limit is skipped explicitly. A break value of -127 can fall
                // below a set low limit, but it is repainted red once the text is set.
                if (temperature < low_tempr_alert) tv_temperature.setTextColor(
                    low_color
                )
                else if (hi_tempr_alert != -255f && temperature > hi_tempr_alert) tv_temperature.setTextColor(
                    hi_color
                )
                else tv_temperature.setTextColor(norma_color)
            }

            // Limit rows are listed only while alerts are enabled; "%.1f" uses the default locale,
            // so these values may show a comma where the readouts show a point.
            ar1.add("Нижний порог температуры:")
            ar2.add(
                if (low_tempr_alert == -255f) "--" else String.format("%.1f", low_tempr_alert) + " °C"
            )

            ar1.add("Верхний порог температуры:")
            ar2.add(
                if (hi_tempr_alert == -255f) "--" else String.format("%.1f", hi_tempr_alert) + " °C"
            )
        }
        // "--" appears both when there is no log row and when the link is stale.
        tv_temperature.setText(
            (if (temperature == null) "--" else if (alert_connection) "--" else temperature_str) + " °C"
        )
        // Runs after the alert colouring, so a break always ends up red whatever the limits say.
        if (temperature == -127.0f) tv_temperature.setTextColor(Color.RED)

        if (enable_alert) {
            if (humidity != null) {
                // Same order as for temperature; with limits 30 and 70 a reading of 75 gets
                // hi_color. The unset low limit -1 only catches the break value -127, which is
                // repainted red below anyway.
                if (humidity < low_humid_alert) tv_humidity.setTextColor(low_color)
                else if (hi_humid_alert != -1f && humidity > hi_humid_alert) tv_humidity.setTextColor(hi_color)
                else tv_humidity.setTextColor(norma_color)
            }
            // Humidity limit rows are left out for the DS18B20 model, whose humidity readout is
            // also hidden.
            if (model != "DS18B20") {
                ar1.add("Нижний порог влажности:")
                ar2.add(
                    if (low_humid_alert == -1f) "--" else low_humid_alert.toInt().toString() + " %RH"
                )

                ar1.add("Верхний порог влажности:")
                ar2.add(
                    if (hi_humid_alert == -1f) "--" else hi_humid_alert.toInt().toString() + " %RH"
                )
            }
            // Delay and repeat are stored as whole minutes and show 0 when never set.
            ar1.add("Отсрочка оповещений:")
            ar2.add(mSettings.getInt("alert_delay", 0).toString() + " мин.")

            ar1.add("Повтор оповещений:")
            ar2.add(mSettings.getInt("alert_repeat", 0).toString() + " мин.")
        }
        tv_humidity.setText(
            (if (humidity == null) "--" else if (alert_connection) "--" else humidity_str) + " %RH"
        )
        if (humidity == -127.0f) {
            tv_humidity.setTextColor(Color.RED)
        }
        // Only this exact model string hides humidity here; the radio builder also hides it for
        // "DTS".
        if (model == "DS18B20") {
            tv_humidity.visibility = View.GONE
        }
        tv_humidity.gravity = Gravity.CENTER

        // With strings2 true the readouts are added directly to the table, temperature above
        // humidity, each centred.
        if (!strings2) {
            // два TextView в строчку, иначе - друг под другом
            val row = TableRow(this)
            val params_tab_cols = TableRow.LayoutParams()

            params_tab_cols.setMargins(k * 10, k * 60, k * 10, k * 0)
            row.addView(tv_temperature, params_tab_cols)
            row.addView(tv_humidity, params_tab_cols)

            table_device!!.addView(row)
        } else {
            table_device!!.addView(tv_temperature)
            table_device!!.addView(tv_humidity)
        }

        // Each label/value pair becomes one row below the readouts, in the order the pairs were
        // added.
        val n = ar1.size
        for (i in 0 until n) {
            table_device!!.addView(add_row(ar1[i], ar2[i]))
        }
    }

    /**
     * Rebuilds the view for one radio sensor: its devices_radio row is picked by both s_serial_r
     * and the logger serial s_serial, its newest reading comes from device_radio_log and its alert
     * limits from the preferences file named by RADIO_PREF. Unlike make_table it sets the title
     * itself, shows the averaged collection interval instead of a stored one, and treats both -127
     * and -10000 as a missing value. It needs s_serial, which onCreate reads before the first
     * call.
     */
    private fun make_table_radio() {

        table_device?.removeAllViews()

        ar1.clear()
        ar2.clear()

        var data = dbHelper!!.readableDatabase
        var query = "SELECT * from devices_radio WHERE serial_radio = ? AND serial = ?"
        var cursor: Cursor = data.rawQuery(query, arrayOf(s_serial_r.toString(), s_serial.toString()))       // Заполнение board

        cursor.moveToFirst()
        s_name_r = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        all_fine_r = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
        val device_model: String? = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
        // Both models count as temperature-only: the humidity readout is hidden and no humidity
        // limit rows are added.
        val device_ds18b20 = device_model == "DS18B20" || device_model == "DTS"

        cursor.close()

        // A positive all-fine flag gives the plain sensor name as title, otherwise the disabled
        // suffix is appended.
        if (all_fine_r!! > 0) setTitle(s_name_r) else setTitle("$s_name_r отключен")

        // Заполнение board
        query = "SELECT rssi, voltage, temperature, humidity, time from device_radio_log WHERE serial = ?" +
                " and serial_radio = ? ORDER BY time DESC LIMIT 1"
        // Newest reading of this sensor only; with no rows all readings stay null and show "--".
        cursor = data.rawQuery(query, arrayOf(s_serial.toString(), s_serial_r.toString()))

        var rssi: Int? = null
        var voltage: Float? = null
        var voltage_str: String? = null
        var temperature_str: String? = null
        var temperature: Float? = null
        var humidity_str: String? = null
        var humidity: Float? = null
        var time = 0L

        if (cursor.moveToFirst()) {
            rssi = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_RSSI))
            temperature = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE))
            humidity = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_HUMIDITY))
            time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_TIME))
            voltage = cursor.getFloat(cursor.getColumnIndex(DBHelper.KEY_VOLTAGE))

            // Either marker value shows four dashes and later turns the readout red; a stored
            // -10000.0 gives "----".
            temperature_str = if (temperature == -127.0f || temperature == -10000.0f) "----" else {
                java.text.DecimalFormat("#0.0").format(temperature)
            }
            // Replacing the comma only changes a formatted number; the dashes pass through
            // unchanged.
            temperature_str = temperature_str.replace(",", ".")

            humidity_str = if (humidity == -127.0f || humidity == -10000.0f) "----"
                else humidity.toInt().toString()

            voltage_str = java.text.DecimalFormat("#0.0").format(voltage)
            voltage_str = voltage_str.replace(",", ".")
        }
        cursor.close()

        // Reopened on every rebuild, so limits changed in device_settings are picked up at the
        // next broadcast.
        rSettings = getSharedPreferences(RADIO_PREF, 0)
        enable_alert = rSettings.getBoolean("enable_alerts", false)
        low_tempr_alert = rSettings.getFloat("low_tempr_alert", -255f)
        hi_tempr_alert = rSettings.getFloat("hi_tempr_alert", -255f)
        low_humid_alert = rSettings.getFloat("low_humid_alert", -1f)
        hi_humid_alert = rSettings.getFloat("hi_humid_alert", -1f)

        val k = (1 * applicationContext.resources.displayMetrics.density).toInt()

        //    ar1  и ar2 Поля для заполнения таблицы

        ar1.add("Серийный номер:")
        ar2.add(s_serial_r)

        ar1.add("RSSI:")
        // Unlike make_table, RSSI and voltage here depend only on whether a reading exists.
        ar2.add((if (rssi == null ) "--" else rssi.toString()) + " dB")

        ar1.add("АКБ:")
        ar2.add((if (voltage == null) "--" else voltage_str.toString()) + "  V")

        ar1.add("Данные получены:")
        ar2.add(if (time != 0L) getDate(time, 2) else "--")

        ar1.add("Интервал сбора данных:")
        // Average spacing between stored readings from get_measure_time, in whole minutes.
        ar2.add(get_measure_time() + " мин.")

        ar1.add("Количество записей:")
        ar2.add(get_count_r())

        // The reused views go back to their default colour first, so a break's red or an
        // earlier alert colour doesn't stay on a later normal reading.
        tv_temperature.setTextColor(tv_default_colors)
        tv_humidity.setTextColor(tv_default_colors)
        if (enable_alert) {
            //  добавляем в массив строки с пороговыми значениями оповещений
            if (temperature != null) {
                // Same colour rules and sentinels as in make_table.
                if (temperature < low_tempr_alert) tv_temperature.setTextColor(low_color)
                else if (hi_tempr_alert != -255f && temperature > hi_tempr_alert) tv_temperature.setTextColor(hi_color)
                else tv_temperature.setTextColor(norma_color)
            }

            ar1.add("Нижний порог температуры:")
            ar2.add(
                if (low_tempr_alert == -255f) "--" else String.format("%.1f", low_tempr_alert) + " °C"
            )

            ar1.add("Верхний порог температуры:")
            ar2.add(
                if (hi_tempr_alert == -255f) "--" else String.format("%.1f", hi_tempr_alert) + " °C"
            )
        }
        tv_temperature.setText(
            (if (temperature == null) "--" else if (alert_connection) "--" else temperature_str) + " °C"
        )
        // Runs after the alert colouring so either marker value always ends up red.
        if (temperature == -127.0f || temperature == -10000.0f) {
            tv_temperature.setTextColor(Color.RED)
        }

        if (enable_alert) {
            if (humidity != null) {
                if (humidity < low_humid_alert) tv_humidity.setTextColor(low_color)
                else if (hi_humid_alert != -1f && humidity > hi_humid_alert) tv_humidity.setTextColor(hi_color)
                else tv_humidity.setTextColor(norma_color)
            }
            // Humidity limit rows only for sensors that report humidity.
            if (!device_ds18b20) {
                ar1.add("Нижний порог влажности:")
                ar2.add(
                    if (low_humid_alert == -1f) "--" else low_humid_alert.toInt().toString() + " %RH"
                )

                ar1.add("Верхний порог влажности:")
                ar2.add(
                    if (hi_humid_alert == -1f) "--" else hi_humid_alert.toInt().toString() + " %RH"
                )
            }
        }
        tv_humidity.setText(
            (if (humidity == null) "--" else if (alert_connection) "--" else humidity_str) + " %RH"
        )
        if (humidity == -127.0f || humidity == -10000.0f) tv_humidity.setTextColor(Color.RED)
        // Hidden after its text and colour are set, so the view stays configured if a later model
        // change shows it again.
        if (device_ds18b20) tv_humidity.visibility = View.GONE

        tv_humidity.gravity = Gravity.CENTER

        if (!strings2) {      // два TextView в строчку, иначе - друг под другом
            val row = TableRow(this)
            val params_tab_cols = TableRow.LayoutParams()

            params_tab_cols.setMargins(k * 10, k * 60, k * 10, k * 0)
            row.addView(tv_temperature, params_tab_cols)
            row.addView(tv_humidity, params_tab_cols)

            table_device!!.addView(row)
        } else {
            table_device!!.addView(tv_temperature)
            table_device!!.addView(tv_humidity)
        }

        val n = ar1.size
        for (i in 0 until n) {
            table_device!!.addView(add_row(ar1[i], ar2[i]))
        }
    }

    /**
     * Counts the device_log rows of the given serial and returns the number as text. COUNT(*)
     * yields one row even when nothing matches, so an unknown serial gives "0".
     */
    fun get_count(s_serial: String) : String {
        val db = dbHelper!!.readableDatabase
        val query = "SELECT COUNT(*) FROM device_log WHERE serial = ?"

        val cursor = db.rawQuery(query, arrayOf(s_serial))
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            val string = cursor.getInt(0).toString()
            cursor.close()
            return string
        }

        cursor.close()
        return "--"
    }

    /**
     * Same count for the current radio sensor, keyed by both the logger serial and s_serial_r.
     */
    fun get_count_r() : String {
        val db = dbHelper!!.readableDatabase
        val query = "SELECT COUNT(*) FROM device_radio_log WHERE serial = ? AND serial_radio = ?"

        val cursor = db.rawQuery(query, arrayOf(s_serial.toString(), s_serial_r.toString()))
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            val string = cursor.getInt(0).toString()
            cursor.close()
            return string
        }

        cursor.close()
        return "--"
    }

    /**
     * Estimates the collection interval as the mean gap between consecutive reading times, in
     * whole minutes. Times 0, 600,000 and 1,200,000 ms give gaps summing to 1,200,000 over 2 gaps,
     * so 600,000 ms, which is 10. No reading or a single reading gives "--", and integer division
     * truncates, so a mean of 90,000 ms shows 1.
     */
    fun get_measure_time() : String {
        val list_times = ArrayList<Long>()
        val db = dbHelper!!.readableDatabase
        val query = "SELECT time FROM device_radio_log WHERE serial = ? AND serial_radio = ?" +
                " ORDER BY time ASC"

        val cursor = db.rawQuery(query, arrayOf(s_serial.toString(), s_serial_r.toString()))
        if (cursor.moveToFirst()) {
            do { list_times.add(cursor.getLong(0))} while (cursor.moveToNext())
            cursor.close()

            if (list_times.size == 1) return "--"

            var i = 0
            var sum_time = 0L
            // Because rows are sorted ascending, the summed differences equal the last time minus
            // the first.
            while (i < list_times.size-1) {
                sum_time += (list_times[i+1] - list_times[i])
                i++
            }

            return ((sum_time / (list_times.size - 1)) / (60 * 1000)).toString()
        }

        cursor.close()
        return "--"
    }

    /**
     * Receives the outcome of the request made in permissions(); the screen is kept on only when
     * the first result was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // если пользователь дал разрешение
        if (requestCode == MY_PERMISSIONS_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Keeps the screen on while this activity is shown: if WAKE_LOCK is already granted the window
     * flag is set at once, otherwise the permission is requested and onRequestPermissionsResult
     * sets the flag.
     */
    fun permissions() {
        // проверяем доступность разрешения
        val permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WAKE_LOCK)

        // разрешение получено
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            // запрет на блокировку включен
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // запрашиваем разрешение
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WAKE_LOCK),
                    MY_PERMISSIONS_REQUEST)
        }
    }

    /**
     * The order of setup matters: the extras give s_id and the radio fields before mSettings is
     * named after s_id, dbHelper exists before any query, s_serial is read from the devices row
     * before the receivers are registered under it, and the readouts and tv_default_colors exist
     * before the first table build.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        permissions()

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        pass_settings = "12345678"

        // Strip holding the settings, limits and archive buttons; shown here and rebuilt for radio
        // mode below.
        val ll_buttons_cm = findViewById<LinearLayout>(R.id.ll_buttons_cm)
        ll_buttons_cm.visibility = View.VISIBLE
        table_device = findViewById(R.id.tableLayout)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.visibility = View.GONE

        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        // When only_one_device is set, start_service receives the current service state, and
        // onBackPressed asks for a second press before leaving.
        val only_one = appSettings.getBoolean("only_one_device", false)

        b_settings = findViewById(R.id.device_settings)
        b_limits = findViewById(R.id.device_notif)
        b_archive = findViewById(R.id.device_archive)

        val main_activity = MainActivity()

        val serviceRunning = isMyServiceRunning(main_Service::class.java)

        if (only_one) main_activity.start_service(this, serviceRunning)

        // A gray toolbar marks that the background service is not running when the screen opens.
        if (!serviceRunning) toolbar!!.setBackgroundColor(Color.GRAY)

        val handler_toolbar = Handler()
        main_activity.swipe_reload(this, handler_toolbar, toolbar!!, appSettings)

        val v = intent.extras     // id
        if (v != null) {
            // Without extras device_is_radio stays false and s_id stays null.
            device_is_radio = v.getBoolean("device_is_radio")
            s_id = v.getString("id")

            if (device_is_radio) {      // прибор радиодатчиков rs485
                RADIO_PREF = v.getString("file_sett_name")
                s_serial_r = v.getString("serial_r")
            }
        }

        // In radio mode the toolbar gets an up arrow handled in onOptionsItemSelected, the archive
        // button is hidden and the strip is cleared and refilled with the limits button alone,
        // using 20 dp margins on three sides.
        if (device_is_radio) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)

            b_archive!!.visibility = View.GONE
            ll_buttons_cm.removeAllViews()
            val params = TableRow.LayoutParams()
            val k = (1 * applicationContext.resources.displayMetrics.density).toInt()
            params.setMargins(k * 20, k * 20, k * 20, k * 0)
            ll_buttons_cm.addView(b_limits, params)
            ll_buttons_cm.visibility = View.VISIBLE
        } else {
            // допиливаем navigation view

            val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
            // Logger mode gets the navigation drawer, whose items are handled by
            // onNavigationItemSelected.
            navView = findViewById(R.id.nav_view)

            val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            drawer.addDrawerListener(toggle)
            toggle.syncState()
            navView!!.setNavigationItemSelectedListener(this)
            main_activity.menuItembyServiceStatus(this,  isMyServiceRunning(main_Service::class.java))
        }

        // One listener serves all three buttons and switches on the clicked view's id.
        val choose_button: View.OnClickListener = View.OnClickListener { v ->
            when (v.id) {
                R.id.device_settings -> enter_password()

                // Opens device_settings in limits-only mode with the extras needed for both kinds
                // of device, then finishes this screen so it leaves the back stack.
                R.id.device_notif -> {
                    // Перемещение на наст.
                    val intent = Intent(context, device_settings::class.java)
                    intent.putExtra("id", s_id)
                    intent.putExtra("file_sett_name", RADIO_PREF)  //  вот для радио
                    intent.putExtra("device_is_radio", device_is_radio)
                    intent.putExtra("serial_r", s_serial_r)           //  для радио параметр только наст-к serial_r
                    intent.putExtra("only_limits", true)             // направление в настройки порогов оповещений
                    intent.putExtra("limits_from_main", false)
                    startActivity(intent)
                    finish()
                }

                R.id.device_archive -> {
                    // Reached only in logger mode, since the archive button is hidden for radio
                    // sensors; the non-null assertions rely on onCreate having read the devices
                    // row.
                    archive_dailog_new(this, s_serial!!, s_id!!, s_name!!, false)
                }
            }
        }

        b_settings!!.setOnClickListener(choose_button)
        b_archive!!.setOnClickListener(choose_button)
        b_limits!!.setOnClickListener(choose_button)

        // The readouts are created in code once and reused by every rebuild, which moves them back
        // into the emptied table.
        tv_temperature = TextView(context)
        tv_humidity = TextView(context)
        // Read before any setTextColor call, so it holds the theme's default colours.
        tv_default_colors = tv_temperature.textColors

        tv_temperature.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
        tv_temperature.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        tv_temperature.gravity = Gravity.CENTER

        tv_humidity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
        tv_humidity.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        tv_humidity.gravity = Gravity.CENTER

        // Работаем с базой данных

        mSettings = this.getSharedPreferences("mysettings$s_id", Context.MODE_PRIVATE)
        // mSettings, opened just above, is a separate preferences file per logger id; the helper
        // is created before the devices row is read.
        dbHelper = DBHelper(this.context)

        // The logger's row is read here for the title and the receiver filters; make_table reads
        // it again on each rebuild.
        var data = dbHelper!!.readableDatabase
        val query = "SELECT * from devices WHERE _id = ?"
        val cursor: Cursor = data.rawQuery(query, arrayOf(s_id.toString()))
        cursor.moveToFirst()
        s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        all_fine = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
        s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
        var model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
        val measure_time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_MEASURE))
        val send_time = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SEND))
        cursor.close()

        // In radio mode the title is set by make_table_radio instead.
        if (!device_is_radio) {
            if (all_fine!! > 0) setTitle(s_name) else setTitle("$s_name отключен")
        }

        // The action string is the logger serial itself: data broadcasts arrive on s_serial and
        // sync-time broadcasts on s_serial + "time", and both receivers rebuild the table.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receive_data, IntentFilter(s_serial))

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receive_data_200, IntentFilter(s_serial + "time"))

        // First build of the table, after every field it reads has been set.
        if (device_is_radio) {make_table_radio()} else  {make_table()}
    }

    /**
     * Full display width in pixels, used by add_row to size the two columns.
     */
    private fun getDisplayWidth(): Int {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Formats epoch ms in the default time zone and locale: type 0 gives the date only, 1 the time
     * only, 2 date then time, and any other value time then date separated by three spaces.
     */
    private fun getDate(milliSeconds: Long, type: Int): String {
        val timeZone = Calendar.getInstance().timeZone
        val formatter = SimpleDateFormat(when (type) {
                    0 -> "yyyy-MM-dd"
                    1 -> "HH:mm:ss"
                    2 -> "yyyy-MM-dd HH:mm:ss"
                    else -> "HH:mm:ss   yyyy-MM-dd"
                }, Locale.getDefault())
        formatter.timeZone = timeZone
        return formatter.format(Date(milliSeconds))
    }

    /**
     * Parses "yyyy-MM-dd HH:mm" when pattern is above 0 and "yyyy-MM-dd" otherwise, in the default
     * time zone. On a ParseException it prints the trace and returns 0, so a malformed field
     * becomes the epoch start.
     */
    private fun getMillis(givenDateString: String, pattern: Int): Long {
        val timeZone = Calendar.getInstance().timeZone
        val sdf = if (pattern > 0) SimpleDateFormat("yyyy-MM-dd HH:mm")
        else SimpleDateFormat("yyyy-MM-dd")
        sdf.timeZone = timeZone
        try {
            val mDate = sdf.parse(givenDateString)
            return mDate!!.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    /**
     * Only the up arrow in radio mode is acted on: it returns to device_main_radio for the same
     * logger with a reverse slide and finishes this screen. Every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id =  item.itemId

        //noinspection SimplifiableIfStatement
        if (device_is_radio && id == android.R.id.home) {
                val intent = Intent(context, device_main_radio::class.java)
                intent.putExtra("id", s_id)
                intent.putExtra("serial", s_serial)
                startActivity(intent)
                overridePendingTransition(R.anim.right_out, R.anim.left_in)
                finish()
        }
        return true
    }

    /**
     * Backup, main settings and about pass "from_activity" = "device" with s_id and finish this
     * screen, while nav_share and nav_send open their screens on top of it. The drawer is closed
     * after every item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        when (id) {
            R.id.nav_backup ->
            {
                val intent = Intent(this, export_import::class.java)
                intent.putExtra("from_activity", "device")
                intent.putExtra("id", s_id)
                startActivity(intent)
                finish()
            }
            R.id.nav_main_settings ->
            {
                // Перемещение на настройки
                val intent = Intent(this, main_settings::class.java)
                intent.putExtra("from_activity", "device")
                intent.putExtra("id", s_id)
                startActivity(intent)
                finish()
            }

            R.id.nav_share -> startActivity(Intent(this, temp_gps_activity::class.java))
            R.id.nav_send -> startActivity(Intent(context, archive_table_activity::class.java))

            // Toggles the background service and records a manual-start flag in app_settings. When
            // devices_exist reports false, the service is stopped, the flag cleared and a toast
            // says that one enabled device is needed. When isWiFiOn reports false, really_turn_on
            // is called instead of starting.
            R.id.nav_start_service -> {

                val ctx: Context = this
                val intentMyIntentService = Intent(ctx, main_Service::class.java)
                val ed_app = appSettings.edit()
                // A service that is not running means this tap starts it; a running one is
                // stopped.
                val start = !isMyServiceRunning(main_Service::class.java)
                val main_activity = MainActivity()

                if (start) {
                    val devices_are_exist = main_activity.devices_exist(ctx)
                    if (!devices_are_exist) {
                        stopService(intentMyIntentService)
                        ed_app.putBoolean("serv_start_manualy", false).apply()
                        Toast.makeText(applicationContext,
                            "Для работы службы необходмо хотя бы одно включенное устройство",
                            Toast.LENGTH_SHORT).show()
                    } else
                        if (!main_activity.isWiFiOn(ctx)) {
                            main_activity.really_turn_on(this)
                        }
                        else {
                            // From Android O a background start needs startForegroundService;
                            // either call runs on a new thread, and recreate reruns onCreate,
                            // which reads the service state again.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                thread {
                                    startForegroundService(intentMyIntentService)
                                }
                                ed_app.putBoolean("serv_start_manualy", true).apply()
                                this.recreate()
                            }
                            else {
                                thread {
                                    startService(intentMyIntentService)
                                }
                                ed_app.putBoolean("serv_start_manualy", true).apply()
                                this.recreate()
                            }
                        }
                } else {
                    // Stopping clears the flag and closes this screen.
                    stopService(intentMyIntentService)
                    ed_app.putBoolean("serv_start_manualy", false).apply()
                    finish()
                }
            }

            R.id.nav_about ->
            {
                val intent = Intent(this, about_program::class.java)
                intent.putExtra("from_activity", "device")
                intent.putExtra("id", s_id)
                startActivity(intent)
                finish()
            }
        }

        // Closes the drawer whichever item was chosen.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Shows a dialog with a password field that the back key cannot dismiss. A match with
     * pass_settings opens device_settings in full mode with only_limits false and finishes this
     * screen; a mismatch only shows a toast.
     */
    protected fun enter_password() {
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.enter_password, null)
        val et = v.findViewById<TextInputEditText>(R.id.et_enter_password)

        val alertdialog = AlertDialog.Builder(context)
        alertdialog.setView(v)
        alertdialog.setCancelable(false)

        alertdialog
            .setPositiveButton("OK") { dialog, which ->
            val password = et.text.toString()
            if (password == pass_settings) {
                // Перемещение на настройки
                val intent = Intent(context, device_settings::class.java)
                intent.putExtra("id", s_id)
                intent.putExtra("file_sett_name", RADIO_PREF) // для Радио
                intent.putExtra("device_is_radio", device_is_radio)
                intent.putExtra("serial_r", s_serial_r)           //  для радио параметр только наст-к serial_r
                intent.putExtra("only_limits", false)             // направление в настройки
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(context, "Пароль не верный, вход в настройки невозможен",
                    Toast.LENGTH_LONG).show()
            }
        }
        alertdialog.setNegativeButton("Отмена") { dialog, which -> }
        val dialog = alertdialog.create()
        dialog.show()
    }

    /**
     * Builds the archive range dialog. A preset radio button sets date_from_arch and
     * date_till_arch at once, while the custom choice defers them to parsing the two date fields
     * when ДАЛЕЕ is pressed. When log rows exist in the range, device_archive is started with the
     * range and device details and this screen finishes.
     */
    fun archive_dailog_new(activity: Activity, s_serial: String, s_id: String, s_name: String, dev_rs: Boolean) {

        // Pairs of a sensor checkbox and its radio serial, filled only when dev_rs is true.
        val chBox_d = ArrayList<Pair<CheckBox, String?>>()

        var date_till_arch: Long? = null
        var date_from_arch: Long? = null
        var datetime_random = false
        // Ref.BooleanRef lets the calendar dialog change these flags; true means the field still
        // holds its initial value rather than a picked one.
        val datetime_random_from = Ref.BooleanRef()
        datetime_random_from.element = true
        val datetime_random_till = Ref.BooleanRef()
        datetime_random_till.element = true

        val context: Context = activity
        val view = LayoutInflater.from(context).inflate(R.layout.archive_selection, null)
        val ll_dates_arch = view.findViewById<LinearLayout>(R.id.lo_dates_arch)

        var chBox_d_counter = 0

        // For a logger with radio sensors, one checked box per devices_radio row of that logger,
        // in position order.
        if (dev_rs) {
            val table_radio = view.findViewById<TableLayout>(R.id.tl_radio_checks)
            table_radio.removeAllViews()     // таблица для чекбоксов
            val data = dbHelper!!.readableDatabase
            val query_d = "SELECT * from devices_radio WHERE serial = ? ORDER by position"
            val cursor_d: Cursor = data.rawQuery(query_d, arrayOf(s_serial))       // Заполнение board дочерних датчиков

            if (cursor_d.moveToFirst()) {
                do {
                    val dev_name = cursor_d.getString(cursor_d.getColumnIndex(DBHelper.KEY_NAME))
                    val dev_serial = cursor_d.getString(cursor_d.getColumnIndex(DBHelper.KEY_SERIAL_RADIO))

                    chBox_d.add(chBox_d_counter, Pair(CheckBox(context), dev_serial))
                    chBox_d[chBox_d_counter].first.text = dev_name
                    chBox_d[chBox_d_counter].first.isChecked = true
                    table_radio.addView(chBox_d[chBox_d_counter].first)
                    chBox_d_counter++
                } while (cursor_d.moveToNext())
            }
            cursor_d.close()
        }

        val rg_archive = view.findViewById<RadioGroup>(R.id.rg_archive)

        val now_time = System.currentTimeMillis()

        val et_date_from = view.findViewById<TextView>(R.id.et_date_from_arch)
        // Defaults run from today 00:00 to today 23:59, in the "yyyy-MM-dd HH:mm" form that
        // getMillis with pattern 1 parses.
        et_date_from.text = getDate(now_time, 0) + " 00:00"

        val et_date_till = view.findViewById<TextView>(R.id.et_date_till_arch)
        et_date_till.text = getDate(now_time, 0) + " 23:59"

        val choose_button: View.OnClickListener = View.OnClickListener { v ->
            when (v.id) {
                // Opens the calendar for the start or end field; both fields and flags are passed
                // so the end picker can check its value against the start.
                R.id.et_date_from_arch -> archive_dailog_new_my_calendar(activity, now_time, datetime_random_from, et_date_from, datetime_random_till, et_date_till, s_serial, now_time - 24 * 3600 * 1000, true)
                R.id.et_date_till_arch -> archive_dailog_new_my_calendar(activity, now_time, datetime_random_from, et_date_from, datetime_random_till, et_date_till, s_serial, now_time, false)
            }
        }

        et_date_from.setOnClickListener(choose_button)
        et_date_till.setOnClickListener(choose_button)

        // Each preset ends the range now; rb_3h gives from = now - 3 * 3600 * 1000 = now -
        // 10,800,000 ms. The month uses a Long literal, while the other products fit in an Int, a
        // week being 604,800,000 ms. rb_random shows the date fields and leaves the range to
        // ДАЛЕЕ.
        val rb_control = object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.rb_random  -> {
                        ll_dates_arch.visibility = View.VISIBLE
                        datetime_random = true
                    }
                    R.id.rb_1h -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (1 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_3h -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (3 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_6h -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (6 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_12h -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (12 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }

                    R.id.rb_24h -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (24 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_3days -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (72 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_week -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (168 * 60 * 60 * 1 * 1000)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                    R.id.rb_month -> {
                        ll_dates_arch.visibility = View.GONE
                        date_from_arch = now_time - (30 * 24 * 60 * 60 * 1 * 1000L)
                        date_till_arch = now_time
                        datetime_random =  false
                    }
                }
            }
        }
        rg_archive.setOnCheckedChangeListener(rb_control)
        // Checking rb_12h after the listener is attached fires it, so the range starts as the last
        // 12 hours instead of null.
        val rb_12h = view.findViewById<RadioButton>(R.id.rb_12h)
        rb_12h.isChecked = true

        val alertdialog = AlertDialog.Builder(context)
        alertdialog.setView(view)
        alertdialog.setCancelable(false)

        // Pressing ДАЛЕЕ turns the choice into times, checks that records exist and then either
        // opens the archive or shows the dialog again.
        alertdialog.setPositiveButton("ДАЛЕЕ") { dialog, which ->

            if (datetime_random) {
                // Parsed only for the custom choice; a field that fails to parse yields 0.
                date_from_arch = getMillis(et_date_from.text.toString(), 1)
                date_till_arch = getMillis(et_date_till.text.toString(), 1)
            }

            // When the check fails it has already shown a toast, and the dialog is built again
            // from scratch, so the choices reset to the 12-hour default.
            if (archive_dailog_new_device_log_exists(s_serial, date_from_arch, date_till_arch, activity)) {

                val intent = Intent(activity, device_archive::class.java)
                intent.putExtra("id", s_id)
                intent.putExtra("serial", s_serial)
                intent.putExtra("name", s_name)
                // The range goes to device_archive as Serializable Long values, along with a
                // formatted timestamp of the moment of opening.
                intent.putExtra("from_time", date_from_arch as Serializable?)
                intent.putExtra("till_time", date_till_arch as Serializable?)
                intent.putExtra("now_time", getDate(System.currentTimeMillis(), 2))

                if (dev_rs) {
                    intent.putExtra("device_is_rs485", true)
                    // Radio sensors are passed as indexed pairs device_r_num_i and device_r_show_i
                    // plus their count, so the archive screen can read them back by index.
                    if (chBox_d_counter > 0) {
                        for (i in 0 until chBox_d_counter) {
                            intent.putExtra("device_r_num_$i", chBox_d[i].second)
                            intent.putExtra("device_r_show_$i", chBox_d[i].first.isChecked)
                            intent.putExtra("number_of_device_r", chBox_d_counter)
                        }
                    }
                } else {
                    // In logger mode the archive screen is told whether the model reports
                    // humidity.
                    intent.putExtra("device_with_humid", device_with_humid())
                }
                activity.startActivity(intent)
                activity.finish()

            } else archive_dailog_new(activity, s_serial, s_id, s_name, dev_rs)
        }
        alertdialog.setNegativeButton("ОТМЕНА") { dialog, which -> }
        val dialog = alertdialog.create()
        dialog.show()
    }

    /**
     * Returns true when the serial has log rows and at least one has a time between the two
     * bounds, both included as in SQL BETWEEN. Otherwise it shows a toast that tells apart "no
     * records at all" from "none in this range" and returns false. Both cursors are closed on
     * every path.
     */
    private fun archive_dailog_new_device_log_exists(s_serial: String, date_from_arch: Long?, date_till_arch: Long?, activity: Activity) : Boolean {

        val query_from_serial = "SELECT * from device_log WHERE serial = ?"
        val query = "SELECT * from device_log WHERE serial = ?" + " AND " +
                "time BETWEEN ? AND ?"
        val data = dbHelper!!.readableDatabase
        val cursor_from_serial: Cursor = data.rawQuery(query_from_serial, arrayOf(s_serial))

        if (cursor_from_serial.moveToFirst()) {
            val cursor: Cursor = data.rawQuery(query,
                    arrayOf(s_serial, date_from_arch.toString(), date_till_arch.toString()))
            if (cursor.moveToFirst()) {
                cursor_from_serial.close()
                cursor.close()
                return true
            } else {
                cursor_from_serial.close()
                cursor.close()
                Toast.makeText(activity,
                        "У регистратора отсутсвуют записи в указанном диапазоне",
                        Toast.LENGTH_LONG).show()
                return false
            }
        } else {
                cursor_from_serial.close()
                Toast.makeText(activity,
                    "У регистратора отсутсвуют записи",
                    Toast.LENGTH_LONG).show()
                return false
        }
    }

    /**
     * Builds the first day of a month from a serial whose first four characters are read as the
     * year and the next two as the month, in the "yyyy-MM-dd" form that getMillis with pattern 0
     * parses. A serial shorter than six characters makes substring throw.
     */
    private fun archive_dailog_new_serial_to_date(s_serial: String) : String {
        val year = s_serial.substring(0, 4)
        val month = s_serial.substring(4, 6)
        return "$year-$month-01"
    }


    /**
     * Shows a calendar bounded from the first day of the month encoded in the serial up to today.
     * It is preset from the field's current value or from today's default, and OK writes the
     * picked date and time back into the start or end field.
     */
    private fun archive_dailog_new_my_calendar(activity: Activity, today: Long, datetime_random_from: Ref.BooleanRef, et_date_from: TextView,
                                                      datetime_random_till: Ref.BooleanRef, et_date_till: TextView, s_serial: String,
                                                      today_1 : Long, date_from: Boolean) {

        val context: Context = activity
        val view = LayoutInflater.from(context).inflate(R.layout.calendar, null)
        // selected holds the candidate "yyyy-MM-dd HH:mm" string, and hour and minute preset the
        // time picker.
        var selected = ""
        var hour = "00"
        var minute = "00"

        val calendar = view.findViewById<CalendarView>(R.id.calendar)

        calendar.minDate = getMillis(archive_dailog_new_serial_to_date(s_serial), 0)
        calendar.maxDate = today

        if (date_from) {
            // An untouched start field starts at today 00:00.
            if (datetime_random_from.element) {
                selected = getDate(today, 0) + " " + hour + ":" + minute
                calendar.date = getMillis(getDate(today, 0) + " 00:00", 1)
            } else {
                selected = et_date_from.text.toString()
                calendar.date = getMillis(et_date_from.text.toString(), 1)
                // In "yyyy-MM-dd HH:mm" the hour sits at characters 11 and 12 and the minute at 14
                // and 15.
                hour = et_date_from.text.toString().substring(11,13)
                minute = et_date_from.text.toString().substring(14,16)
            }
        } else {
            if (datetime_random_till.element) {
                // An untouched end field starts at today 23:59 with the calendar on today.
                hour = (23).toString()
                minute = (59).toString()
                selected = getDate(today, 0) + " " + hour + ":" + minute
                calendar.date = today
            } else {
                selected = et_date_till.text.toString()
                calendar.date = getMillis(et_date_till.text.toString(), 1)
                hour = et_date_till.text.toString().substring(11,13)
                minute = et_date_till.text.toString().substring(14,16)
            }
        }

        // CalendarView months are zero-based, hence month + 1, and values below 10 get a leading
        // zero, so month index 2 and day 7 give "-03-07". The hour and minute come from the field
        // or default until the picker replaces them.
        calendar.setOnDateChangeListener { view: CalendarView, year: Int, month: Int, dayOfMonth: Int ->
            selected = year.toString() + "-" + (if (month + 1 > 9) (month + 1).toString() else "0" + (month + 1))  + "-" +
                (if (dayOfMonth > 9) dayOfMonth.toString() else "0" + dayOfMonth) + " " + hour + ":" + minute

            // The picker opens in 24-hour mode on the current hour and minute.
            val mTimePicker =
                TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { view, hourOfDayk, minuteOfHourk ->
                    val picked_hour = if (hourOfDayk > 9) hourOfDayk.toString() else "0" + hourOfDayk
                    val picked_minute = if (minuteOfHourk > 9) minuteOfHourk.toString() else "0" + minuteOfHourk
                    // The picked time replaces the time of the date chosen just before (which keeps
                    // the field's time if the picker is cancelled). The combined "yyyy-MM-dd HH:mm"
                    // string is what the OK button stores and compares.
                    selected = selected.substring(0, 10) + " " + picked_hour + ":" + picked_minute
                }, hour.toInt(), minute.toInt(), true);
            mTimePicker.show();
        }

        val alertdialog = AlertDialog.Builder(context)
        alertdialog.setView(view)
        alertdialog.setCancelable(false)

        // OK commits the start field directly; the end field is committed only if it is not before
        // the start.
        alertdialog.setPositiveButton("ОК") { dialog, which ->

            if (date_from) {
                et_date_from.setText(selected)
                datetime_random_from.element = false
            } else {
                datetime_random_till.element = false
                // With a start of 10:00 and an end of 09:00 on the same day the difference is
                // -3,600,000 ms, so a toast is shown and the end field keeps its old text.
                val date_from_millis = getMillis(et_date_from.text.toString(), 1)
                val date_till_millis = getMillis(selected, 1)
                if (date_till_millis - date_from_millis < 0) {
                    Toast.makeText(activity,
                            "Некорректно указан диапазон дат",
                            Toast.LENGTH_LONG).show()
                } else {
                    et_date_till.setText(selected)
                }
            }
        }
        alertdialog.setNegativeButton("ОТМЕНА") { dialog, which -> }
        val dialog = alertdialog.create()

        dialog.show()
    }

    /**
     * In single-device logger mode the app is left only by two presses within 2000 ms, and a first
     * press just shows a toast and records the time. Radio mode returns to device_main_radio for
     * this logger, other cases to MainActivity, both with a reverse slide.
     */
    override fun onBackPressed() {

        if (appSettings.getBoolean("only_one_device", false) && !device_is_radio) {
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed()
            } else {
                Toast.makeText(baseContext, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
            }
            back_pressed = System.currentTimeMillis()
        } else if (device_is_radio) {
            val intent = Intent(context, device_main_radio::class.java)
            intent.putExtra("id", s_id)
            intent.putExtra("serial", s_serial)
            startActivity(intent)
            overridePendingTransition(R.anim.right_out, R.anim.left_in)
            finish()
        } else {
            startActivity(Intent(context, MainActivity::class.java))
            overridePendingTransition(R.anim.right_out, R.anim.left_in)
            finish()
        }
    }

    /**
     * Removes both receivers registered in onCreate, so broadcasts no longer reach a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receive_data)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receive_data_200)
    }

    /**
     * Models DS18B20 and DTS have no humidity; a missing devices row counts as having humidity.
     */
    fun device_with_humid(): Boolean {

        val data = dbHelper!!.readableDatabase
        val query = "SELECT model from devices WHERE _id = ?"
        val cursor = data.rawQuery(query, arrayOf(s_id.toString()))
        var model: String? = null

        if (cursor.moveToFirst()) {
            model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
            cursor.close()
            return !(model == "DS18B20" || model == "DTS")
        }

        cursor.close()
        return true
    }

    /**
     * Builds one table row with the label beside its bold value: the label column takes 4/7 and
     * the value 3/7 of the display width minus 40 dp. With a width of 1080 px and k = 3: (1080 -
     * 120) * 4 / 7 = 548 and (1080 - 120) * 3 / 7 = 411 px.
     */
    fun add_row(tv1: String, tv2: String?): TableRow {
        val row = TableRow(this)
        val k = (1 * resources.displayMetrics.density).toInt()
        val params_tab_row = TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)
        params_tab_row.setMargins(k * 10, k * 5, k * 10, k * 0)

        val one = TextView(this)
        one.setText(tv1)
        one.gravity = Gravity.LEFT
        // Both cells of the synchronisation row turn red while the link is stale; the row is found
        // by its exact label text.
        if (tv1 == "Синхронизировано:" && alert_connection) {
            one.setTextColor(Color.RED)
        }
        one.width = (getDisplayWidth() - k * 40) * 4 / 7

        val two = TextView(this)
        two.setText(tv2)
        two.gravity = Gravity.LEFT
        two.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        if (tv1 == "Синхронизировано:" && alert_connection) {
            two.setTextColor(Color.RED)
        }
        two.width = (getDisplayWidth() - k * 40) * 3 / 7

        // Any label containing "IP" gets web addresses in its value turned into clickable links.
        if (tv1.contains("IP")) {
            Linkify.addLinks(two, Linkify.WEB_URLS)
            two.linksClickable = true
        }

        row.addView(one, params_tab_row)
        row.addView(two, params_tab_row)
        return row
    }

    /**
     * Compares the class name with each entry from ActivityManager.getRunningServices; from
     * Android O that list holds only the caller's own services.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.name == service.service.className) {
                return true
            }
        return false
    }

    // ресивер на получение данных прибора
    inner class MyReceiverData : BroadcastReceiver() {
        /**
         * Needs the "need_update" extra, which is asserted non-null. With need_count "no" the
         * title shows the name, the disabled state and the startconn text. Otherwise current_count
         * is split at "/" into a percent and a type: "45/g" gives a GPS-adding title with 45 %,
         * and any other type a data-writing title. Any need_update other than "no" rebuilds the
         * table.
         */
        override fun onReceive(context: Context?, intent: Intent) {

            val startconn = intent.getStringExtra("startconn")
            val need_update_all = intent.getStringExtra("need_update")!!

            if (intent.getStringExtra("need_count").equals("no")) {
                if (device_is_radio) {
                    setTitle("$s_name_r${if (all_fine_r == 0) " отключен" else " "} $startconn")
                } else {
                    setTitle("$s_name${if (all_fine == 0) " отключен" else " "} $startconn")
                }

            } else {

                val current_count = intent.getStringExtra("current_count")
                val count_percent = current_count!!.substringBefore("/")
                val count_type = current_count.substringAfter("/")

                if (count_type.equals("g")) {
                    if (device_is_radio) {
                        setTitle("$s_name_r Добавление GPS ($count_percent %)")
                    } else {
                        setTitle("$s_name Добавление GPS ($count_percent %)")
                    }

                } else {
                    if (device_is_radio) {
                        setTitle("$s_name_r Запись данных ($count_percent %)")
                    } else {
                        setTitle("$s_name Запись данных ($count_percent %)")
                    }
                }



            }
            if (!need_update_all.equals("no")) {
                if (device_is_radio) make_table_radio() else make_table()
            }
        }
    }

    // ресивер на показ времени последней синхронизации МОДУЛЯ 200
    inner class MyReceiverData_200 : BroadcastReceiver() {
        /**
         * Every broadcast on serial + "time" rebuilds the table, which rereads the last
         * synchronisation time and the staleness state from preferences.
         */
        override fun onReceive(context: Context?, intent: Intent) {

            val data_time_200 = intent.getStringExtra("200_last")
            if (device_is_radio) make_table_radio() else make_table()
        }
    }



}
