package pro.daltatro.daltatro_avto_n_demo

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private val context: Context = this
    private var dbHelper: DBHelper? = null
    private var appSettings: SharedPreferences? = null

    /**
     * Validates the name (non-empty), the serial (check_serial) and duplicates. On any failure it
     * shows a toast and leaves the dialog open.
     */
    private fun new_device_confirm(name: EditText, serial: EditText, ch_rs485: CheckBox, ch_demo: CheckBox, activity: MainActivity, infoDialog: AlertDialog, v: View){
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
            // Rows are sorted by position, so the last row holds the highest one. For example,
            // positions 1, 2, 5 give the new device position 6. An empty table gives 1.
            val cursor: Cursor? = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
            // New device goes after the last one in position order
            val i_index:Int = if (cursor!!.moveToLast()) {
                cursor.moveToLast()
                1 + cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_POSITION))
            } else {
                1
            }
            // A device whose serial is already stored is rejected, so the table holds each serial
            // at most once.
            val c: Cursor = db.rawQuery("SELECT * from devices WHERE serial = ?", arrayOf(s_serial))
            if (c.count >0) {
                Toast.makeText(activity.applicationContext, "Данное устройство уже добавлено", Toast.LENGTH_LONG).show()
            }
            else{
                contentValues.put(DBHelper.KEY_NAME, s_name)
                contentValues.put(DBHelper.KEY_SERIAL, s_serial)
                contentValues.put(DBHelper.KEY_IP, activity.getWifiApIpAddress(i_index))
                contentValues.put(DBHelper.KEY_MEASURE, 1)
                contentValues.put(DBHelper.KEY_SEND, 1)
                // These initial values match the ones clear_device_log writes when a device is
                // reset, except for the IP.
                contentValues.put(DBHelper.KEY_ALLFINE, 5)
                contentValues.put(DBHelper.KEY_DATA_W, 0)
                contentValues.put(DBHelper.KEY_POSITION, i_index)
                if (b_rs485) {
                    contentValues.put(DBHelper.KEY_MODEL, "rs485")
                } else {
                    contentValues.put(DBHelper.KEY_MODEL, "DTV01")
                }
                db.insert(DBHelper.TABLE_DEVICES, null, contentValues)
                cursor.close()
                c.close()
                activity.whrite_serial_infile(s_serial, s_name, b_rs485, b_demo)
                infoDialog.dismiss()
                if (b_demo) {
                    activity.fake_data(s_serial)
                    activity.restartService()
                }
                // Recreate runs last so the rebuilt screen reads the row inserted above.
                activity.recreate()
            }
        }
        else {
            Toast.makeText(activity.applicationContext, "Не правильно указан серийный номер устройства", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the per-device action dialog. Every action is routed through whith_all by the id of
     * the clicked view.
     */
    protected fun delete_or_move_device(s_id_now: String, b_rs485: Boolean) {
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
        val query = "SELECT * from devices WHERE _id = '$s_id_now'"
        cursor = db.rawQuery(query, null)
        cursor.moveToFirst()
        s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
        status = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
        // The label offers the opposite action. Status 0 counts as off, and any other value counts
        // as on.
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
                // Flag 1 deletes the device and flag 0 only resets it, matching del in
                // clear_device_log.
                R.id.tv_delete_device->activity.really_delete_or_clean(s_id_now, 1, b_rs485)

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
                        // This is the row index in position order, which can differ from the
                        // stored position value.
                        i_index = cursor.position
                        if (id == s_id_now) break
                        cursor.moveToNext()
                    }
                    // For the first row this is -1, and moveToPosition(-1) returns false, so the
                    // "already first" branch runs.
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
                        // The stored position values are swapped, not the cursor row indices, so
                        // gaps are kept. For example, positions 2 and 7 become 7 and 2.
                        contentValues.put(DBHelper.KEY_POSITION, i_index_now)
                        db.update(DBHelper.TABLE_DEVICES, contentValues, DBHelper.KEY_ID + "=" + s_id_next, null)
                        val cv = ContentValues()
                        cv.put(DBHelper.KEY_POSITION, i_index_next)
                        db.update(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_ID + "=" + s_id_now, null)
                        alertDialog.dismiss()
                        activity.reload()
                    }
                }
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
                    // For the last row this equals count, and moveToPosition returns false, so the
                    // "already last" branch runs.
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

                // status is the value read when the dialog opened. It is not re-read at click
                // time.
                R.id.tv_on_off-> activity.turn_on_off_device(s_id_now, status)

                R.id.tv_reset_device-> activity.really_delete_or_clean(s_id_now, 0, b_rs485)
            }
        }
        tv_on_off.setOnClickListener { whith_all(it) }
        tv_move_down.setOnClickListener { whith_all(it) }
        tv_move_up.setOnClickListener { whith_all(it) }
        tv_delete_device.setOnClickListener { whith_all(it) }
        tv_reset_device.setOnClickListener { whith_all(it) }
    }

    /**
     * Removes the preference file of every radio registered under this device serial.
     */
    private fun delete_all_radio_prefs(s_serial:String){
        val db: SQLiteDatabase = dbHelper!!.readableDatabase
        val c: Cursor = db.rawQuery("SELECT serial_radio from devices_radio WHERE serial = '$s_serial'", null)
        if (c.moveToFirst()) {
            do {
                // Each radio's preference file is named serial + "settings_radio" + radio serial.
                // For example, device "A1" with radio "R7" gives "A1settings_radioR7".
                deleteSharedPreferences(s_serial + "settings_radio" + c.getString(c.getColumnIndex(DBHelper.KEY_SERIAL_RADIO)))
            } while (c.moveToNext())
        }
        c.close()
    }

    /**
     * Clears a device's logs and restores its row to initial values. For rs485 devices it also
     * drops radio logs, radio rows and radio preferences.
     */
    fun clear_device_log(s_id_now: String, del: Int, b_rs485: Boolean) {
        val db = dbHelper!!.writableDatabase
        // This stays "no" when no device row has this id.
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
        db.delete(DBHelper.TABLE_DEVICE_LOG, "$log_device=$s_serial", null)
        if (b_rs485){
            // This must run before devices_radio rows are deleted below, because the preference
            // file names are read from those rows.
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
        // A reset (del 0) restarts the added timestamp and empties the http settings. Any other
        // value removes both keys.
        if(del ==0) {
            editor_settings_http.putLong("device_added$s_serial", System.currentTimeMillis()).apply()
            editor_settings_http.putString("settings_http$s_serial", "").apply()
        }
        else{
            editor_settings_http.remove("device_added$s_serial").apply()
            editor_settings_http.remove("settings_http$s_serial").apply()
        }
    }
}
