/*
 * Builds a tabbed chart screen for one device. onCreate reads the device id, serial, time range
 * and two info lists from the fragment arguments; for an RS485 device it also reads the attached
 * radio sensors and opens one SharedPreferences file per sensor. From these it decides which extra
 * tabs exist: for radio sensors, humidity comes from the sensor models in the database and voltage
 * and signal come from each sensor's settings, while a plain device uses device_with_humid and its
 * own settings file. onCreateView then fills a non-swipeable pager, and the Adapter copies the
 * same arguments into each Tempr_Hum_Fragment together with that tab's title. onCreate must run
 * first, because the tab choice reads the flags and mSettings it sets.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class fragment_data : Fragment() {
    val APP_SETTINGS = "app_settings"
    private var appSettings: SharedPreferences? = null

    private var mSettings: SharedPreferences? = null
    var s_id: String? = null
    var s_serial: String? = null
    var selection_time: String? = null
    var l_from_time: Long = 0L
    var l_till_time: Long = 0L
    var device_with_humid: Boolean = false
    var ar1 = ArrayList<String>()
    var ar2 = ArrayList<String>()

    private var   device_is_rs485 : Boolean = false//дополнительно работаем с радиосистемой
    //список всех радиодатчиков
    var radio_devices =  mutableListOf<Pair<String?, Boolean>>()
    /**
     * Parallel to radio_devices: entry i holds the settings file of the sensor at
     * radio_devices[i], and R_FILE_NAME[i] holds that file's name.
     */
    private var rSettings = mutableListOf<SharedPreferences>()
    private var R_FILE_NAME = mutableListOf<String>()

    /**
     * Set only for RS485 devices in onCreate; each flag that is true adds one tab in
     * setupViewPager.
     */
    var some_r_with_hum : Boolean = false
    var some_r_with_voltage : Boolean = false
    var some_r_with_rssi : Boolean = false

    @SuppressLint("SimpleDateFormat")
    private   fun      getDate(x: Long, index: Int):String{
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

            device_is_rs485 = it.getBoolean("device_is_rs485")
            if (device_is_rs485){
                //получить список радиодатчиков, которые подключены для данного прибора
                val  number_of_device_r = it.getInt("number_of_device_r")
                if (number_of_device_r > 0) {
                    var index = 0
                    do {
                        radio_devices.add(
                            index,
                            Pair(
                                it.getString("device_r_num_$index"),
                                it.getBoolean("device_r_show_$index")
                            )
                        )
                        //наполняем список файлов с настройками по каждому радиоустройству
                        R_FILE_NAME.add(index, s_serial + "settings_radio" + it.getString("device_r_num_$index"))
                        // The file name joins the serial, the text settings_radio and the sensor
                        // number, so serial A1 with sensor 7 gives A1settings_radio7; this line
                        // needs the fragment to be attached to an activity.
                        rSettings.add(index, activity!!.getSharedPreferences(R_FILE_NAME[index], Context.MODE_PRIVATE))
                        index++
                    } while (index < number_of_device_r)
                }
            }

        }


        //опрашиваем, есть ли на радио нужные нам датчики, т.к. данный график уже будет показывать их
        if(device_is_rs485) {
            // Runs after the arguments block, so radio_devices and rSettings are already filled;
            // with no sensors all three flags stay false.
            some_r_with_hum = device_r_with_humid(radio_devices)
            some_r_with_voltage = device_r_get_Settings("sw_show_voltage")
            some_r_with_rssi = device_r_get_Settings("sw_show_rssi")
        }

        // Per-device settings keyed by id; setupViewPager reads the voltage and signal switches
        // from here for non-RS485 devices.
        mSettings = activity!!.getSharedPreferences("mysettings$s_id", Context.MODE_PRIVATE)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?    ): View? {
        val view = inflater.inflate(R.layout.fragment_data, container, false)
        val viewPager: SwipeLockableViewPager =view.findViewById(R.id.view_pager)
        // Swiping between pages is disabled, so pages change only through the tabs.
        viewPager.setSwipePagingEnabled(false)
        setupViewPager(viewPager)
        val tabLayout: TabLayout = view.findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)
        return view
    }

    /**
     * Looks up each sensor's model in devices_radio by device serial and sensor serial. A sensor
     * counts only when its show flag is true and its model is neither DS18B20 nor DTS; on the
     * first match it closes the cursor and helper and returns true at once. Sensors with no row
     * are skipped, and an empty list gives false.
     */
    fun      device_r_with_humid(device_show:  MutableList<Pair<String?, Boolean>>): Boolean {
        //возвращает true если в радиодатчиках используемых для данного прибора имеются хоть одни показывающие влажность

        val dbHelper = DBHelper(activity!!)
        val db = dbHelper.readableDatabase
        val number_of_d = device_show.size //получаем список всех радиоустройств
        var index = 0
        if (number_of_d > 0) {
            do { //определяем для каждого устройства этот параметр считываем из БД
                val cursor = db.rawQuery(
                    "SELECT model from devices_radio WHERE serial = ? AND serial_radio = ?",
                    arrayOf(s_serial.toString(), device_show[index].first.toString())
                )
                if (cursor.moveToFirst()) {
                   val  mmodel = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_MODEL))
                   if (device_show[index].second &&   mmodel != "DS18B20" && mmodel != "DTS"){

                        cursor.close()
                        dbHelper.close()
                        return true //как только нашли хоть одно должны вернуть True
                    }
                    cursor.close()
                }else{
                    cursor.close()
                }
                index++
            } while (index < number_of_d)
        }
        dbHelper.close()
        return false
    }

    /**
     * Returns true as soon as any sensor's preferences hold true for the key. A missing key reads
     * as false, and an empty rSettings gives false.
     */
    fun      device_r_get_Settings(setting:String): Boolean {
        //return true, если настройку получили для хоть одного радиодатчика
        //если ни для одного то false
        val number_of_d = rSettings.size //получаем список всех радиоустройств
        var ii_index = 0
        if (number_of_d > 0) {
            do { //проверяем настройку у каждого радиодатчика
                if (rSettings[ii_index].getBoolean(setting,false))
                {return true}
                ii_index++
            } while (ii_index < number_of_d)
        }
        return false
    }

    //заполняем view_pager данными
    private fun      setupViewPager(viewPager: ViewPager) {
        //создаем адаптер для представления
        val adapter = Adapter(childFragmentManager)
        //добавляем фрагменты
        adapter.addFragment(Tempr_Hum_Fragment(), "Температура")

        // The temperature tab is always first, and the extra tabs follow in a fixed order:
        // humidity, voltage, signal. For example, an RS485 device with only the rssi switch on
        // gets two tabs.
        if(device_is_rs485){
            if (some_r_with_hum){adapter.addFragment(Tempr_Hum_Fragment(), "Влажность")}
            if (some_r_with_voltage){adapter.addFragment(Tempr_Hum_Fragment(), "Вольтаж")}
            if (some_r_with_rssi){adapter.addFragment(Tempr_Hum_Fragment(), "Сигнал")}
        }else {
            if (device_with_humid) { adapter.addFragment(Tempr_Hum_Fragment(), "Влажность") }
            // mSettings must already be set by onCreate, or the non-null assertion throws.
            if (mSettings!!.getBoolean("sw_show_voltage",false)) { adapter.addFragment(Tempr_Hum_Fragment(), "Вольтаж") }
            if (mSettings!!.getBoolean("sw_show_rssi",false)) { adapter.addFragment(Tempr_Hum_Fragment(), "Сигнал") }
        }

        //устанавливаем адаптер
        viewPager.adapter = adapter

    }
    /**
     * Keeps fragments and titles in two lists that addFragment appends together, so position i in
     * both refers to the same page.
     */
    inner class Adapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Every page receives a copy of this fragment's own arguments, so the pages' bundles
         * differ only in the title key.
         */
        fun addFragment(fragment: Fragment, title: String){
            val bundle = Bundle()
            bundle.putString("id", s_id)
            bundle.putString("serial", s_serial)
            bundle.putLong("from_time", l_from_time)
            bundle.putLong("till_time", l_till_time)
            bundle.putString("now_time", selection_time)
            bundle.putString("title", title)
            bundle.putBoolean("device_with_humid", device_with_humid)
            bundle.putStringArrayList("list_info_1",  ar1)
            bundle.putStringArrayList("list_info_2",  ar2)
            // заливаем дополнительные данные, если он есть
            bundle.putBoolean("device_is_rs485",  device_is_rs485)
            if (device_is_rs485){
                // Writes the sensor list back using the same count and indexed keys that onCreate
                // reads.
                bundle.putInt("number_of_device_r",  radio_devices.size)
                if (radio_devices.size > 0) {
                    var index = 0
                    do {
                        bundle.putString("device_r_num_$index", radio_devices[index].first)
                        bundle.putBoolean("device_r_show_$index", radio_devices[index].second)
                        index++
                    } while (index < radio_devices.size)
                }
            }

            fragment.arguments = bundle
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)

        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList.get(position)
        }


    }
}
