/*
 * Turns an uncaught error into a report, writes it to the log and to a timestamped text file, then
 * passes the same error to the handler it replaced. The companion builds the instances. inContext
 * wraps whatever default is current, while reportOnlyHandler has no successor, so with it nothing
 * follows the report. Each instance keeps the application context and its successor for its whole
 * life, and shares nothing else.
 */
package pro.daltatro.daltatro_avto_n_demo

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a readable report of an error (time, app version, phone, thread, stack trace) to the log
 * and to a text file in the DaltatroMobile folder, then hands the error on to `previous`, the
 * handler that was the default before (null: report only).
 */
class ExceptionHandler private constructor(
    context: Context,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    /**
     * The application context is kept where there is one, since a default handler can outlive any
     * Activity it was built from; otherwise the given context is used.
     */
    private val context: Context = context.applicationContext ?: context

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            // One Date serves both the report's time line and the file name, so the two always
            // agree to the second.
            val now = Date()
            val trace = StringWriter()
            error.printStackTrace(PrintWriter(trace))
            val report = "Ошибка в приложении " + context.packageName + " " + BuildConfig.VERSION_NAME + "\n" +
                    "Время: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now) + "\n" +
                    "Телефон: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n" +
                    "Поток: " + thread.name + "\n\n" + trace
            Log.e("ErrorReporter", report)
            val sd = File(Environment.getExternalStorageDirectory().toString() + "/DaltatroMobile")
            sd.mkdirs()
            // The file name uses Locale.US so its digits and separators stay ASCII whatever the
            // phone's language; the report's own time line follows the default locale.
            File(sd, "error_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(now) + ".txt")
                .writeText(report)
        } catch (t: Throwable) {
            // Any failure while building or writing the report is only logged, so the successor
            // below is still called.
            Log.e("ErrorReporter", "report not written", t)
        }
        previous?.uncaughtException(thread, error)
    }

    companion object {
        /**
         * The handler to set as default: it reports, then calls the default handler it replaces
         * (binding again does not chain a second report).
         */
        fun inContext(context: Context): Thread.UncaughtExceptionHandler {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            return ExceptionHandler(context, if (current is ExceptionHandler) current.previous else current)
        }

        /**
         * A handler that only writes the report, for errors that were caught.
         */
        fun reportOnlyHandler(context: Context): Thread.UncaughtExceptionHandler =
            ExceptionHandler(context, null)
    }
}
