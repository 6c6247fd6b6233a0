/*
 * Wraps android.util.Log at debug, warn and error levels under one tag.
 */
package unnamed

/** The app's debug log, written to the device log. */
object Log {
    private const val TAG = "Launcher"

    @JvmStatic
    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }

    @JvmStatic
    fun warn(message: String) {
        android.util.Log.w(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        android.util.Log.e(TAG, message)
    }
}
