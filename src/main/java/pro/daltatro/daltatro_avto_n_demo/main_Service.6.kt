package pro.daltatro.daltatro_avto_n_demo

import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class main_Service : Service() {

    inner class SendDatatoServer : AsyncTask<String?, Void?, String?>() {
        lateinit var db_w: SQLiteDatabase

        var proverka = "Нет связи"

        var resultString: String? = null

        private var server_num: String? = null

        var no_connection = false

        override fun onPreExecute() {
            db_w = dbHelper!!.writableDatabase
            last_time_con_serv = System.currentTimeMillis()
            if (!isNetworkAvailable(context)) {
                no_connection = true
                showNotification(
                    "В телефоне отключены все каналы интернет, данные не передаются на сервер",
                    4
                )
            } else {
                if (notificationManager != null) {
                    notificationManager!!.cancel(4)
                }
            }
        }

        override fun doInBackground(vararg path: String?): String {

            val device_id_str = device_id!!.getString("device_id", "")

            var reader: BufferedReader? = null
            var resultString = ""
            val urlString = path[0]
            server_num = path[3]
            if (server_num == "sentserver2") {
                can_send_data2 = false
                showNotification_send(1, 102)
            } else {
                can_send_data = false
                showNotification_send(1, 101)
            }
            val url = URL(urlString)
            val data = path[4]
            val urlConnection = url.openConnection() as HttpURLConnection
            if (!no_connection) {
                var responseCode = 0
                try {
                    urlConnection.requestMethod = "POST"
                    urlConnection.setRequestProperty("Daltatro-Protocol", "3")
                    urlConnection.setRequestProperty("Daltatro-Token", device_id_str)
                    urlConnection.doOutput = true
                    urlConnection.doInput = true
                    urlConnection.connectTimeout = 20000
                    urlConnection.readTimeout = 10000
                    json_size = data!!.toByteArray().size.toString()
                    urlConnection.setRequestProperty(
                        "Content-Length",
                        "" + data.toByteArray().size.toString()
                    )
                    val os = urlConnection.outputStream
                    os.write(data.toByteArray(charset("UTF-8")))
                    os.close()
                    urlConnection.connect()
                    responseCode = urlConnection.responseCode

                    if (urlConnection.responseCode == 200) {
                        reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                        val buf = StringBuilder()
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            buf.append(line).append("\n")
                        }


                        val json_ans = JSONObject(buf.toString())
                        val cmd_ans = json_ans.getString("cmd")

                        if (cmd_ans == "get_last_ts_resp") {
                            val serial_ts = ArrayList<Pair<String, String>>()
                            val devices_for_send = json_ans.getJSONArray("data")
                            val deviceCount: Int = devices_for_send.length()
                            if (deviceCount > 0) {
                                for (i in 0 until deviceCount) {
                                    val jsonobject = devices_for_send.getJSONObject(i)
                                    serial_ts.add(
                                        Pair(
                                            jsonobject.getString("serial"),
                                            jsonobject.getString("last_ts")
                                        )
                                    )
                                }
                            }
                            resultString = getJSONFromDevices(serial_ts, server_num)
                        } else if (cmd_ans == "put_data_resp") {
                            if (server_num!!.contains("2")) {
                                showNotification_send(3, 102)
                            } else {
                                showNotification_send(3, 101)
                            }
                            val jsonobject_data = json_ans.getJSONArray("data")
                            val serial_ts = ArrayList<Pair<String, String>>()
                            val deviceCount: Int = jsonobject_data.length()
                            if (deviceCount > 0) {
                                for (i in 0 until deviceCount) {
                                    val jsonobject = jsonobject_data.getJSONObject(i)
                                    serial_ts.add(
                                        Pair(
                                            jsonobject.getString("serial"),
                                            jsonobject.getString("last_ts")
                                        )
                                    )
                                }
                            }
                            resultString = writedatasended(serial_ts, server_num, db_w)
                        }
                    }
                } catch (e: Exception) {
                    // a failed attempt returns an empty result; the response code is still recorded
                } finally {
                    last_resp_serv =
                        getDate(System.currentTimeMillis(), 2) + " " + responseCode
                    reader?.close()
                    urlConnection.disconnect()
                }
            } else {
                urlConnection.disconnect()
            }
            return resultString
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (server_num == "sentserver2") {
                if (result!!.contains("put_data")) {
                    at_sendserver2_data = SendDatatoServer()
                    at_sendserver2_data.executeOnExecutor(
                        THREAD_POOL_EXECUTOR,
                        "http://" + server2[0] + ":" + server2[1],
                        server2[2],
                        server2[3],
                        "sentserver2",
                        result
                    )

                } else {
                    if (notificationManager != null) {
                        notificationManager!!.cancel(102)
                    }
                    can_send_data2 = true
                    sender_writing = false
                }
            } else {
                if (result!!.contains("put_data")) {
                    at_sendserver_data = SendDatatoServer()
                    at_sendserver_data.executeOnExecutor(
                        THREAD_POOL_EXECUTOR,
                        "http://" + server1[0] + ":" + server1[1],
                        server1[2],
                        server1[3],
                        "sentserver",
                        result
                    )
                } else {
                    if (notificationManager != null) {
                        notificationManager!!.cancel(101)
                    }
                    can_send_data = true
                    sender_writing = false
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        private fun writedatasended(
            serial_ts: List<Pair<String, String>>,
            server_num: String?,
            db_write: SQLiteDatabase
        ): String {
            sender_writing = true
            val deviceCount = serial_ts.size
            if (deviceCount > 0) {
                for (i in 0 until deviceCount) {
                    var serial = serial_ts[i].first
                    val last_ts = serial_ts[i].second
                    if (serial.length > 10) {
                        val serial_radio = serial.substring(10)
                        serial = serial.substring(0, 10)
                        val cv = ContentValues()
                        cv.put(server_num, System.currentTimeMillis())
                        db_write.updateWithOnConflict(
                            DBHelper.TABLE_DEVICE_RADIO_LOG,
                            cv,
                            "$server_num = '0' AND time <= ? AND serial = ? AND serial_radio = ?",
                            arrayOf(last_ts, serial, serial_radio),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    } else {
                        val cv = ContentValues()
                        cv.put(server_num, System.currentTimeMillis())
                        db_write.updateWithOnConflict(
                            DBHelper.TABLE_DEVICE_LOG,
                            cv,
                            "$server_num = '0' AND time <= ? AND serial = ?",
                            arrayOf(last_ts, serial),
                            SQLiteDatabase.CONFLICT_IGNORE
                        )
                    }
                    if (i == serial_ts.size - 1) {
                        if (server_num == "sentserver2") {
                            showNotification_send(4, 102)
                            can_send_data2 = true
                        } else {
                            showNotification_send(4, 101)
                            can_send_data = true
                        }
                    }
                }
            }
            sender_writing = false
            return "data_sended"
        }

        private fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= 23) {
                val network = connectivityManager.activeNetwork ?: return false
                val activeNetwork =
                    connectivityManager.getNetworkCapabilities(network) ?: return false
                return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
                return activeNetworkInfo.isConnected
            }
        }

        private fun checkGoogle(context: Context) {
            Thread {
                val url = "http://www.google.com/"
                val urlc = URL(url).openConnection() as HttpURLConnection
                try {
                    urlc.setRequestProperty("User-Agent", "test")
                    urlc.setRequestProperty("Connection", "close")
                    urlc.connectTimeout = connect_google
                    urlc.connect()
                    if (urlc.responseCode == 200) {
                        if (notificationManager != null) {
                            notificationManager!!.cancel(3)
                            notificationManager!!.cancel(4)
                        }
                        no_connection = false
                    } else {
                        showNotification(
                            "Нет интернет соединения, данные не передаются на сервер",
                            3
                        )
                    }
                } catch (e: IOException) {
                    showNotification(
                        "Плохое интернет соединение, попытка передачи будет осуществлена позже",
                        3
                    )
                } finally {
                    urlc.disconnect()
                }
            }.start()
        }

        private fun checkYa(context: Context) {
            Thread {
                try {
                    val url = "http://ya.ru/"
                    val urlc = URL(url).openConnection() as HttpURLConnection
                    try {
                        urlc.setRequestProperty("User-Agent", "test")
                        urlc.setRequestProperty("Connection", "close")
                        urlc.connectTimeout = connect_google
                        urlc.connect()
                        if (urlc.responseCode == 200) {
                            if (notificationManager != null) {
                                notificationManager!!.cancel(3)
                                notificationManager!!.cancel(4)
                            }
                            no_connection = false
                        } else {
                            checkGoogle(context)
                        }
                    } catch (e: IOException) {
                        checkGoogle(context)
                    } finally {
                        urlc.disconnect()
                    }
                } catch (t: Throwable) {
                    checkGoogle(context)
                }
            }.start()
        }
    }

    var notificationManager: NotificationManager? = null

    private var device_id: SharedPreferences? = null

}
