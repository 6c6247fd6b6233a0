/*
 * Maps a home hint type to its text and its tap action. text picks the string for the type.
 * onClick logs the tap, runs the type's action (opening settings, posting an event number for the
 * home screen, clearing a preference, opening a download link or the developer options), then asks
 * HomeHsiManager to recheck the hint. Types without a case, such as 5 and 8, throw
 * SwitchCaseException in both.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.HomeHsiManager
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UpdateHelper

/**
 * One home hint type (see HomeHsiManager.isHsiSupported): its text and what a tap on it does.
 * Two infos of one type are equal.
 */
class HsiInfo(
    private val mainViewModel: MainViewModel,
    private val hsiManager: HomeHsiManager,
    val type: Int
) {
    var isEnabled = false

    /**
     * getText keeps any styling in the string resource.
     */
    fun text(): CharSequence = mainViewModel.context.getText(when (type) {
        0 -> R.string.system_hsi_default_home
        1 -> R.string.system_hsi_notification_access
        2 -> R.string.system_hsi_notification_dots
        3 -> R.string.system_hsi_notifications_broken
        4 -> R.string.system_hsi_most_used
        6 -> R.string.system_hsi_update
        7 -> R.string.system_hsi_weather_location
        9 -> R.string.system_hsi_changelog
        10 -> R.string.system_hsi_default_home_reset
        11 -> R.string.system_hsi_speed_up
        else -> throw SwitchCaseException(type)
    })

    /** Runs the hint's action, then checks whether the hint still applies. */
    fun onClick(view: View) {
        // The event name carries the type, for example "hsi_click_4".
        mainViewModel.analytics.logEvent("hsi_click_$type")
        when (type) {
            0, 10 -> KotlinUtil.openHomeSettings(mainViewModel)
            // The home actions: the missing-access, dots and broken-notification dialogs, the
            // pending weather request and the widgets changelog.
            1 -> mainViewModel.searchState.postEvent(15)
            2 -> mainViewModel.searchState.postEvent(26)
            3 -> mainViewModel.searchState.postEvent(36)
            // Writing false turns the most-used tutorial off.
            4 -> mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false).apply()
            6 -> UpdateHelper.openDownloadLink(mainViewModel, view)
            7 -> mainViewModel.searchState.postEvent(43)
            // The widgets changelog dialog stores the version once one of its buttons is tapped.
            9 -> mainViewModel.searchState.postEvent(39)
            // FLAG_ACTIVITY_NEW_TASK is needed when the view's context isn't an activity. A device
            // without the developer settings screen gets CrashReporter's not-found message instead
            // of a crash.
            11 -> try {
                // The animation scales are in the developer options.
                view.context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                CrashReporter.showActivityNotFound(view.context)
            }
            else -> throw SwitchCaseException(type)
        }
        // This runs after every handled type; an unknown type has already thrown and never reaches
        // it.
        hsiManager.refreshHsi(this)
    }

    /**
     * Because equality uses the type alone, two infos of one type count as one hint.
     */
    override fun equals(other: Any?) = other is HsiInfo && other.type == type

    override fun hashCode() = type
}
