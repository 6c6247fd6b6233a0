/*
 * Represents one installed app from its stored row and supplies its icon. The constructor builds
 * the package and user key. init binds the row's label, flags, scrollbar section, usage and rank
 * into the base item. update repeats that bind for a changed row and drops the cached image, so
 * the next load reads the new row. loadImage chooses between the icon pack and the stored icon
 * bytes.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.savesystem.sql.app.AppEntity
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.PackageUser

/**
 * An installed app, loaded from its App row (item type 0).
 */
class AppItemInfo(mainViewModel: MainViewModel, entity: AppEntity) : ItemInfo(
        mainViewModel,
        PackageUser(entity.packageName, mainViewModel.userManager.getUser(entity.user)),
        UsageRecord(entity.id, 0)) {

    var entity: AppEntity = entity
        private set

    /**
     * This key is built once from the first row; update does not rebuild it.
     */
    val componentKey = ComponentKey(entity.packageName, entity.className, packageUser.user)

    /**
     * This runs after entity and componentKey are set, because init blocks run in declaration
     * order. Placed above those properties, bindEntity would read an unset entity.
     */
    init {
        bindEntity()
    }

    private fun bindEntity() {
        bind(entity.id, entity.label, entity.normalizedLabel, null, entity.flags,
                ScrollbarSection.forLabel(entity.normalizedLabel), entity.usage, entity.rank)
    }

    /**
     * Takes the stored row after it changed (label, icon): the label and section are bound again
     * and the image is dropped, so that the next bind loads it from the new row.
     */
    fun update(entity: AppEntity) {
        this.entity = entity
        bindEntity()
        image = null
        isImageLoaded = false
    }

    /**
     * The custom icon, else the chosen icon pack's icon for the app, else the stored app icon (as
     * the chosen pack draws the apps it has no icon for).
     */
    override fun loadImage(): Drawable {
        // A custom icon turns the pack off, so the row's stored icon is shown without any pack
        // treatment.
        val iconPack = if (hasCustomIcon()) null else mainViewModel.iconPackManager.getIconPack()
        // The pack's own icon for this component is returned as it is, without applyTo.
        iconPack?.getIcon(componentKey.componentName)?.let { return it }
        val icon = AppIconFactory.fromBytes(entity.icon).toDrawable(context.resources)
                ?: context.packageManager.defaultActivityIcon
        // Without a pack, the icon is returned unchanged.
        return iconPack?.applyTo(icon) ?: icon
    }

    /**
     * Only the screen item is passed on; the view and the options are not used.
     */
    override fun open(v: View?, item: ScreenItem?, options: Bundle?) = startItem(item)

    override fun isPinnable() = true

    override fun hasCustomIcon() = entity.hasCustomIcon()
}
