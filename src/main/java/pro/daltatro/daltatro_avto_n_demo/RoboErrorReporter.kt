package pro.daltatro.daltatro_avto_n_demo

import android.content.Context

/**
 * Both functions use !!, so a null context or error throws NullPointerException instead of being
 * reported.
 */
object RoboErrorReporter {

    /**
     * Bind RoboErrorReporter to a context to capture uncaught Exceptions.
     * @param context any Context: Activity, Service, Application, ...
     */
    fun bindReporter(context: Context?) = Thread.setDefaultUncaughtExceptionHandler(
        ExceptionHandler.inContext(context!!)
    )

    /**
     * Reports an error through ExceptionHandler.reportOnlyHandler(context), a handler
     * linked to the context that is not set up as the default UncaughtExceptionHandler.
     * @param context from which context the error has been reported
     * @param error Throwable : exception or error to report
     */
    fun reportError(context: Context?, error: Throwable?) =
        ExceptionHandler.reportOnlyHandler(context!!).uncaughtException(Thread.currentThread(), error!!)

}
