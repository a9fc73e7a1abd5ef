/*
 * Stores a batch of temperature and humidity records from a device in device_log, then reports the
 * newest values to the UI. fillGpsMap first fills gps_map from the same batch. Each record then
 * looks up its GPS fields there by its millisecond timestamp. Rows already present for the same
 * serial and time are not inserted again. Progress percentages are broadcast through thread.intent
 * during the batch, and the final broadcast carries get_last_data's result with need_update set to
 * yes.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.ContentValues
import android.database.Cursor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import pro.daltatro.daltatro_avto_n_demo.main_Service.HttpResponseThread

suspend fun CoroutineScope.putDataDataR(
    data_json: JSONArray,
    s_serial: String,
    thread: HttpResponseThread,
    gps_map: MutableMap<Long, List<String>>,
    voltage: Ref.DoubleRef,
    rssi: Int,
    device_demo: Boolean,
    current_time: Long,
    service: main_Service
): Boolean {
    fillGpsMap(data_json, gps_map, thread, service)
    val json_array_len = data_json.length()
    var i = 0
    // The loop runs only for a non-empty array and stops after the element at index json_array_len
    // - 1.
    if (json_array_len > 0) {
        while (true) {
            val json_object: JSONObject = data_json.getJSONObject(i++)
            // Device timestamps are in seconds and are stored in milliseconds, so 1700000000
            // becomes 1700000000000.
            val ts = json_object.getLong("ts") * 1000
            var t = json_object.getDouble("t")
            var h = json_object.getDouble("h")
            // This exact pair is mapped to -127 for both values before validation.
            if (t == 128.9 && h == 118.0) {
                t = -127.0
                h = -127.0
            }
            // Records more than 10 s ahead of the clock are dropped, along with t of 300 or more
            // and h above 100. Past records always pass the time test, and the -127 pair passes
            // too.
            if ((ts - System.currentTimeMillis()) <= 10000 && t < 300 && h <= 100) {
                val contentV = ContentValues()
                val q_time = "SELECT time from device_log WHERE serial = ? and " +
                        "time  = ?"
                val cursor_time: Cursor = thread.db_w.rawQuery(q_time, arrayOf(s_serial, ts.toString()))
                if (!cursor_time.moveToFirst()) {
                    // gps_array is null when no fix exists for this timestamp, so all six GPS
                    // columns are stored as null.
                    val gps_array = gps_map[ts]
                    contentV.put(DBHelper.KEY_SERIAL, s_serial)
                    contentV.put(DBHelper.KEY_TIME, ts)
                    contentV.put(DBHelper.KEY_TEMPERATURE, t)
                    contentV.put(DBHelper.KEY_HUMIDITY, h)
                    contentV.put(DBHelper.KEY_VOLTAGE, voltage.element)
                    contentV.put(DBHelper.KEY_RSSI, rssi)
                    // Demo devices get both sent markers stamped with current_time, while other
                    // devices get 0.
                    if (device_demo) {
                        contentV.put(DBHelper.KEY_SENTSERVER, current_time)
                        contentV.put(DBHelper.KEY_SENTSERVER2, current_time)
                    } else {
                        contentV.put(DBHelper.KEY_SENTSERVER, 0)
                        contentV.put(DBHelper.KEY_SENTSERVER2, 0)
                    }
                    contentV.put(DBHelper.KEY_LONGITUDE, gps_array?.get(0))
                    contentV.put(DBHelper.KEY_LATITUDE, gps_array?.get(1))
                    contentV.put(DBHelper.KEY_ALTITUDE, gps_array?.get(2))
                    contentV.put(DBHelper.KEY_BEARING, gps_array?.get(3))
                    contentV.put(DBHelper.KEY_SPEED, gps_array?.get(4))
                    contentV.put(DBHelper.KEY_GPSTIME, gps_array?.get(5))
                    thread.db_w.insert(DBHelper.TABLE_DEVICE_LOG, null, contentV)
                }
                //отсылка для процесса
                if (data_json.length() != 1) {
                    // The first record sends an initial 0 percent broadcast.
                    if (i == 1) {
                        thread.intent.putExtra("need_count", "yes")
                        thread.intent.putExtra("need_update", "no")
                        thread.intent.putExtra("current_count", "0")
                        thread.intent.putExtra("current_count_gps", 0)
                        LocalBroadcastManager.getInstance(service.context).
                        sendBroadcast(thread.intent)
                    }
                    // Integer division means that with 40 records, i=2 gives 5 and is broadcast,
                    // while i=3 gives 7 and is skipped.
                    val prog = i * 100 / data_json.length()
                    if (prog % 5 == 0) {
                        val current_prog = prog.toString()
                        thread.intent.putExtra("need_count", "yes")
                        thread.intent.putExtra("need_update", "no")
                        thread.intent.putExtra("current_count", current_prog)
                        thread.intent.putExtra("current_count_gps", 0)
                        LocalBroadcastManager.getInstance(service.context).
                        sendBroadcast(thread.intent)
                    }
                }
                cursor_time.close()
            }
            if (i == json_array_len) break
        }
    }

    // The job is awaited at once, so the function suspends until get_last_data finishes on
    // Dispatchers.Default.
    val last_params_job = async(Dispatchers.Default) {
        service.get_last_data(s_serial, true, thread.db_w)
    }
    val last_params_gps = last_params_job.await()
    thread.intent.putStringArrayListExtra("last_params", last_params_gps)
    thread.intent.putExtra("need_update", "yes")
    thread.intent.putExtra("need_count", "no")
    // Returns sendBroadcast's result as the function's Boolean.
    return LocalBroadcastManager.getInstance(service.context).sendBroadcast(thread.intent)

}
