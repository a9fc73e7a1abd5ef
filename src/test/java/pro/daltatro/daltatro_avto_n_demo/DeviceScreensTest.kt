/*
 * Each test drives the app through its views and checks what the screens show and which intents
 * they start. start() is the usual first step. It fills main and adds the plain device and then
 * the hub, so cards 0 and 1 are theirs. It then waits for the service's server socket and sends
 * one reading from each device. After that, send, started, open and the dialog helpers keep one
 * rule: every started intent is consumed and leftovers are drained, so the next check sees only
 * what the latest user action started.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The device screens (jobs D1-D8) as a new user meets them: the main screen's add button adds a
 * plain device and an RS485 hub, the devices send their readings to the service that the app
 * started, and a card tap opens each screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class])
class DeviceScreensTest {
    private val plain = "2020011234"
    private val hub = "2021021234"
    /**
     * Set by start(), or directly in tests that skip it; every helper that touches cards or the
     * add button needs it set first.
     */
    private lateinit var main: ActivityController<MainActivity>

    @After
    fun stop() = Host.stopAll()

    /** Main screen, both devices added through the add dialog, one reading each through the service. */
    private fun start() {
        ShadowHotspot.apState = 13
        main = Host.launch()
        add("Склад", plain, false)
        add("Хаб", hub, true)
        // The service is looked up by class name and its server socket checked, so readings are
        // sent only once it can accept them; a missing entry gives null and the poll goes on.
        assertTrue(Host.until { (Host.services()[main_Service::class.java.name] as main_Service?)?.httpServerSocket != null })
        send(plain, "r=21.5,40")
        send(hub, "hub=1", "r=11,20.5,50", "r=12,-5.5,45")
    }

    private fun add(name: String, serial: String, rs485: Boolean) {
        main.get().findViewById<View>(R.id.fab).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        d.findViewById<EditText>(R.id.edit_t_name).setText(name)
        d.findViewById<EditText>(R.id.edit_t_serial_number).setText(serial)
        d.findViewById<CheckBox>(R.id.ch_device_rs485).isChecked = rs485
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.loop(100)
    }

    /** A request 2 of the device stand-in (plain: name Склад; hub: name Хаб, sensors 11 and 12). */
    private fun send(serial: String, vararg args: String) {
        // The extra arguments go after the caller's, so every request restates the device name
        // and, for the hub, the names of sensors 11 and 12.
        val extra = if (serial == hub) arrayOf("name=Хаб", "sensor=11,Холодильник,2", "sensor=12,Морозильник,2")
        else arrayOf("name=Склад")
        val out = Host.stub("SensorDevice", serial, "2", *args, *extra)
        // The reply itself is the failure message, so a failure shows what the app answered.
        assertTrue(out, out.contains("\"ok\""))
        // The loop lets the screens take in the reading before the caller checks them.
        Host.loop(300)
    }

    /** The last activity that the app started (what the user sees next); forgets the earlier ones. */
    private fun started(): Intent = shadowOf(Host.app).nextStartedActivity.also { forget() }

    private fun forget() {
        // Each read removes one intent from Robolectric's record; the empty body just repeats
        // until none is left.
        while (shadowOf(Host.app).nextStartedActivity != null) Unit
    }

    /** Opens the screen that the intent names; the user allows what it asks for. */
    private inline fun <reified T : Activity> open(intent: Intent = started()): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent).setup().also { Host.allow(it.get()); Host.loop(200); forget() }

    private fun openPlain(): device_main {
        // Card 0 is the plain device because start() adds it first; card 1 is the hub.
        main.get().row_device[0].performClick()
        return open<device_main>().get()
    }

    private fun openHub(): ActivityController<device_main_radio> {
        main.get().row_device[1].performClick()
        return open()
    }

    /** Label -> value of a table's two-column rows. */
    private fun rows(table: TableLayout): Map<String, String> = (0 until table.childCount)
        .mapNotNull { table.getChildAt(it) as? TableRow }.filter { it.childCount == 2 }
        .associate { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Defaults to the latest dialog; pass one explicitly when another dialog has opened since.
     */
    private fun ok(d: AlertDialog = dialog()) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.loop(100)
    }

    private fun password(text: String) {
        // Types the text into the latest dialog, which must be the password one, and confirms it.
        dialog().findViewById<EditText>(R.id.et_enter_password).setText(text)
        ok()
    }

    private fun drawer(a: Activity, item: Int) {
        a.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.loop(100)
    }

    @Test
    fun d1_device_screen_shows_its_readings_and_follows_the_service() {
        start()
        val dm = openPlain()
        assertEquals("Склад", dm.title)
        // the title on the toolbar; the menu's two items show icons, not their texts, and leave it its room
        val bar = (0 until dm.toolbar!!.childCount).map { dm.toolbar!!.getChildAt(it) }
        // The title must appear as a TextView among the toolbar's children, and the two items of
        // the single ActionMenuView must carry empty text.
        assertTrue(bar.any { it is TextView && it.text == "Склад" })
        val items = bar.filterIsInstance<ActionMenuView>().single()
        assertEquals(listOf("", ""), (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() })
        // The screen opens with the first reading, 21.5 and 40; table rows are looked up by their
        // labels, colons included.
        assertEquals("21.5 °C", dm.tv_temperature.text.toString())
        assertEquals("40 %RH", dm.tv_humidity.text.toString())
        val r = rows(dm.table_device!!)
        assertEquals(plain, r["Серийный номер:"])
        assertEquals("1 мин.", r["Интервал сбора данных:"])
        assertEquals("1", r["Количество записей:"])
        assertEquals("-65 dB", r["RSSI:"])
        assertEquals("3.9  V", r["АКБ:"])
        assertEquals("192.168.43.100", r["IP адрес:"])
        // A new reading reaches the open screen without reopening it, and the record count goes
        // from 1 to 2.
        send(plain, "r=23.0,41")
        assertEquals("23.0 °C", dm.tv_temperature.text.toString())
        assertEquals("2", rows(dm.table_device!!)["Количество записей:"])
        // alerts off: a break is red, the next normal reading has the default colour again
        val ts = System.currentTimeMillis() / 1000 + 1
        // ts is one second after now, so the -127 reading counts as newer than the earlier ones
        // and ts + 1 as newer again. TextView(dm) gives the theme's default text colour to compare
        // with.
        send(plain, "r=-127,0,$ts")
        assertEquals(Color.RED, dm.tv_temperature.currentTextColor)
        send(plain, "r=23.5,41,${ts + 1}")
        assertEquals(TextView(dm).currentTextColor, dm.tv_temperature.currentTextColor)
    }

    @Test
    fun d2_settings_button_asks_the_password_then_opens_the_settings() {
        start()
        val dm = openPlain()
        dm.findViewById<View>(R.id.device_settings).performClick()
        password("12345678")
        val intent = started()
        assertEquals(device_settings::class.java.name, intent.component!!.className)
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(intent.getBooleanExtra("only_limits", true))
        // The device screen finishes itself when it opens the settings.
        assertTrue(dm.isFinishing)
        val settings = open<device_settings>(intent).get()
        assertEquals("Склад", settings.findViewById<EditText>(R.id.edit_device_name).text.toString())
    }

    /** The limits button, then in the settings alerts on with own limits, saved; back on the device's screen. */
    private fun setLimits(dm: device_main, vararg limits: String): device_main {
        dm.findViewById<View>(R.id.device_notif).performClick()
        val intent = started()
        // Here the extra must be present and true, since its default is false.
        assertTrue(intent.getBooleanExtra("only_limits", false))
        val settings = open<device_settings>(intent).get()
        settings.findViewById<Switch>(R.id.sw_alert).isChecked = true
        // The limits go in the order low and high temperature, then low and high humidity; fewer
        // than four values throws.
        listOf(R.id.et_low_tempr, R.id.et_hi_tempr, R.id.et_low_humid, R.id.et_hi_humid).forEachIndexed { i, id ->
            settings.findViewById<EditText>(id).setText(limits[i])
        }
        settings.findViewById<View>(R.id.b_save_settings).performClick()
        // Going back from the settings starts the device screen again, which open reads from the
        // started intent.
        settings.onBackPressed()
        return open<device_main>().get()
    }

    @Test
    fun d3_limits_button_sets_the_limits_that_the_screen_then_shows() {
        start()
        // 21.75 is shown rounded to 21.8, and the current 21.5 °C is below it, hence the low
        // colour.
        val back = setLimits(openPlain(), "21.75", "30", "30", "60")
        val r = rows(back.table_device!!)
        assertEquals("21.8 °C", r["Нижний порог температуры:"])
        assertEquals("30.0 °C", r["Верхний порог температуры:"])
        assertEquals("60 %RH", r["Верхний порог влажности:"])
        assertEquals(low_color, back.tv_temperature.currentTextColor)
    }

    @Test
    fun d4_archive_button_opens_the_archive_for_the_chosen_period() {
        start()
        val dm = openPlain()
        dm.findViewById<View>(R.id.device_archive).performClick()
        dialog().findViewById<RadioButton>(R.id.rb_24h).isChecked = true
        ok()
        val intent = started()
        assertEquals(device_archive::class.java.name, intent.component!!.className)
        // Both times travel as Serializable Long extras in milliseconds.
        val from = intent.getSerializableExtra("from_time") as Long
        // The 24-hour preset gives a span of exactly 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, intent.getSerializableExtra("till_time") as Long - from)
        assertEquals(plain, intent.getStringExtra("serial"))
        // The archive must also open from that intent without failing.
        open<device_archive>(intent)
    }

    @Test
    fun d5_hub_screen_shows_its_sensors_and_opens_one() {
        start()
        val hubScreen = openHub().get()
        assertEquals("Хаб", hubScreen.title)
        val r = rows(hubScreen.findViewById(R.id.tableLayout_main_radio))
        assertEquals(hub, r["Серийный номер:"])
        assertEquals("2", r["Количество радиодатчиков:"])
        // The two radio sensors appear in the order 11, then 12.
        assertEquals(listOf("20.5 °C", "-5.5 °C"), hubScreen.tv_temperature.map { it.text.toString() })
        assertTrue(hubScreen.tv_name[1].text.startsWith("Морозильник"))
        // a hub's broadcast after the cards are on screen refreshes them
        send(hub, "hub=1", "r=11,22.5,50", "r=12,-6.0,45")
        assertEquals(listOf("22.5 °C", "-6.0 °C"), hubScreen.tv_temperature.map { it.text.toString() })
        // The second broadcast updates the open cards in place, and sensor 12 now has two records.
        assertEquals("Записей: 2", hubScreen.tv_test[1].text.toString())

        (hubScreen.table_device[1].parent as View).performClick()
        // Tapping the parent of sensor 12's table opens a device_main for that sensor alone: its
        // serial is 12 and it has no archive button.
        val sensor = open<device_main>().get()
        assertEquals("Морозильник", sensor.title)
        assertEquals("-6.0 °C", sensor.tv_temperature.text.toString())
        assertEquals("12", rows(sensor.table_device!!)["Серийный номер:"])
        assertEquals(View.GONE, sensor.b_archive!!.visibility)
    }

    @Test
    fun d6_long_press_on_a_sensor_moves_resets_and_deletes_it() {
        start()
        val hubScreen = openHub()
        // Names are cut before the first double space, dropping whatever follows on the card.
        fun names() = hubScreen.get().tv_name.map { it.text.toString().substringBefore("  ") }
        fun longPress(i: Int) = (hubScreen.get().table_device[i].parent as View).performLongClick()
        // Moving card 0 down swaps the two sensors.
        longPress(0)
        dialog().findViewById<View>(R.id.tv_move_down).performClick()
        Host.loop(100)
        assertEquals(listOf("Морозильник", "Холодильник"), names())

        // After the swap card 0 is Морозильник, so the reset asks about it and then shows zero
        // records.
        longPress(0)
        dialog().findViewById<View>(R.id.tv_reset_device).performClick()
        assertEquals("Вы действительно хотите сбросить настройки радиодатчика Морозильник ?\nДанные безвозвратно будут утеряны",
            dialog().findViewById<TextView>(R.id.tv_really).text.toString())
        ok()
        assertEquals("Записей: 0", hubScreen.get().tv_test[0].text.toString())

        // Card 1 is now Холодильник, and deleting it leaves one card.
        longPress(1)
        dialog().findViewById<View>(R.id.tv_delete_device).performClick()
        ok()
        assertEquals(listOf("Морозильник"), names())
    }

    @Test
    fun d7_hub_compact_view_group_limits_radio_settings_and_archive() {
        // Only the hub is added here, and no reading has come yet.
        ShadowHotspot.apState = 13
        main = Host.launch()
        add("Хаб", hub, true)
        main.get().row_device[0].performClick()
        val screen = open<device_main_radio>()
        assertNull(screen.get().findViewById(R.id.img_notif_all))      // no sensor yet: no group limits
        send(hub, "hub=1", "r=11,20.5,50", "r=12,-5.5,45")             // new sensors: the screen is built anew
        // The screen object is fetched again because the new sensors make the screen rebuild.
        val hubScreen = screen.get()
        // The action-bar button switches to compact cards, which hides the serials. It stores
        // compact_mode_rs in the hub's settings file, named mysettings plus s_id.
        hubScreen.findViewById<ImageButton>(R.id.imgForActionBar).performClick()
        assertEquals(View.GONE, hubScreen.tv_serial[0].visibility)
        assertTrue(Host.app.getSharedPreferences("mysettings" + hubScreen.s_id, 0).getBoolean("compact_mode_rs", false))
        hubScreen.tv_name[0].performClick()                              // one tap opens the card again
        assertEquals(View.VISIBLE, hubScreen.tv_serial[0].visibility)

        // Group limits lead to a settings intent listing one file per sensor: the hub serial, then
        // settings_radio, then the sensor number.
        hubScreen.findViewById<ImageButton>(R.id.img_notif_all).performClick()
        ok()
        assertEquals(listOf(hub + "settings_radio11", hub + "settings_radio12"),
            started().getStringArrayListExtra("file_sett_name_list"))

        // Radio settings, behind the same password, open device_settings marked as RS485.
        drawer(hubScreen, R.id.nav_radio_settings)
        password("12345678")
        val settings = started()
        assertEquals(device_settings::class.java.name, settings.component!!.className)
        assertTrue(settings.getBooleanExtra("device_is_rs485", false))

        drawer(hubScreen, R.id.nav_radio_archive)
        val boxes = dialog().findViewById<TableLayout>(R.id.tl_radio_checks)
        assertEquals(2, boxes.childCount)
        (boxes.getChildAt(1) as CheckBox).isChecked = false
        // With the second box unticked, the intent still counts both sensors but marks
        // device_r_num_1, sensor 12, as not shown; false is checked against a default of true.
        ok()
        val archive = started()
        assertEquals(device_archive::class.java.name, archive.component!!.className)
        assertEquals(2, archive.getIntExtra("number_of_device_r", 0))
        assertEquals("12", archive.getStringExtra("device_r_num_1"))
        assertFalse(archive.getBooleanExtra("device_r_show_1", true))
    }

    @Test
    fun d8_drawer_of_both_screens_opens_the_app_screens_and_starts_or_stops_the_service() {
        start()
        val items = mapOf(R.id.nav_backup to export_import::class.java, R.id.nav_main_settings to main_settings::class.java,
            R.id.nav_share to temp_gps_activity::class.java, R.id.nav_send to archive_table_activity::class.java,
            R.id.nav_about to about_program::class.java)
        val dm = openPlain()
        // Start/stop with the service running stops the service and finishes the device screen.
        drawer(dm, R.id.nav_start_service)
        assertFalse(Host.services().containsKey(main_Service::class.java.name))
        assertTrue(dm.isFinishing)
        val hubScreen = openHub()
        // State 11 is the one for which the app asks to turn the hotspot on; confirming opens the
        // tethering settings.
        ShadowHotspot.apState = 11
        drawer(hubScreen.get(), R.id.nav_start_service)
        assertEquals("Для корректного мониторинга необходимо включить точку доступа, перейти в настройки точки доступа?",
            dialog().findViewById<TextView>(R.id.tv_really).text.toString())
        ok()
        assertEquals("com.android.settings.Settings\$TetherSettingsActivity", started().component!!.className)
        // Back at 13, the same item starts the service again.
        ShadowHotspot.apState = 13
        drawer(hubScreen.get(), R.id.nav_start_service)
        assertTrue(Host.services().containsKey(main_Service::class.java.name))
        // Every drawer item must open its screen from both the plain device's screen and the
        // hub's.
        for (screen in listOf(dm, hubScreen.get())) for ((item, target) in items) {
            drawer(screen, item)
            assertEquals(target.name, started().component!!.className)
        }
    }

    // The rules that the jobs rest on.

    @Test
    fun archive_period_presets_own_range_and_missing_records() {
        // No reading is sent at first, so the archive finds no records.
        ShadowHotspot.apState = 13
        main = Host.launch()
        add("Склад", plain, false)
        var dm = openPlain()
        dm.findViewById<View>(R.id.device_archive).performClick()
        ok()
        // With no records at all there is a toast, and no screen starts.
        assertEquals("У регистратора отсутсвуют записи", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.app).nextStartedActivity)

        // A record two days old is outside the default 12 hours, so the dialog reports an empty
        // range and stays open.
        val twoDaysAgo = System.currentTimeMillis() - 48 * 3600 * 1000L
        send(plain, "r=21.5,40," + twoDaysAgo / 1000)
        dm = openPlain()
        dm.findViewById<View>(R.id.device_archive).performClick()
        ok()       // 12 hours, the preset ticked at the start
        assertEquals("У регистратора отсутсвуют записи в указанном диапазоне", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertTrue(dialog().isShowing)  // asked again

        // Spans in hours: 3 days is 72, a week 168, a month 720. Each covers the 48-hour-old
        // record and so opens the archive, and the button is pressed again for the next preset.
        val presets = mapOf(R.id.rb_3days to 72, R.id.rb_week to 168, R.id.rb_month to 720)
        for ((rb, hours) in presets) {
            dialog().findViewById<RadioButton>(rb).isChecked = true
            ok()
            val intent = started()
            assertEquals(hours * 3600 * 1000L,
                intent.getSerializableExtra("till_time") as Long - intent.getSerializableExtra("from_time") as Long)
            dm.findViewById<View>(R.id.device_archive).performClick()
        }

        // own range: from the day of the record 00:00 (calendar, then time), till today 23:59
        val period = dialog()
        // The own-range radio button shows the date fields.
        period.findViewById<RadioButton>(R.id.rb_random).isChecked = true
        assertEquals(View.VISIBLE, period.findViewById<View>(R.id.lo_dates_arch).visibility)
        val day = java.util.Calendar.getInstance().apply { timeInMillis = twoDaysAgo }
        fun pick(field: Int, d: java.util.Calendar, hour: Int?): AlertDialog {
            period.findViewById<View>(field).performClick()
            val calendarDialog = dialog()
            val calendar = calendarDialog.findViewById<CalendarView>(R.id.calendar)
            // The date is chosen by calling the CalendarView's listener directly, reached through
            // the private fields mDelegate and mOnDateChangeListener. Calendar fields 1, 2 and 5
            // are YEAR, MONTH and DAY_OF_MONTH.
            val delegate = ReflectionHelpers.getField<Any>(calendar, "mDelegate")
            ReflectionHelpers.getField<CalendarView.OnDateChangeListener>(delegate, "mOnDateChangeListener")
                .onSelectedDayChange(calendar, d.get(1), d.get(2), d.get(5))
            val time = ShadowDialog.getLatestDialog() as TimePickerDialog
            // A null hour cancels the time picker; otherwise the picker is set to that hour and
            // confirmed, and then the calendar dialog is confirmed too.
            if (hour == null) time.cancel() else time.apply { updateTime(hour, 0) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ok(calendarDialog)
            return calendarDialog
        }
        pick(R.id.et_date_from_arch, day, null)     // the time picker cancelled: the day keeps 00:00
        val from = java.text.SimpleDateFormat("yyyy-MM-dd").format(day.time) + " 00:00"
        // The from field shows the record's date with 00:00.
        assertEquals(from, period.findViewById<TextView>(R.id.et_date_from_arch).text.toString())
        val before = java.util.Calendar.getInstance().apply { timeInMillis = twoDaysAgo - 24 * 3600 * 1000L }
        // A till date one day before from, at 12:00, is refused with a toast. The till field then
        // holds a value ending in 23:59, which the intent must carry.
        pick(R.id.et_date_till_arch, before, 12)
        assertEquals("Некорректно указан диапазон дат", ShadowToast.getTextOfLatestToast())
        val till = period.findViewById<TextView>(R.id.et_date_till_arch).text.toString()
        ok(period)
        val intent = started()
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Both field texts are parsed in the default time zone and must equal the intent's
        // millisecond times.
        assertEquals(format.parse(from)!!.time, intent.getSerializableExtra("from_time"))
        assertEquals(format.parse(till)!!.time, intent.getSerializableExtra("till_time"))
        assertTrue(till.endsWith(" 23:59"))
    }

    @Test
    fun limits_colour_the_readings_below_within_above_and_a_break() {
        start()
        // Limits are 22..30 °C and 30..60 %RH.
        val dm = setLimits(openPlain(), "22", "30", "30", "60")
        val limits = arrayOf("t_low=22", "t_high=30", "h_low=30", "h_high=60")
        val ts = System.currentTimeMillis() / 1000 + 1   // newer than the start's, one second apart (the same second would be a duplicate)
        // Each reading gets its own second. 25.0/45 lies within both ranges, 31.0/70 above both
        // and 21.0/20 below both, so both values must take the same colour.
        for ((k, pair) in listOf("25.0,45" to norma_color, "31.0,70" to hi_color, "21.0,20" to low_color).withIndex()) {
            val (reading, colour) = pair
            send(plain, "r=$reading,${ts + k}", *limits)
            assertEquals(reading, colour, dm.tv_temperature.currentTextColor)
            assertEquals(reading, colour, dm.tv_humidity.currentTextColor)
        }
        // A -127 temperature is a break, shown as the text Обрыв in red.
        send(plain, "r=-127,0,${ts + 3}", *limits)
        assertEquals("Обрыв °C", dm.tv_temperature.text.toString())
        assertEquals(Color.RED, dm.tv_temperature.currentTextColor)
        // only the lower limits set (the upper ones unset): a normal reading is not too high
        send(plain, "r=25.0,45,${ts + 4}", "t_low=22", "h_low=30")
        // With only the low limits sent, the upper limit shows --. 25.0/45 then counts as normal
        // both on the device screen and on the main screen's first card.
        assertEquals("--", rows(dm.table_device!!)["Верхний порог температуры:"])
        assertEquals(listOf(norma_color, norma_color), listOf(dm.tv_temperature.currentTextColor, dm.tv_humidity.currentTextColor))
        assertEquals(listOf(norma_color, norma_color), listOf(main.get().tv_temperature[0].currentTextColor, main.get().tv_humidity[0].currentTextColor))

        // the hub's cards, after limits for all of its sensors (the preset +15...+25 °C)
        val hubScreen = openHub().get()
        // The group limits dialog, once confirmed, opens the settings with the preset 15..25 °C,
        // which are saved unchanged.
        hubScreen.findViewById<ImageButton>(R.id.img_notif_all).performClick()
        ok()
        val settings = open<device_settings>().get()
        settings.findViewById<View>(R.id.b_save_settings).performClick()
        settings.onBackPressed()
        val back = open<device_main_radio>().get()
        assertEquals("Границы: 15.0...25.0 °C", back.tv_t_limits[0].text.toString())
        // Sensor 11 at 20.5 is inside 15..25, and sensor 12 at -5.5 is below it.
        assertEquals(listOf(norma_color, low_color), back.tv_temperature.map { it.currentTextColor })
    }

    @Test
    fun a_wrong_password_is_refused_on_both_screens() {
        start()
        val dm = openPlain()
        dm.findViewById<View>(R.id.device_settings).performClick()
        // 1234 is refused with a toast: no screen starts and the device screen stays open.
        password("1234")
        assertEquals("Пароль не верный, вход в настройки невозможен", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertFalse(dm.isFinishing)

        val hubScreen = openHub().get()
        drawer(hubScreen, R.id.nav_radio_settings)
        // An empty password is refused the same way on the hub screen.
        password("")
        assertEquals("Пароль не верный, вход в настройки невозможен", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertFalse(hubScreen.isFinishing)
    }
}
