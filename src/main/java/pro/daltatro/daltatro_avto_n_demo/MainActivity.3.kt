package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import java.text.DecimalFormat
import kotlinx.coroutines.coroutineScope

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // Shows the latest stored reading of a device in the views at position num
    suspend fun getParam(
        s_id: String,
        s_serial: String,
        num: Int,
        b_rs485: Boolean,
        alert_connection: Boolean,
        i_allfine: Int
    ) = coroutineScope {

        var rssi: Int? = null
        var voltage: String? = null
        var temperature: String? = null
        var humidty: String? = null
        var temperaturefloat: Float? = null
        var humidfloat: Float? = null
        var term_id: String? = null
        var time: Long? = null
        var sentserv: Long? = null
        var sentserv2: Long? = null
        var dbHelper: DBHelper? = null

        dbHelper = DBHelper(context)
        var database = dbHelper!!.readableDatabase
        val queryString = "SELECT rssi, voltage, temperature, humidity, time, sentserver, " +
                "sentserver2 from device_log WHERE serial = ? ORDER BY time DESC LIMIT 1"
        val cursor = database.rawQuery(queryString, arrayOf(s_serial))

        // With no stored row, every reading stays null and the views below show "--".
        if (cursor.moveToFirst()) {
            var voltageColIndex = cursor.getColumnIndex(DBHelper.KEY_RSSI)
            rssi = cursor.getInt(voltageColIndex)
            voltageColIndex = cursor.getColumnIndex(DBHelper.KEY_VOLTAGE)
            var voltagefloat = cursor.getFloat(voltageColIndex)
            var timeColIndex = cursor.getColumnIndex(DBHelper.KEY_TIME)
            time = cursor.getLong(timeColIndex)
            timeColIndex = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER)
            sentserv = cursor.getLong(timeColIndex)
            timeColIndex = cursor.getColumnIndex(DBHelper.KEY_SENTSERVER2)
            sentserv2 = cursor.getLong(timeColIndex)

            // In RS485 mode the humidity column holds the value shown as firmware version, not a
            // humidity.
            if (b_rs485) {
                var termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
                temperature = cursor.getString(termperatureColIndex)
                termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
                term_id = cursor.getString(termperatureColIndex)
            } else {
                var termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_TEMPERATURE)
                temperaturefloat = cursor.getFloat(termperatureColIndex)
                termperatureColIndex = cursor.getColumnIndex(DBHelper.KEY_HUMIDITY)
                humidfloat = cursor.getFloat(termperatureColIndex)

                // A stored value of -127 is shown as the text "Обрыв" instead of a number, and
                // later counts as over the upper limit.
                if (temperaturefloat == -127F) {
                    temperature = "Обрыв"
                } else {
                    val df = DecimalFormat("#0.0")
                    // "#0.0" always gives one decimal and a leading zero (0.5 becomes "0.5").
                    // Replacing the comma keeps a dot where the locale uses a decimal comma ("3,7"
                    // becomes "3.7").
                    temperature = df.format(temperaturefloat).replace(",", ".")
                }
                if (humidfloat == -127F) {
                    humidty = "Обрыв"
                } else {
                    // Humidity is cut to a whole number toward zero, so 55.9 shows as "55".
                    humidty = humidfloat.toInt().toString()
                }

            }
            val df = DecimalFormat("#0.0")
            voltage = df.format(voltagefloat).replace(",", ".")
        }
        cursor.close()
        dbHelper.close()

        val Params = getSharedPreferences("mysettings" + s_id, Context.MODE_PRIVATE)
        val b_alerts = Params.getBoolean("enable_alerts", false)
        // These defaults apply when no limits were saved for this device id. They appear as
        // -255.0...-255.0 °C and -1...-1 %RH.
        val f_t_min = Params.getFloat("low_tempr_alert", -255.0f)
        val f_t_max = Params.getFloat("hi_tempr_alert", -255.0f)
        val f_h_min = Params.getFloat("low_humid_alert", -1.0f)
        val f_h_max = Params.getFloat("hi_humid_alert", -1.0f)

        // A connection alert forces "--" even when a stored reading exists.
        val rssified = if (rssi != null && !alert_connection) rssi else "--"
        val voltaged = if (voltage != null && !alert_connection) voltage else "--"

        tv_rssi[num].text = "RSSI: " + rssified.toString() + " dB"
        tv_voltage[num].text = "АКБ: " + voltaged.toString() + " V"


        if (b_rs485) {
            tv_temperature[num].text =
                "Кол-во датчиков: " + number_of_devices(s_serial)
            humidty = if (term_id != null && !alert_connection) term_id else "--"
            tv_humidity[num].text = "Версия прошивки: " + humidty.toString()
        } else {
            temperature = if (temperature != null && !alert_connection) temperature else "--"
            tv_temperature[num].text = temperature.toString() + " °C"
            humidty = if (humidty != null && !alert_connection) humidty else "--"
            tv_humidity[num].text = humidty.toString() + " %RH"

            // Limits are always written first, then replaced by the "not set" text when alerts are
            // off.
            tv_t_limits[num].text = "Границы: " + f_t_min + "..." + f_t_max + " °C"
            tv_h_limits[num].text = "Границы: " + f_h_min.toInt() + "..." + f_h_max.toInt() + " %RH"

            if (b_alerts) {
                // проверка на границы
                if (i_allfine != 0 && !alert_connection) {
                    if (temperaturefloat != null) {
                        if (temperaturefloat > f_t_max || temperaturefloat == -127.0f) {
                            tv_temperature[num].setTextColor(hi_color)
                        } else if (temperaturefloat < f_t_min) {
                            tv_temperature[num].setTextColor(low_color)
                        } else {
                            tv_temperature[num].setTextColor(norma_color)
                        }
                    }

                    if (humidfloat != null) {
                        if (humidfloat > f_h_max || humidfloat == -127.0f) {
                            tv_humidity[num].setTextColor(hi_color)
                        } else if (humidfloat < f_h_min) {
                            tv_humidity[num].setTextColor(low_color)
                        } else {
                            tv_humidity[num].setTextColor(norma_color)
                        }
                    }
                }
            } else {
                tv_t_limits[num].text = "Границы не установлены"
                tv_h_limits[num].text = "Границы не установлены"
            }
        }

        tv_test0[num].text =
            "Обновлено " + if (time != null) timefromlast(time!!) else "--"

        // In RS485 mode the count comes from device_radio_log, while the latest reading above
        // always comes from device_log.
        tv_test[num].text =
            "Записей: " + get_count(s_serial, if (b_rs485) "device_radio_log" else "device_log")

        // A zero send time is treated as never sent and shows "--".
        tv_sentserv[num].text =
            if (sentserv != null && sentserv != 0L) "C1: " + timefromlast(sentserv!!) else "C1: --"

        tv_sentserv2[num].text =
            if (sentserv2 != null && sentserv2 != 0L) "C2: " + timefromlast(sentserv2!!) else "C2: --"
    }
}
