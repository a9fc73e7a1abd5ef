/*
 * Shows the logged values of one quantity for a device over a time period as a list, coloured
 * against alert limits. onViewCreated maps the tab title to a column name. For an RS485 hub it
 * hides its own list and adds a Table_r_fragment in its own frame for each ticked radio sensor.
 * Otherwise it reads device_log directly and passes all formatted times and values to
 * MyRecyclerViewAdapter. Limits come from SharedPreferences through limits.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Argument key holding the tab title that selects the column.
 */
private const val TITLE = "title"

const val formatGraph = "dd.MM HH:mm"
const val from_top_max = 10
const val from_top_min = 10
const val numberX = 4
const val graphSize: Float = 30f
const val legendSize: Float = 25f

val graphcolor = Color.parseColor("#000000")
val norma_color = Color.parseColor("#007700")
val low_color = Color.parseColor("#000099")
val hi_color = Color.parseColor("#FF0000")
val sleep_print = 3000L
val long_param = 20

/**
 * One tab of fragment_data: the rows (time, value) of the quantity that "title" names, over the
 * chosen period, coloured against the limits. For an RS485 hub, one Table_r_fragment for each radio
 * sensor ticked in the archive dialog.
 */
class Tempr_Hum_Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_tempr_hum, container, false)

    // enable, low, hi of the column; voltage and signal have no limits
    private fun limits(settings: SharedPreferences, what: String): Triple<Boolean, Float, Float> = when (what) {
        "temperature" -> Triple(settings.getBoolean("enable_alerts", false), settings.getFloat("low_tempr_alert", -255f), settings.getFloat("hi_tempr_alert", -255f))
        "humidity" -> Triple(settings.getBoolean("enable_alerts", false), settings.getFloat("low_humid_alert", -1f), settings.getFloat("hi_humid_alert", -1f))
        else -> Triple(false, 0f, 0f)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = arguments!!
        val s_serial = args.getString("serial")
        // A missing or unknown title falls back to temperature.
        val what = when (args.getString(TITLE)) {
            "Влажность" -> "humidity"
            "Вольтаж" -> "voltage"
            "Сигнал" -> "rssi"
            else -> "temperature"
        }
        // For a hub, only the per-sensor tables are shown, and the direct query below is skipped
        // by the return.
        if (args.getBoolean("device_is_rs485")) {
            view.findViewById<View>(R.id.ll_tempr_hum_top).visibility = View.GONE
            view.findViewById<View>(R.id.rv_tempr_hum).visibility = View.GONE
            // Runs i from 0 to number_of_device_r - 1; sensors whose "device_r_show_$i" flag is
            // false get no label or table.
            for (i in 0 until args.getInt("number_of_device_r")) {
                if (!args.getBoolean("device_r_show_$i")) continue
                val s_serial_r = args.getString("device_r_num_$i")
                val tv = TextView(activity!!)
                tv.text = "Радиодатчик $s_serial_r"
                (view as LinearLayout).addView(tv)
                // a fixed id, so that a table kept by the child manager finds its frame again
                val frame = FrameLayout(activity!!)
                // i + 1 gives ids 1, 2, 3, … for i = 0, 1, 2, …, so each frame's id is fixed by
                // its sensor's position.
                frame.id = i + 1
                // Height 0 with weight 1 makes the frames share the remaining height equally.
                view.addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
                // A table already held under tag "r$i" is not added again, but its label and frame
                // are still rebuilt on each call.
                if (childFragmentManager.findFragmentByTag("r$i") != null) continue
                // Each radio sensor has its own preferences file, named from the hub serial and
                // the sensor serial.
                val (enable_alert, low, hi) = limits(activity!!.getSharedPreferences(s_serial + "settings_radio" + s_serial_r, Context.MODE_PRIVATE), what)
                val table = Table_r_fragment()
                table.arguments = Bundle().apply {
                    putString("serial", s_serial)
                    putLong("from_time", args.getLong("from_time"))
                    putLong("till_time", args.getLong("till_time"))
                    putString("serial_r", s_serial_r)
                    putString("what", what)
                    putFloat("low_r", low)
                    putFloat("hi_r", hi)
                    putBoolean("enable_alert_r", enable_alert)
                }
                childFragmentManager.beginTransaction().add(frame.id, table, "r$i").commit()
            }
            return
        }
        // The limits for a plain device come from a file keyed by the "id" argument.
        val (enable_alert, low, hi) = limits(activity!!.getSharedPreferences("mysettings" + args.getString("id"), Context.MODE_PRIVATE), what)
        val time = ArrayList<String>()
        val value = ArrayList<String>()
        val dbHelper = DBHelper(activity!!)
        // the rows of the summary: the period, without the error values -10000 and -127
        val c = dbHelper.readableDatabase.rawQuery(
            "SELECT time, $what from device_log WHERE serial = ? AND temperature != ? AND humidity != ? AND temperature != ? AND humidity != ? AND time BETWEEN ? AND ? ORDER BY time DESC",
            arrayOf(s_serial.toString(), "-10000", "-10000", "-127", "-127", args.getLong("from_time").toString(), args.getLong("till_time").toString())
        )
        val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        // moveToNext from the initial position visits every row. Column 0 is the time and column 1
        // is the chosen value.
        while (c.moveToNext()) {
            time.add(sdf.format(Date(c.getLong(0))))
            // Same formatting as Table_r_fragment: rssi raw, humidity truncated, others to one
            // decimal with a dot.
            value.add(when (what) {
                "rssi" -> c.getFloat(1).toString()
                "humidity" -> c.getFloat(1).toInt().toString()
                else -> DecimalFormat("#0.0").format(c.getFloat(1)).replace(",", ".")
            })
        }
        c.close()
        dbHelper.close()
        val rv = view.findViewById<RecyclerView>(R.id.rv_tempr_hum)
        rv.layoutManager = LinearLayoutManager(activity!!)
        // The whole result is passed at once, with no paging.
        rv.adapter = MyRecyclerViewAdapter(activity!!, time, value, low, hi, enable_alert)
    }
}
