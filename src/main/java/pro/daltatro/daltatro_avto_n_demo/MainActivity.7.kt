package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val APP_SETTINGS = "mysettings"
    private val this_context = this
    private val context: Context = this
    private var timer: Timer? = null

    private var toolbar: Toolbar? = null
    private var navView: NavigationView? = null
    private var check_service: Boolean = false
    private var appSettings: SharedPreferences? = null
    private var dbHelper: DBHelper? = null
    private var compact_mode: Boolean=false

    private val receive_data = mutableListOf<BroadcastReceiver>()
    private val receive_reset = mutableListOf<BroadcastReceiver>()
    private val tv_name=mutableListOf<TextView>()
    val compact_local=mutableListOf<Boolean>()

    private var num_i = 0

    private var table: TableLayout? = null

    var test1: TextView? = null
    var test2: TextView? = null
    private var test3: TextView? = null


////////////////////////////////////
    suspend fun get_lasttimesended(s_serial: String, what: String): String? = coroutineScope {
        var result1 = "--"
        // Work runs on Dispatchers.Default. join suspends the caller until it ends, so result1 is
        // read only afterwards.
        val job1 = launch(Dispatchers.Default) {
            lasttimesendedJob(this,what,s_serial,result1)
        }
        job1.join()
        return@coroutineScope result1

    }

////////////////////////////////////////////
    fun menuItembyServiceStatus(act: Activity, serv_run:Boolean) {
        val navigationView: NavigationView =act.findViewById(R.id.nav_view)
        val menu: Menu =navigationView.menu
        val item: MenuItem = menu.findItem(R.id.nav_start_service)
        // A running service turns the item into an exit entry; otherwise it offers to start all
        // services.
        if (serv_run){
            item.setIcon(R.drawable.ic_shutdown)
            item.setTitle("Выход")
        }else{
            item.setIcon(R.drawable.ic_play_icon )
            item.setTitle("Запустить все службы")
        }

    }
    /////////////////////////////////////////////////

//////////////////////////////////////////////////////
//////////////////////////////////////////////////////
    override fun onStart(){
        super.onStart()
        appSettings = getSharedPreferences(APP_SETTINGS, 0)
        // onStart runs every time the activity becomes visible. With only_one_device set, the
        // first device by KEY_POSITION opens directly and this list screen finishes.
        if (appSettings!!.getBoolean("only_one_device", false)) {
            val dbHelper = DBHelper(this)
            val db = dbHelper.readableDatabase
            val cursor = db.query(DBHelper.TABLE_DEVICES, null, null, null, null, null, DBHelper.KEY_POSITION)
            if (cursor.moveToFirst()){
                cursor.moveToFirst()
                //читаем данные
                val id_fr_sql= cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ID))
                val name_device_sql = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_NAME))
                val serial_number = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_SERIAL))
                val typedevice = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                val all_fine = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_ALLFINE))

                // открываем интерфейс устройства
                if (typedevice == "rs485") {
                    val device_main = Intent(context, device_main_radio::class.java)
                    device_main.putExtra("id", id_fr_sql)
                    device_main.putExtra("serial", serial_number)
                    device_main.putExtra("name", name_device_sql)
                    device_main.putExtra("all_fine", all_fine)
                    startActivity(device_main)
                } else {
                    val device_main = Intent(context, device_main::class.java)
                    device_main.putExtra("id", id_fr_sql)
                    startActivity(device_main)
                }
                // The helper is closed on both branches. Only a found device finishes this
                // activity; an empty table shows a toast and keeps the list open.
                dbHelper.close()
                finish()
            }else {
                Toast.makeText(context, "База пустая", Toast.LENGTH_LONG).show()
                dbHelper.close()
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        RoboErrorReporter.bindReporter(this)
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        appSettings = getSharedPreferences(APP_SETTINGS, 0)

        dbHelper = DBHelper(context)

        start_service(this,isMyServiceRunning(main_Service::class.java))


        // This is read after start_service, so it reflects whether the service is running after
        // the start attempt. Grey toolbar means it is not.
        check_service = isMyServiceRunning(main_Service::class.java)
        if (!check_service){
            toolbar!!.setBackgroundColor(Color.GRAY)
        }


        val handler = Handler()
        swipe_reload(this,handler,toolbar!!,appSettings!!)
        ///////////////////////////////////////////////////////

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { new_device() }

        // The add button is hidden once there are 10 or more devices.
        if (get_count_devices()>9) {
            fab.visibility=View.GONE
        }else{
            fab.visibility=View.VISIBLE
        }

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView!!.setNavigationItemSelectedListener(this)

        //<editor-fold desc="MyReceiver_ServerAp">
        class MyReceiver_ServerAp : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Each broadcast appends to test2's current text rather than replacing it. A
                // missing extra appends "nothing".
                val serverIp = intent.getStringExtra("serverIp") ?: "nothing"
                val byte_len = this@MainActivity.test2?.text.toString()
                this@MainActivity.test2!!.text = byte_len + serverIp
            }
        }
        //</editor-fold>


        //<editor-fold desc="MyReceiver_Serversend">
        class MyReceiver_Serversend : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent) {
                val last_con_serv_time = intent.getStringExtra("last_con_serv_time")
                val sending_server = intent.getStringExtra("sending_server")
                val flags = intent.getStringExtra("flags")
                val con_time = intent.getStringExtra("con_time")

                val conTimelast = intent.getLongExtra("con_time_last",0)
                val con_time_last=getDate(conTimelast,2)

                val last_resp = intent.getStringExtra("last_resp")

                val test1 = this@MainActivity.test1
                test1!!.text = "$last_con_serv_time\n$sending_server\n$flags\n$con_time\n$con_time_last\n$last_resp"

            }
        }
        //</editor-fold>




        test1 = findViewById(R.id.test1)
        test2 = findViewById(R.id.test2)
        test3 = findViewById(R.id.test3)

