package pro.daltatro.daltatro_avto_n_demo

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.IOException
import java.net.InetAddress
import java.util.TimerTask

class main_Service : Service() {

    var dbHelper: DBHelper? = null

    private var data_not_writing = false

    /**
     * Four slots filled on every run from the settings keys in serv_1_names: host, port, then two
     * values passed on to the send task as they are. Server 2 keeps the same layout in server2.
     */
    val server1 = arrayOf("", "", "", "")
    val server2 = arrayOf("", "", "", "")

    private var notificationManager: NotificationManager? = null

    // Задача по отправке данных на Сервер 1
    inner class MyTimerTask_send : TimerTask() {
        override fun run() {
            val db_r = dbHelper!!.readableDatabase
            var i = 0
            // i runs 1..4, so this fills indices 0..3. The break comes after the write, so the
            // fourth slot is filled too.
            while (true) {
                i++
                server1[i - 1] = appSettings!!.getString(serv_1_names[i - 1], "").toString()
                if (i > 3) break
            }
            // A send starts only when a host is set, sending is allowed, nothing is being written,
            // and neither Server 1 task is running. This keeps two uploads to the same server from
            // overlapping.
            if (server1[0] != "" && can_send_data && data_not_writing() && at_sendserver_getts.getStatus() != AsyncTask.Status.RUNNING && at_sendserver_data.getStatus() != AsyncTask.Status.RUNNING) {
                // есть данные для отправки?
                if (existsdatatosend("sentserver",db_r)) {
                    showNotification_send(0, 101)
                    // An AsyncTask can execute only once, so each send needs a new instance.
                    at_sendserver_getts = SendDatatoServer()
                    at_sendserver_getts.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "http://" + server1[0] + ":" + server1[1],
                        server1[2],
                        server1[3],
                        "sentserver",
                        getDevices(db_r)
                    )
                }
            }

        }

