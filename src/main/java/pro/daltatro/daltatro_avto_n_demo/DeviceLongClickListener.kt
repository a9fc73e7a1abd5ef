/*
 * Long-click handler for a device card. It passes the card's id and rs485 flag to
 * MainActivity.delete_or_move_device, which opens that device's menu dialog.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.view.View

internal class DeviceLongClickListener(
    private val activity: MainActivity,
    private val s_id: String,
    private val b_rs485: Boolean,
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        activity.delete_or_move_device(s_id, b_rs485)
        // Returning true marks the long click as consumed.
        return true
    }
}
