/*
 * Shows and edits the app's stored settings. On creation it fills the spinners, server fields,
 * voltage threshold and phone fields from the "app_settings" preferences. The screen closes
 * through the back key or the up arrow only after save_all has written and checked them. save_all
 * writes into one editor in sequence, so spinner positions and server addresses are stored even
 * when the voltage or a phone later fails validation. An invalid value leaves its earlier stored
 * value untouched and keeps the screen open. The single-device checkbox is stored as soon as it is
 * clicked, but enabling it requires exactly one row in the devices table, which
 * chek_number_of_devices counts.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class main_settings : AppCompatActivity(){

    /**
     * Loaded from "only_one_device" in onCreate; the checkbox listener writes the preference but
     * does not update this field.
     */
    var b_one_device:Boolean = false
    val APP_SETTINGS = "app_settings"
    val DEVICE_ID = "device_id"
    private lateinit var appSettings: SharedPreferences
    private lateinit var device_id: SharedPreferences

    /**
     * Spinner positions, not texts, are what get stored, so reordering or inserting entries in
     * these arrays changes the meaning of values already saved.
     */
    val st_sp_period = arrayOf("1 месяц", "2 месяца", "3 месяца", "4 месяца", "5 месяцев", "6 месяцев")
    val st_sp_interval_server = arrayOf("1 мин.", "3 мин.", "5 мин.", "10 мин.", "15 мин.", "30 мин.", "60 мин.", "120 мин.", "360 мин.", "720 мин.")
    val st_sp_connection = arrayOf("Не выводить", "2 попытки", "5 попыток", "10 попыток", "30 попыток", "50 попыток", "100 попыток" )
    val st_sp_time_zone = arrayOf("Системное время", "UTC 0", "UTC +2 (Калининградское время)", "UTC +3 (Московское время)", "UTC +4 (Самарское время)",
        "UTC +5 (Екатеринбургское время)", "UTC +6 (Омское время )", "UTC +7 (Красноярское время)", "UTC +8 (Иркутское время)", "UTC +9 (Якутское время )", "UTC +10 (Владивостокское время)",
        "UTC +11 (Среднеколымское время)", "UTC +12 (Камчатское время)")
    /**
     * Entries line up by index with et_server1 and et_server2 (address, port, login, password);
     * the loops in onCreate and save_all rely on that order.
     */
    val serv_1_names = arrayOf("server1_name", "server1_port", "server1_login", "server1_pass")
    val serv_2_names = arrayOf("server2_name", "server2_port", "server2_login", "server2_pass")

    /**
     * The lazy view lookups resolve on first access, so they must not be touched before
     * setContentView runs in onCreate.
     */
    val et_server1 by lazy {
        arrayOf(
            findViewById<EditText>(R.id.et_server1),
            findViewById<EditText>(R.id.et_server1_port),
            findViewById<EditText>(R.id.et_login_server1),
            findViewById<EditText>(R.id.et_pass_server1)
        )
    }
    val et_server2 by lazy {
        arrayOf(
            findViewById<EditText>(R.id.et_server2),
            findViewById<EditText>(R.id.et_server2_port),
            findViewById<EditText>(R.id.et_login_server2),
            findViewById<EditText>(R.id.et_pass_server2)
        )

    }
    val sp_period by lazy { findViewById<Spinner>(R.id.sp_period) }
    val sp_connection by lazy { findViewById<Spinner>(R.id.sp_connect_alert) }
    val sp_connection_s1 by lazy { findViewById<Spinner>(R.id.sp_connect_alert_s1) }
    val sp_connection_s2 by lazy { findViewById<Spinner>(R.id.sp_connect_alert_s2) }
    val sp_interval_server by lazy { findViewById<Spinner>(R.id.sp_interval_server) }
    val sp_time_zone by lazy { findViewById<Spinner>(R.id.sp_time_zone) }
    val et_volt_alarm by lazy { findViewById<EditText>(R.id.et_volt_alarm) }
    val edit_tel1 by lazy { findViewById<EditText>(R.id.et_tel1) }
    val edit_tel2 by lazy { findViewById<EditText>(R.id.et_tel2) }
    val edit_tel3 by lazy { findViewById<EditText>(R.id.et_tel3) }
    val ch_one_device by lazy{findViewById<CheckBox>(R.id.ch_one_device)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_settings)
        // The !! throws if the activity theme provides no action bar.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)

        title = "Настройки программы"

        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)

        b_one_device =  appSettings.getBoolean("only_one_device", false)

        ch_one_device.isChecked = b_one_device
        ch_one_device.setOnClickListener { v: View ->
            when (v.id){
                R.id.ch_one_device -> {
                    var editor = appSettings.edit()
                    // Checking the box is kept only when the devices table holds exactly one row;
                    // with zero or several rows the box is unchecked again and the preference is
                    // not written.
                    if (ch_one_device.isChecked) {

                        // Each branch test calls chek_number_of_devices again, so one click can
                        // query the table up to three times.
                        if (chek_number_of_devices() == 0){

                            Toast.makeText(this, "Сначала добавьте устройство", Toast.LENGTH_LONG).show()
                            ch_one_device.isChecked = false
                        }
                        else if (chek_number_of_devices() == 2){
                            Toast.makeText(this, "Сначала оставьте одно устройство", Toast.LENGTH_LONG).show()
                            ch_one_device.isChecked = false
                        }
                        else if (chek_number_of_devices() == 1) {

                            editor.putBoolean("only_one_device", true)
                            editor.apply()
                            Toast.makeText(this, "Установлена работа с одним устройством", Toast.LENGTH_LONG).show()
                        }
                        else Toast.makeText(this, "Что-то не то", Toast.LENGTH_LONG).show()
                    }
                    else
                    {
                        // Unchecking needs no device count and is stored at once.
                        editor.putBoolean("only_one_device", false)
                        editor.apply()
                        Toast.makeText(this, "Установлена работа с несколькими устройствами", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        device_id = getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.tv_device_id).also {
            // When the stored id is missing or empty, the view is hidden instead of shown.
            device_id.getString("device_id", "").apply {
                if(this != "") it.text = "Device ID: $this"
                else it.visibility = View.GONE
            }
        }

        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_period).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_period.adapter = this
        }.also {
            // Default position 5 selects the sixth entry, "6 месяцев".
            sp_period.setSelection(appSettings.getInt("i_sp_period", 5))
        }

        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_connection).also { it1->
            it1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_connection_s1.adapter = it1
        }.also { it1 ->
            sp_connection_s1.setSelection(appSettings.getInt("i_sp_connection_s1", 0))
        }

        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_connection).also { it1->
            it1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_connection_s2.adapter = it1
        }.also { it1 ->
            sp_connection_s2.setSelection(appSettings.getInt("i_sp_connection_s2", 0))
        }


        // The general connection spinner defaults to position 2, "5 попыток", while the per-server
        // spinners above default to position 0.
        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_connection).also { it1->
            it1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_connection.adapter = it1
        }.also { it1 ->
            sp_connection.setSelection(appSettings.getInt("i_sp_connection", 2))
        }

        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_interval_server).also { it1->
            it1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_interval_server.adapter = it1
        }.also { it1 ->
            sp_interval_server.setSelection(appSettings.getInt("i_sp_interval_server", 0))
        }

        ArrayAdapter(this, android.R.layout.simple_spinner_item, st_sp_time_zone).also { it1->
            it1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_time_zone.adapter = it1
        }.also { it1 ->
            sp_time_zone.setSelection(appSettings.getInt("i_sp_time_zone", 0))
        }

        // Fills indices 0..3 of both servers; login and password are read too, but save_all stores
        // them as empty strings, so after any save they load blank.
        for (k in 0..3){
            et_server1[k].setText(appSettings.getString(serv_1_names[k], ""))
            et_server2[k].setText(appSettings.getString(serv_2_names[k], ""))
        }

        // "2.00" is shown when no threshold has been saved, which is the lower end of the range
        // save_all accepts.
        et_volt_alarm.setText(appSettings.getString("alarm_voltage", "2.00"))
        edit_tel1.setText(appSettings.getString("tel1", ""))
        edit_tel2.setText(appSettings.getString("tel2", ""))
        edit_tel3.setText(appSettings.getString("tel3", ""))

    }

    /**
     * Counts all rows of the devices table and collapses the result to 0 (none), 1 (exactly one)
     * or 2 (more than one); the cursor and helper are closed in every branch before returning.
     */
    private fun chek_number_of_devices():Int{

        var dbHelper = DBHelper(this)

        var answer:Int = 1
        val db: SQLiteDatabase = dbHelper.readableDatabase
        val cursor: Cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, null)

        when{

            cursor.count < 1 -> {
                cursor.close()
                dbHelper.close()
                answer = 0
            }
            cursor.count > 1 -> {
                answer = 2
                cursor.close()
                dbHelper.close()
            }

            else ->
            {
                answer = 1
                cursor.close()
                dbHelper.close()
            }
        }
        return (answer)
    }

    fun string_format(string:String):String{
        val double:Double =  string.toDouble()
        var s_double:String = String.format("%.2f", double )
        s_double =  s_double.replace(',', '.')
        return s_double
    }

    @SuppressLint("ApplySharedPref")
    private fun save_all():Boolean {
        var answer:Boolean = true
        var editor = appSettings.edit()


        // Логин и пароль серверов очищаются и не сохраняются
        for (k in 4..5) {
            editor.putString(serv_1_names[k-2],"")
            editor.putString(serv_2_names[k-2], "")
            editor.apply()
        }

        // Разбираем данные адресов серверов

        for (k in 2 .. 3) {
            editor.putString(serv_1_names[k - 2], et_server1[k - 2].text.toString())
            editor.putString(serv_2_names[k - 2], et_server2[k - 2].text.toString())
            editor.apply()
        }

        editor.putInt("i_sp_period",sp_period.selectedItemPosition).apply()
        editor.putInt("i_sp_connection",sp_connection.selectedItemPosition).apply()
        editor.putInt("i_sp_connection_s1",sp_connection_s1.selectedItemPosition).apply()
        editor.putInt("i_sp_connection_s2",sp_connection_s2.selectedItemPosition).apply()
        editor.putInt("i_sp_interval_server",sp_interval_server.selectedItemPosition).apply()
        editor.putInt("i_sp_time_zone",sp_time_zone.selectedItemPosition).apply()

        // Проверка корректности введенных данных

        if(et_volt_alarm.text.toString().toDoubleOrNull() != null &&
            !(string_format(et_volt_alarm.text.toString()).toDouble()< 2.00) &&
            !(string_format(et_volt_alarm.text.toString()).toDouble()> 4.00) ) {
            editor.putString("alarm_voltage", string_format(et_volt_alarm.text.toString()))
            editor.apply()

        }
        else {
            answer = false
            Toast.makeText(applicationContext, "Проверьте значение порога вольтажа АКБ от 2.00 до 4.00", Toast.LENGTH_LONG).show()

        }

        val tel1 =  edit_tel1.text.toString()
        val tel2 =  edit_tel2.text.toString()
        val tel3 =  edit_tel3.text.toString()

        // A number is accepted if it is 12 characters starting with "+", any 11 characters, or
        // empty; only the length and the leading "+" are tested.
        if ((tel1.length == 12 && tel1.startsWith("+")) || tel1.length == 11 || tel1 == "") {

            editor.putString("tel1", tel1).apply()
        }
        else {
            answer = false
            Toast.makeText(applicationContext, "Телефон 1 указан не верно", Toast.LENGTH_LONG).show()

        }
        // Each phone is checked on its own, so several invalid phones each show their own toast
        // and only the valid ones are written.
        if ((tel2.length == 12 && tel2.startsWith("+")) || tel2.length == 11 || tel2 == "") {
            editor.putString("tel2", tel2).apply()

        }else {
            answer = false
            Toast.makeText(applicationContext, "Телефон 2 указан не верно", Toast.LENGTH_LONG).show()
        }
        if ((tel3.length == 12 && tel3.startsWith("+")) || tel3.length == 11 || tel3 == "") {
            editor.putString("tel3", tel3).apply()

        }else {
            answer = false
            Toast.makeText(applicationContext, "Телефон 3 указан не верно", Toast.LENGTH_LONG).show()
        }

        return answer

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // The up arrow and the back key share one path: the screen closes only if save_all
            // succeeded; otherwise a general toast follows the per-field ones and the user stays
            // on this screen.
            android.R.id.home -> {
                if(save_all()){
                    about_program().back_activity(this)
                    finish()
                }
                else {
                    Toast.makeText(applicationContext, "Проверьте корректность настроек", Toast.LENGTH_LONG).show()
                }

            }
        }
       // True is returned for every menu item, including ones not handled above.
       return true
    }

    /**
     * Does not call super, so the back key closes the screen only through finish after a
     * successful save.
     */
    override fun onBackPressed() {
        if(save_all()){
            about_program().back_activity(this)
            finish()
        }
        else {
            Toast.makeText(applicationContext, "Проверьте корректность настроек", Toast.LENGTH_LONG).show()
        }
    }

}
