/*
 * Fills the icon, flags and last-updated time of an AppEntity in memory only. AppLoader calls save
 * with null when it creates a row or a new version arrives, and the caller writes the row. The
 * system icon is tried in three steps: the round icon, then the activity's icon at the icon
 * model's density, then the package manager's default activity icon.
 */
package dralalio.launcher.savesystem

import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.app.AppEntity
import unnamed.AppIconFactory

/**
 * Writes an app's icon into its App row: a custom [Drawable], or (for null) the app's own icon,
 * which also clears the custom-icon flag. The app's own icon is its round one while
 * USE_ROUND_ICONS is on (the default) and its ApplicationInfo names one, else its usual icon.
 * The caller stores the row.
 */
class AppIconSaver(private val mainViewModel: MainViewModel) {

    fun save(activityInfo: LauncherActivityInfo, appEntity: AppEntity, drawable: Drawable?) {
        val icon = drawable ?: systemIcon(activityInfo)
        appEntity.icon = AppIconFactory.toBytes(icon)
        // E.g. flags 0b10 become 0b11 with a custom drawable, and flags 0b11 become 0b10 with
        // null.
        appEntity.flags = if (drawable != null) {
            appEntity.flags or AppEntity.FLAG_CUSTOM_ICON
        } else {
            appEntity.flags and AppEntity.FLAG_CUSTOM_ICON.inv()
        }
        appEntity.lastUpdatedDate = System.currentTimeMillis()
    }

    private fun systemIcon(activityInfo: LauncherActivityInfo): Drawable =
            roundIcon(activityInfo) ?: activityInfo.getIcon(mainViewModel.iconModel.density)
                    ?: mainViewModel.context.packageManager.defaultActivityIcon

    /** The round icon from the app's resources, or null when it is off, named by none or not found. */
    private fun roundIcon(activityInfo: LauncherActivityInfo): Drawable? {
        val appInfo = activityInfo.applicationInfo
        // A roundIconRes of 0 means the app names no round icon.
        if (appInfo.roundIconRes == 0 || !mainViewModel.prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", true)) return null
        return try {
            mainViewModel.context.packageManager.getResourcesForApplication(appInfo)
                    .getDrawableForDensity(appInfo.roundIconRes, mainViewModel.iconModel.density, null)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Resources.NotFoundException) {
            null
        }
    }
}
