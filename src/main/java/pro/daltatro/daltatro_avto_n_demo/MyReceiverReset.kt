/*
 * Receiver for a serial's reset broadcast. It finds the card index through serial_num_map and
 * rewrites that card's title as the name, the reset time from 200_last_eeprom_reset, and the
 * compact or full arrow matching compact_local.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

@SuppressLint("SetTextI18n")
internal class MyReceiver_reset(
    private val activity: MainActivity,
    private val s_serial: String,
    private val s_name: String?,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        val formatDate = intent.getStringExtra("200_last_eeprom_reset")
        activity.tv_name[activity.serial_num_map[s_serial]!!].text =
            "$s_name\nОчищен: $formatDate  " +
                    if (activity.compact_local[activity.serial_num_map[s_serial]!!]) activity.st_comact_arrow
                    else activity.st_full_arrow
    }
}
