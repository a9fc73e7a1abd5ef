/*
 * Shows device information as a two-column table. onCreate takes the id, serial, time range and
 * two string lists from the arguments and opens the device and app settings files. onCreateView
 * adds one row per entry of ar1, with ar1[i] as the label and ar2[i] in bold next to it. add_row
 * builds each row and sizes both cells from the screen width given by getDisplayWidth.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class fragment_info : Fragment() {
    val APP_SETTINGS = "app_settings"
    private var appSettings: SharedPreferences? = null
    private var mSettings: SharedPreferences? = null
    private var s_id: String? = null
    private var s_serial: String? = null
    private var selection_time: String? = null
    private var l_from_time: Long = 0L
    private var l_till_time: Long = 0L
    /**
     * Defaults to true here, unlike fragment_data; only the arguments replace it.
     */
    private var device_with_humid: Boolean = true
    var ar1 = ArrayList<String>()
    var ar2 = ArrayList<String>()

    @SuppressLint("SimpleDateFormat")
    private fun getDate(x: Long, index: Int):String{
        val tz = Calendar.getInstance().timeZone
        var sdf: SimpleDateFormat
        sdf = when (index) {
            0 -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            1 -> SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            else -> SimpleDateFormat("HH:mm:ss   yyyy-MM-dd", Locale.getDefault())
        }
        sdf.timeZone = tz
        return sdf.format( Date(x) )
    }

    fun getDisplayWidth(): Int {
        // Returns the width of the default display in pixels; needs an attached activity.
        val display = activity!!.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            s_id = it.getString("id")
            s_serial = it.getString("serial")
            l_from_time = it.getLong("from_time")
            l_till_time = it.getLong("till_time")
            selection_time = it.getString("now_time")
            device_with_humid = it.getBoolean("device_with_humid")
            ar1 = it.getStringArrayList("list_info_1") as ArrayList<String>
            ar2 = it.getStringArrayList("list_info_2") as ArrayList<String>

        }
        mSettings = activity!!.getSharedPreferences("mysettings$s_id", Context.MODE_PRIVATE)
        appSettings = activity!!.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE)
    }

    fun      add_row(tv1: String, tv2: String?): TableRow {
        //динамически добавляем строки в табилцу
        val row = TableRow(activity!!) //инициализация динамической строки
        val scale = activity!!.resources.displayMetrics.density
        // One dp in pixels, truncated to an integer; for example, density 2.75 gives 2, so every
        // margin below is a multiple of that rounded value.
        val pixels = (1 * scale).toInt()

        val tableRowParams = TableRow.LayoutParams()
        // Each cell gets 10 dp left and right, so two cells use 40 dp of horizontal margin, which
        // the width calculation below subtracts.
        tableRowParams.setMargins(10*pixels, 5*pixels, 10*pixels, 5*pixels)

        //tv - ячейка с текстовым полем
        val tv = TextView(activity!!)

        tv.text = tv1
        tv.gravity = Gravity.LEFT
        // Half of what remains after the margins; for example, a 1080 px screen with pixels 3
        // gives (1080 - 120) / 2 = 480 px per cell.
        tv.width = (getDisplayWidth() - 40*pixels) /2  // делим на 2 при 2 ячейках

        //tv_b - ячейка с текстовым полем, жирный шрифт
        val tv_b = TextView(activity!!)

        tv_b.text = tv2
        tv_b.gravity = Gravity.LEFT
        tv_b.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        tv_b.setWidth((getDisplayWidth() - 40*pixels) /2)


        row.addView(tv, tableRowParams)
        row.addView(tv_b, tableRowParams)


        return row
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_info, container, false)
        val tableLayout = view.findViewById<TableLayout>(R.id.tableLayout_info)
        // Rows are built only when ar1 is non-empty, and ar2 is read at the same index, so ar2
        // must be at least as long as ar1.
        if (ar1.size > 0) {
            var index = 0
            do {
                tableLayout.addView(add_row(ar1[index], ar2[index]))
                index++
            } while (index < ar1.size)
        }
        return view
    }

}
