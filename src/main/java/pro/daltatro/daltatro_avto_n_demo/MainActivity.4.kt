package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private lateinit var appSettings: SharedPreferences
    var dbHelper: DBHelper? = null
    var table: TableLayout? = null

    val serial_num_map = mutableMapOf<String, Int>()
    val st_id = mutableListOf<String>()
    val s_name_list = mutableListOf<String>()
    val s_model_list = mutableListOf<String>()
    val comment = mutableListOf<String>()

    var num_i: Int = 0

    /**
     * runBlocking returns only after every device_task launched at the end has finished, because
     * those coroutines are its children. The caller stays blocked until then.
     */
    fun main_creation() = runBlocking {

        appSettings = getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)

        // Rows come sorted by KEY_POSITION, so num_i follows that order. Every per-device list and
        // view below is indexed by the same num_i.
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

        // On an empty table nothing is built or registered, num_i stays as it was, and only the
        // toast is shown.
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

                val sharedPrefs =
                    getSharedPreferences("mysettings$id", Context.MODE_PRIVATE)
                // A stored value of 0 means no contact was ever recorded. The connection alert
                // below is skipped in that case.
                val top_connection = sharedPrefs.getLong("200_last_long", 0L)
                val comment_st = sharedPrefs.getString("comment", "")
                // send*measure is taken as minutes and the product is Int arithmetic. For example,
                // send 2 and measure 5 give 2*5*60*1000*2 = 1,200,000 ms, i.e. 20 minutes. The
                // product stays in Int range while send*measure is at most 17895.
                val t_now = System.currentTimeMillis()

                // getString returns the given default when no comment is stored, so the !! holds
                // for devices without a comment.
                comment.add(comment_st!!)
                // Maps a serial to its row index. If two rows share a serial, the later row's
                // index wins.
                serial_num_map[serial] = num_i
                st_id.add(id)
                i_allfine_list.add(allfine)
                s_model_list.add(model)
                s_name_list.add(name)
                s_serial_list.add(serial)
                b_model_woHum_list.add(model == "DS18B20")

                // no data for more than two send*measure periods
                val alert_connect = (top_connection != 0L) && (t_now > top_connection + send * measure*60*1000*2)

                // This is 1 dp in whole pixels, truncated. At density 2.75 it gives 2 px.
                val marg = (1 * applicationContext.resources.displayMetrics.density).toInt()
                table_device.add(TableLayout(context))
                table_device[num_i].setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                // holders handed over to the data receiver
                val alarm_status_str = Ref.ObjectRef<String>()
                val measure_status_str = Ref.ObjectRef<String>()
                val t_han = Ref.ObjectRef<Float>()
                val h_han = Ref.ObjectRef<Float>()

                // One params object is shared by many views: 5 dp left and right, 3 dp top and
                // bottom.
                var params: TableRow.LayoutParams = TableRow.LayoutParams()
                params.setMargins(marg * 5, marg * 3, marg * 5, marg * 3)
                tv_name.add(TextView(context))
                // allfine 0 marks the device as switched off. Its name gets a suffix and every
                // text view is greyed.
                tv_name[num_i].setText(
                    name +
                            if (allfine == 0) " отключен" else ""
                )
                tv_name[num_i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
                tv_name[num_i].setTypeface(Typeface.SERIF, Typeface.BOLD)
                if (allfine == 0) tv_name[num_i].setTextColor(resources.getColor(R.color.light_gray))
                tv_name[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                // Widths leave 40 dp of margin. For example, displayWidth 1080 with marg 3 gives
                // 960 px, and half-width cells get 480 px.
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
                tv_model[num_i].setText(
                    if (model.equals("DTV01")) "Датчик: ДТВ-01" else if (model.equals("rs485")) "Wi-Fi шлюз" else "Датчик: $model"
                )
                tv_model[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                if (allfine == 0) tv_model[num_i].setTextColor(resources.getColor(R.color.light_gray))

                tv_model[num_i].setWidth((displayWidth - marg * 40) / 2)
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

                row_device.add(TableRow(context))
                row_device[num_i].setLayoutParams(
                    ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                )

                table_device[num_i].addView(tv_name[num_i], params)
                table_device[num_i].addView(tv_comment[num_i], params)
                table_device[num_i].addView(tableRow0_sm)
                table_device[num_i].addView(tableRow0_vbat)
                // All four views are appended for every device, including rs485 ones that never
                // show the limit views, so the lists stay index-aligned with num_i.
                tv_temperature.add(TextView(context))
                tv_humidity.add(TextView(context))
                tv_t_limits.add(TextView(context))
                tv_h_limits.add(TextView(context))

                // rs485 gateways get a single plain value row. Other models get large bold values
                // plus a limits row.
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
                    tv_temperature[num_i].setTextSize(30F)
                    if (allfine == 0) tv_temperature[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    tv_temperature[num_i].setGravity(Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
                    tv_temperature[num_i].setWidth((displayWidth - marg * 40) / 2)

                    tv_humidity[num_i].setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    tv_humidity[num_i].setTextSize(30F)
                    if (allfine == 0) tv_humidity[num_i].setTextColor(
                        resources.getColor(
                            R.color.light_gray
                        )
                    )
                    // GONE removes the humidity cell from layout, so DS18B20 rows show temperature
                    // only. This matches b_model_woHum_list.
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


                    // The limit row follows the same rule: no humidity limits for DS18B20.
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

                if (b_model_485) {

                    // The listener captures this row's id and serial. finish() closes this screen,
                    // so returning to it builds the list again.
                    row_device[num_i].setOnClickListener {//вход в устройство радио

                        val intet_dt = Intent(context, device_main_radio::class.java)
                        intet_dt.putExtra("id", id)
                        intet_dt.putExtra("serial", serial)
                        startActivity(intet_dt)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        finish()

                    }

                }else{

                    // Non-rs485 devices are opened by id only, with device_is_radio set to false.
                    row_device[num_i].setOnClickListener {

                        val intet_dt = Intent(context, device_main::class.java)
                        intet_dt.putExtra("id", id)
                        intet_dt.putExtra("device_is_radio", false)
                        startActivity(intet_dt)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)

                        finish()

                    }
                }

                // A stale connection overrides the allfine-based frame. Switched-off devices never
                // show the no-connection frame.
                if (alert_connect && !(allfine == 0)) {//показываем alarm_conn
                    table_device[num_i].setBackgroundResource(R.drawable.frame_main_noconnect)
                } else {
                    if (allfine == 0) {//показываем allfine==0
                        table_device[num_i].setBackgroundResource(R.drawable.frame_main_off)
                    } else {
                        // allfine 1, 2 and 5 have fixed frames. Any other value picks the frame by
                        // model.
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

                var params_row = TableRow.LayoutParams()

                // Bottom margin is 0, so cards are spaced only by the 10 dp top margin of the next
                // row.
                params_row.setMargins(marg * 10, marg * 10, marg * 10, marg * 0)
                row_device[num_i].addView(table_device[num_i], params_row);


                // Long-press handling receives the device id and whether it is rs485.
                var long_click_device = del_or_move_device(this@MainActivity, id, b_model_485)
                row_device[num_i].setOnLongClickListener(long_click_device)

                // table and dbHelper must be assigned before this method runs. Both are
                // dereferenced with !!.
                table!!.addView(row_device[num_i])
                l_s_id.add(id)
                l_s_serial.add(serial)
                l_b_rs485.add(b_model_485)
                l_alert_connection.add(alert_connect)
                l_i_allfine.add(allfine)
                // The receiver gets the device's prefs, timing values and the Ref holders, so
                // values it fills in are visible through the same holder objects.
                receive_data.add(
                    MyReceiverData(
                        sharedPrefs,
                        send,
                        measure,
                        this@MainActivity,
                        serial,
                        name,
                        b_model_485,
                        alarm_status_str,
                        measure_status_str,
                        t_han,
                        h_han,
                        allfine
                    )
                )

                // The broadcast action is the serial itself, so data for a device arrives on the
                // intent whose action equals its serial. Devices sharing a serial all receive it.
                LocalBroadcastManager.getInstance(this_context).registerReceiver(
                    receive_data[num_i], IntentFilter(serial)
                )

                // Reset broadcasts use the serial with "reset" appended, kept apart from data
                // broadcasts.
                receive_reset.add(MyReceiver_reset(this@MainActivity, serial, name))

                LocalBroadcastManager.getInstance(this_context).registerReceiver(
                    receive_reset[num_i], IntentFilter(serial + "reset")
                )

                // num_i grows once per row, after every list append, so each list's last index
                // equals num_i before this line.
                num_i++

            } while (cursor.moveToNext())
                cursor.close()
            }  else {
                // Shown when the devices table has no rows.
                Toast
                    .makeText(context, "Добавьте новое устройство", Toast.LENGTH_LONG)
                    .show()
                cursor.close()
            }


            // Each device gets its own coroutine on Dispatchers.Default, addressed by its row
            // index.
            if (num_i > 0) {
                for (i in 0 until num_i) {
                    launch(Dispatchers.Default) {
                        device_task(this@MainActivity, i)
                    }
                }
            }




        }

}
