/*
 * Shows a paged, sortable table of one logged quantity for one radio sensor of a device over a
 * time window. onCreate takes the serials, window, column name and alert limits from the
 * arguments, and onCreateView builds the header with gettop and fills the list with get_table.
 * get_table shows up to 50 matching rows at once and loads the whole result on a background thread
 * into datafull1/datafull2. Scrolling to the bottom copies the next 50 of those into data1/data2,
 * the lists the adapter shows. Tapping a header cell runs get_table again with another sort column
 * or direction.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class Table_r_fragment : Fragment() {
    var tableLayout_top: TableLayout? = null
    var tableLayout_hum: RecyclerView? = null
    private var l_from_time: Long = 0
    private var l_till_time: Long = 0
    private var s_serial: String? = null
    private var s_serial_r: String? = null
    /**
     * Name of the logged column to show; get_table puts it into the query as the selected column
     * and as a sort column, and it decides how values are formatted.
     */
    private var what: String? = null
    var enable_alert:Boolean  = false
    /**
     * Both limits stay at -100 only when there are no arguments; once arguments exist, a missing
     * "low_r" or "hi_r" key reads back as 0.
     */
    var low:Float = -100f
    var hi:Float  = -100f
    var gfirst:Boolean  = true
    /**
     * Complete result as parallel lists: formatted times in datafull1 and values in datafull2 at
     * the same index. datafull1 is also the lock shared by the loader thread and the paging code.
     */
    var datafull1 = ArrayList<String>()
    var datafull2 = ArrayList<String>()
    /**
     * The rows on screen, parallel like the full lists; they are handed to the adapter, and
     * notifyDataSetChanged is called after they grow.
     */
    var data1: ArrayList<String> = ArrayList()
    var data2: ArrayList<String> = ArrayList()

    /**
     * Keys missing from the arguments read as null, 0 or false. Without arguments, the fields keep
     * their initial values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args: Bundle? = arguments
        if (args != null) {
            s_serial = args.getString("serial")
            l_from_time = args.getLong("from_time")
            l_till_time = args.getLong("till_time")
            s_serial_r = args.getString("serial_r")
            what = args.getString("what")
            low = args.getFloat("low_r")
            hi = args.getFloat("hi_r")
            enable_alert = args.getBoolean("enable_alert_r")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_table_r_fragment, container, false)
        tableLayout_hum = view.findViewById(R.id.tableLayout_hum_r)
        tableLayout_hum!!.layoutManager = LinearLayoutManager(activity!!)
        // canScrollVertically(1) is false once the list cannot move further down. This fires on
        // every scroll event at the bottom, and onScrolledToBottom adds nothing once data1 has
        // caught up with the full list.
        tableLayout_hum!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!tableLayout_hum!!.canScrollVertically(1)) {
                    onScrolledToBottom()
                }
            }
        })
        tableLayout_top = view.findViewById<View>(R.id.tableLayout_top_r) as TableLayout
        // The header comes first, then the first load, sorted by time in descending order because
        // b_sort is false.
        gettop()
        get_table(what!!, "time", false, gfirst)

        return view
    }

    /**
     * Width of the default display in pixels; each of the two header cells gets half of it.
     */
    private fun getDisplayWidth(): Int {
        val point = Point()
        activity!!.windowManager.defaultDisplay.getSize(point)
        return point.x
    }

    /**
     * Builds the two-cell header. click_time and click_index are captured by the click lambdas, so
     * each keeps its direction between taps until the header is rebuilt.
     */
    fun gettop() {
        tableLayout_top!!.removeAllViews()
        // One dp in pixels, truncated to an int. For example, density 2.75 gives 2, so the cell
        // margins are 10 px left and right and 6 px top and bottom.
        val sratio: Int = (1 * activity!!.applicationContext.resources.displayMetrics.density).toInt()
        var click_time = false
        var click_index = false
        val trp = TableRow.LayoutParams()
        trp.setMargins(sratio * 5, sratio * 3, sratio * 5, sratio * 3)
        val tv_13 = TextView(activity!!)
        val tv_2_13 = TextView(activity!!)
        tv_13.text = "Время" + Html.fromHtml("&#9660;")
        tv_13.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.toFloat())
        tv_13.gravity = Gravity.CENTER
        tv_13.width = getDisplayWidth() / 2
        // The first tap on the time cell sets click_time to true, so get_table sorts ASC and the
        // arrow flips from ▼ to ▲. The next tap goes back to DESC. The value cell loses its arrow.
        tv_13.setOnClickListener {
            tv_2_13.text = "Значение"
            tableLayout_hum!!.removeAllViews()
            if (click_time == true) {
                click_time = false
                tv_13.text = "Время" + Html.fromHtml("&#9660;")
            } else {
                click_time = true
                tv_13.text = "Время" + Html.fromHtml("&#9650;")
            }
            get_table(what!!, "time", click_time, false)
        }
        tv_2_13.text = "Значение"
        tv_2_13.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.toFloat())
        tv_2_13.gravity = Gravity.CENTER
        tv_2_13.width = getDisplayWidth() / 2
        // Sorts by the value column itself (what), starting with ASC on the first tap. The time
        // cell's label is reset without an arrow.
        tv_2_13.setOnClickListener {
            tv_13.text = "Время"
            tableLayout_hum!!.removeAllViews()
            if (click_index == true) {
                click_index = false
                tv_2_13.text = "Значение" + Html.fromHtml("&#9660;")
            } else {
                click_index = true
                tv_2_13.text = "Значение" + Html.fromHtml("&#9650;")
            }
            get_table(what!!, what!!, click_index, false)
        }
        val row: TableRow = TableRow(activity!!)
        row.setLayoutParams(
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        )
        row.addView(tv_13, trp)
        row.addView(tv_2_13, trp)
        tableLayout_top!!.addView(row)
    }

    /**
     * Formats epoch milliseconds in the default Calendar's time zone. The type picks the pattern,
     * and any unknown type falls to the else pattern; this file only uses type 4 ("dd.MM.yyyy
     * HH:mm:ss").
     */
    private fun getDate(milliSeconds: Long, type: Int): String {
        val cal = Calendar.getInstance()
        val tz = cal.timeZone
        var dateFormat = ""
        when (type) {
            0 -> {
                dateFormat = "yyyy-MM-dd"
            }

            1 -> {
                dateFormat = "HH:mm:ss"
            }

            2 -> {
                dateFormat = "yyyy-MM-dd HH:mm:ss"
            }

            3 -> {
                dateFormat = "yyyyMMddHHmm"
            }

            4 -> {
                dateFormat = "dd.MM.yyyy HH:mm:ss"
            }

            5 -> {
                dateFormat = "dd.MM.yyyy HH:mm"
            }

            else ->
                dateFormat = "HH:mm:ss   yyyy-MM-dd"
        }
        val sdf = SimpleDateFormat(dateFormat, Locale.getDefault())
        sdf.timeZone = tz
        return sdf.format(Date(milliSeconds))
    }

    // Appends the next page of up to 50 rows from the full lists, once the background load that
    // fills them (under the same lock) has finished
    private fun onScrolledToBottom() = synchronized(datafull1) {
        // These first values are replaced in both branches below. When data1 is already as long as
        // datafull1, nothing is added. The lock makes this wait until a running load has finished.
        var start = data1.size
        var end = start + 50
        // Paging by index assumes datafull1 lists rows in the same order as the first page,
        // because both come from the same query. For example, with 120 full rows and 100 shown,
        // only 20 remain, so end becomes 100 + 120 - 100 = 120.
        if (data1.size < datafull1.size){
            if(datafull1.size - data1.size >= 50){
                start = data1.size
                end = start + 50
            }
            else{
                start = data1.size
                end = start + datafull1.size - data1.size
            }
            while (start < end) {
                data1.add(datafull1[start])
                data2.add(datafull2[start])
                start++
            }
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Assigned only by get_table, and only when the query returns at least one row.
     */
    lateinit var adapter: MyRecyclerViewAdapter

    /**
     * Reloads the shown lists from the database. b_sort true means ASC and false means DESC, and
     * order names the sort column.
     */
    fun get_table(what: String, order: String, b_sort: Boolean, first: Boolean) {
        val sort: String
        val start_exec: Long = System.currentTimeMillis()
        // Clears the shown page before reloading. The full lists are cleared later, inside the
        // loader thread.
        data1.clear()
        data2.clear()
        sort = if (b_sort) "ASC"
        else "DESC"
        val db = DBHelper(activity!!)
        val dbValues = db.readableDatabase
        // Rows with -10000 or -127 in temperature or humidity are left out. The serials are bound
        // as parameters, while the window bounds and the column names are written into the SQL
        // text.
        val query = ("SELECT time, " + what + " from device_radio_log"
                + " WHERE serial = ?"
                + " AND temperature != '-10000'"
                + " AND humidity != '-10000'"
                + " AND temperature != '-127'"
                + " AND humidity != '-127'"
                + " AND serial_radio = ?"
                + " AND time BETWEEN '" + l_from_time + "' AND '" + l_till_time + "'"
                + " ORDER BY " + order + " " + sort)

        val c = dbValues.rawQuery(query, arrayOf(s_serial.toString(), s_serial_r.toString()))
        var cnt: Int = 0
        // When the query returns no rows, neither the adapter nor the loader thread is started,
        // and the lists stay cleared.
        if (c.moveToFirst()) {

            // Loads the complete result in the background for paging, with its own helper and
            // cursor, so that it does not move or close the cursor read below
            val context = activity!!
            thread {
                val db = DBHelper(context)
                val c = db.readableDatabase.rawQuery(query, arrayOf(s_serial.toString(), s_serial_r.toString()))
                // The full lists are cleared and filled under their lock, so paging never reads them half done
                synchronized(datafull1) {
                    datafull1.clear()
                    datafull2.clear()


                    if (c.moveToFirst()) do {
                        val data1: Long = c.getLong(c.getColumnIndex(DBHelper.KEY_TIME))
                        val data1_value: Float = c.getFloat(c.getColumnIndex(what))
                        var s_data1_value: String
                        // rssi uses Float.toString, and humidity is truncated, so 45.8 gives "45".
                        // Other columns get one decimal, where 21.46 gives "21.5", with any comma
                        // from the locale changed to a dot.
                        if (what == "rssi")
                            s_data1_value = data1_value.toString()
                        else {
                            if (what == "humidity")
                                s_data1_value = data1_value.toInt().toString()
                            else {
                                s_data1_value = DecimalFormat("#0.0").format(data1_value)
                                s_data1_value = s_data1_value.replace(",", ".")
                            }
                        }
                        datafull1.add(getDate(data1,4))
                        datafull2.add(s_data1_value)


                    } while (c.moveToNext() )
                }
                // The thread's own cursor and helper are closed here; the first page's after it
                // is read, or in the else branch when there are no rows.
                c.close()
                db.close()
            }
            // Reads the first page from the cursor already positioned by moveToFirst, using the
            // same formatting as the loader.
            do {
                val data1: Long = c.getLong(c.getColumnIndex(DBHelper.KEY_TIME))
                val data1_value: Float = c.getFloat(c.getColumnIndex(what))
                var s_data1_value: String
                if (what == "rssi")
                    s_data1_value = data1_value.toString()
                else {
                    if (what == "humidity")
                        s_data1_value = data1_value.toInt().toString()
                    else {
                        s_data1_value = DecimalFormat("#0.0").format(data1_value)
                        s_data1_value = s_data1_value.replace(",", ".")
                    }
                }
                // The 51st row is read and formatted before the check stops the loop, so at most
                // 50 rows are added.
                if (cnt >= 50) {
                    break
                } else {
                    // this.data1 is needed because the local val data1 shadows the field inside
                    // the loop.
                    this.data1.add(getDate(data1,4))
                    data2.add(s_data1_value)
                    cnt = cnt + 1
                }
            } while (c.moveToNext())
            // A new adapter is made on every load, over the shared lists and the limits read in
            // onCreate.
            adapter = MyRecyclerViewAdapter(activity, this.data1, data2, low, hi, enable_alert)
            tableLayout_hum!!.adapter = adapter
            c.close()
            db.close()

        } else {
            c.close()
            db.close()
        }
    }
}
