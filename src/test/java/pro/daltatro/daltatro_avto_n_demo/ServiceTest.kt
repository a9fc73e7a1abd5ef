/*
 * Drives the app's monitoring service end to end under Robolectric: each test adds a device
 * through the real add dialog on the main screen (app), plays the sensor device through Host.stub,
 * and then checks the SQLite rows, shared preferences, notifications, SMS and main-screen cards
 * that result. The service's timer tasks are run by hand rather than waited for. Host.loop,
 * Host.until and main-looper idling follow each step so that broadcasts and background work have
 * landed before the asserts. The helpers share state: app() sets main, which cardName and several
 * tests read, and dataServer() adds processes to servers, which stop() destroys after every test.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * The monitoring service (jobs V1-V10): devices added on the main screen, the service started by
 * the app, the sensor device and the data server as stand-ins over loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class])
class ServiceTest {
    /**
     * Default device serial; note(serial.toInt()) needs it to fit in an Int, and 2,020,011,234 is
     * below Int.MAX_VALUE (2,147,483,647).
     */
    private val serial = "2020011234"
    private val hub = "2020021234"
    /**
     * Processes started by dataServer(); each one must be destroyed in stop(), or it outlives its
     * test.
     */
    private val servers = mutableListOf<Process>()
    /**
     * Set only by app(), so cardName() and any test that reads main must call app() first.
     */
    private lateinit var main: MainActivity

    @After
    fun stop() {
        // Runs after every test, so the next test starts without this test's services or data
        // servers.
        Host.stopAll()
        servers.forEach { it.destroy() }
    }

    /** A new user adds one device on the main screen (FAB, dialog, OK); the app starts the service. */
    private fun app(s: String = serial, rs485: Boolean = false, demo: Boolean = false): main_Service {
        // Set before launch; the tests use 13 for the hotspot on, and v7 switches it to 11 to get
        // the off warning.
        ShadowHotspot.apState = 13
        Host.launch().get().findViewById<View>(R.id.fab).performClick()
        // The FAB opens the add dialog, and this takes the dialog most recently shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_t_name).setText("Склад")
        dialog.findViewById<EditText>(R.id.edit_t_serial_number).setText(s)
        dialog.findViewById<CheckBox>(R.id.ch_device_rs485).isChecked = rs485
        dialog.findViewById<CheckBox>(R.id.ch_device_demo).isChecked = demo
        // OK saves the device and starts the service; the loop gives that start time to run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.loop(100)
        // A plain cast, so the test fails here if the service was never started.
        val svc = Host.services()[main_Service::class.java.name] as main_Service
        // device() needs the service's device server to be listening, so wait until its socket is
        // bound.
        assertTrue(Host.until { svc.httpServerSocket?.isBound == true })
        // Launched again so that the main screen has a card for the new device, which cardName()
        // looks up through serial_num_map.
        main = Host.launch().get()   // the main screen as the user sees it now
        return svc
    }

    /** The sensor device stand-in sends one request; returns the app's reply (the broadcasts it sent are delivered). */
    private fun device(vararg args: String, s: String = serial) = Host.stub("SensorDevice", s, *args).trim().lines().last()
        .also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * In seconds, the unit of the r= timestamps; device_log.time holds milliseconds, which is why
     * v6 matches t * 1000.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private val dbHelper by lazy { DBHelper(Host.app) }
    private fun db() = dbHelper.readableDatabase
    /**
     * Every column is read with getString. generateSequence stops at the first null, which is the
     * end of the cursor, and use closes the cursor.
     */
    private fun rows(sql: String, vararg a: String): List<List<String?>> = db().rawQuery(sql, a).use { c ->
        generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
    }
    /**
     * The first column of the first row, or null when the query returns no rows.
     */
    private fun one(sql: String, vararg a: String) = rows(sql, *a).firstOrNull()?.firstOrNull()
    /**
     * Null when no notification with that id is posted, which v7 and sensorBreak rely on to see a
     * warning cleared.
     */
    private fun note(id: Int): String? = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun prefs(name: String) = Host.app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * The settings file is "mysettings" followed by the device's devices._id; for _id 1 it is
     * mysettings1.
     */
    private fun devicePrefs(s: String = serial) = prefs("mysettings" + one("SELECT _id FROM devices WHERE serial = ?", s))
    /**
     * The !! fails the test if the main screen has no card for serial.
     */
    private fun cardName() = main.tv_name[main.serial_num_map[serial]!!].text.toString()
    /**
     * Host.dataServer yields a process and its port; the process is kept so that stop() can end
     * it.
     */
    private fun dataServer(): Int = Host.dataServer().let { servers.add(it.first); it.second }
    /** A GPS fix a second after the last one (the app takes at most one a second). */
    private fun fix(lat: Double, lon: Double) {
        // Moves the looper clock on a second, so the next fix is not dropped by the
        // one-fix-a-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Host.fix(lat, lon)
        Host.loop(100)
    }
    /**
     * Everything the data server on that port holds, as text; v5 searches it for the uploaded
     * rows.
     */
    private fun held(port: Int) = URL("http://127.0.0.1:$port/").readText()

    // V1: request 1 gets the settings queued at adding, IP stored, card shows the contact; then time+last
    @Test
    fun v1_request1() {
        app()
        // On its first contact the device gets the name that was queued when it was added.
        assertEquals("""{"devicename":"Склад"}""", device("1", "ip=192.168.43.101"))
        // Contact stores the device's IP and sets allfine to 3, the value the tests expect after a
        // good message.
        assertEquals(listOf("192.168.43.101", "3"), rows("SELECT IP, allfine FROM devices WHERE serial = ?", serial)[0])
        Host.loop(200)
        assertTrue(cardName(), cardName().startsWith("Склад Соединение.."))
        device("3")
        // A reading one minute old; request 1 then answers the current time plus "last" equal to
        // this timestamp, the newest one stored.
        val t = now() - 60
        device("2", "r=21.5,40,$t")
        assertTrue(Regex("""\{"time":\d+,"last":$t}""").matches(device("1")))
    }

    // V2: records stored with the GPS fix, devices row and settings updated, limits -> notification + SMS
    @Test
    fun v2_request2Sensor() {
        app()
        val gps = Host.services()[LocationBroadcastService::class.java.name] as LocationBroadcastService
        // Running the GPS task makes the service want a fix, so the fix that follows is taken.
        gps.MyTimerTask_gps().run()
        fix(55.75, 37.61)
        devicePrefs().edit().putBoolean("enable_alerts", true).putBoolean("send_sms", true).commit()
        prefs(APP_SETTINGS).edit().putString("tel1", "+79001234567").commit()
        // A reading of 35.5 against t_high=30 is above the limit, so with alerts and SMS on it
        // gives both a notification and an SMS.
        assertEquals("""{"response": 2, "status": "ok"}""",
            device("2", "r=35.5,40", "t_low=10", "t_high=30", "name=Холодильник", "interval=5"))
        // The row carries the fix's latitude 55.75, and both sent flags are 0, meaning not yet
        // uploaded.
        assertEquals(listOf("35.5", "40", "55.75", "0", "0"),
            rows("SELECT temperature, humidity, latitude, sentserver, sentserver2 FROM device_log WHERE serial = ?", serial)[0])
        // interval=5 is stored as measure. allfine is 1 here, after an alarm, against 3 after a
        // normal message.
        assertEquals(listOf("Холодильник", "5", "1"), rows("SELECT name, measure, allfine FROM devices WHERE serial = ?", serial)[0])
        assertEquals(30f, devicePrefs().getFloat("hi_tempr_alert", 0f))
        assertEquals("Температура НЕ в норме: 35.5 С", note("200112342".toInt()))
        val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("+79001234567", sms.destinationAddress)
        assertTrue(sms.text, sms.text.contains("t=35.5°C"))
        assertEquals("35.5 °C", main.tv_temperature[main.serial_num_map[serial]!!].text.toString())
    }

    // V3: a hub's message -> device_log + device_radio_log rows, new radio sensors, their limits checked
    @Test
    fun v3_request2Hub() {
        app(hub, rs485 = true)
        // Each r= entry begins with the radio sensor number. The sensor= model codes 2 and 3 are
        // stored as DHT22 and DS18B20, as the assert below shows.
        device("2", "hub=1", "fw=2.1", "r=11,20.5,50,-70,3000,${now() - 120}", "r=12,-30.0,0", "sensor=11,Камера,2", "sensor=12,Морозилка,3", s = hub)
        // For a hub, the firmware version fw=2.1 is what ends up in device_log.humidity.
        assertEquals(listOf("2.1"), rows("SELECT humidity FROM device_log WHERE serial = ?", hub).map { it[0] })
        assertEquals(listOf(listOf("11", "20.5"), listOf("12", "-30")),
            rows("SELECT serial_radio, temperature FROM device_radio_log WHERE serial = ? ORDER BY serial_radio", hub))
        assertEquals(listOf(listOf("11", "Камера", "DHT22"), listOf("12", "Морозилка", "DS18B20")),
            rows("SELECT serial_radio, name, model FROM devices_radio WHERE serial = ? ORDER BY serial_radio", hub))
        // Each radio sensor has its own settings file, named hub serial + "settings_radio" +
        // sensor number.
        prefs("${hub}settings_radio11").edit().putBoolean("enable_alerts", true).putFloat("hi_tempr_alert", 25f).commit()
        // Sensor 11 now reads 30.0 against the 25 limit just set, so it must alarm.
        device("2", "hub=1", "r=11,30.0,50,-70,3000,${now() - 60}", "r=12,-30.0,0", "sensor=11,Камера,2", "sensor=12,Морозилка,3", s = hub)
        assertEquals("Температура НЕ в норме: 30.0 С", note("1234211".toInt()))
        assertEquals("1", one("SELECT allfine FROM devices_radio WHERE serial = ? AND serial_radio = '11'", hub))
        assertEquals("1", one("SELECT allfine FROM devices WHERE serial = ?", hub))   // sensor 12 after it doesn't hide the alarm
    }

    // V4: request 3 clears the queue; a queued memory clear is answered and reported on the card
    @Test
    fun v4_request3() {
        app()
        // After request 3 the queue entry is "" rather than missing, which is what the assert
        // checks.
        device("3")
        assertEquals("", prefs(APP_SETTINGS).getString("settings_http$serial", null))
        prefs(APP_SETTINGS).edit().putString("settings_http$serial", "http://192.168.43.100/eepromclear").commit()
        // A queued eepromclear URL is answered as {"eepromclear":"1"} on the next request 1.
        assertEquals("""{"eepromclear":"1"}""", device("1"))
        assertTrue(device("3").startsWith("""{"time":"""))
        assertEquals("", prefs(APP_SETTINGS).getString("settings_http$serial", null))
        // Once the clear is acknowledged with request 3, the card name gets a "Очищен: " line.
        assertTrue(cardName(), cardName().startsWith("Склад\nОчищен: "))
    }

    // V5: upload to server 1 and server 2: get_last_ts, put_data, the rows taken are marked sent
    @Test
    fun v5_upload() {
        val svc = app()
        // Two readings, two and one minute old; the upload must report count 2 and the newer
        // temperature, 21.
        device("2", "r=20.0,40,${now() - 120}", "r=21.0,41,${now() - 60}")
        val p1 = dataServer()
        val p2 = dataServer()
        // Server 2 is given as localhost, so the name is resolved rather than taken as an IP.
        prefs(APP_SETTINGS).edit().putString("server1_name", "127.0.0.1").putString("server1_port", "$p1")
            .putString("server2_name", "localhost").putString("server2_port", "$p2").commit()
        svc.MyTimerTask_send().run()
        svc.MyTimerTask_send2().run()
        // Waits until every row is marked for both servers; the uploads run in the background
        // after the tasks return.
        assertTrue(Host.until { one("SELECT COUNT(*) FROM device_log WHERE sentserver = '0' OR sentserver2 = '0'") == "0" })
        for (p in listOf(p1, p2)) assertTrue(held(p), held(p).contains(""""$serial":{"count":2""") && held(p).contains(""""temperature":21"""))
    }

    // V6: watchdog: never connected, no contact, low battery, no upload to server 1
    @Test
    fun v6_watchdog() {
        val svc = app()
        val min = 60_000L
        // Added 21 minutes ago with no contact since, which passes the 20-minute "never connected"
        // limit. Server 1 points at port 1, where the upload is expected to fail.
        prefs(APP_SETTINGS).edit().putLong("device_added$serial", System.currentTimeMillis() - 21 * min)
            .putString("server1_name", "127.0.0.1").putString("server1_port", "1").putInt("i_sp_connection_s1", 1).commit()
        svc.MyTimerTask_chek().run()
        assertEquals("Связь ни разу не установлена > 20 мин.", note(serial.toInt()))
        // 631 s is 10 min 31 s, so both readings (t and t+1) are more than 10 minutes old and the
        // "no contact" warning follows. voltage=1900 is shown as 1.9 V.
        val t = now() - 631
        device("2", "r=20.0,40,$t", "r=20.0,40,${t + 1}", "voltage=1900")
        // the older row went to server 1 ten minutes ago, the newer one not
        db().execSQL("UPDATE device_log SET sentserver = ? WHERE time = ?", arrayOf(System.currentTimeMillis() - 10 * min, t * 1000))
        svc.MyTimerTask_chek().run()
        assertEquals("Отсутствует связь  > 10 мин.", note(serial.toInt()))
        assertEquals("Батарея разряжена: 1.9 В", note("200112341".toInt()))
        assertEquals("Отсутствует передача данных на Сервер 1", note(201))
    }

    // V7: hotspot off, GPS access off, GPS service stopped
    @Test
    fun v7_phoneWarnings() {
        val svc = app()
        ShadowHotspot.apState = 11
        // The Wi-Fi task posts notification 0 while the hotspot is off and removes it once the
        // hotspot is on again.
        svc.MyTimerTask_wifi().run()
        assertEquals("Отключена точка доступа", note(0))
        ShadowHotspot.apState = 13
        svc.MyTimerTask_wifi().run()
        assertNull(note(0))
        val lm = Host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Gives the provider change time to reach the app before notification 1 is checked.
        Host.loop(200)
        assertEquals("Отключен доступ к GPS данным, данные без GPS", note(1))
        Host.app.stopService(Intent(Host.app, LocationBroadcastService::class.java))   // as the GPS screen's stop does
        Host.services()
        svc.MyTimerTask_gps().run()
        assertEquals("Отключена служба сбора GPS, данные записываются без GPS", note(2))
    }

    // V8: LocationBroadcastService writes one gps_data row per period
    @Test
    fun v8_gps() {
        app()
        val gps = Host.services()[LocationBroadcastService::class.java.name] as LocationBroadcastService
        assertTrue(Host.until(8000) { gps.need_gps_data })   // the service's first tick, 5 s after its start
        fix(55.75, 37.61)
        fix(55.76, 37.62)   // a fix later in the same minute is not stored
        assertEquals(listOf(listOf("OK", "55.75", "37.61")), rows("SELECT signal_gps, latitude, longitude FROM gps_data"))
        gps.MyTimerTask_gps().run()   // the next minute
        fix(55.77, 37.63)
        // The newest row is the third fix, so the next GPS tick stored a new row.
        assertEquals("55.77", one("SELECT latitude FROM gps_data ORDER BY time DESC"))
    }

    // V9: a demo device gets its readings from the Simulator through the device server
    @Test
    fun v9_demo() {
        app(demo = true)   // the main screen writes 1000 demo rows
        // The main screen's 1000 demo rows plus one reading from the Simulator make 1001.
        assertTrue(Host.until(5000) { one("SELECT COUNT(*) FROM device_log") == "1001" })
        val last = rows("SELECT temperature, sentserver FROM device_log ORDER BY time DESC LIMIT 1")[0]
        assertTrue(last[0]!!.toDouble() in 10.0..30.0)
        assertTrue(last[1] != "0")   // demo readings are never uploaded
        // Two more seconds add no row, because the demo interval has not passed.
        Host.loop(2000)
        assertEquals("1001", one("SELECT COUNT(*) FROM device_log"))   // one reading per interval
    }

    // V10: TIME_TICK restarts the service that the user started and that has stopped; not after a stop by hand
    @Test
    fun v10_restart() {
        app()
        // Stops the service without the user, the case where TIME_TICK is meant to restart it.
        Host.stopAll()
        Host.app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Host.loop(200)
        assertTrue(Host.services().containsKey(main_Service::class.java.name))
        val item = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_start_service)
        // While the service runs, this drawer item stops it, and after a stop by hand TIME_TICK
        // does not restart it.
        main.onNavigationItemSelected(item)
        assertTrue(Host.services().isEmpty())
        Host.app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        Host.loop(200)
        assertTrue(Host.services().isEmpty())
    }

    // Rules: readings out of range or from the future are dropped, 128.9/118 is a break (-127), a duplicate is stored once
    @Test
    fun badReadingsAndDuplicates() {
        app()
        val t = now() - 60
        // One message: a good row at t, then temperature 300, humidity 101 and a reading from the
        // future (all dropped), then 128.9/118 at t+3, which is stored as the break value
        // -127/-127.
        device("2", "r=21.0,40,$t", "r=300,40,${t + 1}", "r=21.0,101,${t + 2}", "r=21.0,40,${now() + 60}", "r=128.9,118,${t + 3}", "now=21,40")
        // The same reading at t again is not stored a second time, so the result is two rows: t
        // and t+3.
        device("2", "r=21.0,40,$t", "now=21,40")
        assertEquals(listOf(listOf("21", "40"), listOf("-127", "-127")),
            rows("SELECT temperature, humidity FROM device_log WHERE serial = ? ORDER BY time", serial))
    }

    // Rules: a sensor break in the current values alarms (off alerts too) and clears with the next good message
    @Test
    fun sensorBreak() {
        app()
        // A -127 reading must alarm even though enable_alerts was never set for this device.
        device("2", "r=-127,0", "now=-127,0")
        assertEquals("Обрыв датчика", note("200112344".toInt()))
        assertEquals("1", one("SELECT allfine FROM devices WHERE serial = ?", serial))
        // The next good message removes the break notification and puts allfine back to 3.
        device("2", "r=21,40")
        assertNull(note("200112344".toInt()))
        assertEquals("3", one("SELECT allfine FROM devices WHERE serial = ?", serial))
    }

    // Rules: a hub's out-of-range radio values are kept as -10000; a vanished radio sensor is switched off
    @Test
    fun hubRanges() {
        app(hub, rs485 = true)
        // Temperature 260 and humidity 156 are out of range, so both are kept as -10000.
        device("2", "hub=1", "r=11,260,156", "r=12,20,50", s = hub)
        assertEquals(listOf("-10000", "-10000"), rows("SELECT temperature, humidity FROM device_radio_log WHERE serial_radio = '11'")[0])
        // Sensor 12 is missing from this message, so its devices_radio row is switched off
        // (allfine 0).
        device("2", "hub=1", "r=11,20,50", s = hub)
        assertEquals("0", one("SELECT allfine FROM devices_radio WHERE serial_radio = '12'"))
    }

    // Rules: the serial check: unknown or switched-off device -> busy, nothing stored; bad JSON -> error
    @Test
    fun serialCheck() {
        app()
        // A serial that is not in devices gets "busy".
        assertEquals("""{"response": 2, "status": "busy"}""", device("2", "r=21,40", s = "2020019999"))
        db().execSQL("UPDATE devices SET allfine = 0 WHERE serial = ?", arrayOf(serial))   // switched off on the main screen
        assertEquals("""{"response": 2, "status": "busy"}""", device("2", "r=21,40"))
        assertEquals("0", one("SELECT COUNT(*) FROM device_log"))
        // A raw connection to the device server with a body that is not valid JSON. readBytes
        // reads until the app closes the connection.
        val reply = Socket("127.0.0.1", 21029).use { it.getOutputStream().write("serial=1\n~\n".toByteArray()); it.getInputStream().readBytes() }
        assertEquals("""{"response": 2, "status": "error"}""", String(reply))
    }

    // Rules: an upload takes at most 100 rows a device and marks only those; the rest go with the next tick
    @Test
    fun uploadMarksTakenRows() {
        val svc = app()
        val t = now() - 200
        // 101 readings one second apart, from t to t+100.
        device("2", *Array(101) { "r=20.0,40,${t + it}" })
        prefs(APP_SETTINGS).edit().putString("server1_name", "127.0.0.1").putString("server1_port", "${dataServer()}").commit()
        svc.MyTimerTask_send().run()
        // One upload takes exactly 100 rows for the device.
        assertTrue(Host.until { one("SELECT COUNT(*) FROM device_log WHERE sentserver <> '0'") == "100" })
        // The row left over is the newest one, (t+100)*1000 ms, so the oldest rows are taken
        // first.
        assertEquals("${(t + 100) * 1000}", one("SELECT time FROM device_log WHERE sentserver = '0'"))
        // The second run starts only after the first upload's task has finished.
        Host.until { svc.at_sendserver_data.status == AsyncTask.Status.FINISHED }
        svc.MyTimerTask_send().run()
        assertTrue(Host.until { one("SELECT COUNT(*) FROM device_log WHERE sentserver = '0'") == "0" })
        // Server 2 was never configured, so none of the 101 rows is marked for it.
        assertEquals("101", one("SELECT COUNT(*) FROM device_log WHERE sentserver2 = '0'"))
    }
}
