/*
 * Updates one device's card in MainActivity from broadcast intents, using the card index that
 * activity.serial_num_map gives for s_serial. Each intent either reports write progress
 * (need_count other than "no") or carries a status snapshot whose need_update value selects the
 * branch: "chek" refreshes the title, counters and frame, "yes"/"recreate" also fills readings,
 * limits and alert colours, and "no" only retitles. The connection is judged lost from a timestamp
 * in mSettings, and lost devices show "--" placeholders. For non-RS485 devices the parsed readings
 * are also written into the shared Ref boxes, so the object that created this receiver sees the
 * latest values.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * i_send and i_measure are multiplied as minutes to get the send interval. The four Ref.ObjectRef
 * boxes are mutable holders shared with the creator, and only the non-RS485 path writes to them.
 * i_allfine equal to 0 turns off alert colouring.
 */
class MyReceiverData(private val mSettings: SharedPreferences,
                     private val i_send: Int,
                     private val i_measure: Int,
                     private val activity: MainActivity,
                     private val s_serial: String,
                     private val s_name: String,
                     private val b_rs485: Boolean,
                     private val s_temperature: Ref.ObjectRef<String?>,
                     private val s_humidity: Ref.ObjectRef<String?>,
                     private val f_temperature: Ref.ObjectRef<Float?>,
                     private val f_humidity: Ref.ObjectRef<Float?>,
                     private val i_allfine: Int): BroadcastReceiver() {

    /**
     * Every view access goes through serial_num_map[s_serial]!!, so an unmapped serial throws a
     * NullPointerException before any view changes.
     */
    override fun onReceive(context: Context?, intent: Intent) {

        // The intent must carry need_count, because the !! below throws if it is absent.
        val need_count: String? = intent.getStringExtra("need_count")
        // A stored value of 0 means no timestamp has been saved yet, and the test below then never
        // reports a lost connection.
        val last_long = mSettings.getLong("200_last_long", 0)
        val current_long = System.currentTimeMillis()
        var b_conn_lost = false
        // Example: i_send = 2 and i_measure = 5 give 2*5*60*1000 = 600000 ms, doubled to 1200000
        // ms, so the device counts as lost once more than 20 minutes have passed since last_long.
        if (last_long != 0L && ((last_long + (i_send * i_measure * 60 * 1000) * 2) < current_long)){ //связь считается потерянной через двойной интервал отправки
            b_conn_lost = true
        }

        if (need_count!! == "no") {
            var need_update = intent.getStringExtra("need_update")

            // need_update must be present, or the !! throws. This branch reads last_params[0..3],
            // so the list needs at least four entries, and it must be non-null.
            if (need_update!! == "chek") {
                val last_params = intent.getStringArrayListExtra("last_params")!!
                val startconn = intent.getStringExtra("startconn")

                // Without startconn nothing on the card changes in this branch.
                if (startconn != null) {
                    // The arrow suffix follows the card's compact or full layout flag, the same
                    // way as in every other title update below.
                    activity.tv_name[activity.serial_num_map[s_serial]!!].text =
                        s_name + " " + startconn +
                                "  " + if (activity.compact_local[activity.serial_num_map[s_serial]!!]) {
                        activity.st_comact_arrow
                    } else {
                        activity.st_full_arrow
                    }

                    activity.tv_sentserv[activity.serial_num_map[s_serial]!!].text = "C1: " + last_params[0]
                    activity.tv_sentserv2[activity.serial_num_map[s_serial]!!].text = "C2: " + last_params[1]
                    activity.tv_test0[activity.serial_num_map[s_serial]!!].text = "Обновлено " + last_params[2]

                    // A lost connection overrides the status code: the frame goes to the
                    // no-connect style and live values become "--", with RS485 cards labelled as
                    // sensor count and firmware version instead.
                    if (b_conn_lost) {
                        activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_noconnect)
                        activity.tv_rssi[activity.serial_num_map[s_serial]!!].text = "RSSI: -- dB"
                        activity.tv_voltage[activity.serial_num_map[s_serial]!!].text = "АКБ: -- V"
                        if (!b_rs485){
                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].text = "-- °C"
                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].text = "-- %RH"
                        } else {
                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].text = "Кол-во датчиков: --"
                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].text = "Версия прошивки: --"
                        }
                    } else {
                        // Status code to frame: "5" before-connection, "2" main, "1" alert, "0"
                        // off. Any other value falls through to the RS485 check.
                        if (last_params[3] == "5") {
                            activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_before_conn)
                        } else if (last_params[3] == "2") {
                            activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_main)
                        } else if (last_params[3] == "1") {
                            activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_alert)
                        } else if (last_params[3] == "0") {
                            activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_off)
                        } else {
                            if (b_rs485) {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_click)
                            } else {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_main)
                            }
                        }
                    }
                }

            } else if (need_update == "yes" || need_update == "recreate" ) {
                // Unlike the "chek" branch, a missing list is tolerated here and simply skips the
                // update.
                val last_params = intent.getStringArrayListExtra("last_params")
                if (last_params != null){
                    activity.tv_sentserv[activity.serial_num_map[s_serial]!!].text = "C1: " + last_params[0]
                    activity.tv_sentserv2[activity.serial_num_map[s_serial]!!].text = "C2: " + last_params[1]
                    activity.tv_test0[activity.serial_num_map[s_serial]!!].text = "Обновлено " + last_params[2]

                    // getString gets a non-null default, so the !! holds unless a null is stored
                    // under "comment".
                    activity.comment[activity.serial_num_map[s_serial]!!] = mSettings.getString("comment", "")!!

                    // The defaults act as "not set" markers: -255 for temperature limits and -1
                    // for humidity limits, which the high-limit checks below skip.
                    val b_enable_alerts = mSettings.getBoolean("enable_alerts", false)
                    val f_lowtempr = mSettings.getFloat("low_tempr_alert", -255F)
                    val f_hitempr = mSettings.getFloat("hi_tempr_alert", -255F)
                    val f_lowhumid = mSettings.getFloat("low_humid_alert", -1F)
                    val f_hihumid = mSettings.getFloat("hi_humid_alert", -1F)

                    // This full update reads last_params[0..9], so the list needs ten entries
                    // here.
                    if (last_params[4] == "no"){ //успешно загрузили все данные
                        activity.tv_name[activity.serial_num_map[s_serial]!!].text =
                            s_name + "  " + if (activity.compact_local[activity.serial_num_map[s_serial]!!]) {
                                activity.st_comact_arrow
                            } else {
                                activity.st_full_arrow
                            }

                        // The comment line is shown only in the full layout and only when the text
                        // is not blank. Otherwise it is removed from the layout with GONE.
                        if (!activity.comment[activity.serial_num_map[s_serial]!!].isNullOrBlank() && !activity.compact_local[activity.serial_num_map[s_serial]!!]){
                            activity.tv_comment[activity.serial_num_map[s_serial]!!].visibility = View.VISIBLE
                            activity.tv_comment[activity.serial_num_map[s_serial]!!].text = activity.comment[activity.serial_num_map[s_serial]!!]
                        } else {
                            activity.tv_comment[activity.serial_num_map[s_serial]!!].visibility = View.GONE
                        }

                        activity.tv_test[activity.serial_num_map[s_serial]!!].text = "Записей: " + last_params[9]

                        // Indices 5 to 8 are read only when the connection is alive. When it is
                        // lost, the texts show "--".
                        activity.tv_rssi[activity.serial_num_map[s_serial]!!].text = "RSSI: " + (if (!b_conn_lost) last_params[5] else "--") + " dB"
                        activity.tv_voltage[activity.serial_num_map[s_serial]!!].text = "АКБ: " + (if (!b_conn_lost) last_params[6] else "--") + " V"
                        // For RS485 cards, entries 7 and 8 hold the sensor count and firmware
                        // version, and the Ref boxes and alert colours are left untouched.
                        if (b_rs485){ //отображаем другие поля, если был использован RS485
                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].text = "Кол-во датчиков: " + if (!b_conn_lost) last_params[7] else "--"
                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].text = "Версия прошивки: " + if (!b_conn_lost) last_params[8] else "--"
                        } else {
                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].text = (if (!b_conn_lost) last_params[7] else "--") + " °C"
                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].text = (if (!b_conn_lost) last_params[8] else "--") + " %RH"

                            // The raw strings are stored even when the connection is lost, so the
                            // shared boxes keep the last reported values while the screen shows
                            // "--".
                            s_temperature.element = last_params[7]
                            s_humidity.element = last_params[8]
                            // "--" leaves the previous float in the box unchanged. "Обрыв" maps to
                            // -127, which the colour checks below treat as a high alarm.
                            if (s_temperature.element != "--"){
                                // Any other text is parsed with toFloat, which throws
                                // NumberFormatException if it is not a number.
                                f_temperature.element = if (s_temperature.element == "Обрыв") -127F else s_temperature.element!!.toFloat()
                            }
                            if (s_humidity.element != "--"){
                                f_humidity.element = if (s_humidity.element == "Обрыв") -127F else s_humidity.element!!.toFloat()
                            }

                            if (b_enable_alerts){
                                activity.tv_t_limits[activity.serial_num_map[s_serial]!!].text = "Границы: " +
                                        f_lowtempr + "..." + f_hitempr + " °C"
                                // toInt truncates the humidity limits, so 45.9 is shown as 45.
                                activity.tv_h_limits[activity.serial_num_map[s_serial]!!].text = "Границы: " +
                                        f_lowhumid.toInt() + "..." + f_hihumid.toInt() + " %RH"
                                // Colours change only when the connection is alive and i_allfine
                                // is non-zero. Otherwise each text keeps whatever colour it had.
                                if (!b_conn_lost && i_allfine != 0){
                                    f_temperature.element?.let {
                                        // Example with hi = 30 and low = 5: a reading of 31.5 gets
                                        // hi_color, 4 gets low_color, and 20 gets norma_color. A
                                        // reading of -127 always gets hi_color.
                                        if ((f_hitempr != -255F && it > f_hitempr) || it == -127F) {
                                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].setTextColor(hi_color)
                                        } else if (it < f_lowtempr) {
                                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].setTextColor(low_color)
                                        } else {
                                            activity.tv_temperature[activity.serial_num_map[s_serial]!!].setTextColor(
                                                norma_color
                                            )
                                        }
                                    }

                                    f_humidity.element?.let {
                                        // Humidity uses -1 as its unset high limit, and a -127
                                        // break marker always gets hi_color.
                                        if ((f_hihumid != -1F && it > f_hihumid) || it == -127F) {
                                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].setTextColor(hi_color)
                                        } else if (it < f_lowhumid) {
                                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].setTextColor(low_color)
                                        } else {
                                            activity.tv_humidity[activity.serial_num_map[s_serial]!!].setTextColor(norma_color)
                                        }
                                    }
                                }
                            } else {
                                // With alerts disabled only the limit labels change, and existing
                                // text colours are left as they are.
                                activity.tv_t_limits[activity.serial_num_map[s_serial]!!].text = "Границы не установлены"
                                activity.tv_h_limits[activity.serial_num_map[s_serial]!!].text = "Границы не установлены"
                            }
                        }

                        // Same frame mapping as in the "chek" branch, again overridden by a lost
                        // connection.
                        if (b_conn_lost) {
                            activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_noconnect)
                        } else {
                            if (last_params[3] == "5") {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_before_conn)
                            } else if (last_params[3] == "2") {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_main)
                            } else if (last_params[3] == "1") {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_alert)
                            } else if (last_params[3] == "0") {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_main_off)
                            } else if (b_rs485) {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.frame_click)
                            } else {
                                activity.table_device[activity.serial_num_map[s_serial]!!].setBackgroundResource(R.drawable.framestyle_main)
                            }
                        }

                    }else if (last_params[4] == "yes"){
                        // Only the records label changes here. Any other value of entry 4 leaves
                        // the card with just the counters and comment updated above.
                        activity.tv_test[activity.serial_num_map[s_serial]!!].text = "Идет запись.."
                    }
                } //если данные не null
            } else if (need_update == "no"){
                // This branch only retitles the card when startconn is present. Any need_update
                // value not handled above changes nothing.
                val startconn = intent.getStringExtra("startconn")

                if (startconn != null) {
                    activity.tv_name[activity.serial_num_map[s_serial]!!].text =
                        s_name + " " + startconn +
                                "  " + if (activity.compact_local[activity.serial_num_map[s_serial]!!]) {
                            activity.st_comact_arrow
                        } else {
                            activity.st_full_arrow
                        }
                }
            }
        }else{
            // Expects "progress/kind". For "45/g" the progress is "45" and the kind is "g".
            // Without a slash, both substrings are the whole string, so "45" shows as data writing
            // at 45 %.
            val current_count = intent.getStringExtra("current_count")!!
            val currentProgress = current_count.substringBefore("/")
            val LoadOrUpdate = current_count.substringAfter("/")
            // Kind "g" shows GPS adding progress. Any other kind shows data writing progress.
            if (LoadOrUpdate == "g"){
                activity.tv_name[activity.serial_num_map[s_serial]!!].text =
                    "Добавление GPS ($currentProgress %)  " + if (activity.compact_local[activity.serial_num_map[s_serial]!!]) {
                        activity.st_comact_arrow
                    } else {
                        activity.st_full_arrow
                    }
            }else{
                activity.tv_name[activity.serial_num_map[s_serial]!!].text =
                    "Запись данных ($currentProgress %)  " + if (activity.compact_local[activity.serial_num_map[s_serial]!!]) {
                        activity.st_comact_arrow
                    } else {
                        activity.st_full_arrow
                    }
            }
        }
    }
}
