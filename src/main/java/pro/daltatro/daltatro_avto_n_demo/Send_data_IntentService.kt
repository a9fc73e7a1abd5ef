package pro.daltatro.daltatro_avto_n_demo

import android.app.IntentService
import android.content.Context
import android.content.Intent

/**
 * Keys carry the package name as a prefix so they cannot clash with other apps' intent actions and
 * extras.
 */
private const val ACTION_FOO = "pro.daltatro.daltatro_avto_n_demo.action.FOO"
private const val ACTION_BAZ = "pro.daltatro.daltatro_avto_n_demo.action.BAZ"

private const val EXTRA_PARAM1 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM1"
private const val EXTRA_PARAM2 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM2"

class send_data_IntentService : IntentService("send_data_IntentService") {
/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * TODO: Customize class - update intent actions, extra parameters and static
 * helper methods.
 */
    /**
     * Runs on the service worker thread, one intent at a time. A null intent or an unknown action
     * does nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_Foo -> {
                val param1 = intent.getStringExtra(EXTRA_PARAM1)
                val param2 = intent.getStringExtra(EXTRA_PARAM2)
                handleActionFoo(param1, param2)
            }
            ACTION_BAZ -> {
                val param1 = intent.getStringExtra(EXTRA_PARAM1)
                val param2 = intent.getStringExtra(EXTRA_PARAM2)
                handleActionBaz(param1, param2)
            }
        }
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionFoo(param1: String?, param2: String?) {
        TODO("Handle action Foo")
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private fun handleActionBaz(param1: String?, param2: String?) {
        TODO("Handle action Baz")
    }

    /**
     * Action and extra keys carry the package prefix. Senders and onHandleIntent must use these
     * same constants.
     */
    companion object {
        /**
         * Starts this service to perform action Foo with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        // TODO: Customize helper method
        @JvmStatic
        fun startActionFoo(context: Context, param1: String, param2: String) {
            // The explicit class makes this intent reach only this service.
            val intent = Intent(context, send_data_IntentService::class.java).apply {
                action = ACTION_Foo
                putExtra(EXTRA_PARAM1, param1)
                putExtra(EXTRA_PARAM2, param2)
            }
            // If the service is busy, this intent is queued behind earlier ones.
            context.startService(intent)
        }

        /**
         * Starts this service to perform action Baz with the given parameters. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        // TODO: Customize helper method
        @JvmStatic
        fun startActionBaz(context: Context, param1: String, param2: String) {
            val intent = Intent(context, send_data_IntentService::class.java).apply {
                action = ACTION_BAZ
                putExtra(EXTRA_PARAM1, param1)
                putExtra(EXTRA_PARAM2, param2)
            }
            context.startService(intent)
        }

        private const val ACTION_Foo = "pro.daltatro.daltatro_avto_n_demo.action.FOO"
        private const val ACTION_BAZ = "pro.daltatro.daltatro_avto_n_demo.action.BAZ"


        private const val EXTRA_PARAM1 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM1"
        private const val EXTRA_PARAM2 = "pro.daltatro.daltatro_avto_n_demo.extra.PARAM2"
    }
}
