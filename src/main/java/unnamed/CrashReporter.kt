/*
 * Gathers the app's error reporting behind static entry points that Java code can call. Every
 * logging name ends in log, which writes one error entry to the device log. The user-facing
 * helpers show short toasts or open settings pages, and fall back to a toast when no activity can
 * take the intent.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.IntentUtils
import dralalio.launcher.util.LocationHelper

/**
 * Reports errors. Logging goes to the device log; the user-facing helpers show a toast or open a
 * settings page.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    @JvmStatic
    @JvmOverloads
    fun log(throwable: Throwable, message: String? = null) {
        // The entry's text is the first non-null of the given message, the throwable's message and
        // its class name.
        android.util.Log.e(TAG, message ?: throwable.message ?: throwable.javaClass.name, throwable)
    }

    /**
     * logException, logError and report(Throwable) all log in the same way, with no message.
     */
    @JvmStatic
    fun logException(throwable: Throwable) = log(throwable)

    @JvmStatic
    fun logError(throwable: Throwable) = log(throwable)

    @JvmStatic
    fun report(throwable: Throwable) = log(throwable)

    /** Tells the user that something went wrong. */
    @JvmStatic
    fun report(context: Context) = showError(context)

    @JvmStatic
    fun showError(context: Context) = toast(context, R.string.system_error_generic)

    @JvmStatic
    fun showFallback(context: Context) = toast(context, R.string.system_error_fallback)

    @JvmStatic
    fun showActivityNotFound(context: Context) = toast(context, R.string.system_error_activity_not_found)

    @JvmStatic
    @JvmOverloads
    fun showAndLog(context: Context, throwable: Throwable, message: String? = null) {
        // The toast is shown before the entry is logged.
        showError(context)
        log(throwable, message)
    }

    /** Opens the list of installed apps when the app's own details page cannot be opened. */
    @JvmStatic
    fun openAppInfoFallback(context: Context) {
        try {
            // The new-task flag lets a context that is not an Activity start the settings page.
            context.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Only a missing settings activity is caught; any other failure reaches the caller.
            showActivityNotFound(context)
        }
    }

    @JvmStatic
    fun openLocationSettings(context: Context) = LocationHelper.openLocationSettings(context)

    @JvmStatic
    fun openPressKit(context: Context) = IntentUtils.openLink(context, R.string.system_press_kit_link)

    private fun toast(context: Context, res: Int) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
    }
}

/** Logs this [Throwable] with [CrashReporter]. */
fun Throwable.report() = CrashReporter.report(this)

/** Shows the generic error toast. */
fun Context.showErrorToast() = CrashReporter.showError(this)
