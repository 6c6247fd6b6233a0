/*
 * Wraps the system LauncherApps service, fetched again on each access, to list a user's launcher
 * activities and to find one by component key.
 */
package unnamed

import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey

/**
 * The system's LauncherApps, asked for the launcher activities of a user.
 */
class LauncherAppsManager(private val mainViewModel: MainViewModel) {
    val launcherApps: LauncherApps
        get() = mainViewModel.context.getSystemService(LauncherApps::class.java)

    /** Every launcher activity installed for [user]. */
    fun getActivityList(user: UserHandle): List<LauncherActivityInfo> = launcherApps.getActivityList(null, user)

    /** The launcher activity named by [key], or null when it is not installed (any more). */
    fun getActivityInfo(key: ComponentKey): LauncherActivityInfo? =
            launcherApps.getActivityList(key.packageName, key.user).firstOrNull {
                // Only the key's package is searched, and the match is by class name; the result
                // is null when nothing matches.
                it.componentName.className == key.className
            }
}
