/*
 * Shows the archive of logged device records as a scrollable table. onCreate builds fourteen
 * parallel column lists, each starting with a header label, and fills them from device_log on a
 * background thread, newest record first. It waits for that thread to finish, then hands the same
 * lists to RecyclerApaterforalltable. getDate turns millisecond timestamps into local-time
 * strings. get_count and del_all_data each open their own DBHelper, and del_all_data recreates the
 * activity so onCreate loads the data again. The back and home actions both call
 * about_program().back_activity before finish.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

//*****************************************************************************************************************************************************************
//Класс работы с архивом таблицей
class archive_table_activity : AppCompatActivity()
{
    /**
     * Assigned a new DBHelper by del_all_data and by the reader thread in onCreate, so it holds
     * whichever helper was created last.
     */
    var dbHelper : DBHelper? = null
    var appSettings: SharedPreferences? = null
    /**
     * Name of the preferences file that onCreate opens with MODE_PRIVATE.
     */
    val APP_SETTINGS = "app_settings"

    //*****************************************************************************************************************************************************************
    //Получаем ширину экрана
    @SuppressLint("NewApi")
    private fun getDisplayWidth(): Int
    {
        // getSize fills the Point in pixels, and the width is its x value.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    //*****************************************************************************************************************************************************************
    //Получаем высоту экрана
    @SuppressLint("NewApi")
    private fun getDisplayHeigth(): Int
    {
        // Same as getDisplayWidth, but returns the y value of the filled Point.
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.y
    }

    //*****************************************************************************************************************************************************************
    //Функция прочтения времени
    @SuppressLint("SimpleDateFormat")
    private fun getDate(timeStamp: Long, const: Int): String
    {
        // timeStamp is in milliseconds since the epoch, as Date(long) expects. The output uses the
        // device's default time zone, taken from Calendar.
        val calendar = Calendar.getInstance()
        val tz = calendar.timeZone
        // const picks the pattern: 0 gives date only, 1 gives time only, and 2 gives "yyyy-MM-dd
        // HH:mm:ss", which the table uses. Any other value gives time first, then three spaces,
        // then the date.
        val sdf: SimpleDateFormat = when (const) {
            0 -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            1 -> SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            2 -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            else -> SimpleDateFormat("HH:mm:ss   yyyy-MM-dd", Locale.getDefault())
        }
        sdf.timeZone = tz
        return sdf.format(Date(timeStamp))
    }

    //*****************************************************************************************************************************************************************
    //Получаем количество всех записей
    @SuppressLint("Recycle", "SetTextI18n")
    fun get_count():String
    {
        val dbHelper_ = DBHelper(this)
        val db = dbHelper_.readableDatabase
        // Returned unchanged if the cursor has no row.
        var count = "Нет данных"
        val cursor = db.rawQuery("SELECT COUNT(*) FROM gps_data", null)
        if (cursor.moveToFirst())
        {
            cursor.moveToFirst()
            // The single result column is read as an int and returned as text, so 42 rows becomes
            // "42". Both branches close the cursor and the helper before returning.
            count = cursor.getInt(0).toString()
            cursor.close()
            dbHelper_.close()
            return count
        }
        else cursor.close()
        dbHelper_.close()
        return count
    }

    //*****************************************************************************************************************************************************************
    //Удаляем все данные из этой таблицы
    fun del_all_data()
    {
        // A null where clause removes every row of TABLE_GPS_DATA.
        dbHelper = DBHelper(this)
        val db = dbHelper!!.writableDatabase
        db.delete(DBHelper.TABLE_GPS_DATA, null, null)
        db.close()
        // Restarting the activity runs onCreate again, which rebuilds the table from the database.
        this.recreate()
    }

    //*****************************************************************************************************************************************************************
    //Запуск класса
    @SuppressLint("Range", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive_table)
        val actionBar: ActionBar? = supportActionBar
        // The theme must supply an action bar, or this throws a NullPointerException.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = "Данные всего архива"
        appSettings = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)

        val TableLayoutAll: RecyclerView? = findViewById(R.id.tableLayout_allt)

        // The lists are columns kept in step: index 0 holds the header and index i holds row i, so
        // all of them must end up the same length.
        val serial: ArrayList<String?> = ArrayList()
        val time: ArrayList<String?> = ArrayList()
        val tempr:ArrayList<String?> = ArrayList()
        val humid:ArrayList<String?> = ArrayList()
        val voltage:ArrayList<String?> = ArrayList()
        val gsm:ArrayList<String?> = ArrayList()
        val longit:ArrayList<String?> = ArrayList()
        val latit:ArrayList<String?> = ArrayList()
        val altit:ArrayList<String?> = ArrayList()
        val course:ArrayList<String?> = ArrayList()
        val speed_:ArrayList<String?> = ArrayList()
        val gpstime:ArrayList<String?> = ArrayList()
        val senttosrv_one:ArrayList<String?> = ArrayList()
        val senttosrv_two:ArrayList<String?> = ArrayList()

        // Headers go in first so the adapter's first row shows the column titles.
        time.add("Время")
        serial.add("Серийный")
        tempr.add("Температура")
        humid.add("Влажность")
        voltage.add("Вольтаж")
        gsm.add("RSSI")
        longit.add("Долгота")
        latit.add("Широта")
        altit.add("Высота")
        course.add("Азимут")
        speed_.add("Скорость")
        gpstime.add("GPS время")
        senttosrv_one.add("Время с1")
        senttosrv_two.add("Время с2")

        val thtrdata = Thread(Runnable
        {
            // The helper is created and closed inside the thread, so database reading stays off
            // the UI thread.
            dbHelper = DBHelper(this)
            val db: SQLiteDatabase = dbHelper!!.readableDatabase
            // Sorting by time descending puts the newest record directly below the header row.
            val cursor: Cursor = db.rawQuery("SELECT * from device_log ORDER BY time DESC",null)
            if (cursor.moveToFirst())
            {
                do
                {
                    // The sent-to-server timestamps are read as numbers so that 0 can be checked
                    // before formatting.
                    val ss: Long = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SENTSERVER))
                    val ss2: Long = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SENTSERVER2))

                    serial.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL)))
                    // Mode 2 of getDate gives the full date and time.
                    time.add(getDate(cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_TIME)), 2))
                    tempr.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                    humid.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)))
                    voltage.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                    gsm.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_RSSI)))
                    longit.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_LONGITUDE)))
                    latit.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_LATITUDE)))
                    altit.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ALTITUDE)))
                    course.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_BEARING)))
                    speed_.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SPEED)))
                    gpstime.add(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_GPSTIME)))
                    // A value of 0 is shown as the literal "0" rather than being formatted, which
                    // would give the epoch start.
                    if (ss != 0L) senttosrv_one.add(getDate(ss, 2))  else senttosrv_one.add("0")
                    if (ss2 != 0L) senttosrv_two.add(getDate(ss2, 2)) else senttosrv_two.add("0")
                }
                while (cursor.moveToNext())
            }
            // Toast needs a looper, so it is shown on the UI thread
            else runOnUiThread { Toast.makeText(applicationContext, "Нет данных", Toast.LENGTH_LONG).show() }
            cursor.close()
            dbHelper!!.close()
        })
        // Because join follows start, onCreate blocks until every row has been added.
        thtrdata.start()
        try
        {
            // The adapter is attached only once the reader thread has filled the lists; it gets
            // the same list objects, not copies.
            thtrdata.join()
        }
        catch (e: Exception) { }

        // The layout must contain tableLayout_allt, or the !! throws here.
        TableLayoutAll!!.layoutManager = LinearLayoutManager(this)
        // In the adapter's column order; the lists may hold nulls (NULL cells), shown as empty.
        TableLayoutAll.adapter = RecyclerApaterforalltable(this, time as List<String>, serial as List<String>, tempr as List<String>, humid as List<String>,
            voltage as List<String>, gsm as List<String>, longit as List<String>, latit as List<String>, altit as List<String>, course as List<String>,
            speed_ as List<String>, gpstime as List<String>, senttosrv_one as List<String>, senttosrv_two as List<String>)
    }

    /**
     * Returns true for every item, whether or not it was the home button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The up arrow follows the same return path as the back button.
        if (item.itemId == android.R.id.home)
        {
            about_program().back_activity(this)
            finish()
        }
        return true
    }
    /**
     * Does not call super, so leaving the screen always goes through back_activity and then
     * finish.
     */
    override fun onBackPressed()
    {
        about_program().back_activity(this)
        finish()
    }
}
//*****************************************************************************************************************************************************************
