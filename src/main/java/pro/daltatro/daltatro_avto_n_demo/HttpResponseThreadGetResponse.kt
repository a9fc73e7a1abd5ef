/*
 * Builds the JSON reply sent back to a device from two per-serial strings kept in the thread's
 * appSettings. When both are empty, the reply carries the current Unix time in seconds and the
 * last stored timestamp. The UI is then told by local broadcast that reading has started, and the
 * serial is recorded in device_reading. Otherwise the pending settings and limits go through
 * thread.toJson, unless the settings request an eeprom clear.
 */
package pro.daltatro.daltatro_avto_n_demo

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pro.daltatro.daltatro_avto_n_demo.main_Service.HttpResponseThread

fun getResponse(thread: HttpResponseThread, service: main_Service, s_serial: String): String {
    val s_settings_http = thread.appSettings.getString("settings_http" + thread.serial, "")
    val s_limits_http = thread.appSettings.getString("limits_http" + thread.serial, "")
    var ss_response = ""
    if (s_settings_http == "" && s_limits_http == "") {
        // Milliseconds are divided by 1000 with integer division, so 1700000000123 ms gives a time
        // field of 1700000000.
        ss_response =
            "{\"time\":" + System.currentTimeMillis() / 1000 + ",\"last\":" + service.getLastTimeStamp(
                s_serial,
                thread.device_is_rs485,
                thread.db_w
            ) + "}"
        thread.intent.putExtra("startconn", "Чтение..")
        thread.intent.putExtra("need_update", "no")
        thread.intent.putExtra("need_count", "no")
        LocalBroadcastManager.getInstance(service.context).sendBroadcast(thread.intent)
        // The contains check keeps each serial in device_reading at most once.
        if (!service.device_reading.contains(s_serial)) {
            service.device_reading.add(s_serial)
        }
    } else {
        // An eepromclear request takes precedence over any stored limits, and the serial is added
        // to its_eeprom_reset.
        if (s_settings_http!!.contains("eepromclear")) {
            ss_response = "{\"eepromclear\":\"1\"}"
            service.its_eeprom_reset.add(s_serial)
        } else {
            // If both strings are present, they are joined with & so toJson receives a single
            // combined string.
            if (s_settings_http != "" && s_limits_http == "") ss_response =
                thread.toJson(s_settings_http) else if (s_settings_http != "" && s_limits_http != "") ss_response =
                thread.toJson(s_settings_http + "&" + s_limits_http) else if (s_settings_http == "" && s_limits_http != "") ss_response =
                thread.toJson(s_limits_http!!)
        }
    }
    return ss_response
}
