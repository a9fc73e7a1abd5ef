/*
 * An IntentService that runs on its own worker thread; each delivered non-null intent has its
 * action matched in a when block that holds no branches.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.app.IntentService
import android.content.Intent

class JSONHandler : IntentService("JSONHandler") {
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            when (intent.action) {
            }
        }
    }

    companion object {
    }
}
