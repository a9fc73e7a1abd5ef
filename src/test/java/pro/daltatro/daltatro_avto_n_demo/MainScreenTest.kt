/*
 * Drives the main screen from launch as a user would. start() launches through Host and idles the
 * main looper, then each test acts through views, dialogs and the drawer and checks cards, toasts,
 * database rows and shared preferences. Some tests write rows straight into the app's database
 * with device() and log() instead of using the UI. Calling start() again builds a new activity
 * over the same data, which is how saved settings and start-time cleanup are checked. Before each
 * test the hotspot is set on, and after it Host.stopAll clears services and receivers.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Before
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar

/** The main screen (jobs M1-M12, V11), used from the app's start as a new user does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class])
class MainScreenTest {
    /**
     * Reassigned by every start(), so `a` always means the newest activity; earlier ones remain
     * alive.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val a: MainActivity get() = c.get()
    /**
     * Lazy, so the database is opened on first use inside a test after Robolectric has set up that
     * test's application; device() before start() opens it.
     */
    private val db by lazy { DBHelper(Host.app).writableDatabase }
    /**
     * A getter over the app's own settings file, so edits made here are read by the next start().
     */
    private val app get() = Host.app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    @Before
    fun hotspotOn() { ShadowHotspot.apState = 13 }

    @After
    fun stop() = Host.stopAll()

    /**
     * Runs only the tasks due now; delayed tasks wait for idleFor, as in m6.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start() { c = Host.launch(); idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Looks the view up in the latest dialog, so the intended dialog must be the newest one shown.
     */
    private fun click(id: Int) { dialog().findViewById<View>(id).performClick(); idle() }
    private fun button(which: Int) { dialog().getButton(which).performClick(); idle() }
    /**
     * Reads the first column of the first row; it is only used with COUNT queries, which always
     * return one row.
     */
    private fun count(sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }
    /**
     * The resource id the card's background drawable came from, compared against R.drawable ids.
     */
    private fun frame(i: Int) = shadowOf(a.table_device[i].background).createdFromResId
    /**
     * Opens the drawer and fires the menu item the way a tap does. The `on` parameter lets screens
     * other than the main one with the same drawer be driven, as in m12.
     */
    private fun drawer(id: Int, on: Activity = a) {
        on.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        on.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
    /** The screen that [from] opened last, checked to be [screen]. */
    private fun next(from: Activity, screen: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    /** The add button and its dialog, as a user fills it in. */
    private fun add(name: String, serial: String, rs485: Boolean = false, demo: Boolean = false) {
        // When the app refuses the input the dialog stays open (m2), and a later add opens a fresh
        // one.
        a.findViewById<View>(R.id.fab).performClick()
        val d = dialog()
        d.findViewById<EditText>(R.id.edit_t_name).setText(name)
        d.findViewById<EditText>(R.id.edit_t_serial_number).setText(serial)
        d.findViewById<CheckBox>(R.id.ch_device_rs485).isChecked = rs485
        d.findViewById<CheckBox>(R.id.ch_device_demo).isChecked = demo
        button(AlertDialog.BUTTON_POSITIVE)
    }

    /** A devices row as the service leaves it (for the rules' cases). */
    private fun device(serial: String, allfine: Int, model: String = "DTV01", position: Int = 1) =
        db.insert(DBHelper.TABLE_DEVICES, null, ContentValues().apply {
            // The name is "Д" plus the serial, e.g. "Д2020011200", which card_frames checks. Send
            // and measure intervals are 1 each.
            put("serial", serial); put("name", "Д$serial"); put("ip", "0.0.0.0"); put("measure", 1)
            put("send", 1); put("model", model); put("position", position); put("datawriting", 0)
            put("allfine", allfine)
        })

    private fun log(table: String, serial: String, time: Long, t: Double = 20.0) =
        db.insert(table, null, ContentValues().apply {
            // GPS rows get only a time; the other tables also get a serial, temperature and
            // humidity.
            if (table != DBHelper.TABLE_GPS_DATA) { put("serial", serial); put("temperature", t); put("humidity", 50) }
            put("time", time)
        })

    // ---- the jobs ----

    @Test
    fun m1_start_shows_a_card_per_device_with_its_reading() {
        start()
        // With no devices the first start asks for one and requests location permission, and
        // Host.launch has already granted it.
        assertEquals("Добавьте новое устройство", toast())
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(a.isFinishing)
        add("Склад", "2020011234", demo = true)
        add("Кухня", "2021021234")
        assertEquals(2, a.findViewById<TableLayout>(R.id.tableLayout).childCount)
        assertTrue(a.tv_name[0].text.startsWith("Склад"))
        // The demo device has readings and 1000 records at once; the real device shows
        // placeholders until it reports.
        assertTrue(a.tv_temperature[0].text.matches(Regex("\\d+\\.\\d °C")))
        assertEquals("Записей: 1000", a.tv_test[0].text.toString())
        assertEquals("C1:  < 1 мин.", a.tv_sentserv[0].text.toString())
        assertEquals("SN: 2021021234", a.tv_serial[1].text.toString())
        assertEquals("-- °C", a.tv_temperature[1].text.toString())
        assertEquals("Записей: 0", a.tv_test[1].text.toString())
    }

    @Test
    fun m2_add_device_refuses_a_bad_serial() {
        start()
        // Month 13 is refused; the dialog stays open and nothing is stored.
        add("Склад", "2020131234")
        assertEquals("Не правильно указан серийный номер устройства", toast())
        assertTrue(dialog().isShowing)
        assertEquals(0, count("SELECT COUNT(*) FROM devices"))
        add("Шлюз", "2020011234", rs485 = true)
        add("Склад", "2020021234")
        // Both added devices start at allfine 5, the state that card_frames shows with the
        // before-connection frame.
        assertEquals(2, count("SELECT COUNT(*) FROM devices WHERE allfine = 5"))
        assertEquals("Wi-Fi шлюз", a.tv_model[0].text.toString())
        assertEquals("Датчик: ДТВ-01", a.tv_model[1].text.toString())
        // The device name is saved URL-encoded under a preference key that ends with the serial.
        assertEquals("devicename=" + URLEncoder.encode("Склад", "UTF-8"), app.getString("settings_http2020021234", null))
    }

    @Test
    fun m3_long_press_switches_off_moves_resets_and_deletes() {
        start()
        add("Первый", "2020011234", demo = true)
        add("Второй", "2020021234")
        // The long-press menu on the second card moves it up, so "Второй" becomes row 0.
        a.row_device[1].performLongClick(); click(R.id.tv_move_up)
        assertTrue(a.tv_name[0].text.startsWith("Второй"))
        a.row_device[0].performLongClick()
        assertEquals("Выключить", dialog().findViewById<TextView>(R.id.tv_on_off).text.toString())
        // Switching off marks the name; switching on again restores allfine 5.
        click(R.id.tv_on_off)
        assertTrue(a.tv_name[0].text.startsWith("Второй отключен"))
        a.row_device[0].performLongClick(); click(R.id.tv_on_off)
        assertEquals(1, count("SELECT COUNT(*) FROM devices WHERE allfine = 5 AND serial = '2020021234'"))
        // Resetting asks for confirmation naming the device and empties its record count.
        a.row_device[1].performLongClick(); click(R.id.tv_reset_device)
        assertTrue(dialog().findViewById<TextView>(R.id.tv_really).text.contains("сбросить настройки устройства Первый"))
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Записей: 0", a.tv_test[1].text.toString())
        // Deleting removes both the card and the database row.
        a.row_device[1].performLongClick(); click(R.id.tv_delete_device)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, a.findViewById<TableLayout>(R.id.tableLayout).childCount)
        assertEquals(0, count("SELECT COUNT(*) FROM devices WHERE serial = '2020011234'"))
    }

    @Test
    fun m4_compact_view_for_all_and_for_one_card_is_kept() {
        start()
        add("Склад", "2020011234")
        add("Кухня", "2020021234")
        // The action-bar image makes all cards compact and saves that; tapping one name expands
        // only that card.
        a.findViewById<View>(R.id.imgForActionBar).performClick()
        assertEquals(View.GONE, a.tv_serial[1].visibility)
        assertTrue(app.getBoolean("compact_mode", false))
        a.tv_name[0].performClick()
        assertEquals(View.VISIBLE, a.tv_serial[0].visibility)
        // After a new start, the compact setting holds and the single-card expansion is gone.
        start()
        assertEquals(View.GONE, a.tv_serial[0].visibility)
    }

    @Test
    fun m5_limits_for_all_opens_group_limits_for_the_ticked_devices() {
        start()
        add("Шлюз", "2020011234", rs485 = true)
        add("Склад", "2020021234")
        a.findViewById<View>(R.id.img_notif_all).performClick()
        val boxes = dialog().findViewById<TableLayout>(R.id.tl_limits_all)
        // Only devices that are not gateways are offered; the rs485 gateway is left out.
        assertEquals(1, boxes.childCount)
        assertEquals("Склад", (boxes.getChildAt(0) as CheckBox).text.toString())
        button(AlertDialog.BUTTON_POSITIVE)
        val next = next(a, device_settings::class.java)
        // The ticked serials and the limits-only flag go to device_settings.
        assertEquals(arrayListOf("2020021234"), next.getStringArrayListExtra("serial_list"))
        assertTrue(next.getBooleanExtra("only_limits", false))
    }

    @Test
    fun m6_pull_to_refresh_reloads_the_screen() {
        start()
        add("Склад", "2020011234")
        device("2020021234", 5, position = 2)
        // the end of the pull gesture (the library's spinner animation does not run here)
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Right after the pull the table is unchanged; the reload runs only once one second of
        // looper time has passed.
        assertEquals(1, a.findViewById<TableLayout>(R.id.tableLayout).childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, a.findViewById<TableLayout>(R.id.tableLayout).childCount)
    }

    @Test
    fun m7_drawer_opens_each_screen() {
        start()
        for ((item, screen) in listOf(R.id.nav_main_settings to main_settings::class.java,
                R.id.nav_send to archive_table_activity::class.java, R.id.nav_share to temp_gps_activity::class.java,
                R.id.nav_backup to export_import::class.java, R.id.nav_about to about_program::class.java)) {
            drawer(item)
            next(a, screen)
            // Every drawer screen finishes the main activity; `a` stays the same object throughout
            // the loop.
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun m8_monitoring_starts_with_the_hotspot_and_stops_from_the_drawer() {
        // Hotspot off: the notification icon is hidden while there are no devices, and the service
        // refuses to start without an enabled device.
        ShadowHotspot.apState = 11
        start()
        assertFalse(a.toolbar!!.menu.findItem(R.id.mynotif).isVisible)
        drawer(R.id.nav_start_service)
        assertEquals("Для работы службы необходмо хотя бы одно включенное устройство", toast())
        add("Склад", "2020011234")
        assertTrue(a.toolbar!!.menu.findItem(R.id.mynotif).isVisible)
        // Adding a device with the hotspot off asks about it, and the positive button opens the
        // tethering settings.
        assertTrue(dialog().findViewById<TextView>(R.id.tv_really).text.startsWith("Для корректного мониторинга"))
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(a).nextStartedActivity.component!!.className.endsWith("TetherSettingsActivity"))
        drawer(R.id.nav_start_service)
        // Declining leaves the service unstarted.
        button(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(Host.services().containsKey(main_Service::class.java.name))
        ShadowHotspot.apState = 13
        drawer(R.id.nav_start_service)
        val service = Host.services()[main_Service::class.java.name] as main_Service
        // Waits until the service's device server has its socket open.
        assertTrue(Host.until { service.httpServerSocket != null })  // the device server listens
        start()
        // A new activity sees the running service and offers exit; choosing it stops the service
        // and finishes.
        assertEquals("Выход", a.navView!!.menu.findItem(R.id.nav_start_service).title.toString())
        drawer(R.id.nav_start_service)
        assertFalse(Host.services().containsKey(main_Service::class.java.name))
        assertTrue(a.isFinishing)
        start()
        // With a device present and the hotspot on, a fresh start starts the service again.
        assertTrue(Host.services().containsKey(main_Service::class.java.name))
    }

    @Test
    fun m9_single_device_mode_opens_that_device() {
        start()
        add("Склад", "2020011234")
        // commit() writes synchronously, so the next start reads the flag.
        app.edit().putBoolean("only_one_device", true).commit()
        start()
        assertEquals("1", next(a, device_main::class.java).getStringExtra("id"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun m10_old_logs_are_removed_at_start() {
        start()
        add("Склад", "2020011234")
        val now = System.currentTimeMillis()
        // The 200-day row falls outside the kept period and is deleted at start; the 1-day row
        // stays.
        log(DBHelper.TABLE_DEVICE_LOG, "2020011234", now - 200 * day)
        log(DBHelper.TABLE_DEVICE_LOG, "2020011234", now - day)
        start()
        assertEquals(1, count("SELECT COUNT(*) FROM device_log"))
        assertEquals("Записей: 1", a.tv_test[0].text.toString())
    }

    @Test
    fun m11_cards_follow_the_service() {
        start()
        add("Склад", "2020011234")
        // A new device shows the before-connection frame until the service hears from it.
        assertEquals(R.drawable.framestyle_before_conn, frame(0))
        Host.services()
        // the device sends until the phone's server takes it
        assertTrue(Host.until(30_000) {
            Host.stub("SensorDevice", "2020011234", "2", "r=23.5,42", "rssi=-65", "voltage=3900").contains("ok")
        })
        assertTrue(Host.until(10_000) { a.tv_temperature[0].text.toString() == "23.5 °C" })
        assertEquals("42 %RH", a.tv_humidity[0].text.toString())
        assertEquals("Записей: 1", a.tv_test[0].text.toString())
        assertEquals(R.drawable.framestyle_main, frame(0))
        // The reset broadcast's action is the serial followed by "reset"; the card's name gains a
        // line with the time from the extra.
        LocalBroadcastManager.getInstance(a).sendBroadcast(
            Intent("2020011234reset").putExtra("200_last_eeprom_reset", "2024-05-01 10:00:00"))
        idle()
        assertTrue(a.tv_name[0].text.startsWith("Склад\nОчищен: 2024-05-01 10:00:00"))
    }

    @Test
    fun m12_about_shows_the_program_and_back_returns_where_it_came_from() {
        start()
        add("Склад", "2020011234")
        drawer(R.id.nav_about)
        // Each screen is built from the intent the previous one started, as the system would do.
        var about = Robolectric.buildActivity(about_program::class.java, next(a, about_program::class.java)).setup().get()
        val name = about.findViewById<TextView>(R.id.tv_program_name).text.toString()
        assertTrue(name.startsWith(about.getString(R.string.app_name)) && name.endsWith(about.getString(R.string.version)))
        assertEquals(Calendar.getInstance().get(Calendar.YEAR).toString(),
            about.findViewById<TextView>(R.id.tv_program_year).text.toString())
        // Back from about_program returns to the screen that opened it, and from a device screen
        // it carries the same id.
        about.onBackPressed()
        next(about, MainActivity::class.java)
        assertTrue(about.isFinishing)
        a.row_device[0].performClick()
        val device = Robolectric.buildActivity(device_main::class.java, next(a, device_main::class.java)).setup().get()
        drawer(R.id.nav_about, device)
        about = Robolectric.buildActivity(about_program::class.java, next(device, about_program::class.java)).setup().get()
        about.onBackPressed()
        assertEquals("1", next(about, device_main::class.java).getStringExtra("id"))
    }

    @Test
    fun v11_an_uncaught_error_is_reported_and_handed_on() {
        // The handler in place before is restored in finally so later tests keep it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val seen = mutableListOf<Throwable>()
        // start() installs the app's handler over this one; the test checks that the error still
        // reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.add(e) }
        try {
            start()
            val error = IllegalStateException("сбой датчика")
            // join() makes sure the handler has run before the assertions.
            Thread({ throw error }, "worker").apply { start(); join() }
            assertEquals(listOf<Throwable>(error), seen)
            // The report file under external storage must hold the message and the thread's name.
            val reports = File(Environment.getExternalStorageDirectory(), "DaltatroMobile").listFiles()!!.map { it.readText() }
            assertTrue(reports.any { it.contains("сбой датчика") && it.contains("Поток: worker") })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun a_new_device_needs_a_name_a_valid_unused_serial() {
        start()
        val now = Calendar.getInstance()
        val later = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }
        // Builds a serial from a year and month followed by 0001, so the current month's serial is
        // accepted and next month's is refused.
        fun serial(c: Calendar) = String.format("%04d%02d0001", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        for (good in listOf("2020011234", serial(now))) assertTrue(good, a.check_serial(good))
        // Refused serials: too short, too long, a letter, year 2019, month 00, month 13, and a
        // future month.
        for (bad in listOf("202001123", "20200112345", "2020a11234", "2019121234", "2020001234", "2020131234",
                serial(later))) assertFalse(bad, a.check_serial(bad))
        // An empty name is refused; a second device with the same serial is also refused.
        add("", "2020011234")
        assertEquals("Задайте имя устройства", toast())
        add("Склад", "2020011234")
        add("Кухня", "2020011234")
        assertEquals("Данное устройство уже добавлено", toast())
        assertEquals(1, count("SELECT COUNT(*) FROM devices"))
    }

    @Test
    fun the_add_button_hides_at_ten_devices() {
        // Nine rows with serials 2020011201 to 2020011209 are written before start; the tenth
        // device added hides the add button.
        for (p in 1..9) device("20200112%02d".format(p), 5, position = p)
        start()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fab).visibility)
        add("Десятый", "2020011210")
        assertEquals(10, a.findViewById<TableLayout>(R.id.tableLayout).childCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.fab).visibility)
    }

    @Test
    fun card_frames_tell_the_states_apart() {
        // Pairs of allfine and model: 0 is off, 1 is alert, 2 and 3 show the normal frame, 5 is
        // before connection, 3 with rs485 shows the click frame, and the last 2 shows no
        // connection.
        val states = listOf(0 to "DTV01", 1 to "DTV01", 2 to "DTV01", 5 to "DTV01", 3 to "DTV01", 3 to "rs485", 2 to "DTV01")
        states.forEachIndexed { i, (allfine, model) -> device("202001120$i", allfine, model, i + 1) }
        // the last one was last heard 3 min ago: more than two send x measure intervals (1 x 1 min)
        Host.app.getSharedPreferences("mysettings7", Context.MODE_PRIVATE).edit()
            .putLong("200_last_long", System.currentTimeMillis() - 180_000).commit()
        start()
        assertEquals(listOf(R.drawable.frame_main_off, R.drawable.frame_main_alert, R.drawable.framestyle_main,
            R.drawable.framestyle_before_conn, R.drawable.framestyle_main, R.drawable.frame_click,
            R.drawable.frame_main_noconnect), states.indices.map { frame(it) })
        assertTrue(a.tv_name[0].text.startsWith("Д2020011200 отключен"))
        // The device at index 6 shows no RSSI.
        assertEquals("RSSI: -- dB", a.tv_rssi[6].text.toString())
    }

    @Test
    fun readings_are_coloured_against_the_limits() {
        // With limits 10 to 20: 25 is coloured high, 5 low, 15 normal, and -127 shows "Обрыв" in
        // the high colour.
        val temps = listOf(25.0, 5.0, 15.0, -127.0)
        temps.forEachIndexed { i, t ->
            device("202001120$i", 2, position = i + 1)
            log(DBHelper.TABLE_DEVICE_LOG, "202001120$i", System.currentTimeMillis(), t)
            // Limits are read from "mysettings" plus the device's position.
            Host.app.getSharedPreferences("mysettings${i + 1}", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_alerts", true).putFloat("low_tempr_alert", 10f).putFloat("hi_tempr_alert", 20f)
                .putFloat("low_humid_alert", 0f).putFloat("hi_humid_alert", 100f).commit()
        }
        start()
        assertEquals(listOf(hi_color, low_color, norma_color, hi_color), temps.indices.map { a.tv_temperature[it].currentTextColor })
        assertEquals("Обрыв °C", a.tv_temperature[3].text.toString())
        assertEquals("Границы: 10.0...20.0 °C", a.tv_t_limits[0].text.toString())
    }

    @Test
    fun old_logs_go_by_the_set_period_and_only_when_the_check_is_due() {
        val now = System.currentTimeMillis()
        val tables = listOf(DBHelper.TABLE_DEVICE_LOG, DBHelper.TABLE_DEVICE_RADIO_LOG, DBHelper.TABLE_GPS_DATA)
        fun rows() = tables.map { count("SELECT COUNT(*) FROM $it") }
        // Each table gets one row 32 days old and one 30 days old, against a one-month period.
        for (t in tables) { log(t, "2020011234", now - 32 * day); log(t, "2020011234", now - 30 * day) }
        app.edit().putInt("i_sp_period", 0).putInt("time_to_chek", 2).commit()  // "1 месяц"
        // With time_to_chek at 2 the first start deletes nothing and lowers the counter to 1; at 0
        // the next start deletes the 32-day rows.
        start()
        assertEquals(listOf(2, 2, 2), rows())
        assertEquals(1, app.getInt("time_to_chek", -1))
        app.edit().putInt("time_to_chek", 0).commit()
        start()
        assertEquals(listOf(1, 1, 1), rows())
    }
}
