/*
 * Runs the whole app under Robolectric for a set time, with the hotspot reported on and a GPS
 * position that keeps moving. It then saves a picture of the main screen and prints which services
 * are running. Services are stopped at the end so nothing carries into the next run.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric (not one of the tests):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=30
 * The hotspot is on and GPS has a fix that moves; the launcher opens MainActivity, the user allows what it
 * asks for, the services that the app starts run, the main looper goes on for start.seconds, and
 * a picture of the screen is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHotspot::class, ShadowDataDirectory::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        ShadowHotspot.apState = 13
        Host.fix()
        val activity = Host.launch().get()
        // The run length comes from the start.seconds property, in seconds; unset, it is 30, which
        // gives about fifteen 2-second loops.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "30").toLong()
        var step = 0
        while (System.currentTimeMillis() < end) {
            Host.loop(2000)
            // Step 1 gives latitude 55.75582, and each further step adds 0.00002 degrees.
            Host.fix(55.7558 + 0.00002 * ++step)   // the phone moves about 2 m at a time
        }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("services running: " + Host.services().keys + "; picture: target/start.png")
        Host.stopAll()
    }
}