////////////////////////////////////




        menuItembyServiceStatus(this,check_service)


        // A zero counter means a cleanup is due. Logs older than (i_sp_period + 1) units of
        // 2678400000 ms (31 days × 86400000) are cleared. With the default period of 5 the span is
        // 6 × 2678400000 = 16070400000 ms. The Long literal makes the product a Long, so it cannot
        // overflow Int.
        var time_to_chek=appSettings!!.getInt( "time_to_chek", 0)
        if(time_to_chek==0){
            time_to_chek=appSettings!!.getInt( "i_sp_period", 5)
            time_to_chek++
            //millisec. в месяце
            val mlsecinmonth = time_to_chek*2678400000 //86400000 в сутках
            val month_ago = System.currentTimeMillis() - mlsecinmonth
            if( chek_old_logs(month_ago)) clean_old_logs(month_ago)
            /////////////
        }else{
            // A non-zero counter only counts down, one step per onCreate, and the new value is
            // saved.
            time_to_chek--
            appSettings!!.edit().putInt("time_to_chek",time_to_chek ).apply()
        }


        ////////////////////////////////////////
//////////////GPS////////////////////////////////
////////GPS////////
        table = TableLayout(context)
        // This replaces the TableLayout created on the line above with the one from the layout.
        table = findViewById<View>(R.id.tableLayout) as TableLayout
        val tvEnabledGPS = findViewById<View>(R.id.tvLocationGPS) as TextView

        permissions()

        val currenttime= System.currentTimeMillis()

///////////////////////////////////////////
        main_creation()

        compact_mode=appSettings!!.getBoolean("compact_mode", false)

        // main_creation must have filled tv_name with at least num_i views first. compact_local is
        // appended in index order, so compact_local[i] belongs to row i. Every row starts in the
        // saved global mode. Tapping a name toggles only that row.
        if (num_i > 0) {
            for (i in 0 until num_i) {
                compact_mode(i,compact_mode)
                compact_local.add(compact_mode)
                tv_name[i].setOnClickListener {
                    compact_local[i]=!compact_local[i]
                    compact_mode(i,compact_local[i])
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        // receive_data and receive_reset must each hold num_i receivers, index-aligned with the
        // rows.
        if (num_i > 0) {
            for (i in 0 until num_i) {
                LocalBroadcastManager.getInstance(this_context).unregisterReceiver(receive_data[i])
                LocalBroadcastManager.getInstance(this_context).unregisterReceiver(receive_reset[i])
            }
        }
        // Cancelling stops further timer tasks from touching a destroyed activity.
        if (timer != null) {
            timer!!.cancel()
        }
        timer=null
    }

    fun swipe_reload(act: Activity, handler: Handler, toolb: Toolbar, apSet: SharedPreferences) {
        fun isServiceRunning(activity: Activity, c: Class<*>): Boolean {
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (c.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        lateinit var runnable: Runnable
        act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // The toolbar greys immediately. The delayed runnable, posted 1000 ms later on the
            // handler created in onCreate, sets the refreshed state.
            toolb.setBackgroundColor(Color.GRAY)
            // refresh the screen state after a short delay
            runnable = Runnable { swipeReloadRunnable(act, apSet, toolb, this) }
            handler.postDelayed(runnable, 1000)
        }
        act.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        )
    }

}
