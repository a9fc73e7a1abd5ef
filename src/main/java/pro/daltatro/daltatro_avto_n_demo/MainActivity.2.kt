package pro.daltatro.daltatro_avto_n_demo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.text.Html
import android.text.Spanned
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GestureDetectorCompat
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    var navView: NavigationView? = null
    var toolbar: Toolbar? = null
    val receive_data: MutableList<BroadcastReceiver> = mutableListOf()
    val receive_reset: MutableList<BroadcastReceiver> = mutableListOf()
    private var lSwipeDetector: GestureDetectorCompat? = null
    private var appSettings: SharedPreferences? = null
    private val SWIPE_MIN_DISTANCE = 130
    private val SWIPE_MAX_DISTANCE = 300
    private val SWIPE_MIN_VELOCITY = 200

    private var back_pressed: Long = 0

    var num_i = 0
    var check_service = false
    var mTimerTask: TimerTask? = null
    var timer: Timer? = null
    var dbHelper: DBHelper? = null
    var need_see_json = false
        /**
         * Other classes can read this flag, but only this class can change it.
         */
        private set
    var compact_mode = false
    var chek_server_send: BroadcastReceiver? = null

    var test1: TextView? = null
    var test2: TextView? = null
    var test3: TextView? = null

    /**
     * this_context and context both refer to this activity.
     */
    val this_context = this

    var chekApserver: BroadcastReceiver? = null

    /**
     * The path is fixed when the activity object is created, as the external storage root plus the
     * DaltatroMobile folder. The folder is not created here.
     */
    var sd = File(Environment.getExternalStorageDirectory().toString() + "/DaltatroMobile")

    //передача координат
    val ACTION_LOCATION_BROADCAST =
        LocationBroadcastService::class.java.name + "LocationBroadcast"
    /**
     * The action string is the service class name plus a fixed suffix, so renaming or moving that
     * class changes it. Senders and receivers must use this action and these extra keys.
     */
    val EXTRA_LATITUDE = "extra_latitude"
    val EXTRA_LONGITUDE = "extra_longitude"
    val EXTRA_ALTITUDE = "extra_altitude"
    val EXTRA_BEARING = "extra_bearing" //курс
    val EXTRA_SPEED = "extra_speed"
    val EXTRA_GPSTIME = "extra_gpstime"
    val EXTRA_PROVIDER = "extra_provider"

    val context: Context = this

    val APP_SETTINGS = "app_settings"
    val DEVICE_ID = "device_id"

    private val MY_PERMISSIONS_REQUEST: Int = 1

    var table: TableLayout? = null
    private var device_id: SharedPreferences? = null

    //для режима сжатого отображения
    val st_comact_arrow: Spanned = Html.fromHtml("&#9660;")
    val st_full_arrow: Spanned = Html.fromHtml("&#9650;")


    val table_device: MutableList<TableLayout> = mutableListOf()
    val row_device: MutableList<TableRow> = mutableListOf()
    val tv_name: MutableList<TextView> = mutableListOf()
    val tv_comment: MutableList<TextView> = mutableListOf()
    val comment: MutableList<String> = mutableListOf()
    val st_id: MutableList<String> = mutableListOf()
    val i_allfine_list: MutableList<Int> = mutableListOf()
    val s_model_list: MutableList<String> = mutableListOf()
    val s_name_list: MutableList<String> = mutableListOf()
    val s_serial_list: MutableList<String> = mutableListOf()

    val compact_local: MutableList<Boolean> = mutableListOf()


    val tv_serial: MutableList<TextView> = mutableListOf()
    val tv_model: MutableList<TextView> = mutableListOf()
    val tv_rssi: MutableList<TextView> = mutableListOf()
    val tv_voltage: MutableList<TextView> = mutableListOf()
    val tv_temperature: MutableList<TextView> = mutableListOf()
    val tv_humidity: MutableList<TextView> = mutableListOf()
    val tv_t_limits: MutableList<TextView> = mutableListOf()
    val tv_h_limits: MutableList<TextView> = mutableListOf()
    val b_model_woHum_list: MutableList<Boolean> = mutableListOf()
    val tv_test0: MutableList<TextView> = mutableListOf()
    val tv_test: MutableList<TextView> = mutableListOf()
    val tv_sentserv: MutableList<TextView> = mutableListOf()
    val tv_sentserv2: MutableList<TextView> = mutableListOf()
    val serial_num_map: MutableMap<String, Int> = mutableMapOf()
    val l_s_id: MutableList<String> = mutableListOf()
    val l_s_serial: MutableList<String> = mutableListOf()

    val l_b_rs485: MutableList<Boolean> = mutableListOf()
    val l_alert_connection: MutableList<Boolean> = mutableListOf()
    val l_i_allfine: MutableList<Int> = mutableListOf()

    //сколько всего устройств имеет указанный серийник
    fun number_of_devices(s_serial: String): String {
        // Throws if dbHelper is still null, so call this only after it has been assigned.
        val db: SQLiteDatabase = dbHelper!!.readableDatabase
        val query = "SELECT COUNT(*) FROM devices_radio WHERE serial = ?"
        // The serial is bound as a parameter, so quotes in it cannot change the SQL.
        val cursor: Cursor = db.rawQuery(query, arrayOf(s_serial))
        var cnt = 0
        // COUNT(*) always gives one row, even with no match, so an unknown serial yields 0.
        if (cursor.moveToFirst()) {
            cnt = cursor.getInt(0)
        }
        // Only the cursor is closed here; the database handle stays open.
        cursor.close()

        // Returned as text, for example a count of 3 becomes "3".
        return cnt.toString()
    }

}
