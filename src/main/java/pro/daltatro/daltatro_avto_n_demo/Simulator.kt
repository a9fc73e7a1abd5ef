/*
 * Builds one request-2 JSON message from random readings and the device's saved settings. It sends
 * the message over a loopback socket and waits for a single reply line before closing. Everything
 * happens in run, so each start of the thread sends one message, and a second reading needs a new
 * Simulator.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Демо-прибор: одно показание за запуск. Подключается к серверу приборов самого приложения
 * (main_Service.HttpServerPORT на этом телефоне) и шлёт запрос 2, как настоящий прибор, с
 * настройками из его файла mysettings<id> и показаниями около правдоподобных значений.
 */
class Simulator(val serial: String, val ip: String, val devSet: SharedPreferences) : Thread() {

    override fun run() {
        val r = Random()
        // A random fraction scaled to 10..30 and rounded to one decimal: 0.5 gives 20.0.
        val t = Math.round((10 + 20 * r.nextFloat()) * 10.0) / 10.0   // 10..30 °C
        val h = (20 + r.nextInt(61)).toDouble()                       // 20..80 %RH
        val t_low = devSet.getFloat("low_tempr_alert", -255f).toDouble()
        val t_high = devSet.getFloat("hi_tempr_alert", -255f).toDouble()
        val h_low = devSet.getFloat("low_humid_alert", -1f).toDouble()
        val h_high = devSet.getFloat("hi_humid_alert", -1f).toDouble()
        // An alarm flag is 1 only when the high limit lies above the low one and the reading is
        // outside them. Limits 18 and 25 with t = 27.3 give 1, while unset limits, which both get
        // the same default, always give 0. rssi falls in -60..-90 and voltage in 3800..4200.
        val request = JSONObject()
            .put("serial", serial)
            .put("request", 2)
            .put("ip", ip)
            .put("sensor_type", "DTV01")
            .put("measure_interval", devSet.getInt("interval", 1))
            .put("sending_interval", devSet.getInt("interval_server", 1))
            .put("device_name", devSet.getString("name", serial))
            .put("fw", "demo")
            .put("comment", devSet.getString("comment", ""))
            .put("alarm_delay", devSet.getInt("alert_delay", 0))
            .put("temp_now", t)
            .put("hum_now", h)
            .put("temp_alarm", JSONObject().put("high", t_high).put("low", t_low)
                .put("alarm_flag", if (t_high > t_low && (t > t_high || t < t_low)) 1 else 0))
            .put("hum_alarm", JSONObject().put("high", h_high).put("low", h_low)
                .put("alarm_flag", if (h_high > h_low && (h > h_high || h < h_low)) 1 else 0))
            .put("rssi", -60 - r.nextInt(31))
            .put("voltage", 3800 + r.nextInt(401))                   // мВ
            .put("data", JSONArray().put(JSONObject()
                .put("ts", System.currentTimeMillis() / 1000).put("t", t).put("h", h)))
        try {
            // Connects to this phone's own loopback address on the port the app's device server
            // listens on; use closes the socket even if writing or reading fails.
            Socket(InetAddress.getLoopbackAddress(), 21029).use { socket ->
                val out = PrintWriter(socket.getOutputStream(), true)
                // print does not trigger the PrintWriter's autoflush, which works only for println
                // and format, hence the explicit flush. The message is the JSON on one line
                // followed by a line holding ~.
                out.print(request.toString() + "\n~\n")
                out.flush()
                // ответ приложения: {"response": 2, "status": "ok"}
                BufferedReader(InputStreamReader(socket.getInputStream())).readLine()
            }
        } catch (e: Exception) {
            // A refused connection or a read error is only printed; the thread then ends with no
            // retry.
            e.printStackTrace()
        }
    }
}
