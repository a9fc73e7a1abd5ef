/*
 * Writes each line it is given to the debug log under the errReader tag.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.util.Log

private object ArpErrorLogger : (String) -> Unit {
    override fun invoke(line: String) {
        Log.d("errReader", line)
    }
}
