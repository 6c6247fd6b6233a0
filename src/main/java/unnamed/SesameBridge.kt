/*
 * Two gates in front of SesameFrontend. SesameHelper.isEnabled needs both the stored switch and a
 * live connection, so losing the connection turns the integration off without changing the stored
 * value. SesameBridge asks it on every call and returns an empty list or null instead of calling
 * the library.
 */
package unnamed

import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

/**
 * Search through the Sesame app (mainViewModel.sesameBridge), only while the integration is
 * enabled: its shortcuts for the empty query and its results for a query.
 */
class SesameBridge(private val mainViewModel: MainViewModel) {
    val shortcuts: List<SesameShortcut>
        get() = if (mainViewModel.sesameHelper.isEnabled) SesameFrontend.getShortcuts(mainViewModel.context) else emptyList()

    /**
     * The callback goes to the library as given. When disabled, this code does not call it and
     * returns null.
     */
    fun search(query: String, callback: SuggestOnComplete?): SearchResults? =
        if (mainViewModel.sesameHelper.isEnabled) SesameFrontend.search(mainViewModel.context, query, callback) else null
}

/**
 * The Sesame integration switch (mainViewModel.sesameHelper, key SESAME_ENABLED). It can only be
 * turned on while the Sesame app is installed.
 */
class SesameHelper(private val mainViewModel: MainViewModel) {
    val isEnabled: Boolean
        get() = mainViewModel.prefs.getBoolean(KEY, false) && SesameFrontend.isConnected(mainViewModel.context)

    /**
     * Returns whether the switch may take the new state: turning off always, turning on only with
     * the Sesame app present (else a toast says it is missing). The switch stores the accepted
     * state under its key.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setEnabled(enabled: Boolean, preference: Any?): Boolean {
        // Turning off is never blocked, even with no connection.
        if (enabled && !SesameFrontend.isConnected(mainViewModel.context)) {
            Toast.makeText(mainViewModel.context, R.string.screens_sesame_not_installed, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.SESAME_ENABLED"
    }
}
