/*
 * Shows the rows stored in the gps_data table as an on-screen table, with a record count and
 * buttons that delete all rows, delete older rows or stop the location service. onCreate sets the
 * count from get_count, wires the three buttons to one shared listener, then queries the table
 * sorted by time and builds one TableRow of small text cells per record. Both delete methods
 * change the database and then call recreate(), so onCreate runs again and rebuilds the count and
 * table from the new contents. The dbHelper field is shared: onCreate and each delete method
 * assign a new DBHelper to it. Home navigation and the back button both call
 * about_program().back_activity(this) and then finish().
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Bundle
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class temp_gps_activity : AppCompatActivity() {

    /**
     * Returns the default display's width in pixels; the cell loop calls this once per cell to
     * size column widths.
     */
    private fun getDisplayWidth(): Int {
        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    /**
     * isDateTime picks the pattern: 0 gives date only, 1 gives time only, 2 gives "yyyy-MM-dd
     * HH:mm:ss", and any other value gives time followed by date; onCreate only passes 2.
     */
    private fun getDate(milliSeconds: Long, isDateTime: Int): String {
        val sdf = SimpleDateFormat(when (isDateTime) {
            0 -> "yyyy-MM-dd"
            1 -> "HH:mm:ss"
            2 -> "yyyy-MM-dd HH:mm:ss"
            else -> "HH:mm:ss   yyyy-MM-dd"
        },
            Locale.getDefault()
        )
        // Formats in the device's current time zone, so the same stored millisecond value displays
        // differently on devices set to different zones.
        sdf.timeZone = Calendar.getInstance().timeZone
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        return sdf.format(Date(calendar.timeInMillis))
    }

    val APP_SETTINGS = "app_settings"
    var appSettings: SharedPreferences? = null

    /**
     * Counts the rows in gps_data and returns the number as text, or the placeholder text if the
     * cursor has no first row; the cursor and helper are closed on both branches.
     */
    fun get_count(): String {
        var count = "Нет данных"
        val dbHelper = DBHelper(this)
        val database = dbHelper.readableDatabase
        val query = "SELECT COUNT(*) FROM gps_data"
        val cursor = database.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            cursor.moveToFirst()
            count= cursor.getInt(0).toString()
            cursor.close()
            dbHelper.close()
        }
        else{
            cursor.close()
            dbHelper.close()
        }
        return count
    }

    var dbHelper: DBHelper? = null
    /**
     * Deletes every row because both the where clause and its arguments are null, then recreate()
     * re-runs onCreate so the count and table show the empty state.
     */
    fun del_all_data(){
        dbHelper = DBHelper(this)
        val database = dbHelper!!.writableDatabase
        database.delete(DBHelper.TABLE_GPS_DATA, null, null)
        database.close()
        recreate()
    }
    /**
     * Offset in milliseconds subtracted from the current time by del_5_days.
     */
    val days_of_delete = 600000

    /**
     * Removes rows whose KEY_TIME is below now minus days_of_delete; for example, if now is
     * 1,000,000,000 ms the cutoff is 999,400,000 and only rows with a smaller time are deleted.
     * The cutoff is placed directly into the where string, and the value is a Long computed here.
     */
    fun del_5_days(){
        val current_time = System.currentTimeMillis()
        val delete_time = current_time - days_of_delete
        dbHelper = DBHelper(this)
        val database = dbHelper!!.writableDatabase
        database.delete(DBHelper.TABLE_GPS_DATA, "${DBHelper.KEY_TIME}<${delete_time}", null)
        database.close()
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_gps)
        val actionBar = supportActionBar
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = "GPS Данные"

        // appSettings is loaded here but not read anywhere else in this class.
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        val mainTable: TableLayout = findViewById(R.id.tableLayout_gps)
        val text_count = findViewById<TextView>(R.id.tv_gps_count)
        text_count.text = get_count()
        val b_del = findViewById<Button>(R.id.b_del_all)
        val b_del_5 = findViewById<Button>(R.id.b_del_5)
        val b_stop_gps = findViewById<Button>(R.id.b_stop_gps)
        val oclBtnOk = View.OnClickListener { v ->
            when (v.id) {
                R.id.b_del_all -> {
                    del_all_data()
                }
                R.id.b_del_5 -> {
                    del_5_days()
                }
                R.id.b_stop_gps -> {
                    // Only stops the service; unlike the delete buttons, it does not recreate the
                    // activity, so the table and count stay as they were.
                    stopService(Intent(this, LocationBroadcastService::class.java))
                }
            }
        }
        b_del.setOnClickListener(oclBtnOk)
        b_del_5.setOnClickListener(oclBtnOk)
        b_stop_gps.setOnClickListener(oclBtnOk)

        // This helper is kept in the field and closed after the rows are read or the empty-result
        // toast is shown.
        dbHelper = DBHelper(this)
        val database = dbHelper!!.readableDatabase
        // делаем запрос всех данных из таблицы gps_data, получаем Cursor
        val cursor = database.query(DBHelper.TABLE_GPS_DATA, null, null, null, null, null, DBHelper.KEY_TIME)
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (cursor.moveToFirst()) {
            // определяем номера столбцов по имени в выборке
            val timeColIndex = cursor.getColumnIndex(DBHelper.KEY_TIME)
            val signalColIndex = cursor.getColumnIndex(DBHelper.KEY_SIGNAL)
            val longColIndex = cursor.getColumnIndex(DBHelper.KEY_LONGITUDE)
            val latColIndex = cursor.getColumnIndex(DBHelper.KEY_LATITUDE)
            val altColIndex = cursor.getColumnIndex(DBHelper.KEY_ALTITUDE)
            val bearingColIndex = cursor.getColumnIndex(DBHelper.KEY_BEARING)
            val speedColIndex = cursor.getColumnIndex(DBHelper.KEY_SPEED)
            val gpstimeColIndex = cursor.getColumnIndex(DBHelper.KEY_GPSTIME)



            // The loop builds one row per record; the do-while form is safe because moveToFirst
            // already confirmed that at least one row exists.
            do {
                // получаем значения по номерам столбцов
                val time = cursor.getLong(timeColIndex)
                val signal =  cursor.getString(signalColIndex)
                val long =  cursor.getString(longColIndex)
                val lat =  cursor.getString(latColIndex)
                val alt =  cursor.getString(altColIndex)
                val bearing =  cursor.getString(bearingColIndex)
                val speed =  cursor.getString(speedColIndex)
                val gpstime = cursor.getLong(gpstimeColIndex)
                val scale = applicationContext.resources.displayMetrics.density
                // Converts 1 dp to pixels and truncates the result, so at density 2.625 this gives
                // 2, and the margins become 10 px horizontal and 6 px vertical instead of about 13
                // and 8.
                val dpAsPixels = (1 * scale).toInt()
                val lp = TableRow.LayoutParams()
                lp.setMargins(dpAsPixels*5, dpAsPixels*3, dpAsPixels*5, dpAsPixels*3)

                val text_time = TextView(this)
                text_time.text = getDate(time,2)
                text_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_time.gravity = Gravity.CENTER
                // The two timestamp columns take 1/6 of the display width and the six other
                // columns take 1/12 each, so the cells together use 5/6 of the width before
                // margins.
                text_time.width = getDisplayWidth()/6

                val text_signal = TextView(this)
                text_signal.text = signal
                text_signal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_signal.gravity = Gravity.CENTER
                text_signal.width = getDisplayWidth()/12

                val text_long = TextView(this)
                text_long.text = long
                text_long.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_long.gravity = Gravity.CENTER
                text_long.width = getDisplayWidth()/12

                val text_lat = TextView(this)
                text_lat.text = lat
                text_lat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_lat.gravity = Gravity.CENTER
                text_lat.width = getDisplayWidth()/12

                val text_alt = TextView(this)
                text_alt.text = alt
                text_alt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_alt.gravity = Gravity.CENTER
                text_alt.width = getDisplayWidth()/12

                val text_bearing = TextView(this)
                text_bearing.text = bearing
                text_bearing.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_bearing.gravity = Gravity.CENTER
                text_bearing.width = getDisplayWidth()/12

                val text_speed = TextView(this)
                text_speed.text = speed
                text_speed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_speed.gravity = Gravity.CENTER
                text_speed.width = getDisplayWidth()/12

                val text_gpstime = TextView(this)
                text_gpstime.text = getDate(gpstime, 2)
                text_gpstime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8F)
                text_gpstime.gravity = Gravity.CENTER
                text_gpstime.width = getDisplayWidth()/6

                val tableRow = TableRow(this)

                tableRow.layoutParams = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                // Cells are added in this order: time, longitude, latitude, altitude, bearing,
                // speed, GPS time, then signal last, even though signal was read second; any
                // header in the layout must match this order.
                tableRow.addView(text_time,lp)
                tableRow.addView(text_long,lp)
                tableRow.addView(text_lat,lp)
                tableRow.addView(text_alt,lp)
                tableRow.addView(text_bearing,lp)
                tableRow.addView(text_speed,lp)
                tableRow.addView(text_gpstime,lp)
                tableRow.addView(text_signal,lp)
                mainTable.addView(tableRow)

            } while (cursor.moveToNext())
            // The cursor and helper are closed here and again in the else branch, so every path
            // through onCreate releases them.
            cursor.close()
            dbHelper!!.close()
        } else {
            Toast.makeText(applicationContext, "Нет данных", Toast.LENGTH_LONG).show()
            cursor.close()
            dbHelper!!.close()
        }

        }

    /**
     * Returns true for every menu item, but only the home item triggers back navigation and
     * finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        if (id == android.R.id.home) {
            about_program().back_activity(this)
            finish()
        }
        return true
    }
    /**
     * Replaces the default back behaviour with the same back_activity call and finish() used for
     * the home button.
     */
    override fun onBackPressed() {
        about_program().back_activity(this)
        finish()
    }
}
