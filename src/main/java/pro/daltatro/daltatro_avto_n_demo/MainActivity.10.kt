package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.ArrayList
import java.util.Enumeration
import java.util.Random
import java.util.TimerTask
import kotlin.io.forEachLine
import kotlin.math.roundToInt
import kotlin.ranges.random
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

// This file is an excerpt of the MainActivity class. It holds the device dialogs,
// device data and storage helpers, the ARP and GPS data readers, and the Wi-Fi
// hotspot address lookup. The other parts of the class declare the members listed below.
//
// Used here, declared in other parts:
// fun getDbHelper(): DBHelper?
// fun renew()
// fun toHotspotStg(con: Context)
// fun isMyServiceRunning(serviceClass: Class<*>): Boolean
// fun clear_device_log(s_id_now: String, del: Int, b_rs485: Boolean)
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var dbHelper: DBHelper? = null
    private val context: Context = this

    /**
     * i_action 1 deletes the device row, its preference file and its log. i_action 0 only empties
     * the preferences and clears the log with del=0. Both buttons end in reload(), which recreates
     * the activity.
     */
    protected fun really_delete_or_clean(s_id_now: String, i_action: Int, b_rs485: Boolean) {
        // set up the dialog
        val builder = AlertDialog.Builder(this)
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
        val sName: String? = dbcursor.getString(nameID)
        dbcursor.close()

        var comment: String="Вы действительно хотите "
        comment += if (i_action == 1) "удалить устройство " else "сбросить настройки устройства "
        comment += sName+" ?"+"\n"+"Данные безвозвратно будут утеряны"

        dtName.text = comment

        builder.setView(promptView)

        // add the buttons
        val acontext = this
        // The dialog cannot be dismissed, so it closes only through ДА or НЕТ and reload always
        // follows.
        builder.setCancelable(false)
            .setPositiveButton(("ДА")) { dialog: DialogInterface?, id: Int ->
                val s_stg: String = "mysettings" + s_id_now
                when (i_action) {
                    0 -> {
                        val sp_name = s_stg
                        val sp = acontext.getSharedPreferences(sp_name, MODE_PRIVATE)
                        val editor = sp.edit()
                        // Action 0 empties the file but keeps it, while action 1 removes the file
                        // itself.
                        editor.clear().apply()
                        acontext.clear_device_log(s_id_now, 0, b_rs485)
                        acontext.reload()
                    }

                    1 -> {
                        deleteSharedPreferences(s_stg)
                        acontext.clear_device_log(s_id_now, 1, b_rs485)
                        // The device row is deleted only after its log has been cleared.
                        acontext.getDbHelper()!!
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
        val promptView: View =
            LayoutInflater.from(context).inflate(R.layout.really_delete_or_clean, null)
        val dtName = promptView.findViewById<View>(R.id.tv_really) as TextView
        var comment: String = "Для корректного мониторинга необходимо включить точку доступа, перейти в настройки точки доступа?"
        // On Huawei the text warns that the hotspot state is not monitored on this device.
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

    /**
     * A nonzero i_status writes 0 to KEY_ALLFINE and saves i_status under i_status_before_0. An
     * i_status of 0 writes back that saved value, or 5 if nothing was saved. Example: a call with
     * 3 stores 0 and saves 3, and a later call with 0 stores 3.
     */
    fun turn_on_off_device(s_id_now: String, i_status: Int) {
        val sp_name = "mysettings" + s_id_now
        val sp = getSharedPreferences(sp_name, MODE_PRIVATE)
        var i_allowed = 0
        if (i_status == 0) {
            i_allowed = sp.getInt("i_status_before_0", 5)
        }
        val dbHelper = this.dbHelper!!
        val db = dbHelper.writableDatabase
        val args = ContentValues()
        args.put(KEY_ALLFINE, i_allowed)
        db.update(TABLE_DEVICES, args, KEY_ID + "=?", arrayOf(s_id_now))

        // The value is saved only after the update, so a later restore reads what the last nonzero
        // call saved.
        if (i_status != 0) {
            val editor = sp!!.edit()
            editor.putInt("i_status_before_0", i_status).apply()
        }
        reload()
    }

    /**
     * Starts a fresh MainActivity without animation and finishes this one, while reload()
     * recreates the current instance instead.
     */
    fun reload1() {
        val intent = Intent(this@MainActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()

    }

    fun reload() {
        this.recreate()
    }

    /**
     * Parses the output of "ip neigh" into pairs, one per neighbour line.
     */
    private fun getARPIps(): List<Pair<String, String>> {
        val devices = ArrayList<Pair<String, String>>()
        try {
            val process =
                Runtime.getRuntime().exec("ip neigh")  // read new contents (current arp cache)
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            // Only lines containing "lladdr" are used, and from each the first and sixth
            // space-separated fields are taken.
            bufferedReader.forEachLine { line ->
                if (line.indexOf("lladdr") > 0) {
                    val ip: String
                    val mac: String
                    val ltft: List<String> = line.split(" ")
                    ip = ltft[0]
                    mac = ltft[5]
                    Log.d("ARP", "$ip  -  $mac")
                    val p = Pair(ip, mac)
                    // A repeated pair is added only once.
                    if (!devices.contains(p)) {
                        devices.add(p)
                        Log.d("ARP2", "ADDED")
                    }
                }
            }

            // Standard error is read only after standard output reaches its end.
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
     * Writes 1000 fake log rows for serial, one per minute going back from now. For example, j=0
     * is stamped now and j=999 is stamped now minus 59,940,000 ms (about 16.65 hours). Both sent
     * fields hold the current time, and all GPS fields are written as 0.
     */
    private fun fake_data(serial:String)
    {
        // ближайшая по времени запись GPS в пределах time_find_gps, иначе шесть нулей
        fun read_gps_data (i_time:Long,db : SQLiteDatabase) : List<String>
        {


            val list : MutableList<String> = mutableListOf()
            var sql : String =""
            // The BETWEEN clause limits the search to the window, and ORDER BY ABS with LIMIT 1
            // keeps the row closest in time.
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
        // args is reused on every pass, and each put overwrites the same key, so every insert
        // carries the full set of columns.
        val args = ContentValues()

        var i_now = System.currentTimeMillis()

        for (j in 0 until 1000)
        {
            var i = i_now - 60*1000*1*j

            val longi = 0

            read_gps_data(i,db)

            var lati = 0

            var alt = 0

            args.put(KEY_SERIAL, serial)
            args.put(KEY_TIME, i)
            // Temperature lies between 10 and 30 and is rounded to one decimal, e.g. 23.47 becomes
            // 234.7, then 235, then 23.5.
            val Tmp = 10 + 20*r.nextFloat()
            args.put(KEY_TEMPERATURE, (Tmp*10.0).roundToInt()/10.0)
            // Both ends of the range are included, 20 to 80.
            val Humi = (20..80).random()
            args.put(KEY_HUMIDITY, Humi)
            // Voltage lies between 3.8 and about 4.2 and is rounded to one decimal.
            val Ipm = 3.8f+0.39999986f*r.nextFloat()
            args.put(KEY_VOLTAGE,(Ipm*10.0).roundToInt()/10.0)
            // Both ends of the range are included, -90 to -60.
            val RSSI = (-90..-60).random()
            args.put(KEY_RSSI, RSSI)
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
        // Nothing happens unless the service is already running.
        if (isMyServiceRunning(main_Service::class.java)) {
            val intent = Intent(this,main_Service::class.java)
            // appSettings must be set before this call, otherwise the non-null assertion throws.
            val editor = appSettings!!.edit()
            // From API 26 on, the service is restarted with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                stopService(intent)
                startForegroundService(intent)
                // Marks the service as started manually after the restart.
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
                            val sAddress = inetAddress.getHostAddress().toString()

                            val startIP = sAddress.substringBeforeLast(".");

                            return startIP + "." + end
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
        }
        // Used when no such interface or address is found, or when listing interfaces throws
        // SocketException.
        return "192.168.0." + end
    }


    inner class MyTimerTask : TimerTask() {
        /**
         * TimerTask.run executes on the Timer's own thread, not the main thread.
         */
        override fun run() {

            renew()
        }
    }

    private var appSettings: SharedPreferences? = null
}
