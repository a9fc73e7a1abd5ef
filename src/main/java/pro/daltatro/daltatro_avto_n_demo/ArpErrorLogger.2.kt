package pro.daltatro.daltatro_avto_n_demo

import android.util.Log

/**
 * Writes each received line to the debug log under the tag "errReader".
 */
object ArpErrorLogger : Function1<String, Unit> {
    override fun invoke(p: String) {
        Log.d("errReader", p)
    }
}
