package pro.daltatro.daltatro_avto_n_demo

import android.view.View

class DeviceMainRadioDelOrMoveDeviceListener(
    private val deviceMainRadio: device_main_radio,
    private val s_id_r: String,
    private val RADIO_PREF: String
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // это функция запускается по longclick нажатию на radio канале
        deviceMainRadio.delete_or_move_r_device(s_id_r, RADIO_PREF)
        // returning true consumes the long click, so a plain click is not fired as well
        return true
    }
}
