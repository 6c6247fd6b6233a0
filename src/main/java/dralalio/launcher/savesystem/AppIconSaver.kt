package dralalio.launcher.savesystem

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.app.AppEntity
import unnamed.AppIconFactory

/**
 * Writes an app's icon into its App row: a custom [Drawable], or (for null) the app's own icon,
 * which also clears the custom-icon flag. The caller stores the row.
 */
class AppIconSaver(private val mainViewModel: MainViewModel) {

    fun save(activityInfo: LauncherActivityInfo, appEntity: AppEntity, drawable: Drawable?) {
        val icon = drawable ?: systemIcon(activityInfo)
        appEntity.icon = AppIconFactory.toBytes(icon)
        appEntity.flags = if (drawable != null) {
            appEntity.flags or AppEntity.FLAG_CUSTOM_ICON
        } else {
            appEntity.flags and AppEntity.FLAG_CUSTOM_ICON.inv()
        }
        appEntity.lastUpdatedDate = System.currentTimeMillis()
    }

    private fun systemIcon(activityInfo: LauncherActivityInfo): Drawable =
            activityInfo.getIcon(mainViewModel.iconModel.density)
                    ?: mainViewModel.context.packageManager.defaultActivityIcon
}
