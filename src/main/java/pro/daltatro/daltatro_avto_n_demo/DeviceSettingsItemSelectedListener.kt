/*
 * Reacts to a choice in a list of measuring intervals. Position 6 shows the manual interval labels
 * and inputs, while positions 0 to 5 hide them, reset send to 1 and set measure to a preset value.
 * Both paths then copy measure and send into the two inputs' progress values, so the inputs show
 * the current settings.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

class DeviceSettingsItemSelectedListener(
    private val tv_interval: TextView,
    private val tv_interval_tx: TextView,
    private val deviceSettings: device_settings,
    private val demoDevice: Boolean,
    private val tv_interval_server: TextView,
    private val tv_interval_tx_srv: TextView
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 6 leaves measure and send unchanged, so the inputs keep their last values for
        // hand editing.
        if (position == 6) {
            tv_interval.visibility = View.VISIBLE
            tv_interval_tx.visibility = View.VISIBLE
            deviceSettings.edit_interval.visibility = View.VISIBLE
            // в демо режиме поля интервала сервера не показываем
            if (!demoDevice) {
                tv_interval_server.visibility = View.VISIBLE
                tv_interval_tx_srv.visibility = View.VISIBLE
                deviceSettings.edit_interval_server.visibility = View.VISIBLE
            }
        } else {
            tv_interval.visibility = View.GONE
            tv_interval_tx.visibility = View.GONE
            tv_interval_server.visibility = View.GONE
            tv_interval_tx_srv.visibility = View.GONE
            deviceSettings.edit_interval.visibility = View.GONE
            deviceSettings.edit_interval_server.visibility = View.GONE
            // интервал отправки на сервер по умолчанию
            deviceSettings.send = 1
            // Any position outside 0 to 5 keeps the previous measure; for example, position 3 sets
            // measure to 15.
            when (position) {
                0 -> deviceSettings.measure = 1
                1 -> deviceSettings.measure = 5
                2 -> deviceSettings.measure = 10
                3 -> deviceSettings.measure = 15
                4 -> deviceSettings.measure = 30
                5 -> deviceSettings.measure = 60
            }
        }
        deviceSettings.edit_interval.progress = deviceSettings.measure
        deviceSettings.edit_interval_server.progress = deviceSettings.send
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
