package pro.daltatro.daltatro_avto_n_demo

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

class main_Service : Service() {
    private var notificationManager: NotificationManager? = null
    var httpServerSocket: ServerSocket? = null

    inner class SendDatatoServer : AsyncTask<String, Void, String>() {

        // Checks in the background whether ya.ru is reachable and shows or clears the no-connection notification
        private fun checkYa() {
            // Spawns its own thread because isReachable blocks for up to connect_google
            // milliseconds per address and must not stall the caller.
            Thread {
                for (address in InetAddress.getAllByName("87.250.250.242")) {
                    // Any reachable address clears notifications 3 and 4; no_connection is only
                    // ever set to false here, never back to true.
                    if (address.isReachable(connect_google)) {
                        if (notificationManager != null) {
                            notificationManager!!.cancel(3)
                            notificationManager!!.cancel(4)
                        }
                        no_connection = false
                    } else {
                        // Each unreachable address posts notification 3 again, so a failing check
                        // leaves it showing.
                        showNotification("Нет интернет соединения (http://www.ya.ru/)", 3)
                    }
                }
            }.start()
        }

        /**
         * Builds the "put_data" payload. Only serials whose device row has allfine other than '0'
         * and that have at least one matching log row appear under "data", keyed by the full
         * serial.
         */
        private fun getJSONFromDevices(serial_ts: List<Pair<String, String>>, server_num: String?): String {
            val rootObject = JSONObject()
            rootObject.put("cmd", "put_data")
            val devicesObject = JSONObject()
            for (i in serial_ts.indices) {
                val s_serial: String = serial_ts[i].first
                val last_ts: String = serial_ts[i].second
                // Serials longer than 10 characters are radio sub-devices: "ABCDEFGHIJ07" splits
                // into base serial "ABCDEFGHIJ" and radio serial "07", and both the devices and
                // devices_radio rows must exist.
                if (s_serial.length > 10) {
                    val s_serial_main = s_serial.substring(0, 10)
                    val s_serial_r = s_serial.substring(10)
                    val main_overall = db_w.rawQuery("SELECT * from devices WHERE allfine <> '0' AND serial = ?", arrayOf(s_serial_main))
                    if (main_overall.moveToFirst()) {
                        val overall = db_w.rawQuery("SELECT * from devices_radio WHERE allfine <> '0' AND serial = ? AND serial_radio = ?", arrayOf(s_serial_main, s_serial_r))
                        if (overall.moveToFirst()) {
                            val s_model = overall.getString(overall.getColumnIndex(DBHelper.KEY_MODEL))
                            // DS18B20 (3) and DTS (7) have no humidity sensor
                            val model_w_humid = (get_model_number(s_model) != 3 && get_model_number(s_model) != 7)
                            // Null means no matching log rows after last_ts, so the device is left
                            // out entirely rather than sent with an empty channel list.
                            if (getJSONFromDeviceRadioLog(s_serial_main, s_serial_r, server_num, last_ts, model_w_humid) != null) {
                                val deviceObject = JSONObject()
                                deviceObject.put("ip", main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_IP)))
                                deviceObject.put("timestamp", System.currentTimeMillis())
                                val s_ty = overall.getString(overall.getColumnIndex(DBHelper.KEY_MODEL))
                                deviceObject.put("type", get_model_number(s_ty))
                                deviceObject.put("channels", getJSONFromDeviceRadioLog(s_serial_main, s_serial_r, server_num, last_ts, model_w_humid))
                                devicesObject.put(s_serial, deviceObject)
                            }
                        }
                        overall.close()
                    }
                    main_overall.close()
                } else {
                    val main_overall = db_w.rawQuery("SELECT * from devices WHERE allfine <> '0' AND serial = ?", arrayOf(s_serial))
                    if (main_overall.moveToFirst()) {
                        val s_ty = main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_MODEL))

                        if (getJSONFromDeviceLog(s_serial, server_num, last_ts, s_ty) != null) {
                            val deviceObject = JSONObject()
                            deviceObject.put("ip", main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_IP)))
                            deviceObject.put("timestamp", System.currentTimeMillis())
                            val s_type = main_overall.getString(main_overall.getColumnIndex(DBHelper.KEY_MODEL))
                            deviceObject.put("type", get_model_number(s_type))
                            deviceObject.put("channels", getJSONFromDeviceLog(s_serial, server_num, last_ts, s_ty))
                            devicesObject.put(s_serial, deviceObject)
                        }
                    }
                    main_overall.close()
                }
            }
            // "data" is an empty object when no serial qualifies; the payload is still returned.
            rootObject.put("data", devicesObject)
            val jsonString = rootObject.toString()
            // server_num must be non-null here or this throws; names containing "2" post
            // notification 102, all others 101.
            if (server_num!!.contains("2")) {
                showNotification_send(2, 102)
            } else {
                showNotification_send(2, 101)
            }
            return jsonString
        }

        private fun get_model_number(s_model: String): Int {
            // Unknown model strings map to 0, which then counts as a model with humidity.
            return when (s_model) {
                "DHT22" -> 2
                "DS18B20" -> 3
                "SHT31" -> 13
                "DTS" -> 7
                "DTV01" -> 6
                "rs485" -> 20
                else -> 0
            }
        }

        /**
         * Returns at most 100 rows after last_ts, oldest first, or null when there are none.
         * time_json is updated only when rows were found.
         */
        private fun getJSONFromDeviceLog(s_serial: String, server_number: String?, last_ts: String, s_model: String): JSONArray? {
            val time1 = System.currentTimeMillis()
            val jsonArray = JSONArray()
            var i = 0
            // server_number is spliced into the SQL as a column name, since a column cannot be a
            // bound parameter; only rows where that column is '0' are selected.
            val main_stream = db_w.rawQuery("SELECT * from device_log WHERE serial = ? AND time > ? AND " + server_number + " = '0' ORDER BY time", arrayOf(s_serial, last_ts))
            if (main_stream.moveToFirst()) {
                do {
                    // rs485 rows carry only time, temperature, voltage and rssi, with no humidity
                    // or GPS fields.
                    if (!s_model.equals("rs485")) {
                        val jsonObject = JSONObject()
                        jsonObject.put("time", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_TIME)))
                        jsonObject.put("temperature", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                        if (!s_model.equals("DS18B20") && !s_model.equals("DTS"))
                            jsonObject.put("humidity", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_HUMIDITY)))
                        jsonObject.put("voltage", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                        jsonObject.put("rssi", main_stream.getInt(main_stream.getColumnIndex(DBHelper.KEY_RSSI)))
                        jsonObject.put("longitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_LONGITUDE)))
                        jsonObject.put("latitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_LATITUDE)))
                        jsonObject.put("altitude", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_ALTITUDE)))
                        jsonObject.put("bearing", main_stream.getDouble(main_stream.getColumnIndex(DBHelper.KEY_BEARING)))
                        jsonObject.put("speed", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_SPEED)))
                        jsonObject.put("gpstime", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_GPSTIME)))
                        jsonArray.put(jsonObject)
                    } else {
                        val jsonObject = JSONObject()
                        jsonObject.put("time", main_stream.getLong(main_stream.getColumnIndex(DBHelper.KEY_TIME)))
                        jsonObject.put("temperature", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                        jsonObject.put("voltage", main_stream.getFloat(main_stream.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                        jsonObject.put("rssi", main_stream.getInt(main_stream.getColumnIndex(DBHelper.KEY_RSSI)))
                        jsonArray.put(jsonObject)
                    }
                    i++
                } while ((main_stream.moveToNext()) && i < 100)
                main_stream.close()
                time_json = System.currentTimeMillis() - time1
                return jsonArray
            } else {
                main_stream.close()
                return null
            }
        }

        /**
         * Same as the wired log but capped at 200 rows, and whether humidity is included is
         * decided by the caller from the radio model.
         */
        private fun getJSONFromDeviceRadioLog(s_serial: String, s_serial_r: String, server_number: String?, last_ts: String, model_w_humid: Boolean): JSONArray? {
            val jsonArray = JSONArray()

            var i = 0
            val main_stream_radio = db_w.rawQuery("SELECT * from device_radio_log WHERE serial = ? AND serial_radio = ? AND time > ? AND " + server_number + " = '0' ORDER BY time", arrayOf(s_serial, s_serial_r, last_ts))
            if (main_stream_radio.moveToFirst()) {
                do {
                    val jsonObject = JSONObject()
                    jsonObject.put("time", main_stream_radio.getLong(main_stream_radio.getColumnIndex(DBHelper.KEY_TIME)))
                    jsonObject.put("temperature", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_TEMPERATURE)))
                    if (model_w_humid)
                        jsonObject.put("humidity", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_HUMIDITY)))
                    jsonObject.put("voltage", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_VOLTAGE)))
                    jsonObject.put("rssi", main_stream_radio.getInt(main_stream_radio.getColumnIndex(DBHelper.KEY_RSSI)))
                    jsonObject.put("longitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_LONGITUDE)))
                    jsonObject.put("latitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_LATITUDE)))
                    jsonObject.put("altitude", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_ALTITUDE)))
                    jsonObject.put("bearing", main_stream_radio.getDouble(main_stream_radio.getColumnIndex(DBHelper.KEY_BEARING)))
                    jsonObject.put("speed", main_stream_radio.getFloat(main_stream_radio.getColumnIndex(DBHelper.KEY_SPEED)))
                    jsonObject.put("gpstime", main_stream_radio.getLong(main_stream_radio.getColumnIndex(DBHelper.KEY_GPSTIME)))
                    jsonArray.put(jsonObject)
                    i++
                } while ((main_stream_radio.moveToNext()) && i < 200)
                main_stream_radio.close()
                return jsonArray
            } else {
                main_stream_radio.close()
                return null
            }
        }
    }

    inner class HttpServerThread : Thread() {
        /**
         * Any IOException, whether failing to bind the port or accept failing after
         * httpServerSocket is closed, ends the accept loop and this thread.
         */
        override fun run() {
            var socket: Socket
            try {
                // Kept in the field so another thread can close it, which is the only way out of
                // the endless accept loop.
                httpServerSocket = ServerSocket(httpServerPORT)
                getIpAddress()
                while (true) {
                    socket = httpServerSocket!!.accept()
                    val httpResponseThread = HttpResponseThread(
                            socket)
                    // Each connection gets its own thread, so a slow client does not block further
                    // accepts.
                    httpResponseThread.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Property initializers run in the constructor, on the accepting thread; last_200 therefore
     * holds the time the connection was accepted.
     */
    inner class HttpResponseThread(socket_h: Socket?) : Thread() {
        var socket: Socket? = socket_h


        val appSettings: SharedPreferences = getSharedPreferences(APP_SETTINGS, MODE_PRIVATE)
        var intent = Intent()
        var intent_time = Intent()
        var intent_reset = Intent()
        var serial: String? = null
        var s_model: String? = null
        val last_200: Long = System.currentTimeMillis()
        var url: String? = null
        var device_is_rs485 = false
        val intent_s = Intent("serverAp")
        /**
         * Must be assigned before first use, otherwise access throws
         * UninitializedPropertyAccessException.
         */
        lateinit var db_w: SQLiteDatabase
    }
}
