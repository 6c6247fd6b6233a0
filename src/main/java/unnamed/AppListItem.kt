/*
 * Wraps an installed activity as a list item whose label is bound once at construction and whose
 * icon is loaded only when asked for. The base builds the package/user key and a usage record from
 * the id, then binds the label. The two nested subclasses differ only in where the key, label and
 * icon come from: an ActivityInfo read through a PackageManager, or a LauncherActivityInfo at the
 * icon model's density.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.scrollbar.ScrollManager
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.PackageUser

abstract class AppListItem(
        mainViewModel: MainViewModel,
        componentKey: ComponentKey,
        label: CharSequence,
        id: Int) : ItemInfo(
        mainViewModel,
        PackageUser(componentKey.packageName, componentKey.user),
        UsageRecord(id, 4)) {

    /**
     * Runs inside the base constructor, before a subclass's own properties are set, so the label
     * must arrive as an already-loaded argument.
     */
    init {
        bindLabel(id, label)
    }

    /**
     * Apart from id and label, every argument is fixed, so the item gets no scroll section.
     */
    fun bindLabel(id: Int, label: CharSequence) {
        bind(id,
                label.toString(),
                "#",
                null,
                0,
                ScrollManager.SECTION_NONE,
                0,
                0)
    }

    class ActivityItem(
            mainViewModel: MainViewModel,
            val activityInfo: ActivityInfo,
            private val packageManager: PackageManager,
            id: Int)
        : AppListItem(
            mainViewModel,
            ComponentKey(activityInfo.packageName,
                    activityInfo.name,
                    mainViewModel.userManager.currentUser),
            activityInfo.loadLabel(packageManager),
            id) {

        override fun loadImage(): Drawable = activityInfo.loadIcon(packageManager)
    }

    class LauncherActivityItem(
            mainViewModel: MainViewModel,
            val launcherInfo: LauncherActivityInfo,
            id: Int)
        : AppListItem(
            mainViewModel,
            ComponentKey(launcherInfo),
            launcherInfo.label,
            id) {

        override fun loadImage(): Drawable = launcherInfo.getIcon(mainViewModel.iconModel.density)
    }

    override fun isPinnable() = false

    /**
     * Throws on every call, so nothing may open an item through this type.
     */
    override fun open(v: View?, item: ScreenItem?, options: Bundle?) = throw UnsupportedOperationException()
}
