package pro.daltatro.daltatro_avto_n_demo

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket

class main_Service : Service() {

    val device_reading: MutableList<String> = mutableListOf<String>()

    inner class HttpResponseThread(private var socket: Socket?, private val appSettings: SharedPreferences?, private val last_200: Long): Thread() {
        private var device_is_rs485: Boolean = false
        private var serial: String? = null
        private var intent: Intent = Intent()
        private var intent_time: Intent = Intent()
        private var intent_reset: Intent = Intent()

        override fun run() {
            var response = """{"response": 2, "status": "error"}"""
            db_w = dbHelper!!.writableDatabase
            try {
                val get_request = get_request(BufferedReader(InputStreamReader(socket!!.getInputStream())))
                try {
                    val jsonOBJ = JSONObject(get_request)
                    val s_serial = jsonOBJ.getString("serial")
                    val i_request = jsonOBJ.getInt("request")
                    if (chek_serial(s_serial, db_w)) {
                        serial = s_serial
                        intent = Intent(serial)
                        intent_time = Intent(serial + "time")
                        intent_reset = Intent(serial + "reset")
                        intent_time.putExtra("200_last", getDate(last_200, 2))
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent_time)

                        if (device_reading.contains(s_serial)) { device_reading.remove(s_serial) }

                        val sett = "mysettings" + read_base_id(s_serial, db_w)
                        val sD = getSharedPreferences(sett, MODE_PRIVATE)
                        val editor_mode: SharedPreferences.Editor? = sD.edit()
                        editor_mode?.putString("200_last", getDate(last_200, 2))
                        editor_mode?.putLong("200_last_long", last_200)
                        editor_mode?.apply()

                        val ip = jsonOBJ.getString("ip")
                        val cv = ContentValues()
                        val selectQuery = "SELECT allfine, model from devices WHERE serial = ?"
                        val c = db_w.rawQuery(selectQuery, arrayOf(s_serial))
                        if (c.moveToFirst()) {
                            if (c.getInt(c.getColumnIndex(DBHelper.KEY_ALLFINE)) == 5) cv.put(DBHelper.KEY_ALLFINE, 3)
                            device_is_rs485 = c.getString(c.getColumnIndex(DBHelper.KEY_MODEL)) == "rs485"
                        }
                        cv.put(DBHelper.KEY_IP, ip)
                        db_w.updateWithOnConflict(DBHelper.TABLE_DEVICES, cv, DBHelper.KEY_SERIAL + "=?", arrayOf(s_serial), SQLiteDatabase.CONFLICT_IGNORE)
                        intent.putExtra("startconn", "Соединение..")
                        intent.putExtra("need_update", "no")
                        intent.putExtra("need_count", "no")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        when (i_request) {
                            1 -> response = getResponse(s_serial)
                            2 -> {
                                putData(get_request)
                                response = """{"response": 2, "status": "ok"}"""
                            }
                            3 -> {
                                appSettings!!.edit().apply {
                                    putString("settings_http$serial", "").apply()
                                    putString("limits_http$serial", "").apply()
                                }
                                if (its_eeprom_reset.contains(s_serial)) {
                                    intent_reset.putExtra("200_last_eeprom_reset", getDate(System.currentTimeMillis(), 2))
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent_reset)
                                    its_eeprom_reset.remove(s_serial)
                                }
                                response = getResponse(s_serial)
                            }
                        }
                    } else response = """{"response": 2, "status": "busy"}"""
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d("parce_JS", e.toString())
                    e.toString()
                    if (device_reading.contains(serial)) { device_reading.remove(serial) }
                    intent.putExtra("startconn", "") // броадкаст для убирания крутилки
                    intent.putExtra("need_update", "no")
                    intent.putExtra("need_count", "no")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                // отсылаем ответ
                val out = PrintWriter(socket!!.getOutputStream(), true)
                out.print(response)
                out.flush()
                socket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        private fun get_request_b(buf: InputStream): String { // читает поток до символа "~"
            val buffer = ByteArray(1024000)
            var b_string = ""
            try {
                val inputSok = DataInputStream(buf)
                var stop_read = false
                var band_read = 0
                while (!stop_read) {
                    band_read = inputSok.read(buffer)
                    b_string += String(buffer, 0, band_read)
                    if (b_string.contains("~")) {
                        stop_read = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            b_string = b_string.substringBefore("~")
            return b_string
        }
        @Throws(IOException::class)
        private fun get_request(buf: BufferedReader): String { // читает строки до строки "~"
            var stop_read = false
            var line_str: String?
            val stringBuilder = StringBuilder()
            while (!stop_read){
                line_str = buf.readLine()
                // null - соединение закрыто без "~"
                if  (line_str == null || line_str == "~") stop_read = true
                else stringBuilder.append(("\n                        " + line_str + "\n    \n                        ").trimIndent())
            }
            line_str = stringBuilder.toString()
            line_str = line_str.substringBefore("~")
            return line_str
        }

        private fun getResponse(s_serial: String): String {
            return runBlocking {
                // ответ с именами радиодатчиков устройства
                val jsonOBJ = JSONObject()
                jsonOBJ.put("response", 1)
                jsonOBJ.put("serial", s_serial)
                for (id in get_last_ids(db_w)) jsonOBJ.put(id, get_name_r(id, db_w))
                jsonOBJ.toString()
            }
        }

        fun toJson(st: String): String {
            val jsonOBJ = JSONObject()
            val massTemp = mutableListOf<String>().apply { st.split("&").forEach { add(it) } }
            for (g in massTemp.indices) {
                val param = massTemp[g].substringBefore("=")
                val value = massTemp[g].substringAfter("=")
                if (param == "time" || param == "last")  jsonOBJ.put(param, value.toLong())
                else jsonOBJ.put(param, value)
            }
            return jsonOBJ.toString()
        }

        private fun get_last_ids(db_read: SQLiteDatabase): List<String>{
            var ids = mutableListOf<String>()
            val q = "SELECT serial_radio FROM devices_radio WHERE serial = ?"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString()))
            if (cursor.moveToFirst()) do { ids.add(cursor.getString(0)) } while(cursor.moveToNext())
            cursor.close()
            return ids
        }
        fun make_old_ids_off(old_ids: List<String>, db_write: SQLiteDatabase) {
            var i = 0
            if (old_ids.isNotEmpty()) {
                do {
                    val q_position = "SELECT position FROM devices_radio WHERE serial = ? AND allfine != '0' order by position DESC LIMIT 1"
                    val cx = db_write.rawQuery(q_position, arrayOf(serial.toString()))
                    var cx_max = 0
                    if (cx.moveToFirst()) cx_max = cx.getInt(0)
                    val cv_radio = ContentValues()
                    cv_radio.put(DBHelper.KEY_ALLFINE, 0)
                    cv_radio.put(DBHelper.KEY_POSITION, cx_max + 1)
                    db_write.updateWithOnConflict(DBHelper.TABLE_DEVICES_RADIO, cv_radio, DBHelper.KEY_SERIAL + "=? AND " + DBHelper.KEY_SERIAL_RADIO + "=?", arrayOf(serial.toString(), old_ids[i]), SQLiteDatabase.CONFLICT_IGNORE)
                    cx.close()
                    i += 1
                } while (i < old_ids.size )
            }
        }
        fun get_last_param_r(id: String, param: String, db_read: SQLiteDatabase): Float{
            val q = "SELECT $param FROM device_radio_log WHERE serial = ? AND serial_radio = ? ORDER BY time"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString(), id))
            if (cursor.moveToLast()) {
                val res = cursor.getFloat(0)
                cursor.close()
                return res
            }
            cursor.close()
            return 0f
        }
        fun get_name_r(id: String, db_read: SQLiteDatabase): String{
            val q = "SELECT name FROM devices_radio WHERE serial = ? AND serial_radio = ?"
            val cursor = db_read.rawQuery(q, arrayOf(serial.toString(), id))
            if (cursor.moveToFirst()) {
                val res = cursor.getString(0)
                cursor.close()
                return res
            }
            cursor.close()
            return ""
        }

        fun get_model_by_num(number: Int): Pair<String, Boolean> {
            val nums = mutableListOf(2, 3, 6, 7, 13, 20)
            val names = arrayOf("DHT22", "DS18B20", "DTV01", "DTS", "SHT31", "rs485")
            val dig = arrayOf(true, false, true, false, true, false)
            return if (nums.contains(number)) Pair(names[nums.indexOf(number)], dig[nums.indexOf(number)])
            else Pair("0", true)
        }

    }
}
