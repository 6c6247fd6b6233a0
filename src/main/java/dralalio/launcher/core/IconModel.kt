/*
 * Records the icon density when a home activity attaches, using ActivityManager's launcher
 * large-icon density, and the display's densityDpi when no ActivityManager is returned.
 */
package dralalio.launcher.core

import android.app.ActivityManager
import android.content.Context
import dralalio.launcher.ui.HomeActivity

/**
 * The density app icons are loaded at. 0, before a home screen is attached, means the system's
 * default density.
 */
class IconModel {
    var density = 0
        private set

    /** Icons are loaded at the launcher icon density of the home screen's device. */
    fun attach(activity: HomeActivity) {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        density = activityManager?.launcherLargeIconDensity ?: activity.resources.configuration.densityDpi
    }
}
