/*
 * Walks the JSON entries in order. Each entry's ts value is multiplied by 1000 and used as the key
 * under which the result of readGpsData is stored in gpsMap. Progress goes out through the
 * thread's shared intent as a local broadcast, with the percent text carrying a /g suffix. A
 * single entry produces no progress broadcast.
 */
package pro.daltatro.daltatro_avto_n_demo

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray

suspend fun CoroutineScope.fillGpsMap(
    data: JSONArray,
    gpsMap: MutableMap<Long, List<String>>,
    thread: main_Service.HttpResponseThread,
    service: main_Service
) {
    val count = data.length()
    if (count <= 0) return
    for (i in 0 until count) {
        val reading = data.getJSONObject(i)
        val timestamp = reading.getLong("ts").times(1000L)
        // Awaiting straight away means entries are read one after another, never in parallel.
        val gpsData = async(Dispatchers.Default) { readGpsData(service, timestamp, thread) }.await()
        // A repeated ts replaces the earlier entry's data.
        gpsMap[timestamp] = gpsData
        // With more than one entry, a 0/g broadcast is sent once the first entry is stored.
        if (count != 1 && i == 0) {
            thread.intent.putExtra("need_count", "yes")
            thread.intent.putExtra("need_update", "no")
            thread.intent.putExtra("current_count", "0" + "/g")
            LocalBroadcastManager.getInstance(service.context).sendBroadcast(thread.intent)
        }
        if (count == 1) continue
        // Progress is broadcast only on whole multiples of 5 percent
        val processedPercent = ((i + 1) * 100) / count
        if (processedPercent % 5 != 0) continue
        val percentString = (((i + 1) * 100) / count).toString()
        thread.intent.putExtra("need_count", "yes")
        thread.intent.putExtra("need_update", "no")
        thread.intent.putExtra("current_count", percentString + "/g")
        LocalBroadcastManager.getInstance(service.context).sendBroadcast(thread.intent)
    }
}
