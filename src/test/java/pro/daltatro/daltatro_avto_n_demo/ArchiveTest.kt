/*
 * Robolectric checks of the archive screens, the log table and the GPS screen, each reached the
 * way a user reaches it. launchWith adds one device through the main screen's dialog and waits for
 * the service's socket. send then delivers records as the device's request 2, so the app stores
 * them before any screen opens. archiveOf, next and period walk from a card to the archive, taking
 * each started intent off Robolectric's record. column reads the database directly to compare with
 * what a screen shows. Record times are offsets from now, so they fall inside or outside the
 * chosen period on purpose.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class])
class ArchiveTest {
    private val plain = "2020011234"
    private val hub = "2021021234"
    /**
     * Seconds since the epoch, fixed when the instance is made; every record is stamped relative
     * to it.
     */
    private val now = System.currentTimeMillis() / 1000

    @After
    fun stop() = Host.stopAll()

    /** The launcher with the hotspot on; the add button's dialog adds a device, and the service starts with it. */
    private fun launchWith(serial: String, rs485: Boolean = false): ActivityController<MainActivity> {
        ShadowHotspot.apState = 13
        val main = Host.launch()
        main.get().findViewById<View>(R.id.fab).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.findViewById<EditText>(R.id.edit_t_name).setText("Склад")
        d.findViewById<EditText>(R.id.edit_t_serial_number).setText(serial)
        d.findViewById<CheckBox>(R.id.ch_device_rs485).isChecked = rs485
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polled until the service is registered and a connection to 21029 succeeds, which means
        // its server socket is listening; the probe socket is closed at once.
        assertTrue(Host.until { Host.services().containsKey(main_Service::class.java.name) &&
            runCatching { Socket("127.0.0.1", 21029).close() }.isSuccess })
        return main
    }

    /** The device's request 2 through its stand-in; the app stores the records. */
    private fun send(serial: String, vararg args: String) =
        assertTrue(Host.stub("SensorDevice", serial, "2", *args).contains("\"status\": \"ok\""))

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        // The intent's component must name the expected class, so a wrong screen fails here
        // instead of later.
        assertEquals(type.name, intent.component!!.className)
        // setup runs the activity through create, start and resume; the short loop lets its posted
        // work run.
        return Robolectric.buildActivity(type, intent).setup().get().also { Host.loop(300) }
    }

    /** The drawer's item, as a tap on it. */
    private fun drawer(activity: Activity, item: Int) {
        // performIdentifierAction runs the item's handler without opening the drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    }

    /** The period dialog: a preset, then ДАЛЕЕ; the archive screen it opens. */
    private fun period(from: Activity, preset: Int = R.id.rb_24h, untick: String? = null): device_archive {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.findViewById<RadioButton>(preset).performClick()
        // untick picks the checkbox whose text matches. Every child of the table must be a
        // CheckBox, and first throws when no name matches.
        if (untick != null) (d.findViewById<ViewGroup>(R.id.tl_radio_checks)).let { t ->
            (0 until t.childCount).map { t.getChildAt(it) as CheckBox }.first { it.text == untick }.isChecked = false
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.loop(100)
        return next(from, device_archive::class.java)
    }

    /** A plain device's screen from its card, then its archive button and the period dialog. */
    private fun archiveOf(main: ActivityController<MainActivity>): device_archive {
        main.get().row_device[0].performClick()
        val screen = next(main.get(), device_main::class.java)
        screen.findViewById<View>(R.id.device_archive).performClick()
        return period(screen)
    }

    private fun texts(row: ViewGroup) = (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    /**
     * Formats seconds in the screen's pattern and the default locale, so the result matches the
     * first column of a data row.
     */
    private fun time(s: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(s * 1000))

    @Test
    fun a1_summaryOfThePeriodLeavesOutErrorRows() {
        val main = launchWith(plain)
        // The 3-day-old record lies outside the 24-hour preset and the -127 row is an error row,
        // which leaves 20.0/40 and 24.0/50. That gives count 2, average (20+24)/2 = 22.0 °C and
        // (40+50)/2 = 45 %RH.
        send(plain, "r=30.0,60,${now - 3 * 86400}", "r=20.0,40,${now - 7200}", "r=-127,45,${now - 3600}",
            "r=24.0,50,${now - 1800}", "now=24.0,50")
        main.get().getSharedPreferences("mysettings1", Context.MODE_PRIVATE).edit()
            .putBoolean("enable_alerts", true).putFloat("low_tempr_alert", 2.25f).commit()
        val archive = archiveOf(main)
        val info = archive.findViewById<TableLayout>(R.id.tableLayout_info)
        // Each summary row is a label and a value; the map lets the asserts look values up by
        // label.
        val summary = (0 until info.childCount).associate { texts(info.getChildAt(it) as TableRow).let { r -> r[0] to r[1] } }
        assertEquals(plain, summary["Серийный номер регистратора"])
        assertEquals("2", summary["Количество записей в выборке"])
        assertEquals("24.0 °C", summary["Максимальная температура в выборке"])
        assertEquals("20.0 °C", summary["Минимальная температура в выборке"])
        assertEquals("22.0 °C", summary["Средняя температура в выборке"])
        assertEquals("40 %RH", summary["Минимальная влажность в выборке"])
        assertEquals("45 %RH", summary["Средняя влажность в выборке"])
        // The low limit 2.25 is shown to one decimal, as 2.3.
        assertEquals("2.3 °C", summary["Нижний порог температуры"])
    }

    @Test
    fun a2_dataTabsListTheRowsColouredAgainstTheLimits() {
        val main = launchWith(plain)
        // Limits 18 and 25 come from the device itself.
        send(plain, "r=15.0,40,${now - 3600}", "r=-127,45,${now - 1800}", "r=25.0,50,${now - 1200}",
            "r=30.0,55,${now - 600}", "now=30.0,55", "t_low=18", "t_high=25")
        // the user's alerts switch (device_settings keeps it in the device's settings file)
        val settings = main.get().getSharedPreferences("mysettings1", Context.MODE_PRIVATE)
        settings.edit().putBoolean("enable_alerts", true).commit()
        val archive = archiveOf(main)
        val nav = archive.findViewById<BottomNavigationView>(R.id.nav_view_arch)
        nav.selectedItemId = R.id.navigation_data
        Host.loop(300)
        val tabs = archive.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Температура", "Влажность"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Rows come newest first, and the -127 row is absent. 30.0 is above 25, 25.0 equals the
        // high limit and counts as normal, and 15.0 is below 18.
        var shown = rows(archive.findViewById(R.id.rv_tempr_hum))
        assertEquals(listOf(time(now - 600), time(now - 1200), time(now - 3600)), shown.map { texts(it)[0] })
        assertEquals(listOf("30.0", "25.0", "15.0"), shown.map { texts(it)[1] })
        // above, at and below the limits; with alerts off, no limit colour
        assertEquals(listOf(hi_color, norma_color, low_color), shown.map { (it.getChildAt(1) as TextView).currentTextColor })
        settings.edit().putBoolean("enable_alerts", false).commit()
        // Selecting home and then data again makes the tab show its rows afresh, now with alerts
        // off.
        nav.selectedItemId = R.id.navigation_home
        nav.selectedItemId = R.id.navigation_data
        Host.loop(300)
        shown = rows(archive.findViewById(R.id.rv_tempr_hum))
        assertEquals(3, shown.size)
        // With alerts off, none of the three limit colours may appear, whatever the values.
        assertTrue(shown.none { (it.getChildAt(1) as TextView).currentTextColor in listOf(hi_color, norma_color, low_color) })
    }

    @Test
    fun a2_hubArchiveShowsTheTickedRadioSensorsRowsPageByPage() {
        // The hub is added with RS485 ticked. Below, record it of sensor 11 reads it+0.5 °C,
        // stamped 60·(it+1) s ago: it = 0 gives 0.5 one minute ago, and it = 59 gives 59.5 an hour
        // ago.
        val main = launchWith(hub, rs485 = true)
        // sensor 11: 60 records, newest 0.5 °C ... oldest 59.5 °C (more than the first page of 50)
        send(hub, "hub=1", *(0 until 60).map { "r=11,$it.5,50,-70,3000,${now - 60 * (it + 1)}" }.toTypedArray(),
            "r=12,-5.5,45,-70,3000,${now - 600}", "sensor=11,Холодильник,2", "sensor=12,Морозильник,2")
        main.get().row_device[0].performClick()
        val screen = next(main.get(), device_main_radio::class.java)
        drawer(screen, R.id.nav_radio_archive)
        // Unticking Морозильник, sensor 12, leaves only sensor 11 in the archive; the hub's
        // archive hides the bottom navigation.
        val archive = period(screen, untick = "Морозильник")
        assertEquals(View.GONE, archive.findViewById<View>(R.id.nav_view_arch).visibility)
        // the first tab (Температура): one table for each ticked radio sensor
        val tables = archive.supportFragmentManager.fragments[0].childFragmentManager.fragments[0]
            .childFragmentManager.fragments.filterIsInstance<Table_r_fragment>()
        // The tables sit two fragment levels down inside the first tab, with one Table_r_fragment
        // per ticked sensor.
        assertEquals(1, tables.size)
        val list = tables[0].tableLayout_hum!!
        assertEquals(listOf("0.5", "1.5"), rows(list).take(2).map { texts(it)[1] })
        // The list holds its first page: 50 of the 60 records, newest first.
        assertEquals(50, list.adapter!!.itemCount)
        // scrolled to the bottom, the next rows come
        repeat(3) { list.scrollBy(0, 100_000); Host.loop(100) }
        // Three scrolls to the end, with loops in between, bring in the remaining 10, ending at
        // the oldest, 59.5.
        assertEquals(60, list.adapter!!.itemCount)
        assertEquals("59.5", texts(rows(list).last())[1])
    }

    @Test
    fun a3_archiveTableShowsEveryLogRowInItsColumns() {
        val main = launchWith(plain)
        // One record at now - 60 plus the current reading; the voltage 3900 is later shown as 3.9.
        send(plain, "r=21.5,40,${now - 60}", "now=21.5,40", "voltage=3900")
        drawer(main.get(), R.id.nav_send)
        val table = next(main.get(), archive_table_activity::class.java)
        val list = table.findViewById<RecyclerView>(R.id.tableLayout_allt)
        // Two items: the header row and the one stored record.
        assertEquals(2, list.adapter!!.itemCount)
        val (head, row) = rows(list).map { texts(it) }
        assertEquals(listOf("Время", "Серийный", "Температура", "Влажность", "Вольтаж"), head.take(5))
        assertEquals(plain, row[1])
        assertEquals(listOf("21.5", "40", "3.9"), row.subList(2, 5))
        // Only the date part is compared, in the default locale, so the column's time format does
        // not matter.
        assertTrue(row[0].startsWith(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date((now - 60) * 1000))))
    }

    /** A fix a few metres on, with its clock (the service's listener wants 1 m and 1 s between fixes). */
    private fun move() {
        val lm = Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            // Latitude grows with the clock. Each second of elapsedRealtime adds 1e-5 degrees,
            // about 1.1 m, so successive locations clear both the 1 m and the 1 s thresholds.
            it.latitude = 55.7558 + SystemClock.elapsedRealtime() / 1e8; it.longitude = 37.6173
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun a4_gpsScreenListsTheServicesFixesAndStopsGps() {
        Host.fix()
        val main = launchWith(plain)
        val gps = LocationBroadcastService::class.java.name
        // Each poll makes a fresh location, for up to 20 s, until the service has stored a
        // gps_data row.
        assertTrue(Host.until(20_000) { move(); count("gps_data") > 0 })
        drawer(main.get(), R.id.nav_share)
        val screen = next(main.get(), temp_gps_activity::class.java)
        // The screen's count must equal the table's row count read at the same moment.
        assertEquals(count("gps_data").toString(), screen.findViewById<TextView>(R.id.tv_gps_count).text)
        val row = texts(screen.findViewById<TableLayout>(R.id.tableLayout_gps).getChildAt(0) as TableRow)
        // Cells 1 and 2 of the first row are the longitude and then the latitude of the first
        // stored row.
        assertEquals(listOf(column("gps_data", "longitude")[0], column("gps_data", "latitude")[0]), row.subList(1, 3))
        assertTrue(Host.services().containsKey(gps))
        screen.findViewById<View>(R.id.b_stop_gps).performClick()
        // The stop button must remove the GPS service at once, without a loop.
        assertFalse(Host.services().containsKey(gps))
        val lm = Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertEquals(listOf<Any>(), shadowOf(lm).locationUpdateListeners)     // the stopped service's listeners removed
    }

    @Test
    fun gpsRowsDeleteOldThenAll() {
        // No hotspot state or device is needed, since rows are written straight into gps_data.
        val main = Host.launch()
        val db = DBHelper(main.get()).writableDatabase
        // Two rows, 20 and 5 minutes old, with longitudes 57.5 and 42.5 so each can be told apart.
        for (minutes in listOf(20L, 5L)) db.insert("gps_data", null, ContentValues().apply {
            put("time", System.currentTimeMillis() - minutes * 60_000); put("longitude", 37.5 + minutes); put("latitude", 55.0)
        })
        drawer(main.get(), R.id.nav_share)
        // The screen is built from the started intent without checking its class.
        val controller = Robolectric.buildActivity(temp_gps_activity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        fun shown() = controller.get().findViewById<TextView>(R.id.tv_gps_count).text.toString()
        assertEquals("2", shown())
        // old: more than ten minutes ago
        controller.get().findViewById<View>(R.id.b_del_5).performClick()
        Host.loop(100)
        assertEquals("1", shown())
        // Only the 20-minute row is older than ten minutes, so the 5-minute row with 42.5 stays.
        assertEquals(listOf("42.5"), column("gps_data", "longitude"))
        controller.get().findViewById<View>(R.id.b_del_all).performClick()
        Host.loop(100)
        assertEquals("0", shown())
    }

    /**
     * The row count is taken as the size of the time column.
     */
    private fun count(table: String) = column(table, "time").size
    /**
     * Reads every value of one column as a string, in the database's order, through a cursor that
     * use closes.
     */
    private fun column(table: String, name: String): List<String> =
        DBHelper(Host.app).readableDatabase.rawQuery("SELECT $name FROM $table", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
}
