/*
 * Works the settings screens as a user would and checks what reaches the sensor device and what
 * stays on the phone. device() writes a devices row and its settings file directly, and startApp()
 * launches the app and waits for the device server. next() follows each startActivity intent into
 * a real activity, and poll() plays the device to read the app's reply. Settings and limits are
 * queued as strings under settings_http<serial> and limits_http<serial> in app_settings and are
 * handed out on the device's next request, so tests assert both the queued string and the poll()
 * reply. The backup tests install a SecurityManager so that System.exit after an import can be
 * observed.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLEncoder
import java.security.Permission

/** Settings and backup (S1-S5): device_settings, main_settings, export_import. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class])
class SettingsTest {
    private val serial = "2020011234"

    @After
    fun stop() = Host.stopAll()

    /** A devices row and its settings file, as the add dialog leaves them; returns its _id. */
    private fun device(name: String = "Комната", model: String = "DTV01", s: String = serial, position: Int = 0): String {
        val helper = DBHelper(Host.app)
        val id = helper.writableDatabase.insert("devices", null, ContentValues().apply {
            put("serial", s); put("name", name); put("IP", "192.168.43.100"); put("measure", 1); put("send", 1)
            put("model", model); put("position", position); put("datawriting", 0); put("allfine", 2)
        })
        helper.close()
        // The settings file name uses the new row's _id; for _id 1 it is mysettings1.
        Host.app.getSharedPreferences("mysettings$id", 0).edit().putString("name", name).putString("serial", s).commit()
        // Returned as a string because tests pass it on as the "id" extra and use it in file
        // names.
        return id.toString()
    }

    private fun sql(statement: String) = DBHelper(Host.app).run { writableDatabase.execSQL(statement); close() }

    /**
     * Uses the first column of the first row; on an empty result getString throws, so callers only
     * query tables that have a row.
     */
    private fun query(statement: String): String = DBHelper(Host.app).run {
        val c = readableDatabase.rawQuery(statement, null)
        c.moveToFirst()
        c.getString(0).also { c.close(); close() }
    }

    private fun prefs(name: String = "app_settings") = Host.app.getSharedPreferences(name, 0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the activity that [from] started, as Android does, and checks which one it is. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Takes the intent the activity started and fails the test if it names a different
        // activity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { Host.allow(it); idle() }
    }

    private fun dialogButton(which: Int) {
        // Idles after the click so that the dialog's handler and anything it posts have run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); idle()
    }

    private fun drawer(main: Activity, item: Int) {
        // Acts as a tap on the drawer item by its menu id.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0); idle()
    }

    /** The launcher start with the hotspot on, and the device server of the service that it starts. */
    private fun startApp(): MainActivity {
        // 13 is the value these tests use for the hotspot on.
        ShadowHotspot.apState = 13
        val main = Host.launch().get()
        // The nullable cast keeps the wait polling until the service has started and opened its
        // socket.
        assertTrue(Host.until { (Host.services()[main_Service::class.java.name] as main_Service?)?.httpServerSocket != null })
        return main
    }

    /** The device's request to the app (the sensor stand-in) and the app's reply. */
    private fun poll(request: String = "1") = JSONObject(Host.stub("SensorDevice", serial, request).trim().lines().last())

    /** The first card's device_main, its settings button and the password. */
    private fun settingsOfFirstCard(main: MainActivity): device_settings {
        main.row_device[0].performClick()
        val screen = next(main, device_main::class.java)
        screen.findViewById<View>(R.id.device_settings).performClick()
        // Device settings open only after a password; it is typed and OK is pressed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.et_enter_password).setText("12345678")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        return next(screen, device_settings::class.java)
    }

    @Test
    fun s1_settings_reach_the_device() {
        device()
        val settings = settingsOfFirstCard(startApp())
        // The "&" checks that URL-encoding in the queued string brings the name back unchanged in
        // the reply.
        settings.edit_name.setText("Склад & Ко")
        settings.edit_comment.setText("у двери")
        // Interval profile 1 yields measuretime 5 and sendtime 1, which the reply must show.
        settings.sp_intervals_profiles.setSelection(1); idle()
        settings.b_save.performClick()
        assertEquals("Настройки сохранятся при первом подключении", settings.text_settings_saved.text.toString())
        val reply = poll()
        assertEquals(listOf("Склад & Ко", "у двери", "5", "1", "0"),
            listOf("devicename", "comment", "measuretime", "sendtime", "senstype").map { reply.getString(it) })
        // The name and the 5-minute measure are also written to the devices row.
        assertEquals("Склад & Ко 5", query("SELECT name || ' ' || measure FROM devices"))
    }

    @Test
    fun s2_limits_reach_the_device() {
        device()
        val main = startApp()
        main.row_device[0].performClick()
        val screen = next(main, device_main::class.java)
        screen.findViewById<View>(R.id.device_notif).performClick()
        val limits = next(screen, device_settings::class.java)
        // Temperature profile 1 gives ta_high 8.0 and ta_low 2.0, humidity profile 1 gives ha_high
        // 50, and alarm-delay index 3 gives alarmdelay 15.
        limits.sw_alert.isChecked = true; idle()
        limits.sp_tempr_profiles.setSelection(1)
        limits.sp_humid_profiles.setSelection(1)
        limits.sp_otsr_alarm.setSelection(3); idle()
        limits.b_save.performClick()
        assertEquals("Пределы сохранятся при первом подключении", limits.text_settings_saved.text.toString())
        val reply = poll()
        assertEquals(listOf("15", "8.0", "2.0", "50", "0"),
            listOf("alarmdelay", "ta_high", "ta_low", "ha_high", "ha_low").map { reply.getString(it) })
    }

    @Test
    fun s3_memory_clear_reaches_the_device_and_marks_the_card() {
        device()
        val settings = settingsOfFirstCard(startApp())
        // Asks for a memory clear and confirms it; the clear is only queued until the device's
        // next contact.
        settings.b_clean.performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Память прибора сбросится при первом подключении", settings.text_settings_saved.text.toString())
        settings.onBackPressed()
        val screen = next(settings, device_main::class.java)
        screen.onBackPressed()
        val main = next(screen, MainActivity::class.java)
        // The device learns of the clear on request 1. Its request 3 then makes the main card show
        // "Очищен: ".
        assertEquals("1", poll().getString("eepromclear"))
        poll("3")
        assertTrue(Host.until(2000) { main.tv_name[0].text.contains("Очищен: ") })
    }

    @Test
    fun s4_main_settings_are_kept() {
        device()
        val main = startApp()
        drawer(main, R.id.nav_main_settings)
        val settings = next(main, main_settings::class.java)
        assertTrue(settings.findViewById<TextView>(R.id.tv_device_id).text.startsWith("Device ID: "))
        settings.et_server1[0].setText("127.0.0.1")
        settings.et_server1[1].setText("8080")
        // 3.3 is kept with two decimals and comes back as 3.30.
        settings.et_volt_alarm.setText("3.3")
        settings.edit_tel1.setText("+79001234567")
        settings.sp_interval_server.setSelection(2)
        settings.sp_time_zone.setSelection(3)
        settings.onBackPressed()
        val back = next(settings, MainActivity::class.java)
        drawer(back, R.id.nav_main_settings)
        val again = next(back, main_settings::class.java)
        assertEquals(listOf("127.0.0.1", "8080", "3.30", "+79001234567"),
            listOf(again.et_server1[0], again.et_server1[1], again.et_volt_alarm, again.edit_tel1).map { it.text.toString() })
        // Spinner positions are stored too, so the screen opens on the same choices.
        assertEquals(2 to 3, again.sp_interval_server.selectedItemPosition to again.sp_time_zone.selectedItemPosition)
    }

    /** Presses the button; a user asked for the storage permissions allows them and presses again. */
    private fun press(activity: Activity, button: Int) {
        activity.findViewById<View>(button).performClick(); idle()
        // If the click asked for storage permission, the button is pressed again after granting
        // it, as a user would.
        if (shadowOf(activity).lastRequestedPermission != null) {
            Host.allow(activity); activity.findViewById<View>(button).performClick(); idle()
        }
    }

    /** Import, answered "ДА"; tells whether the app then closed itself (System.exit). */
    private fun importAndExit(backup: export_import): Boolean {
        val before = System.getSecurityManager()
        // checkExit throws, so System.exit turns into an exception. checkPermission does nothing,
        // so every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit")
        })
        try {
            backup.findViewById<View>(R.id.b_import_data).performClick(); idle()
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            return false
        } catch (e: Throwable) {
            // The exit may come wrapped in other exceptions, so the whole cause chain is searched.
            // Any throwable without a SecurityException in its chain is rethrown.
            if (generateSequence(e) { it.cause }.none { it is SecurityException }) throw e
            return true
        } finally { System.setSecurityManager(before) }
    }

    @Test
    @Config(shadows = [ShadowDataDirectory::class])
    fun s5_backup_exported_then_imported_back() {
        val id = device()
        prefs().edit().putString("tel1", "+79001234567").commit()
        val main = Host.launch().get()
        drawer(main, R.id.nav_backup)
        val backup = next(main, export_import::class.java)
        // Exported while the data is as device() and tel1 left it.
        press(backup, R.id.b_export_data)
        assertEquals("Экспорт выполнен", ShadowToast.getTextOfLatestToast())
        // Changes the database and both settings files, so the import has something to restore.
        sql("UPDATE devices SET name = 'Другое'")
        prefs().edit().putString("tel1", "").commit()
        prefs("mysettings$id").edit().putString("name", "Другое").commit()

        // A successful import ends by closing the app.
        assertTrue(importAndExit(backup))
        assertEquals("Комната", query("SELECT name FROM devices"))
        // The settings files are read straight from disk because the import wrote them while the
        // app was being closed.
        val files = File(Host.app.dataDir, "shared_prefs")
        assertTrue(File(files, "app_settings.xml").readText().contains("+79001234567"))
        assertTrue(File(files, "mysettings$id.xml").readText().contains("Комната"))
    }

    // The rules that the jobs rest on.

    /** device_settings opened with the extras that its callers put. */
    private fun screen(vararg extras: Pair<String, Any>): device_settings {
        val intent = Intent(Host.app, device_settings::class.java)
        @Suppress("UNCHECKED_CAST")
        for ((k, v) in extras) when (v) {
            is Boolean -> intent.putExtra(k, v)
            is ArrayList<*> -> intent.putStringArrayListExtra(k, v as ArrayList<String>)
            else -> intent.putExtra(k, v as String)
        }
        return Robolectric.buildActivity(device_settings::class.java, intent).setup().get().also { Host.allow(it); idle() }
    }

    private fun queued(key: String) = prefs().getString(key, null)

    @Test
    fun settings_queued_for_a_plain_device_a_hub_and_a_radio_sensor() {
        val plain = screen("id" to device(), "only_limits" to false)
        plain.ch_show_ssid.isChecked = true
        plain.edit_point_name.setText("ap")
        plain.edit_point_pass.setText("secret")
        plain.sp_sensor_type.setSelection(1); idle()
        // An empty name is refused and nothing is queued.
        plain.edit_name.setText("")
        plain.b_save.performClick()
        assertEquals("Некорректно задано имя устройства\nНастройки не сохранены", plain.text_settings_saved.text.toString())
        plain.edit_name.setText("Морозильник")
        plain.b_save.performClick()
        // The string holds the encoded name, sendtime and measuretime, ssid and pass (because
        // show-SSID is ticked), and senstype=1 from sensor-type choice 1.
        assertEquals("devicename=" + URLEncoder.encode("Морозильник", "UTF-8") + "&comment=&sendtime=1&measuretime=1&ssid=ap&pass=secret&senstype=1",
            queued("settings_http$serial"))
        // Sensor type 1 is also stored as model DS18B20 in devices.
        assertEquals("DS18B20", query("SELECT model FROM devices"))

        val hubId = device("Шлюз", "rs485", "2020011240", 1)
        val hub = screen("id" to hubId, "device_is_rs485" to true, "only_limits" to false)
        hub.edit_name.setText("Шлюз 2")
        hub.b_save.performClick()
        // For an rs485 hub only the encoded name is queued.
        assertEquals("devicename=" + URLEncoder.encode("Шлюз 2", "UTF-8"), queued("settings_http2020011240"))

        sql("INSERT INTO devices_radio (serial_radio, serial, name, model, position, datawriting, allfine) " +
            "VALUES ('11', '2020011240', 'Датчик 11', '2', 0, 0, 2)")
        val radio = screen("id" to hubId, "file_sett_name" to "2020011240settings_radio11", "device_is_radio" to true,
            "serial_r" to "11", "only_limits" to false)
        radio.edit_name.setText("Холодильник")
        radio.b_save.performClick()
        // Saving a radio sensor queues only id=11 on its hub, replacing what the hub's save left
        // there.
        assertEquals("id=11", queued("settings_http2020011240"))
        assertEquals("Холодильник", query("SELECT name FROM devices_radio"))
    }

    @Test
    fun group_limits_from_the_toolbar_go_to_each_ticked_device() {
        device("Морозильник", "DS18B20", "2020011235", 0)
        device("Склад", "DTV01", serial, 1)
        val main = startApp()
        // The toolbar's notify-all icon asks for confirmation before it opens group limits.
        main.toolbar!!.menu.findItem(R.id.mynotif).actionView!!.findViewById<View>(R.id.img_notif_all).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val limits = next(main, device_settings::class.java)
        assertEquals("Границы для всех", limits.title.toString())
        assertEquals(View.VISIBLE, limits.tv_humid_lim.visibility)
        limits.b_save.performClick()
        for (s in listOf(serial, "2020011235"))
            // Every ticked device gets the same default limits queued under its own serial.
            assertEquals("alarmdelay=0&ta_high=25.0&ta_low=15.0&ha_high=65&ha_low=0", queued("limits_http$s"))
        assertEquals("65", poll().getString("ha_high"))
    }

    @Test
    fun limits_off_clear_the_queue_and_bad_limits_are_refused() {
        val id = device()
        prefs("mysettings$id").edit().putBoolean("enable_alerts", true).commit()
        prefs().edit().putString("limits_http$serial", "alarmdelay=0&ta_high=8.0&ta_low=2.0").commit()
        val limits = screen("id" to id, "only_limits" to true, "limits_from_main" to false)
        // Turning alerts off empties the queued limits and sets enable_alerts to false.
        limits.sw_alert.isChecked = false
        limits.b_save.performClick()
        assertEquals("", queued("limits_http$serial"))
        assertFalse(prefs("mysettings$id").getBoolean("enable_alerts", true))

        limits.sw_alert.isChecked = true; idle()
        limits.sp_tempr_profiles.setSelection(4); idle()
        // A low bound of 10 above a high bound of 5 is refused.
        limits.et_low_tempr.setText("10")
        limits.et_hi_tempr.setText("5")
        limits.b_save.performClick()
        assertEquals("Нижний порог темпертауры больше, либо равен верхнему\nНастройки не сохранены",
            limits.text_settings_saved.text.toString())
        // A lone "-" does not parse as a number and is refused with the lower-bound message.
        limits.et_low_tempr.setText("-")     // no number yet: refused, no crash
        limits.b_save.performClick()
        assertEquals("Проверьте нижний порог темпертауры\nНастройки не сохранены", limits.text_settings_saved.text.toString())
    }

    @Test
    fun radio_sensor_limits_stay_on_the_phone() {
        val hubId = device("Шлюз", "rs485", "2020011240")
        val (f11, f12) = listOf("2020011240settings_radio11", "2020011240settings_radio12")
        // A hub queue entry that a radio sensor's save must empty.
        prefs().edit().putString("limits_http2020011240", "x").commit()
        val one = screen("id" to hubId, "file_sett_name" to f11, "device_is_radio" to true, "serial_r" to "11",
            "only_limits" to true, "limits_from_main" to false)
        one.sw_alert.isChecked = true; idle()
        one.sp_tempr_profiles.setSelection(1); idle()
        one.b_save.performClick()
        assertEquals("Пределы сохранены", one.text_settings_saved.text.toString())
        // Radio limits go only to the sensor's own file (hi_tempr_alert 8), and nothing is queued
        // for the hub.
        assertEquals(8f to "", prefs(f11).getFloat("hi_tempr_alert", 0f) to queued("limits_http2020011240"))

        val group = screen("id" to hubId, "file_sett_name_list" to arrayListOf(f11, f12), "model_list" to arrayListOf("2", "DTS"),
            "device_is_radio" to true, "only_limits" to true, "limits_from_main" to true)
        group.b_save.performClick()
        // In group mode, model 2 gets temperature and humidity limits of 25 and 65. Model DTS gets
        // only the temperature limit, so its humidity key keeps the default -1.
        assertEquals(listOf(25f, 65f, 25f, -1f), listOf(f11, f12).flatMap {
            listOf(prefs(it).getFloat("hi_tempr_alert", 0f), prefs(it).getFloat("hi_humid_alert", -1f)) })
    }

    @Test
    fun single_device_mode_needs_exactly_one_device() {
        val box = Robolectric.buildActivity(main_settings::class.java).setup().get().ch_one_device
        box.performClick()
        // With no device, ticking the box is refused and the box stays unticked.
        assertEquals("Сначала добавьте устройство" to false, ShadowToast.getTextOfLatestToast() to box.isChecked)
        device()
        box.performClick()
        assertTrue(prefs().getBoolean("only_one_device", false))
        box.performClick()
        device("Второй", s = "2020011235", position = 1)
        // With two devices, ticking is refused again and only_one_device is left false.
        box.performClick()
        assertEquals("Сначала оставьте одно устройство" to false, ShadowToast.getTextOfLatestToast() to box.isChecked)
        assertFalse(prefs().getBoolean("only_one_device", true))
    }

    @Test
    fun main_settings_stay_open_on_bad_values_and_keep_the_entries() {
        val settings = Robolectric.buildActivity(main_settings::class.java).setup().get()
        settings.et_volt_alarm.setText("5")
        settings.edit_tel3.setText("+79001112233")
        settings.onBackPressed()
        // A volt alarm of 5 is refused and the screen stays open.
        assertEquals("Проверьте корректность настроек" to false, ShadowToast.getTextOfLatestToast() to settings.isFinishing)
        settings.et_volt_alarm.setText(".")       // no number: refused the same way, no crash
        settings.onBackPressed()
        assertFalse(settings.isFinishing)
        settings.et_volt_alarm.setText("3")
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
        // A volt alarm of 3 is saved as "3.00", and the phone entered earlier survives the two
        // refusals.
        assertEquals("3.00" to "+79001112233", prefs().getString("alarm_voltage", null) to prefs().getString("tel3", null))
    }

    @Test
    @Config(shadows = [ShadowDataDirectory::class])
    fun a_backup_without_devices_is_not_imported() {
        val backup = Robolectric.buildActivity(export_import::class.java).setup().get()
        // Exported while there are no devices, so the backup holds none.
        press(backup, R.id.b_export_data)
        device()
        // A device is added afterwards, but the empty backup is still refused with "Нет базы" and
        // the app does not exit.
        assertFalse(importAndExit(backup))
        assertEquals("Нет базы", ShadowToast.getTextOfLatestToast())
    }
}