        @Throws(IOException::class)
        private fun checkYa(): String {
            var str_res: String
            val waited: Long = System.currentTimeMillis()
            str_res = "No connect > "+ connect_google +" ms."
            // The result comes from the last reachable address. If none answers within
            // connect_google ms, the "No connect" text is kept.
            val addresses = InetAddress.getAllByName("87.250.250.242")
            for (address in addresses) {
                if (address.isReachable(connect_google)) {
                    str_res = (System.currentTimeMillis() - waited).toString() + " ms."
                }
            }
            return str_res
        }

    }

    // Задача по отправке данных на Сервер 2 (по аналогии)
    inner class MyTimerTask_send2 : TimerTask() {
        override fun run() {
            val db_r = dbHelper!!.readableDatabase
            var i = 0
            while (true) {
                i++
                server2[i - 1] = appSettings!!.getString(serv_2_names[i - 1], "").toString()
                if (i > 3) break
            }
            // удаленный сервер (если есть)
            if (server2[0] != "" && server2[0] != server1[0] && can_send_data2 && data_not_writing() && at_sendserver2_getts.getStatus() != AsyncTask.Status.RUNNING && at_sendserver2_data.getStatus() != AsyncTask.Status.RUNNING) {
                // есть данные для отправки?
                if (existsdatatosend("sentserver2",db_r)) {
                    // The guard above also skips Server 2 when its host equals Server 1's, so the
                    // same host never gets two uploads.
                    showNotification_send(0, 102)
                    at_sendserver2_getts = SendDatatoServer()
                    at_sendserver2_getts.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "http://" + server2[0] + ":" + server2[1],
                        server2[2],
                        server2[3],
                        "sentserver2",
                        getDevices(db_r)
                    )
                }
            }

        }
    }

    //  Задача по проверке наличия связи с приборами и передачи данных на серверы

    inner class MyTimerTask_chek : TimerTask() {






        private fun resetreadingifIP0(db_w:  SQLiteDatabase) {
            //если связь рабочая, но IP = 0.0.0.0
            var cursor = db_w.rawQuery("SELECT serial,ip from devices WHERE allfine <> '0' AND datawriting = '0' AND IP = '0.0.0.0'", null)
            if (cursor .moveToFirst()) {
                do {
                    var s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    if (s_serial in device_reading) device_reading.remove(s_serial)
                    if (s_serial in device_writing) device_writing.remove(s_serial)
                } while (cursor.moveToNext())
                cursor.close()
            }else cursor.close()

        }

        /**
         * The input is in milliseconds. For example, 7,500,000 ms is 7500 s, which gives " > 2
         * час.".
         */
        private fun l_timefromlast(date:Long):String {
            val delta = date / 1000
            if (delta < 60) {
                return  "$delta сек."
            }else if (delta >= 60 && delta < 3600) {
                val minutes = delta / 60
                return  " > $minutes мин."
            } else if (delta >= 3600 && delta < 86400) {
                val hours = delta / 3600
                return   " > $hours час."
            } else if (delta >= 86400) {
                val days = delta / 86400
                return  " > $days дней"
            } else return "--"
        }

        /**
         * For "all", wht is pasted into the SQL and must be a column name. An aggregate on an
         * empty table still returns one NULL row, so -1 is only returned for a serial that has no
         * rows.
         */
        private fun get_lasttime(s_serial:String,wht:String,db_read:SQLiteDatabase): Long {
            var res = -1L
            val query = "SELECT time FROM device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
            val cursor = if (s_serial == "all") db_read.rawQuery("SELECT MAX($wht) FROM device_log", null) else db_read.rawQuery(query, arrayOf(s_serial))
            if (cursor.moveToFirst()) res = cursor.getLong(0)
            cursor.close()
            return res
        }

        private fun get_lastvoltage(s_serial:String,db_read:SQLiteDatabase): Float {
            var res = -1.0f
            val cursor = db_read.rawQuery("SELECT voltage FROM device_log WHERE serial = ? ORDER by time DESC", arrayOf(s_serial))
            if (cursor.moveToFirst()) res = cursor.getFloat(0)
            cursor.close()
            return res
        }




        /**
         * Returns true as soon as any active non-rs485 device has a row still marked '0' in the
         * given column. Both cursors are closed before the early return.
         */
        private fun existSend(server_num:String,db_r: SQLiteDatabase): Boolean {
            val cursor = db_r.rawQuery("SELECT serial, model from devices WHERE allfine <> '0' AND model != 'rs485' ORDER BY position", null)
            if (cursor.moveToFirst()) {
                do {
                    val s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    val model = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                    val logCursor = db_r.rawQuery("SELECT * from device_log WHERE serial = ? AND "+server_num+" = '0'", arrayOf(s_serial))
                    if (logCursor.moveToFirst()) {
                        cursor.close()
                        logCursor.close()
                        return true
                    }
                    logCursor.close()
                } while (cursor.moveToNext())
                cursor.close()
                return false
            } else {
                cursor.close()
                return false
            }
        }

        override fun run() {
            var mess = ""
            val db_r: SQLiteDatabase = dbHelper!!.readableDatabase
            // This runs before the loop so the device_reading and device_writing checks below see
            // the cleared sets.
            resetreadingifIP0(db_r) // если вдруг IP = 0.0.0.0 чистим все от постороннего
            val millis = System.currentTimeMillis()
            val serv1 = appSettings!!.getString(serv_1_names[0], "")
            val serv2 = appSettings!!.getString(serv_2_names[0], "")
            val sp_conn_s1 = appSettings!!.getInt("i_sp_connection_s1", 0)
            val sp_conn_s2 = appSettings!!.getInt("i_sp_connection_s2", 0)
            val sp_conn = appSettings!!.getInt("i_sp_connection", 2)
            val delay_ping = appSettings!!.getInt("i_sp_interval_server", 0)
            val alarmvoltage = appSettings!!.getString("alarm_voltage", "2.00")!!.toFloat()
            // This is the alert threshold in ms. A factor of 2 with an interval of 5 gives 600,000
            // ms, or 10 min. A zero factor turns the alert off and leaves only the fallback below.
            val conn_param_s1 = st_sp_connection[sp_conn_s1] * st_sp_interval_server[delay_ping] * 60 * 1000
            val conn_param_s2 = st_sp_connection[sp_conn_s2] * st_sp_interval_server[delay_ping] * 60 * 1000
            val delta_send_s1 = get_lasttime("all", "sentserver", db_r)
            val delta_send_s2 = get_lasttime("all", "sentserver2", db_r)

            if (serv1 != "") {
                // notif_flag_serv shows notification 201 once. Resetting can_send_data and
                // sender_writing lets the next send attempt go ahead.
                if (delta_send_s1 > 0 && conn_param_s1 != 0 && existSend("sentserver",db_r) && !notif_flag_serv) {
                    if (millis - delta_send_s1 > conn_param_s1) {
                        showNotification("Отсутствует передача данных на Сервер 1", 201)
                        can_send_data = true
                        sender_writing = false
                        notif_flag_serv = true
                    } else if (notificationManager != null) {
                        //удаление вибрации
                        notificationManager!!.cancel(201)
                        notif_flag_serv = false
                    }
                }else if (delta_send_s1 > 0 && existSend("sentserver",db_r) && millis - delta_send_s1 > st_sp_interval_server[delay_ping] * 3 * 60 *1000) {
                    can_send_data = true
                    sender_writing = false
                }
            }
            if (serv2 != "") {
                if (serv2 != serv1) {
                    if (delta_send_s2 > 0 && conn_param_s2 != 0 && existSend("sentserver2",db_r) && !notif_flag_serv2) {
                        if (millis - delta_send_s2 > conn_param_s2) {
                            showNotification("Отсутствует передача данных на Сервер 2", 202)
                            can_send_data2 = true
                            sender_writing = false
                            notif_flag_serv2 = true
                        } else if (notificationManager != null) {
                            notificationManager!!.cancel(202)
                            notif_flag_serv2 = false
                        }
                    } else if (delta_send_s2 > 0 && existSend("sentserver2", db_r) && millis - delta_send_s2 > st_sp_interval_server[delay_ping] * 3 * 60 * 1000) {
                        can_send_data2 = true
                        sender_writing = false
                    }
                } else if(serv2 == serv1 && serv1 != "") {
                    showNotification("Имена серверов совпадают, исправьте ситуацию", 203)
                }
            }

            val cursor = db_r.rawQuery("SELECT * from devices WHERE allfine <> '0'", null)
            if (cursor.moveToFirst()) {
                do {
                    val s_serial = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                    val allfine = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))
                    val s_name = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
                    val time_measure = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_MEASURE))
                    val interval_send = cursor.getLong(cursor.getColumnIndex(DBHelper.KEY_SEND))
                    val data_w = cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_DATA_W))
                    val ip = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_IP))
                    // Using millis as the default makes a missing key give an elapsed time of 0.
                    val delta_get_ts = appSettings!!.getLong("device_added$s_serial", millis) // время добавления
                    val delta_get = appSettings!!.getLong("device_last_200$s_serial", millis) // время последнего получения timestamp
                    // For example, factor 2 × measure 1 × send 10 × 60,000 gives 1,200,000 ms, or
                    // 20 min.
                    val getts_delta = st_sp_connection[sp_conn] * time_measure * interval_send * 60 * 1000 // максимальное время ожидания связи
                    // получить последнее время во всех записях девайса девайса
                    val last_data = get_lasttime(s_serial,"time", db_r)//девайс
                    // получить последнее напряжение во всех записях
                    val last_voltage = get_lastvoltage(s_serial,db_r) //девайс

                    // A status broadcast goes out only for an idle device with a known IP. The
                    // action string is the serial, so receivers listen per device.
                    if (data_w == 0 && !(s_serial in device_reading) && ip != "0.0.0.0" && !(s_serial in device_writing)) { // нет передачи

                        // начало проверки на отсутствие связи
                        val sendIntent = Intent(s_serial)
                        // Receivers read these by position: last send to Server 1, last send to
                        // Server 2, time since the last data, allfine, and a flag.
                        val parms = arrayListOf(
                            get_lasttimesended(s_serial,"sentserver",db_r),
                            get_lasttimesended(s_serial,"sentserver2",db_r),
                            if (last_data == -1L) "--" else timefromlast(last_data), // только вычисление строки и данные
                            allfine.toString(),
                            "no"
                        )
                        sendIntent.putStringArrayListExtra("last_params", ArrayList(parms))
                        sendIntent.putExtra("startconn",ip)
                        sendIntent.putExtra("need_update", "chek")
                        sendIntent.putExtra("need_count", "no")


                        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent)
                    }
                    val diff_ts = millis - delta_get_ts //девайс

                    // контроль связи с прибором включен
                    if (sp_conn > 0 ) {
                        if (last_data > 0L ) {
                            // = предельное время ожидания связи (милисекунды)
                            if (millis - last_data > getts_delta ) {
                                mess = "Отсутствует связь " + l_timefromlast(millis - last_data)
                                // The notification id is the numeric serial, so the serial must
                                // parse as an Int.
                                showNotification_device(mess, s_serial.toInt(),s_name)
                                sender_writing = false
                            } else { //удаление вибрации
                                if (notificationManager != null) notificationManager!!.cancel(s_serial.toInt())
                            }
                        } else {
                            // The device was added more than 1,200,000 ms ago and has no log rows
                            // yet.
                            if (diff_ts > 20*60*1000 ) {
                                mess = "Связь ни разу не установлена > 20 мин."
                                showNotification_device(mess, s_serial.toInt(),s_name)
                            }
                        }
                    } else {
                        // When link monitoring is off, sender_writing is still released after
                        // three expected measure cycles without data.
                        if (last_data > 0L && (millis - last_data > 3 *time_measure * interval_send * 60 * 1000)) {
                            sender_writing = false
                        }
                    }
                    if (last_voltage != -1f) {
                        if (last_voltage < alarmvoltage) {
                            mess = "Батарея разряжена: " + last_voltage + " В"
                            // The battery id drops the first two characters and appends "1". For
                            // example, "12345" becomes 3451, which differs from the link id 12345.
                            showNotification_device(mess, (s_serial.substring(2) + "1").toInt(),s_name)
                        } else { //удаление вибрации
                            if (notificationManager != null) notificationManager!!.cancel((s_serial.substring(2) + "1").toInt())
                        }
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
    }

    /**
     * All task inputs are Strings. resultString can only be set inside the task.
     */
    inner class SendDatatoServer : AsyncTask<String?, Void?, String?>() {
        lateinit var db_w: SQLiteDatabase
        private var proverka = "Нет связи"
        var no_connection = false
        var resultString: String? = null
            private set
        var server_num: String? = null
    }



}
