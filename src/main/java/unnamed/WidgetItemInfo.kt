package unnamed

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.savesystem.sql.widget.WidgetEntity
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.PackageUser

/**
 * A placed widget, loaded from its Widget row (item type 1). Opening it opens the widget's app.
 */
class WidgetItemInfo(mainViewModel: MainViewModel, val entity: WidgetEntity) : ItemInfo(
        mainViewModel,
        PackageUser(entity.packageName, mainViewModel.userManager.getUser(entity.user)),
        UsageRecord(entity.id, 1)) {

    init {
        bind(entity.id, entity.label, entity.normalizedLabel, null, entity.flags,
                ScrollbarSection.forLabel(entity.normalizedLabel), 0, 0)
    }

    /** The widget's app icon. */
    override fun loadImage(): Drawable = try {
        context.packageManager.getApplicationIcon(entity.packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        context.packageManager.defaultActivityIcon
    }

    override fun open(v: View?, item: ScreenItem?, options: Bundle?) = startItem(item)

    override fun isPinnable() = false
}
