/*
 * Holds the label helper for the home area. Hiding needs both the HIDE_DESKTOP_LABELS preference
 * and the helper's allowance, which starts true. The preference is read fresh on every isHidden
 * check.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The home's widgets and favourites area (mainViewModel.widgetHost); its [helper] decides whether
 * the labels of the favourites show.
 */
class WidgetHost(private val mainViewModel: MainViewModel) {
    val helper = LabelHelper()

    inner class LabelHelper {
        private var hidingAllowed = true

        /** Labels are hidden while HIDE_DESKTOP_LABELS is on and hiding is allowed. */
        val isHidden: Boolean
            get() = hidingAllowed && mainViewModel.prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)

        /** Allows or stops hiding the labels and draws the rows again. */
        fun setHidingAllowed(allowed: Boolean) {
            hidingAllowed = allowed
            // The refresh redraws the rows so they pick up the new isHidden value.
            mainViewModel.screenManager.refresh()
        }
    }
}
