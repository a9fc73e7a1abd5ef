/*
 * Shows a table of readings as a RecyclerView list, one row per index across fourteen parallel
 * string lists given to the constructor. Row i shows element i of every list. The row count comes
 * from the time list alone, so every other list must be non-null and at least that long. Rows are
 * inflated once and refilled on each bind. A tap on a row goes through its ViewHolder to whatever
 * listener setClickListener last stored.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Each argument is stored as given and never copied, so a caller changing a list must notify the
 * adapter before rows reflect it.
 */
class RecyclerApaterforalltable (
    context: Context?,
    time: List<String>?,
    serial: List<String>?,
    tempr: List<String>?,
    humid: List<String>?,
    volt: List<String>?,
    rssi: List<String>?,
    longt: List<String>?,
    lat: List<String>?,
    alt: List<String>?,
    bearing: List<String>?,
    speed: List<String>?,
    gpstime: List<String>?,
    sent1: List<String>?,
    sent2: List<String>?,

    ) : RecyclerView.Adapter<RecyclerApaterforalltable.ViewHolder?>() {

    /**
     * Set in init from the context; onCreateViewHolder asserts it non-null.
     */
    var mInflater: LayoutInflater? = null
    /**
     * Stays null until setClickListener is called; onClick skips the callback while it is null.
     */
    var mClickListener: ItemClickListener? = null
    var mSerial: List<String>? = null
    /**
     * The KEY_ lists and mSerial are all read at the same position during a bind; a null list
     * throws on the first bind.
     */
    var KEY_TIME:List<String>? = null
    var KEY_TEMPERATURE:List<String>? = null
    var KEY_HUMIDITY:List<String>? = null
    var KEY_VOLTAGE:List<String>? = null
    var KEY_RSSI:List<String>? = null
    var KEY_LONGITUDE:List<String>? = null
    var KEY_LATITUDE:List<String>? = null
    var KEY_ALTITUDE:List<String>? = null
    var KEY_BEARING:List<String>? = null
    var KEY_SPEED:List<String>? = null
    var KEY_GPSTIME:List<String>? = null
    var KEY_SENTSERVER:List<String>? = null
    var KEY_SENTSERVER2:List<String>? = null

    init{
        this.mInflater = LayoutInflater.from(context)
        this.mSerial = serial
        this.KEY_TIME = time
        this.KEY_TEMPERATURE = tempr
        this.KEY_HUMIDITY = humid
        this.KEY_VOLTAGE = volt
        this.KEY_RSSI = rssi
        this.KEY_LONGITUDE = longt
        this.KEY_LATITUDE = lat
        this.KEY_ALTITUDE = alt
        this.KEY_BEARING = bearing
        this.KEY_SPEED = speed
        this.KEY_GPSTIME = gpstime
        this.KEY_SENTSERVER = sent1
        this.KEY_SENTSERVER2= sent2
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // attachment to RecyclerView.
        val view = mInflater!!.inflate(R.layout.recyclerview_all_table, parent, false)
        return ViewHolder(view)
    }

    /**
     * Inner so that onClick can read the adapter's mClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * Each TextView is looked up once per holder and reused on every later bind of that
         * holder.
         */
        var myTextView_time: TextView = itemView.findViewById(R.id.tv_time_allt)
        var myTextView_serial: TextView = itemView.findViewById(R.id.tv_serial_allt)
        var myTextView_tempr: TextView = itemView.findViewById(R.id.tv_tempr_allt)
        var myTextView_humid: TextView = itemView.findViewById(R.id.tv_humid_allt)
        var myTextView_volt: TextView = itemView.findViewById(R.id.tv_volt_allt)
        var myTextView_rssi: TextView = itemView.findViewById(R.id.tv_rssi_allt)
        var myTextView_longt: TextView = itemView.findViewById(R.id.tv_longt_allt)
        var myTextView_lat: TextView = itemView.findViewById(R.id.tv_lat_allt)
        var myTextView_alt: TextView = itemView.findViewById(R.id.tv_alt_allt)
        var myTextView_bea: TextView = itemView.findViewById(R.id.tv_bearing_allt)
        var myTextView_speed: TextView = itemView.findViewById(R.id.tv_speed_allt)
        var myTextView_gpst: TextView = itemView.findViewById(R.id.tv_gpstime_allt)
        var myTextView_sent1: TextView = itemView.findViewById(R.id.tv_sent1_allt)
        var myTextView_sent2: TextView = itemView.findViewById(R.id.tv_sent2_allt)

        // route row clicks to onClick
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Sends the holder's adapter position at the moment of the click, which can differ
            // from the position it was last bound at.
            if (mClickListener != null) mClickListener!!.onItemClick(
                view,
                adapterPosition
            )
        }
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // Every list is indexed by the same position, e.g. position 3 reads element 3 of all
        // fourteen lists; any list shorter than KEY_TIME throws IndexOutOfBoundsException here.
        val time = KEY_TIME!![position]
        val serial = mSerial!![position]
        val tempr = KEY_TEMPERATURE!![position]
        val humid = KEY_HUMIDITY!![position]
        val volt = KEY_VOLTAGE!![position]
        val rssi = KEY_RSSI!![position]
        val longt = KEY_LONGITUDE!![position]
        val lat = KEY_LATITUDE!![position]
        val alt = KEY_ALTITUDE!![position]
        val bearing = KEY_BEARING!![position]
        val speed = KEY_SPEED!![position]
        val gpstime = KEY_GPSTIME!![position]
        val sent1 = KEY_SENTSERVER!![position]
        val sent2 = KEY_SENTSERVER2!![position]

        // Every field is written on each bind because recycled holders still show the previous
        // row's values.
        holder.myTextView_time.text = time
        holder.myTextView_serial.text = serial
        holder.myTextView_tempr.text = tempr
        holder.myTextView_humid.text = humid
        holder.myTextView_volt.text = volt
        holder.myTextView_rssi.text = rssi
        holder.myTextView_longt.text = longt
        holder.myTextView_lat.text = lat
        holder.myTextView_alt.text = alt
        holder.myTextView_bea.text = bearing
        holder.myTextView_speed.text = speed
        holder.myTextView_gpst.text = gpstime
        holder.myTextView_sent1.text = sent1
        holder.myTextView_sent2.text = sent2
    }

    // total number of rows
    override fun getItemCount(): Int {
        // Only KEY_TIME sets the size, e.g. 10 entries yields positions 0 to 9 even if other lists
        // are longer.
        return KEY_TIME!!.size
    }

    // convenience method for getting data at click position
    fun getItem(id: Int): String {
        // Returns the time value at that index, not the serial, and throws if the index is outside
        // KEY_TIME.
        return KEY_TIME!![id]
    }

    // allows clicks events to be caught
    fun setClickListener(itemClickListener: ItemClickListener?) {
        // Passing null turns click callbacks off again.
        mClickListener = itemClickListener
    }

    // implemented by callers to respond to row clicks
    interface ItemClickListener {
        fun onItemClick(
            view: View?,
            position: Int
        )
    }


}
