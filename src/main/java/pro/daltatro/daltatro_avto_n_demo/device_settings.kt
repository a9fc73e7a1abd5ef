/*
 * Edits one sensor's general settings or its alarm limits, or one set of limits for a whole group
 * of sensors. onCreate reads the intent extras into mode flags (radio, RS-485, limits only, group
 * mode). It picks the per-device SharedPreferences file and loads the device row through
 * read_base_by_query. Only then does it show or hide controls and fill them from stored values.
 * The save button runs check_and_save: it validates with chek_settings_new or chek_limits, both of
 * which build settings_http, then stores that string in the app-wide preferences under a
 * serial-keyed name and saves locally through save_settings_new or save_limits. The settings_saved
 * flag decides whether exit() navigates away at once or first asks through save_before_exit.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.net.URLEncoder

/**
 * Mutable fields are shared between onCreate, the validation methods and the save methods. The
 * validators write name, measure, send and settings_http, and the save methods read them back, so
 * a validator must always run before its save method.
 */
class device_settings : AppCompatActivity() {

    var dbHelper: DBHelper? = null
    /**
     * App-wide preferences holding the pending HTTP payloads, keyed by a prefix plus the device
     * serial; check_and_save and really_clean_eeprom write to them.
     */
    var appSettings: SharedPreferences? = null
    /**
     * Request code passed to requestPermissions in permissions() and matched again in
     * onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST = 1

    /**
     * Shows the SMS switch only when the permission request returns and both permissions are
     * granted; any other result hides the switch.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    sw_send_sms.setVisibility(View.VISIBLE)

                }
                else{
                    sw_send_sms.setVisibility(View.GONE)
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Requests SEND_SMS and READ_PHONE_STATE together when either one is missing, and leaves the
     * switch's visibility to the permission callback. When both are already held, the SMS switch
     * is shown at once. It touches a lazy view, so it must run after setContentView.
     */
    fun permissions(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED  || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE ),
                MY_PERMISSIONS_REQUEST)
        }

        else{
            sw_send_sms.setVisibility(View.VISIBLE)
        }

    }

    /**
     * b_alert follows sw_alert and controls whether thresholds are validated, sent and stored;
     * b_show_alerts and b_send_sms hold the stored switch states restored in onCreate.
     */
    var b_alert = false
    var b_show_alerts = false
    var b_send_sms = false
    /**
     * True while the access-point checkbox is ticked; it makes the SSID and password required and
     * adds them to the payload.
     */
    var b_send_ssid = false
    /**
     * Set from the intent extras; together these choose which controls are hidden, which storage
     * is written and where exit() goes.
     */
    var device_is_radio = false
    var device_is_rs485 = false
    /**
     * True when the screen edits alarm limits, false when it edits general settings such as the
     * name and intervals.
     */
    var only_limits = false
    /**
     * Read from the database row, then replaced by the edit field's text in chek_settings_new
     * before it is saved.
     */
    var name: String? = null
    var comment: String? = null
    /**
     * Per-device preferences: "mysettings" plus the id for ordinary devices, or the RADIO_PREF
     * file for radio sensors. save_limits reassigns it while looping over a group.
     */
    private var mSettings: SharedPreferences? = null
    var s_id: String? = null
    /**
     * Serial from the devices row; it builds the appSettings keys such as "settings_http" plus the
     * serial, and selects radio rows together with s_serial_r.
     */
    var serial: String? = null
    var ip: String? = null
    /**
     * Name of the preferences file of a radio sensor; in group mode it is the first entry of the
     * serial list.
     */
    var RADIO_PREF: String? = ""
    /**
     * Group mode: the activity was opened to set the same limits for several devices at once.
     */
    var limits_from_main = false

    /**
     * Parallel lists for group mode; index i refers to the same device in each list, and
     * save_limits reads them together by index.
     */
    var s_id_list = mutableListOf<String>()
    var s_serial_list = mutableListOf<String>()
    var s_model_list = mutableListOf<String>()
    /**
     * Defaults matching the edit fields' fallbacks; chek_settings_new overwrites both from the
     * fields for non-radio devices.
     */
    var ssid = "daltatro"
    var pass = "daltatro-pass"

    val context: Context = this

    val APP_SETTINGS = "app_settings"

    /**
     * Delay choices for the delay spinner. The selected position indexes this array and the entry
     * is parsed to Int, e.g. position 3 gives 15; the position itself is stored as
     * alert_delay_poz.
     */
    val st_sp_otsr = arrayOf("0", "5", "10", "15", "30", "60", "120")
    /**
     * Repeat choices; as with the delay, position 2 gives 60, and the position is stored as
     * alert_repeat_poz.
     */
    val st_sp_repeat = arrayOf("0", "30", "60", "120", "240")
    /**
     * Measurement profiles; read_base_by_query maps measure values 1, 5, 10, 15, 30 and 60 to
     * positions 0 to 5, and position 6 is the manual mode.
     */
    val st_sp_intervals = arrayOf("1 мин (ИЛП, Вакцины)", "5 мин (ГОСТ Р 56940-2016)", "10 мин (ВОЗ)",  "15 мин (ГОСТ Р 56940-2016)", "30 мин (ГОСТ Р 56940-2016)", "60 мин (ГОСТ Р 56940-2016)", "Ручной режим")
    /**
     * Temperature profiles; positions 0 to 3 fill fixed ranges in the profile listener, and
     * position 4 is manual and shows the edit fields.
     */
    val st_sp_tempr_intervals =  arrayOf("-25...-18 °С", "+2...+8 °С", "+8...+15 °С", "+15...+25 °С", "Ручной режим")
    /**
     * Humidity profiles; position 0 fills 0 to 65, position 1 fills 0 to 50, and position 2 is
     * manual.
     */
    val st_sp_humid_intervals =  arrayOf("Не более 65% (Фарма)", "Не более 50% (Фарма)", "Ручной режим")

    /**
     * URL query string built by the validators, stored by check_and_save, then cleared after each
     * attempt.
     */
    var settings_http: String = ""
    /**
     * Validation messages joined with newlines; check_and_save shows them in front of the failure
     * text.
     */
    var s_text: String = ""
    /**
     * measure comes from the first seek bar and send from the second; the server label shows their
     * product, e.g. measure 5 and send 3 show 15.
     */
    var measure: Int = 1
    var send: Int = 1

    /**
     * Interval spinner position computed in read_base_by_query from measure and send.
     */
    var i_measure_profile = 0
    /**
     * Sensor type position: 0 is the first entry of st_sp_sensor_type and 1 is DS18B20, matching
     * the string save_settings_new writes to the database.
     */
    var i_type_sensor = 0
    var model = "DTV01"
    /**
     * False for DS18B20 (and DTS on radio); it hides the humidity controls and skips humidity
     * validation and storage.
     */
    var model_with_humid = true

    /**
     * View lookups are lazy and resolve on first access, so none of these may be read before
     * setContentView in onCreate.
     */
    val et_volt_alarm : EditText by lazy{findViewById(R.id.et_volt_alarm) as EditText}

    val et_low_tempr  : EditText by lazy{findViewById(R.id.et_low_tempr) as EditText}
    val et_hi_tempr   : EditText by lazy{findViewById(R.id.et_hi_tempr) as EditText}

    val tv_low_tempr  : TextView by lazy{findViewById(R.id.tv_low_tempr) as TextView}
    val tv_low_tempr_c: TextView by lazy{findViewById(R.id.tv_low_tempr_c) as TextView}
    val tv_hi_tempr   : TextView by lazy{findViewById(R.id.tv_hi_tempr) as TextView}
    val tv_hi_tempr_c : TextView by lazy{findViewById(R.id.tv_hi_tempr_c) as TextView}

    val et_low_humid  : EditText by lazy{findViewById(R.id.et_low_humid) as EditText}
    val tv_humid_lim  : TextView by lazy{findViewById(R.id.tv_humid_lim) as TextView}
    val tv_low_humid  : TextView by lazy{findViewById(R.id.tv_low_humid) as TextView}
    val tv_low_humid_rh: TextView by lazy{findViewById(R.id.tv_low_humid_rh) as TextView}

    val et_hi_humid   : EditText by lazy{findViewById(R.id.et_hi_humid) as EditText}
    val tv_hi_humid   : TextView by lazy{findViewById(R.id.tv_hi_humid) as TextView}
    val tv_hi_humid_rh: TextView by lazy{findViewById(R.id.tv_hi_humid_rh) as TextView}

    val sp_otsr_alarm : Spinner by lazy{findViewById(R.id.sp_otsr_alarm) as Spinner}
    val sp_repeat_alarm: Spinner by lazy{findViewById(R.id.sp_repeat_alarm) as Spinner}
    val tv_otsr_alarm : TextView by lazy{findViewById(R.id.tv_otsr_alarm) as TextView}
    val tv_otsr_alarm_m: TextView by lazy{findViewById(R.id.tv_otsr_alarm_m) as TextView}
    val tv_repeat_alarm : TextView by lazy{findViewById(R.id.tv_repeat_alarm) as TextView}
    val tv_repeat_alarm_m: TextView by lazy{findViewById(R.id.tv_repeat_alarm_m) as TextView}

    /**
     * sw_alert enables the threshold grid in limits mode; sw_send_sms stays hidden until both
     * SMS-related permissions are held.
     */
    val sw_alert:   Switch by lazy{findViewById(R.id.sw_alert) as Switch}
    val sw_show_alerts:   Switch by lazy{findViewById(R.id.sw_show_alerts) as Switch}
    val sw_send_sms:   Switch by lazy{findViewById(R.id.sw_send_sms) as Switch}
    /**
     * Always hidden in onCreate.
     */
    val sw_type_write: Switch by lazy{findViewById(R.id.sw_type_write) as Switch}
    val sp_sensor_type: Spinner by lazy{findViewById(R.id.sp_sensor_type) as Spinner}

    val sp_intervals_profiles: Spinner by lazy{findViewById(R.id.sp_intervals_profiles) as Spinner}
    val sp_tempr_profiles    : Spinner by lazy{findViewById(R.id.sp_tempr_profiles) as Spinner}
    val sp_humid_profiles    : Spinner by lazy{findViewById(R.id.sp_humid_profiles) as Spinner}


    val edit_name   : EditText by lazy{findViewById(R.id.edit_device_name)    as EditText}
    val edit_comment: EditText by lazy{findViewById(R.id.edit_device_comment) as EditText}
    val edit_point_name: EditText by lazy{findViewById(R.id.edit_name_point)  as EditText}
    val edit_point_pass: EditText by lazy{findViewById(R.id.edit_point_pass)  as EditText}
    /**
     * Despite the names these are seek bars: the first sets measure and the second sets send.
     */
    val edit_interval: SeekBar  by lazy{findViewById(R.id.seek_interval)      as SeekBar}
    val edit_interval_server: SeekBar  by lazy{findViewById(R.id.seek_interval_server) as SeekBar}

    /**
     * Status line, shown green after a successful save and red with the validation messages after
     * a failed one.
     */
    val text_settings_saved : TextView  by lazy{findViewById(R.id.text_settings_saved) as TextView}

    val tv_div_bottom:TextView by lazy{findViewById<TextView>(R.id.tv_div_bottom)}
    val tv_div_center:TextView by lazy{findViewById<TextView>(R.id.tv_div_center)}
    val tv_div_top:TextView by lazy{findViewById<TextView>(R.id.tv_div_top)}

    val b_save        : Button  by lazy{findViewById(R.id.b_save_settings) as Button}
    val b_clean       : Button  by lazy{findViewById(R.id.b_clear_eeprom) as Button}
    val ch_one_device : CheckBox by lazy{findViewById(R.id.checkBox_onlyone2) as CheckBox}

    /**
     * Sensor type labels; the order must stay in step with i_type_sensor and the model mapping in
     * save_settings_new.
     */
    val st_sp_sensor_type = arrayOf("ДТВ-01", "DS18B20")

    val sw_show_voltage: Switch by lazy{findViewById(R.id.sw_show_voltage) as Switch}
    val sw_show_rssi: Switch by lazy{findViewById(R.id.sw_show_rssi) as Switch}
    val ch_show_ssid : CheckBox by lazy{findViewById(R.id.ch_show_ssid) as CheckBox}
    /**
     * Serial of a radio sensor, used with serial to find its devices_radio row and sent as the id=
     * payload.
     */
    var s_serial_r: String? = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)
        val toolbar: ActionBar = supportActionBar!!
        toolbar.setHomeButtonEnabled(true)
        toolbar.setDisplayHomeAsUpEnabled(true)

        // Runs after setContentView because permissions() may set the visibility of a lazy switch.
        permissions()
        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)

        val extras = intent.extras

        // Without extras every flag stays false and s_id stays null, so the screen behaves as a
        // plain single-device editor.
        if (extras != null) {
            device_is_radio = extras.getBoolean("device_is_radio")
            device_is_rs485 = extras.getBoolean("device_is_rs485")

            only_limits = extras.getBoolean("only_limits")
            limits_from_main = extras.getBoolean("limits_from_main")

            if(limits_from_main){
                if(device_is_radio) {
                    // In group mode the !! calls throw when a list extra is missing; the first
                    // entry seeds RADIO_PREF or s_id, so the device lookup and single-device
                    // preferences use the first device.
                    s_serial_list = extras.getStringArrayList("file_sett_name_list")!!
                    s_model_list  = extras.getStringArrayList("model_list")!!
                    s_id  = extras.getString("id")
                    RADIO_PREF = s_serial_list[0]
                }
                else {
                    s_id_list = extras.getStringArrayList("id_list")!!
                    s_serial_list = extras.getStringArrayList("serial_list")!!
                    s_model_list = extras.getStringArrayList("model_list")!!
                    s_id = s_id_list[0]
                }
            }
            else {
                // Single-device mode: radio sensors also bring the name of their preferences file
                // and their own serial.
                s_id = extras.getString("id")
                if(device_is_radio){
                    RADIO_PREF = extras.getString("file_sett_name")
                    s_serial_r = extras.getString("serial_r")
                }
            }
        }
        // Preferences name per device id, e.g. id 7 gives "mysettings7"; radio sensors use
        // RADIO_PREF instead.
        var APP_PREF = "mysettings" + s_id
        if(device_is_radio){
            mSettings = getSharedPreferences(RADIO_PREF, Context.MODE_PRIVATE)
        }
        else {
            mSettings = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)
        }


        val gl_main_settings            = findViewById(R.id.gl_main_settings)            as GridLayout
        val ll_device_settings          = findViewById(R.id.ll_device_settings)          as LinearLayout

        val tv_interval:TextView        = findViewById<TextView>(R.id.tv_interval)
        val tv_interval_tx:TextView     = findViewById<TextView>(R.id.textView_interval)
        val tv_interval_cb:TextView     = findViewById<TextView>(R.id.textView_cbor)
        val tv_interval_server:TextView = findViewById<TextView>(R.id.tv_interval_server)
        val tv_interval_tx_srv:TextView = findViewById<TextView>(R.id.textView_interval_server)
        val tv_name:TextView            = findViewById<TextView>(R.id.text_point_name)
        val tv_pass:TextView            = findViewById<TextView>(R.id.text_point_pass)

        sw_type_write.setVisibility(View.GONE)
        // Radio sensors keep only the name and the limits, so intervals, access point, memory
        // clearing, sensor type, delay and repeat are all hidden.
        if(device_is_radio){
            tv_interval.setVisibility(View.GONE)
            tv_interval_tx.setVisibility(View.GONE)
            tv_interval_server.setVisibility(View.GONE)
            tv_interval_tx_srv.setVisibility(View.GONE)
            edit_interval.setVisibility(View.GONE)
            edit_interval_server.setVisibility(View.GONE)

            ch_show_ssid.setVisibility(View.GONE)
            sp_intervals_profiles.setVisibility(View.GONE)
            tv_interval_cb.setVisibility(View.GONE)
            tv_name.setVisibility(View.GONE)
            tv_pass.setVisibility(View.GONE)
            edit_point_name.setVisibility(View.GONE)
            edit_point_pass.setVisibility(View.GONE)
            b_clean.setVisibility(View.GONE)
            sw_show_alerts.setVisibility(View.GONE)
            val tv_sensor_type = findViewById<TextView>(R.id.tv_sensor_type)
            tv_sensor_type.setVisibility(View.GONE)
            sp_sensor_type.setVisibility(View.GONE)

            sp_otsr_alarm.setVisibility(View.GONE)
            sp_repeat_alarm.setVisibility(View.GONE)
            tv_otsr_alarm.setVisibility(View.GONE)
            tv_repeat_alarm.setVisibility(View.GONE)
            tv_otsr_alarm_m.setVisibility(View.GONE)
            tv_repeat_alarm_m.setVisibility(View.GONE)
        }
        else{
            // RS-485 devices hide intervals, the alarm switch, sensor type and the voltage and
            // signal display switches.
            if(device_is_rs485) {
                tv_interval.setVisibility(View.GONE)
                tv_interval_tx.setVisibility(View.GONE)
                tv_interval_server.setVisibility(View.GONE)
                tv_interval_tx_srv.setVisibility(View.GONE)
                edit_interval.setVisibility(View.GONE)
                edit_interval_server.setVisibility(View.GONE)

                sp_intervals_profiles.setVisibility(View.GONE)
                tv_interval_cb.setVisibility(View.GONE)
                sw_alert.setVisibility(View.GONE)
                sw_show_alerts.setVisibility(View.GONE)
                val tv_sensor_type = findViewById<TextView>(R.id.tv_sensor_type)
                tv_sensor_type.setVisibility(View.GONE)
                sp_sensor_type.setVisibility(View.GONE)

                sw_show_voltage.setVisibility(View.GONE)
                sw_show_rssi.setVisibility(View.GONE)
            }
        }

        // The checkbox keeps b_send_ssid in step with whether the access-point fields are visible.
        ch_show_ssid.setOnCheckedChangeListener { compoundButton, isChecked ->
            if(isChecked){
                b_send_ssid = true
                tv_name.setVisibility(View.VISIBLE)
                tv_pass.setVisibility(View.VISIBLE)
                edit_point_name.setVisibility(View.VISIBLE)
                edit_point_pass.setVisibility(View.VISIBLE)
            }
            else{
                b_send_ssid = false
                tv_name.setVisibility(View.GONE)
                tv_pass.setVisibility(View.GONE)
                edit_point_name.setVisibility(View.GONE)
                edit_point_pass.setVisibility(View.GONE)
            }
        }
        // Checking and then unchecking forces the listener to run with false, which hides the
        // fields and clears b_send_ssid whatever state the layout started in.
        ch_show_ssid.setChecked(true)
        ch_show_ssid.setChecked(false)

        // Limits mode shows the threshold grid and the alarm switch and hides the device block;
        // later code may hide the grid again when alerts are off.
        if(only_limits){
            ll_device_settings.setVisibility(View.GONE)
            gl_main_settings.setVisibility(View.VISIBLE)
            sw_alert.setVisibility(View.VISIBLE)
        }
        else {
            gl_main_settings.setVisibility(View.GONE)
            sw_alert.setVisibility(View.GONE)
        }

        val adSpinnerSensorType = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_sensor_type)
        adSpinnerSensorType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_sensor_type.setAdapter(adSpinnerSensorType)

        // Position 0 shows the humidity fields and sets model_with_humid; position 1 hides them
        // and clears it, which changes what chek_limits and save_limits do.
        sp_sensor_type.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(position == 0){
                    model_with_humid = true
                    et_low_humid.setVisibility(View.VISIBLE)
                    tv_humid_lim.setVisibility(View.VISIBLE)
                    tv_low_humid.setVisibility(View.VISIBLE)
                    tv_low_humid_rh.setVisibility(View.VISIBLE)
                    et_hi_humid.setVisibility(View.VISIBLE)
                    tv_hi_humid.setVisibility(View.VISIBLE)
                    tv_hi_humid_rh.setVisibility(View.VISIBLE)
                }
                else{
                    if(position == 1){
                        model_with_humid = false
                        et_low_humid.setVisibility(View.GONE)
                        tv_humid_lim.setVisibility(View.GONE)
                        tv_low_humid.setVisibility(View.GONE)
                        tv_low_humid_rh.setVisibility(View.GONE)
                        et_hi_humid.setVisibility(View.GONE)
                        tv_hi_humid.setVisibility(View.GONE)
                        tv_hi_humid_rh.setVisibility(View.GONE)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        // Delay and repeat adapters; their positions are the *_poz values stored by save_limits
        // and restored below.
        val adSpinnerOtsr = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_otsr)
        adSpinnerOtsr.setDropDownViewResource(android.R.layout.simple_spinner_item)
        sp_otsr_alarm.setAdapter(adSpinnerOtsr)

        val adSpinnerRepeat = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_repeat)
        adSpinnerRepeat.setDropDownViewResource(android.R.layout.simple_spinner_item)
        sp_repeat_alarm.setAdapter(adSpinnerRepeat)

        // Demo flag read from the device preferences, default false, and handed to the interval
        // profile listener.
        val b_demo_device = mSettings!!.getBoolean("demo_device", false)

        val adSpinnerIntervals = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_intervals)
        adSpinnerIntervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_intervals_profiles.setAdapter(adSpinnerIntervals)
        sp_intervals_profiles.onItemSelectedListener = DeviceSettingsItemSelectedListener(tv_interval, tv_interval_tx, this, b_demo_device, tv_interval_server, tv_interval_tx_srv)


        // The id is quoted with sqlEscapeString before it goes into the query text.
        val readbase_string = "SELECT * from devices WHERE _id = " + DatabaseUtils.sqlEscapeString("$s_id")
        // Must run before the selections and fields below, because it sets name, measure, send,
        // model_with_humid, i_type_sensor and i_measure_profile.
        read_base_by_query(readbase_string)

        sp_sensor_type.setSelection(i_type_sensor)
        sp_intervals_profiles.setSelection(i_measure_profile)

        // Besides the fields hidden by the sensor type listener, this also hides the humidity
        // profile spinner and its divider.
        if(!model_with_humid){
            et_low_humid.setVisibility(View.GONE)
            tv_humid_lim.setVisibility(View.GONE)
            tv_low_humid.setVisibility(View.GONE)
            tv_low_humid_rh.setVisibility(View.GONE)
            et_hi_humid.setVisibility(View.GONE)
            tv_hi_humid.setVisibility(View.GONE)
            tv_hi_humid_rh.setVisibility(View.GONE)
            sp_humid_profiles.setVisibility(View.GONE)
            tv_div_bottom.setVisibility(View.GONE)
        }
        // The comment comes from preferences, while the name comes from the database row.
        comment = mSettings!!.getString("comment", "")
        edit_name.setText(name)
        edit_comment.setText(comment)
        tv_interval.text = measure.toString()
        tv_interval_server.text = (measure*send).toString()

        sw_show_voltage.setChecked(mSettings!!.getBoolean("sw_show_voltage", false) )
        sw_show_rssi.setChecked(mSettings!!.getBoolean("sw_show_rssi", false) )
        // Each move of the first seek bar updates measure and recomputes the product, e.g. 10 with
        // send 2 shows 20.
        edit_interval.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int,
                                           fromUser: Boolean) {
                measure = progress
                tv_interval.text = progress.toString()
                tv_interval_server.text = (measure*send).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        edit_interval_server.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int,
                                           fromUser: Boolean) {
                send = progress
                tv_interval_server.text = (measure*send).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Set after the listeners are attached so that a change in value runs them and refreshes
        // the labels.
        edit_interval.setProgress(measure)
        edit_interval_server.setProgress(send)

        // The fallbacks match the ssid and pass field defaults.
        edit_point_name.setText(mSettings!!.getString("point_name", "daltatro"))
        edit_point_pass.setText(mSettings!!.getString("point_pass", "daltatro-pass"))

        // ta_high and ta_low start from stored values, where -255 means unset, and are captured by
        // the profile listener.
        if(only_limits){
            var ta_high = mSettings!!.getFloat("hi_tempr_alert", -255f)
            var ta_low = mSettings!!.getFloat("low_tempr_alert", -255f)

            val adSpinnerTemprIntervals = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_tempr_intervals)
            adSpinnerTemprIntervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_tempr_profiles .setAdapter(adSpinnerTemprIntervals)
            sp_tempr_profiles.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Manual position 4 shows the edit fields and keeps the captured values, which
                    // are the stored ones or the last preset picked.
                    if(position == 4){
                        tv_low_tempr.setVisibility(View.VISIBLE)
                        tv_hi_tempr.setVisibility(View.VISIBLE)
                        tv_low_tempr_c.setVisibility(View.VISIBLE)
                        tv_hi_tempr_c.setVisibility(View.VISIBLE)
                        et_low_tempr.setVisibility(View.VISIBLE)
                        et_hi_tempr.setVisibility(View.VISIBLE)
                    }
                    else{
                        tv_low_tempr.setVisibility(View.GONE)
                        tv_hi_tempr.setVisibility(View.GONE)
                        tv_low_tempr_c.setVisibility(View.GONE)
                        tv_hi_tempr_c.setVisibility(View.GONE)
                        et_low_tempr.setVisibility(View.GONE)
                        et_hi_tempr.setVisibility(View.GONE)
                        // Presets write fixed ranges, e.g. position 1 sets low 2 and high 8, shown
                        // as "2.0" and "8.0".
                        when(position){
                            0 -> {
                                ta_low = -25f
                                ta_high = -18f
                            }
                            1 -> {
                                ta_low = 2f
                                ta_high = 8f
                            }
                            2 -> {
                                ta_low = 8f
                                ta_high = 15f
                            }
                            3 -> {
                                ta_low = 15f
                                ta_high = 25f
                            }
                        }
                    }
                    // Runs for manual and preset alike, so picking a preset replaces whatever was
                    // typed in the fields.
                    et_low_tempr.setText(ta_low.toString())
                    et_hi_tempr.setText(ta_high.toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) { }
            }


            // Humidity thresholds use -1 as the unset value.
            var ha_high = mSettings!!.getFloat("hi_humid_alert", -1f)
            var ha_low = mSettings!!.getFloat("low_humid_alert", -1f)

            val adSpinnerHumidIntervals = ArrayAdapter(context, android.R.layout.simple_spinner_item, st_sp_humid_intervals)
            adSpinnerHumidIntervals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_humid_profiles .setAdapter(adSpinnerHumidIntervals)
            sp_humid_profiles.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if(position == 2){
                        tv_low_humid.setVisibility(View.VISIBLE)
                        tv_hi_humid.setVisibility(View.VISIBLE)
                        tv_low_humid_rh.setVisibility(View.VISIBLE)
                        tv_hi_humid_rh.setVisibility(View.VISIBLE)
                        et_low_humid.setVisibility(View.VISIBLE)
                        et_hi_humid.setVisibility(View.VISIBLE)
                    }
                    else{
                        tv_low_humid.setVisibility(View.GONE)
                        tv_hi_humid.setVisibility(View.GONE)
                        tv_low_humid_rh.setVisibility(View.GONE)
                        tv_hi_humid_rh.setVisibility(View.GONE)
                        et_low_humid.setVisibility(View.GONE)
                        et_hi_humid.setVisibility(View.GONE)
                        // Each preset sets the low limit to 0; toInt drops the fraction, so 65f is
                        // shown as "65".
                        ha_low = 0f
                        when(position){
                            0 -> ha_high = 65f
                            1 -> ha_high = 50f
                        }
                    }
                    et_low_humid.setText(ha_low.toInt().toString())
                    et_hi_humid.setText(ha_high.toInt().toString())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) { }
            }

            // Group mode always starts with alerts on; otherwise the stored enable_alerts flag
            // decides.
            if(limits_from_main){
                b_alert = true
            }
            else {
                b_alert = mSettings!!.getBoolean("enable_alerts", false)
            }
            if(b_alert){
                sw_alert.setChecked(true)
                gl_main_settings.setVisibility(View.VISIBLE)
            }
            else{
                sw_alert.setChecked(false)
                gl_main_settings.setVisibility(View.GONE)
            }
            // Turning alerts off also unchecks the graph and SMS switches, so save_limits stores
            // them as false.
            sw_alert.setOnCheckedChangeListener {compoundButton: CompoundButton?, isChecked: Boolean ->
                if(isChecked){
                    b_alert = true
                    gl_main_settings.setVisibility(View.VISIBLE)
                }
                else{
                    b_alert = false
                    gl_main_settings.setVisibility(View.GONE)
                    sw_show_alerts.setChecked(false)
                    sw_send_sms.setChecked(false)
                }
            }

            // Group mode defaults: the fourth temperature profile, the first humidity profile,
            // both switches off and no delay or repeat.
            if(limits_from_main){
                sp_tempr_profiles.setSelection(3)
                sp_humid_profiles.setSelection(0)
                sw_show_alerts.isChecked = false
                sw_send_sms.isChecked = false
                sp_otsr_alarm.setSelection(0)
                sp_repeat_alarm.setSelection(0)
            }
            else{
                // Restores the stored profile positions and switch states, then writes the stored
                // thresholds into the fields.
                sp_tempr_profiles.setSelection(mSettings!!.getInt("tempr_profile",0))
                sp_humid_profiles.setSelection(mSettings!!.getInt("humid_profile",0))
                b_show_alerts = mSettings!!.getBoolean("show_alerts_on_graf", false)
                sw_show_alerts.setChecked(b_show_alerts)
                b_send_sms= mSettings!!.getBoolean("send_sms", false)
                sw_send_sms.setChecked(b_send_sms)
                // The -255 unset value becomes empty text; a stored 4.5 shows as "4.5".
                var string_temp_alarm_l = if(mSettings!!.getFloat("low_tempr_alert", -255f) == -255.0f)"" else mSettings!!.getFloat("low_tempr_alert", -255f).toString()
                et_low_tempr.setText(string_temp_alarm_l)
                var string_temp_alarm_h = if(mSettings!!.getFloat("hi_tempr_alert", -255f) == -255.0f)"" else mSettings!!.getFloat("hi_tempr_alert", -255f).toString()
                et_hi_tempr.setText(string_temp_alarm_h)
                if(model_with_humid) {
                    // Humidity is shown as a whole number, e.g. a stored 55.7 shows as "55"; -1
                    // shows as empty.
                    var string_humid_alarm_l =
                        if (mSettings!!.getFloat("low_humid_alert", -1f) == -1.0f) "" else mSettings!!.getFloat(
                            "low_humid_alert",
                            -1f
                        ).toInt().toString()
                    et_low_humid.setText(string_humid_alarm_l)
                    var string_humid_alarm_h =
                        if (mSettings!!.getFloat("hi_humid_alert", -1f) == -1.0f) "" else mSettings!!.getFloat(
                            "hi_humid_alert",
                            -1f
                        ).toInt().toString()
                    et_hi_humid.setText(string_humid_alarm_h)
                }
                sp_otsr_alarm.setSelection(mSettings!!.getInt("alert_delay_poz",0))
                sp_repeat_alarm.setSelection(mSettings!!.getInt("alert_repeat_poz",0))

            }
        }

        // Both buttons only call their handlers, which do the work.
        val oclBtnOk = View.OnClickListener { v ->
            check_and_save()
        }
        b_save.setOnClickListener(oclBtnOk)

        val oclBtnClean = View.OnClickListener { v ->
            really_clean_eeprom()
        }
        b_clean.setOnClickListener(oclBtnClean)

    }

    /**
     * Validates the current mode, stores the payload in appSettings and saves locally, then
     * reports the result in the status line.
     */
    fun check_and_save(){
        appSettings!!.getBoolean("serv_start_manualy", true)
        // The message depends on mode: radio limits take effect at once, while other changes wait
        // for the device's next connection.
        var toast_strings = if(only_limits) {
            if(device_is_radio) "Пределы сохранены" else "Пределы сохранятся при первом подключении"
        } else "Настройки сохранятся при первом подключении"

        // The validator also fills settings_http, which the branches below store.
        var save = if(only_limits) chek_limits() else chek_settings_new()
        if(save){
            val editor = appSettings!!.edit()
            if(only_limits){
                // Group mode with ordinary devices stores the same payload once for each serial,
                // e.g. serial "A1" gets the key "limits_httpA1". Group radio stores no payload.
                if(limits_from_main){
                    if(!device_is_radio){
                        var s_size = s_serial_list.size
                        if(s_size > 0){
                            for(i in 0 until s_size){
                                editor.putString("limits_http" + s_serial_list[i], settings_http).apply()
                            }
                        }
                    }
                }
                else {
                    editor.putString(
                        "limits_http" + serial,
                        settings_http
                    ).apply()
                }
            }
            else {
                editor.putString(
                    "settings_http" + serial,
                    settings_http
                ).apply()
            }
            // Local saving runs only after the payload is stored; both methods read the values the
            // validator left in the fields.
            if(only_limits){
                save_limits()
            }
            else {
                save_settings_new()
            }
            text_settings_saved.setTextColor(Color.GREEN)
            text_settings_saved.setText(toast_strings)
            // Cleared so the next attempt starts from an empty payload.
            settings_http = ""
        }
        else {
            // A failed check also replaces any pending payload for this serial with an empty
            // string.
            settings_http = ""
            val editor = appSettings!!.edit()
            if(only_limits){
                editor.putString("limits_http" + serial, "").apply()
            }
            else{
                editor.putString("settings_http" + serial, "").apply()
            }
            text_settings_saved.setTextColor(Color.RED)
            text_settings_saved.setText(s_text+"Настройки не сохранены")
        }

    }

    /**
     * Validates the general settings and builds settings_http, the user's texts URL-encoded. Example
     * for a plain device with the access point off:
     * devicename=Room&comment=&sendtime=3&measuretime=5&senstype=0.
     */
    fun chek_settings_new(): Boolean{
        s_text = ""
        // Each flag starts false and becomes true only when its check passes; all needed flags
        // must be true to build a payload.
        var correct_name = false
        var correct_ssid = false
        var correct_pass = false
        name = edit_name.getText().toString()
        comment = edit_comment.getText().toString()
        // Only an empty name fails; whitespace alone passes.
        if(name == ""){
            correct_name = false
            s_text += "Некорректно задано имя устройства" + "\n"
        }
        else{
            correct_name = true
        }
        // Radio sensors skip the access-point and interval inputs, so measure and send keep their
        // database values.
        if(!device_is_radio) {
            ssid = edit_point_name.getText().toString()
            pass = edit_point_pass.getText().toString()
            measure = edit_interval.getProgress()
            send = edit_interval_server.getProgress()
            // The SSID and password are required only while the access-point checkbox is ticked.
            if(b_send_ssid) {
                if (ssid == "") {
                    correct_ssid = false
                    s_text += "Некорректно задано имя точки доступа" + "\n"
                } else {
                    correct_ssid = true
                }
                if (pass == "") {
                    correct_pass = false
                    s_text += "Некорректно задан пароль точки доступа" + "\n"
                } else {
                    correct_pass = true
                }
            }
            else{
                // With the access point off, both count as valid and nothing about them is sent.
                correct_ssid = true
                correct_pass = correct_ssid
            }
        }
        // RS-485 devices keep the sensor type read from the database.
        if(!device_is_rs485) {
            i_type_sensor = sp_sensor_type.getSelectedItemPosition()
        }

        // RS-485 payload holds only the URL-encoded name and the optional access point, e.g. "Room
        // 1" is sent as "devicename=Room+1".
        if(device_is_rs485){
            if(correct_name && correct_ssid && correct_pass) {
                val set_name = if(b_send_ssid) "&ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8") else ""
                settings_http = "devicename=" + URLEncoder.encode(name, "UTF-8") +
                        set_name
                return true
            }
            else {
                settings_http = ""
                return false
            }
        }
        else {
            // Radio sensors need only a valid name; the payload carries the radio serial alone,
            // e.g. "id=12".
            if (device_is_radio) {
                if (correct_name) {
                    settings_http = "id=$s_serial_r"
                    return true
                } else {
                    settings_http = ""
                    return false
                }
            }
            else {
                // With the access point on, its ssid and pass come before senstype in the payload.
                if (correct_name && correct_ssid && correct_pass) {
                    val set_name = if(b_send_ssid) "&ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8") else ""
                    settings_http = "devicename=" + URLEncoder.encode(name, "UTF-8") +
                            "&comment=" + URLEncoder.encode(comment, "UTF-8") +
                            "&sendtime=$send" +
                            "&measuretime=$measure" + set_name +
                            "&senstype=$i_type_sensor"
                    return true
                } else {
                    settings_http = ""
                    return false
                }
            }
        }
    }

    /**
     * Writes the validated values to the device preferences and the database; radio sensors update
     * their devices_radio row and the others their devices row.
     */
    fun save_settings_new(){
        val editor = mSettings!!.edit()
        editor.putString("name", name)
        if(!device_is_rs485){
            editor.putBoolean("sw_show_voltage", sw_show_voltage.isChecked)
            editor.putBoolean("sw_show_rssi", sw_show_rssi.isChecked)
            editor.putBoolean("show_alerts_on_graf", sw_show_alerts.isChecked)
            // apply commits every put made on this editor so far; the later apply commits the puts
            // added after it.
            editor.apply()
        }
        if(!device_is_radio){
            editor.putString("comment", comment)
            // With the access point off, the stored point name and password stay as they were.
            if(b_send_ssid){
                editor.putString("point_name", ssid)
                editor.putString("point_pass", pass)
            }
            editor.putInt("interval", measure)
            editor.putInt("interval_server", send)
            editor.apply()

            val cv = ContentValues()
            val db_helper = DBHelper(this)
            val db = db_helper.getWritableDatabase()
            cv.put(DBHelper.KEY_NAME,    name)
            cv.put(DBHelper.KEY_MEASURE, measure)
            cv.put(DBHelper.KEY_SEND,    send)
            if(!device_is_rs485){
                // Stores the same model strings that read_base_by_query compares against.
                val s_type_sensor_str = if(i_type_sensor == 0) "DTV01" else "DS18B20"
                cv.put(DBHelper.KEY_MODEL,   s_type_sensor_str)
            }
            // Updates the row whose _id equals s_id with the name, intervals and, except for
            // RS-485, the model.
            db.update(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_ID + "=?", arrayOf(s_id))
            db_helper.close()
        }
        else{
            val cv = ContentValues()
            val db_helper = DBHelper(this)
            val db = db_helper.getWritableDatabase()
            cv.put(DBHelper.KEY_NAME,        name)
            // A radio row is matched by the base serial and the radio serial together.
            db.update(DBHelper.TABLE_DEVICES_RADIO, cv,
                DBHelper.KEY_SERIAL + "=? AND " +
                        DBHelper.KEY_SERIAL_RADIO + "=?", arrayOf(serial, s_serial_r))
            db_helper.close()
        }
        // Lets exit() leave without the save prompt.
        settings_saved = true
    }

    fun chek_limits(): Boolean{
        s_text = ""
        var  correct_name_humid_l = false
        var  correct_name_humid_h = false
        var  correct_name_tempr_h = false
        var  correct_name_tempr_l = false
        var correct_alarm_hum_h = false
        var correct_alarm_hum_l = false
        var correct_alarm_temp_h = false
        var correct_alarm_temp_l = false
        // Stays 0 when the delay spinner is not read.
        var alarmdelay = 0

        var ta_low =""
        var ta_h =""
        var ha_low =""
        var ha_h =""
        if(!device_is_rs485) {
            // Delay from the spinner entry, e.g. position 4 gives 30.
            alarmdelay = st_sp_otsr[sp_otsr_alarm.getSelectedItemPosition()].toInt()

            // Read the entered alarm thresholds
            ta_h = et_hi_tempr.getText().toString()
            ta_low = et_low_tempr.getText().toString()
            ha_h = et_hi_humid.getText().toString()
            ha_low = et_low_humid.getText().toString()
            // With alerts on, each temperature limit must parse as a float between -100 and 100,
            // e.g. "-18" passes and "abc" fails.
            if (b_alert) {
                if ((et_low_tempr.getText().toString().toFloatOrNull() == null) || (et_low_tempr.getText()
                        .toString().toFloat() < -100 || et_low_tempr.getText().toString()
                        .toFloat() > 100)
                ) {
                    s_text = "Проверьте нижний порог темпертауры" + "\n"
                } else {
                    correct_name_tempr_l = true
                }
                // The upper threshold is checked only after a valid lower one
                if (correct_name_tempr_l) {
                    if ((et_hi_tempr.getText().toString().toFloatOrNull() == null) || (et_hi_tempr.getText()
                            .toString().toFloat() < -100 || et_hi_tempr.getText().toString()
                            .toFloat() > 100)
                    ) {
                        s_text += "Проверьте верхний порог темпертауры" + "\n"
                    } else {
                        correct_name_tempr_h = true
                    }
                }

                // The low limit must be strictly below the high one, so 8 and 8 fail.
                if (correct_name_tempr_l && correct_name_tempr_h) {
                    if (et_low_tempr.getText().toString()
                            .toFloat() >= et_hi_tempr.getText().toString().toFloat()
                    ) {
                        s_text += "Нижний порог темпертауры больше, либо равен верхнему" + "\n"
                    } else {
                        correct_alarm_temp_h = true
                        correct_alarm_temp_l = correct_alarm_temp_h
                    }
                }

                // Humidity limits must lie between 0 and 100 and follow the same order rule;
                // models without humidity count as valid here.
                if(model_with_humid) {
                    if ((et_low_humid.getText().toString().toFloatOrNull() == null) || (et_low_humid.getText()
                            .toString().toFloat() < 0 || et_low_humid.getText()
                            .toString().toFloat() > 100)
                    ) {
                        s_text += "Проверьте нижний порог влажности" + "\n"
                    } else {
                        correct_name_humid_l = true
                    }
                    if (correct_name_humid_l) {
                        if ((et_hi_humid.getText().toString().toFloatOrNull() == null) || (et_hi_humid.getText()
                                .toString().toFloat() < 0 || et_hi_humid.getText()
                                .toString().toFloat() > 100)
                        ) {
                            s_text += "Проверьте верхний порог влажности" + "\n"
                        } else {
                            correct_name_humid_h = true
                        }
                    }

                    if (correct_name_humid_l && correct_name_humid_h) {
                        if (et_low_humid.getText().toString()
                                .toFloat() >= et_hi_humid.getText().toString().toFloat()
                        ) {
                            s_text += "Нижний порог влажности больше, либо равен верхнему" + "\n"
                        } else {
                            correct_alarm_hum_h = true
                            correct_alarm_hum_l = correct_alarm_hum_h
                        }
                    }
                }
                else{
                    correct_alarm_hum_h = true
                    correct_alarm_hum_l = correct_alarm_hum_h
                }
            }
            else {
                // With alerts off, no thresholds are needed and every flag counts as valid.
                correct_alarm_temp_l = true
                correct_alarm_temp_h = correct_alarm_temp_l
                correct_alarm_hum_l = correct_alarm_temp_h
                correct_alarm_hum_h = correct_alarm_temp_h
            }
        }

        // Radio limits are stored only locally, so the payload stays empty on success as well.
        if(device_is_radio){
            if (correct_alarm_temp_l && correct_alarm_temp_h
                && correct_alarm_hum_h &&
                correct_alarm_hum_l) {
                settings_http = ""
                return true
            }
            else{
                settings_http = ""
                return false
            }
        }
        else{
            // On success the payload is built only with alerts on; with alerts off the method
            // returns true and check_and_save stores an empty string.
            if (correct_alarm_temp_l && correct_alarm_temp_h
                && correct_alarm_hum_h &&
                correct_alarm_hum_l) {
                settings_http = ""
                if (b_alert) {
                    var addition_humid = ""
                    if(model_with_humid){
                        addition_humid =  "&ha_high=" + URLEncoder.encode(ha_h, "UTF-8") +
                                "&ha_low=" + URLEncoder.encode(ha_low, "UTF-8")
                    }

                    // URLEncoder leaves minus signs and dots as they are, e.g. delay 15, high
                    // "8.0" and low "2.0" give "alarmdelay=15&ta_high=8.0&ta_low=2.0".
                    settings_http = "alarmdelay=" + alarmdelay +
                            "&ta_high=" + URLEncoder.encode(ta_h, "UTF-8") +
                            "&ta_low=" + URLEncoder.encode(ta_low, "UTF-8") +
                            addition_humid
                }
                return true
            }
            else{
                settings_http = ""
                return false
            }
        }
    }

    /**
     * Stores the validated limits in preferences: once for each device of a group, or for the
     * current device alone.
     */
    fun save_limits() {
        if(limits_from_main){
               if(device_is_radio){
                   // Loops over the model list and reads s_serial_list at the same index, so both
                   // lists must have the same length.
                   val size = s_model_list.size
                   if(size > 0){
                       for(i in 0 until size){
                           // DS18B20 and DTS models get no humidity limits, so a mixed group
                           // stores humidity only for the models that have it.
                           val b_model_with_humid = !(s_model_list[i] == "DS18B20" || s_model_list[i] == "DTS")
                           // Reassigns the shared field; after the loop it points at the last
                           // device's preferences.
                           mSettings = getSharedPreferences(s_serial_list[i], Context.MODE_PRIVATE)
                           val editor = mSettings!!.edit()
                           if (b_alert) {
                               editor.putInt("tempr_profile", sp_tempr_profiles.getSelectedItemPosition())
                               editor.putFloat(
                                   "low_tempr_alert",
                                   et_low_tempr.getText().toString().toFloat()
                               )
                               editor.putFloat(
                                   "hi_tempr_alert",
                                   et_hi_tempr.getText().toString().toFloat()
                               )
                               if(b_model_with_humid){
                                   editor.putInt("humid_profile", sp_humid_profiles.getSelectedItemPosition())
                                   editor.putFloat(
                                       "low_humid_alert",
                                       et_low_humid.getText().toString().toFloat()
                                   )
                                   editor.putFloat(
                                       "hi_humid_alert",
                                       et_hi_humid.getText().toString().toFloat()
                                   )
                               }
                               // Delay and repeat are stored as zero for radio sensors, whose
                               // spinners are hidden.
                               editor.putInt("alert_repeat", 0)
                               editor.putInt("alert_repeat_poz", 0)
                               editor.putInt("alert_delay", 0)
                               editor.putInt("alert_delay_poz", 0)

                               editor.putBoolean("enable_alerts", true)
                               editor.apply()
                           }
                           else {
                               editor.putBoolean("enable_alerts", false).apply()
                           }
                           // The switch states are stored for each device whether or not alerts
                           // are on.
                           editor.putBoolean("send_sms", sw_send_sms.isChecked)
                           editor.putBoolean("show_alerts_on_graf", sw_show_alerts.isChecked)
                           editor.apply()
                       }
                   }
               }
               else{
                   // Loops over the id list and reads s_model_list at the same index; each
                   // device's preferences name is "mysettings" plus its id.
                   val size = s_id_list.size
                   if(size > 0){
                       for(i in 0 until size){
                           val b_model_with_humid = !(s_model_list[i] == "DS18B20")
                           mSettings = getSharedPreferences("mysettings" + s_id_list[i], Context.MODE_PRIVATE)
                           val editor = mSettings!!.edit()
                           if (b_alert) {
                               editor.putInt("tempr_profile", sp_tempr_profiles.getSelectedItemPosition())
                               editor.putFloat(
                                   "low_tempr_alert",
                                   et_low_tempr.getText().toString().toFloat()
                               )
                               editor.putFloat(
                                   "hi_tempr_alert",
                                   et_hi_tempr.getText().toString().toFloat()
                               )
                               if(b_model_with_humid){
                                   editor.putInt("humid_profile", sp_humid_profiles.getSelectedItemPosition())
                                   editor.putFloat(
                                       "low_humid_alert",
                                       et_low_humid.getText().toString().toFloat()
                                   )
                                   editor.putFloat(
                                       "hi_humid_alert",
                                       et_hi_humid.getText().toString().toFloat()
                                   )
                               }
                               // Stores the repeat value and its position, e.g. position 3 stores
                               // 120 and 3.
                               editor.putInt(
                                   "alert_repeat",
                                   st_sp_repeat[sp_repeat_alarm.getSelectedItemPosition()].toInt()
                               )
                               editor.putInt("alert_repeat_poz", sp_repeat_alarm.getSelectedItemPosition())
                               editor.putInt(
                                   "alert_delay",
                                   st_sp_otsr[sp_otsr_alarm.getSelectedItemPosition()].toInt()
                               )
                               editor.putInt("alert_delay_poz", sp_otsr_alarm.getSelectedItemPosition())

                               editor.putBoolean("enable_alerts", true)
                           }
                           else {
                               editor.putBoolean("enable_alerts", false).apply()
                           }
                           editor.putBoolean("send_sms", sw_send_sms.isChecked)
                           editor.putBoolean("show_alerts_on_graf", sw_show_alerts.isChecked)
                           editor.apply()
                       }
                   }
               }
        }
        else {
            // Single device: the current mSettings file is written, and RS-485 devices store
            // nothing here.
            val editor = mSettings!!.edit()
            if(!device_is_rs485) {
                if (b_alert) {
                    editor.putInt("tempr_profile", sp_tempr_profiles.getSelectedItemPosition())
                    editor.putFloat(
                        "low_tempr_alert",
                        et_low_tempr.getText().toString().toFloat()
                    )
                    editor.putFloat(
                        "hi_tempr_alert",
                        et_hi_tempr.getText().toString().toFloat()
                    )
                    // The extra apply calls only commit part way; the last apply commits whatever
                    // was added after them.
                    editor.apply()
                    if(model_with_humid){
                        editor.putInt("humid_profile", sp_humid_profiles.getSelectedItemPosition())
                        editor.putFloat(
                            "low_humid_alert",
                            et_low_humid.getText().toString().toFloat()
                        )
                        editor.putFloat(
                            "hi_humid_alert",
                            et_hi_humid.getText().toString().toFloat()
                        )
                        editor.apply()
                    }

                    // Radio sensors store zero delay and repeat; the others store the parsed
                    // spinner entry and its position.
                    if (device_is_radio) {
                        editor.putInt("alert_repeat", 0)
                        editor.putInt("alert_repeat_poz", 0)
                        editor.putInt("alert_delay", 0)
                        editor.putInt("alert_delay_poz", 0)
                    } else {
                        editor.putInt(
                            "alert_repeat",
                            st_sp_repeat[sp_repeat_alarm.getSelectedItemPosition()].toInt()
                        )
                        editor.putInt("alert_repeat_poz", sp_repeat_alarm.getSelectedItemPosition())
                        editor.putInt(
                            "alert_delay",
                            st_sp_otsr[sp_otsr_alarm.getSelectedItemPosition()].toInt()
                        )
                        editor.putInt("alert_delay_poz", sp_otsr_alarm.getSelectedItemPosition())
                    }

                    editor.putBoolean("enable_alerts", true)
                    editor.apply()
                } else {
                    editor.putBoolean("enable_alerts", false).apply()
                }
                editor.putBoolean("send_sms", sw_send_sms.isChecked)
                editor.putBoolean("show_alerts_on_graf", sw_show_alerts.isChecked)
                editor.apply()
            }
        }
        // Set in every branch, so exit() no longer asks to save.
        settings_saved = true
    }

    /**
     * Runs the given query, reads the first row of devices into the shared fields, then works out
     * the profile, model and title from them.
     */
    fun read_base_by_query(query: String){
        val db_helper = DBHelper(context)
        val db = db_helper.getReadableDatabase()
        val c = db.rawQuery(query, null)
        c.moveToFirst()

        serial = c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL))
        ip = c.getString(c.getColumnIndex(DBHelper.KEY_IP))
        measure = c.getInt(c.getColumnIndex(DBHelper.KEY_MEASURE))
        send = c.getInt(c.getColumnIndex(DBHelper.KEY_SEND))
        name = c.getString(c.getColumnIndex(DBHelper.KEY_NAME))
        // Group mode uses a shared title instead of the device name.
        if(limits_from_main)
            title = "Границы для всех"
        else
            title = name

        // A send value above 1 can only be set in manual mode, so position 6 is chosen. Otherwise
        // send is forced to 1 and measure picks a preset, e.g. measure 10 gives 2 and measure 20
        // gives 6.
        if(send > 1){
            i_measure_profile = 6
        }
        else {
            send = 1
            when(measure){
               1 -> i_measure_profile = 0
               5 -> i_measure_profile = 1
              10 -> i_measure_profile = 2
              15 -> i_measure_profile = 3
              30 -> i_measure_profile = 4
              60 -> i_measure_profile = 5
              else -> i_measure_profile = 6
            }
        }

        // Plain devices take the model from the devices row; DS18B20 turns humidity off and
        // selects sensor type 1, and any other model keeps the defaults.
        if(!device_is_radio && !device_is_rs485) {
            model = c.getString(c.getColumnIndex(DBHelper.KEY_MODEL))
            if (model == "DS18B20") {
                model_with_humid = false
                i_type_sensor = 1
            }
        }
        else {
            // A single radio sensor is found in devices_radio with bound arguments; if found, its
            // name, title and model replace those from the devices row.
            if(device_is_radio && !limits_from_main){
                val readbase_string_radio = "SELECT * from devices_radio WHERE serial = ? AND serial_radio = ?"
                val c_radio = db.rawQuery(readbase_string_radio, arrayOf("$serial", "$s_serial_r"))
                if (c_radio.moveToFirst()) {

                    name = c_radio.getString(c_radio.getColumnIndex(DBHelper.KEY_NAME))
                    title = name

                    model = c_radio.getString(c_radio.getColumnIndex(DBHelper.KEY_MODEL))
                    if (model == "DS18B20" || model == "DTS") {
                        model_with_humid = false
                        i_type_sensor = 1
                    }
                }
                c_radio.close()
            }
        }
        c.close()
        db_helper.close()

        // Group mode always shows the humidity fields; save_limits then decides per device whether
        // to store them.
        if(limits_from_main){
            model_with_humid = true
            i_type_sensor = 0
            title = "Границы для всех"
        }
    }

    /**
     * The Up arrow runs the same exit() as the back key; the method returns true for any item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                exit()
            }
        }
        return true
    }

    /**
     * When settings are saved, it opens the screen that matches the mode and finishes this one;
     * otherwise it asks through the save dialog.
     */
    private fun exit(){
        if(settings_saved){
            // RS-485 devices return to the radio main screen with their id and serial.
            if(device_is_rs485){
                val intent = Intent(this, device_main_radio::class.java)
                intent.putExtra("id", s_id)
                intent.putExtra("serial", serial)
                startActivity(intent)
                finish()
            }
            else {
                // A single radio sensor returns to the device screen with the extras it needs to
                // find its preferences file and serial again.
                if (device_is_radio && !limits_from_main) {
                    val intent = Intent(this, device_main::class.java)
                    intent.putExtra("id", s_id)
                    intent.putExtra("file_sett_name", RADIO_PREF)
                    intent.putExtra("device_is_radio", true)
                    intent.putExtra("serial_r", s_serial_r)
                    startActivity(intent)
                    finish()
                } else {
                    // Group mode returns to the radio main screen or to MainActivity; a plain
                    // device returns to its device screen by id.
                    if (limits_from_main) {
                        if (device_is_radio) {
                            val intent = Intent(this, device_main_radio::class.java)
                            intent.putExtra("id", s_id)
                            intent.putExtra("serial", serial)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                        }
                    } else {
                        val intent = Intent(this, device_main::class.java)
                        intent.putExtra("id", s_id)
                        startActivity(intent)
                    }

                    finish()
                }
            }
        }
        else{
            save_before_exit()
        }
    }

    /**
     * Replaces the default back action, so unsaved changes trigger the save prompt.
     */
    override fun onBackPressed() {
        exit()
    }

    /**
     * Asks for confirmation before queuing a memory clear for the device.
     */
    protected fun really_clean_eeprom(){
        val layoutView = LayoutInflater.from(context)
            .inflate(R.layout.really_delete_or_clean, null)
        (layoutView.findViewById(R.id.tv_really) as TextView).text =
            "Вы действительно хотите очистить память прибора?\n" +
                    "Данные безвозвратно будут утеряны"

        val mDialogBuilder = android.app.AlertDialog.Builder(context)
        mDialogBuilder.setView(layoutView)
        mDialogBuilder.setCancelable(false)
            .setPositiveButton(
                "ДА"
            ) { dialog, id ->
                appSettings!!.getBoolean("serv_start_manualy", true)
                val editor = appSettings!!.edit()
                // Stores a full URL built from the device ip under the settings key, replacing any
                // pending settings payload for this serial.
                editor.putString("settings_http" + serial, "http://"+ ip + "/eepromclear").apply()
                text_settings_saved.setTextColor(Color.GREEN)
                text_settings_saved.setText(
                    "Память прибора сбросится при первом подключении"
                )
                // Hides the save button so a later save cannot overwrite the queued clear, and
                // marks the screen saved so exit() can leave.
                b_save.setVisibility(View.GONE)
                settings_saved = true
            }
            .setNegativeButton(
                "НЕТ"
            ) { dialog, id ->  }

        val alertDialog = mDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Starts false; it becomes true after a successful save, a confirmed memory clear, or a
     * decline in the save dialog.
     */
    var settings_saved = false

    /**
     * Offers to save before leaving. Yes runs check_and_save and stays on the screen; no marks the
     * screen saved, so the exit() call then navigates away.
     */
    protected fun save_before_exit(){
        val layoutView = LayoutInflater.from(context)
            .inflate(R.layout.really_delete_or_clean, null)
        (layoutView.findViewById(R.id.tv_really) as TextView).text =
            "Данные не сохранены, хотите сохранить данные?"

        val mDialogBuilder = android.app.AlertDialog.Builder(context)
        mDialogBuilder.setView(layoutView)
        mDialogBuilder.setCancelable(false)
            .setPositiveButton(
                "ДА"
            ) { dialog, id ->

                check_and_save()

            }
            .setNegativeButton(
                "НЕТ"
            ) { dialog, id ->
                settings_saved = true
                exit()
            }

        val alertDialog = mDialogBuilder.create()
        alertDialog.show()
    }
}
