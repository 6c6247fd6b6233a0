/*
 * Runs the two-step shortcut pin flow for the home activity. showPinDialog starts an app's
 * shortcut configuration screen, through LauncherApps for launcher activities or an
 * ACTION_CREATE_SHORTCUT intent for plain activities. onActivityResult then accepts the returned
 * pin request. Both steps share REQUEST_PIN, so the activity has to pass its results here for the
 * flow to finish.
 */
package dralalio.launcher.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherApps
import dralalio.launcher.util.KotlinUtil
import dralalio.launcher.util.LauncherUtils
import unnamed.AppListItem
import unnamed.CrashReporter

/**
 * Pins shortcuts: an app's shortcut activity (an [AppListItem]) is started for a result, and the
 * pin request it returns is accepted, after which the apps are reloaded (action 16).
 */
class PinModel(private val mainViewModel: MainViewModel) {

    fun showPinDialog(activity: Activity, item: AppListItem) {
        try {
            when (item) {
                is AppListItem.LauncherActivityItem -> {
                    val launcherApps = activity.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
                    val sender = launcherApps.getShortcutConfigActivityIntent(item.launcherInfo)
                    // A null sender means the app offers no shortcut configuration activity, and
                    // that case is reported like a missing activity.
                    if (sender != null) activity.startIntentSenderForResult(sender, REQUEST_PIN, null, 0, 0, 0)
                    else CrashReporter.showActivityNotFound(activity)
                }
                is AppListItem.ActivityItem -> activity.startActivityForResult(
                        Intent(Intent.ACTION_CREATE_SHORTCUT)
                                .setComponent(ComponentName(item.activityInfo.packageName, item.activityInfo.name)),
                        REQUEST_PIN)
            }
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showActivityNotFound(activity)
        } catch (e: IntentSender.SendIntentException) {
            CrashReporter.showActivityNotFound(activity)
        } catch (e: SecurityException) {
            // Only the default home app may start shortcut activities.
            CrashReporter.showAndLog(activity, e)
        }
    }

    /** Takes only the results of [showPinDialog]; a cancelled or invalid request pins nothing. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_PIN) return false
        // Pin item requests exist only from Oreo on, so on older systems the result is taken
        // without pinning anything.
        if (resultCode == Activity.RESULT_OK && data != null && LauncherUtils.isOreoOrLater) {
            val request = KotlinUtil.getPinItemRequest(data)
            // A request that is invalid, or that accept refuses, posts no event, so the apps are
            // not reloaded.
            if (request != null && request.isValid && request.accept()) {
                mainViewModel.searchState.postEvent(16)
            }
        }
        // True for every REQUEST_PIN result, pinned or not, so the activity does not pass the
        // result on elsewhere.
        return true
    }

    companion object {
        const val REQUEST_PIN = 5411
    }
}
