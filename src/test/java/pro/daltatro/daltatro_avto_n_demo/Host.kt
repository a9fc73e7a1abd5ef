/*
 * Plays the part of Android and of a user who allows everything for the app under Robolectric. Two
 * shadows answer the hotspot state query and the data directory. The Host object launches the
 * launcher activity, answers permission requests, and runs services by draining the application's
 * started and stopped service queues into ServiceControllers kept in `running`. loop and until
 * move the main looper forward while real time passes, and they call services() on each step, so a
 * startService made meanwhile takes effect. stopAll must run after each test so services and the
 * LocalBroadcastManager singleton do not carry over into the next test.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.util.ReflectionHelpers

/**
 * The phone's hotspot, which the app asks for through WifiManager.getWifiApState (hidden API,
 * called by reflection): 13 = on, 11 = off.
 */
@Implements(WifiManager::class)
class ShadowHotspot : ShadowWifiManager() {
    companion object {
        /**
         * Static, so every WifiManager reads the same value and it persists between tests in one
         * JVM; tests must set it before launching.
         */
        var apState = 13
    }

    @Implementation
    protected fun getWifiApState(): Int = apState
}

/**
 * The phone's Environment.getDataDirectory() ("/data"), under which export_import finds the app's
 * files at data/<package>: here a temp folder whose data/<package> links to the app's data folder.
 */
@Implements(Environment::class)
class ShadowDataDirectory : ShadowEnvironment() {
    companion object {
        @JvmStatic
        @Implementation
        fun getDataDirectory(): File {
            // Built under Robolectric's temp directory, so every call within a test returns the
            // same root.
            val root = RuntimeEnvironment.getTempDirectory().createIfNotExists("phone")
            val link = root.resolve("data").resolve(Host.app.packageName)
            // NOFOLLOW_LINKS tests the link itself, so the second and later calls skip creation
            // instead of having createSymbolicLink throw on an existing path.
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(link.parent)
                // A link rather than a copy, so files the app writes under dataDir appear at
                // data/<package>, and files placed there land in dataDir.
                Files.createSymbolicLink(link, Host.app.dataDir.toPath())
            }
            return root.toFile()
        }
    }
}

/**
 * The host's part under Robolectric: what Android and a user who allows everything do for the app.
 */
object Host {
    /**
     * Read on every access because Robolectric gives each test its own Application.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Keyed by service class name and holding one controller per class, which mirrors Android
     * keeping at most one instance of a service. Entries live until a stop request or stopAll.
     */
    private val running = mutableMapOf<String, ServiceController<out Service>>()

    /** Opens the launcher activity as the launcher does and allows the permissions it asks for. */
    fun launch(): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, MainActivity::class.java))
        // setup() drives the activity through create, start and resume, so a permission request
        // made there is already recorded when allow runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        allow(controller.get())
        return controller
    }

    /** Answers the activity's last permission request as a user who allows all of it. */
    fun allow(activity: Activity) {
        // If no request was recorded there is nothing to answer.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // Grants the permissions before the callback, so checkSelfPermission inside it already
        // sees them granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Android's part of startService/stopService: creates, starts and destroys the app's services. */
    @Suppress("UNCHECKED_CAST")
    fun services(): Map<String, Service> {
        val shadowApp = shadowOf(app)
        while (true) {
            // Stops are drained before starts, so a service stopped and started again in one step
            // is destroyed and then built anew below.
            val intent = shadowApp.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            // The controller is created only on a service's first start; a later start reuses it
            // and only delivers another onStartCommand.
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // The flags and start id passed here are always the same values.
            controller.withIntent(intent).startCommand(0, 1)
        }
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Republishes the running-services list from `running`, so app code that asks
        // ActivityManager sees exactly the services alive here.
        shadowOf(am).setServices(running.keys.map { name ->
            ActivityManager.RunningServiceInfo().also { it.service = ComponentName(app.packageName, name) }
        })
        return running.mapValues { it.value.get() }
    }

    /**
     * Stops every service started so far (frees the device server's port), and lets the next test
     * start with a new process's LocalBroadcastManager (no screens of this test still listening).
     */
    fun stopAll() {
        // Pending start intents are dropped first so the services() call below restarts nothing.
        // That call then drains leftover stop requests and publishes an empty running list.
        shadowOf(app).clearStartedServices()
        running.values.forEach { it.destroy() }
        running.clear()
        services()
        // Nulling the singleton makes the next getInstance build a fresh manager, dropping
        // receivers that this test's activities registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
    }

    /** Lets time pass for ms: the main looper runs, and so do the app's threads and timers. */
    fun loop(ms: Long) {
        // Uses the wall clock, because the app's threads and sockets run in real time. Each step
        // idles the looper by 50 ms of virtual time and sleeps 50 ms of real time, so loop(100)
        // makes about two steps.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            services()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** Loops until condition holds, for at most ms; tells whether it held. */
    fun until(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        // The condition is checked before each 100 ms loop and once more after the deadline, so a
        // condition met on the last step still returns true. With ms = 0 it is evaluated once.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            loop(100)
        }
        return condition()
    }

    /** A GPS fix where the phone is. */
    fun fix(latitude: Double = 55.7558, longitude: Double = 37.6173) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The GPS provider is enabled first so that the simulated location goes to GPS listeners.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.altitude = 150.0
            it.time = System.currentTimeMillis(); it.speed = 0f; it.bearing = 0f
            // Taken from the same SystemClock the app reads, so the location's age comes out near
            // zero.
            it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The JVM running the tests is reused to launch the programs under stubs/ as .java source
     * files, which the java launcher compiles and runs.
     */
    private val java = System.getProperty("java.home") + "/bin/java"

    /** Runs a stand-in of stubs/ (e.g. "SensorDevice") as its own process, the looper going; returns its output. */
    fun stub(name: String, vararg args: String): String {
        // The path is relative to the working directory, and stderr is merged so failures show up
        // in the returned text.
        val process = ProcessBuilder(java, "stubs/$name.java", *args).redirectErrorStream(true).start()
        val out = StringBuilder()
        // Output is read on its own thread so the child cannot block on a full pipe while until
        // keeps the app's looper and server running.
        val reader = Thread { out.append(process.inputStream.bufferedReader().readText()) }.also { it.start() }
        until(60_000) { !process.isAlive }
        // Joining after the process ends makes sure all of its output has been appended before it
        // is returned.
        reader.join()
        return out.toString()
    }

    /** Starts the data-server stand-in on a free port of this machine; the caller destroys it. */
    fun dataServer(): Pair<Process, Int> {
        // Passes "0" and takes the real port from the program's first output line, e.g. "listening
        // on port 41234" gives 41234.
        val process = ProcessBuilder(java, "stubs/DataServer.java", "0").redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        // If the first line lacks "port <digits>", the !! throws.
        val port = Regex("port (\\d+)").find(reader.readLine())!!.groupValues[1].toInt()
        // A daemon thread keeps draining and echoing the rest of the output, so the pipe never
        // fills and the thread does not keep the JVM alive.
        Thread { reader.forEachLine { println("DataServer: $it") } }.apply { isDaemon = true }.start()
        return process to port
    }
}
