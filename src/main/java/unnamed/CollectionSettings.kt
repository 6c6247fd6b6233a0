/*
 * Stores the analytics consent as one boolean in the app's default preferences file; each call to
 * get wraps that file in a new instance.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's consent to analytics and crash-report collection, as the analytics dialog
 * (DialogUtil.showAnalyticsDialog, through EventLogger.setEnabled) stores it. Off until the user
 * agreed.
 */
class CollectionSettings private constructor(private val preferences: SharedPreferences) {

    /**
     * Returns false while the key has never been written.
     */
    fun isEnabled(): Boolean = preferences.getBoolean(KEY, false)

    fun setEnabled(enabled: Boolean) {
        // apply writes to disk in the background, but reads see the new value at once.
        preferences.edit().putBoolean(KEY, enabled).apply()
    }

    companion object {
        const val KEY = "dralalio.launcher.key.ANALYTICS_ENABLED"

        /** Reads the app's preferences file (the one MainViewModel.prefs uses). */
        @JvmStatic
        fun get(context: Context) = CollectionSettings(
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE))
    }
}
