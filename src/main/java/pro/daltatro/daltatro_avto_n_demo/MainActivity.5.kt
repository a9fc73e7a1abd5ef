package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Point
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {


    lateinit var sd: File
    var dbHelper: DBHelper? = null
    lateinit var context: Context
    lateinit var tv_name: List<TextView>
    lateinit var st_id: List<String>
    lateinit var tv_serial: List<TextView>
    lateinit var tv_model: List<TextView>
    lateinit var tv_rssi: List<TextView>
    lateinit var tv_voltage: List<TextView>
    lateinit var tv_t_limits: List<TextView>
    lateinit var tv_h_limits: List<TextView>
    lateinit var b_model_woHum_list: List<Boolean>
    lateinit var tv_test0: List<TextView>
    lateinit var tv_test: List<TextView>
    lateinit var tv_sentserv: List<TextView>
    lateinit var tv_sentserv2: List<TextView>
    lateinit var i_allfine_list: List<Int>
    lateinit var s_model_list: List<String>
    lateinit var s_name_list: List<String>
    lateinit var s_serial_list: List<String>
    lateinit var l_b_rs485: List<Boolean>
    lateinit var tv_comment: List<TextView>
    lateinit var comment: List<String>
    var compact_mode = false
    lateinit var st_full_arrow: Spanned
    lateinit var st_comact_arrow: Spanned
    // Константы для разрешений
    private val MY_PERMISSIONS_REQUEST = 1
    private lateinit var APP_SETTINGS: String
    private lateinit var appSettings: SharedPreferences

    /**
     * Shows one checkbox per device for a bulk limits edit. It relies on the parallel lists
     * (st_id, i_allfine_list, s_model_list, s_serial_list, s_name_list) sharing the same index for
     * the same device. Devices whose i_allfine_list value is 0, or whose model is "rs485", are
     * left out.
     */
    @SuppressLint("ResourceAsColor")
    fun limits_for_all(activity: Activity) {
        val l_limits_checkbox: MutableList<Pair<CheckBox, List<String>>> = mutableListOf()

        val view = LayoutInflater.from(activity).inflate(R.layout.limits_for_all, null)
        val tlLimits = view.findViewById<TableLayout>(R.id.tl_limits_all)
        val chContLimits = view.findViewById<CheckBox>(R.id.ch_limits_all)
        var i = -1
        if (st_id.isNotEmpty()) {
            for (i_id in st_id) {
                i++
                if (i_allfine_list[i] != 0 && s_model_list[i] != "rs485") {
                    // The master box starts checked only when at least one device qualifies. With
                    // none, the dialog shows an empty table.
                    chContLimits.isChecked = true
                    // The order of the second list is id, serial, name, model. Indexes 0 to 3 are
                    // read back by that position below.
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
        // The master box sets every device box to its own state. Ticking single boxes never
        // updates the master box.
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
                    // The cast holds because mutableListOf builds a java.util.ArrayList.
                    intent.putStringArrayListExtra("id_list", l_id_n as ArrayList<String>)
                    intent.putStringArrayListExtra("serial_list", l_serial_n as ArrayList<String>)
                    intent.putStringArrayListExtra("model_list", l_model_n as ArrayList<String>)
                    intent.putExtra("only_limits", true)
                    intent.putExtra("limits_from_main", true)
                    startActivity(intent)
                    // Finishing here means Back from the settings screen does not return to this
                    // list.
                    finish()
                } else {
                    // The positive button still closes the dialog, so the user has to reopen it
                    // after this message.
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


    /**
     * Shows a small dialog for one device with two choices: open the device screen, or go straight
     * to its limits. Both choices finish this activity after starting the next one.
     */
    fun go_to_device(s_id: String, name: String) {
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
            // Both flags are fixed to false here, so this path serves only devices that are
            // neither rs485 nor radio.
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

    /**
     * Switches row i between the compact and full layouts. The name text is stored as "name" + two
     * spaces + arrow, so cutting at the first two spaces gets the plain name back on every toggle.
     * A name that itself contains two spaces is cut at that point.
     */
    fun compact_mode(i: Int, compact_local: Boolean) {
        var name = tv_name[i].text.toString()
        val space = "  "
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
            // toString() flattens the Spanned arrow, so any spans on it are not carried into the
            // row title.
            strNewBuilder.append(st_comact_arrow)
            tv_name[i].text = strNewBuilder.toString()
        } else {
            tv_serial[i].visibility = View.VISIBLE
            tv_model[i].visibility = View.VISIBLE
            tv_rssi[i].visibility = View.VISIBLE
            tv_voltage[i].visibility = View.VISIBLE
            tv_t_limits[i].visibility = View.VISIBLE
            // The empty branch leaves tv_h_limits as it was, so it stays GONE after a switch out
            // of compact mode.
            if (b_model_woHum_list[i]) {//Если не модель с влажностью, то убирается её предел
            } else {
                tv_h_limits[i].visibility = View.VISIBLE
            }
            tv_test0[i].visibility = View.VISIBLE
            tv_test[i].visibility = View.VISIBLE
            if (l_b_rs485[i]) {//Если устройство rs485, то отправка на сервер не показывается
                tv_sentserv[i].visibility = View.GONE
                tv_sentserv2[i].visibility = View.GONE
            } else {
                tv_sentserv[i].visibility = View.VISIBLE
                tv_sentserv2[i].visibility = View.VISIBLE
            }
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

    /**
     * Width of the default display in pixels. Screen decorations may be excluded, depending on the
     * device.
     */
    private fun getDisplayWidth(): Int {
        val display = this.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * Returns one column of the newest gps_data row. Rows are sorted by ascending time, so the
     * last row is the latest. Both an empty table and a NULL value give "Нет данных". param is
     * placed into the SQL as a column name, not as a bound argument.
     */
    fun get_last_gps_data(param: String): String {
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
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)

        if (requestCode != MY_PERMISSIONS_REQUEST) return
        // Only the first and ninth results decide: ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
        // in the order that permissions() requests them. Other refusals do not close the screen,
        // so reordering that array changes which permissions are required.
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

    /**
     * Asks for all nine permissions in one request if any of them is missing. Index order must
     * match the checks in onRequestPermissionsResult. The storage folder is created here only when
     * everything is already granted.
     */
    fun permissions() {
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

    /**
     * Reads the hardware address of the "wlan0" interface only. It returns "" when that interface
     * is absent, has no address, or enumeration throws.
     */
    private fun getMac(): String {
        val macAddress = ""
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = nif.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Formatter treats a negative byte as unsigned, so -1 gives "FF". Bytes 0x0A,
                    // -1 give "0A:FF:" before the trailing colon is trimmed, then "0A:FF".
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

    /**
     * True if device_log, gps_data or device_radio_log holds any row with time before chek_time.
     * The tables are checked in that order and the first hit returns at once.
     */
    fun chek_old_logs(chek_time: Long): Boolean {
        val db = dbHelper!!.readableDatabase
        val querySH0 =
            "SELECT * from device_log WHERE time < '${chek_time}'"
        // chek_time is compared against a quoted literal, so the result follows SQLite's
        // comparison rules for the time column's type.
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
}
