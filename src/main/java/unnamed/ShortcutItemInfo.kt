/*
 * Turns one stored Shortcut row into a launcher item. The row's package and stored user number
 * give its PackageUser, and its id with record type 2 gives its usage record. bindEntity copies
 * the row's labels, flags, scrollbar section, usage and rank into the item, both at construction
 * and after update swaps in a changed row.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.nougat_shortcut.ShortcutEntity
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.scrollbar.ScrollbarSection
import dralalio.launcher.util.PackageUser

/**
 * An app shortcut, loaded from its Shortcut row (item type 2).
 */
class ShortcutItemInfo(mainViewModel: MainViewModel, entity: ShortcutEntity) : ItemInfo(
        mainViewModel,
        PackageUser(entity.packageName, mainViewModel.userManager.getUser(entity.user)),
        UsageRecord(entity.id, 2)) {

    var entity: ShortcutEntity = entity
        private set

    init {
        // This block must stay after the entity property: initialisers run in order, so bindEntity
        // would otherwise read entity before it is set.
        bindEntity()
    }

    private fun bindEntity() {
        bind(entity.id, entity.label, entity.normalizedLabel, null, entity.flags,
                ScrollbarSection.forLabel(entity.normalizedLabel), entity.usage, entity.rank)
    }

    /** Takes the stored row after it changed; the image is loaded again on the next bind. */
    fun update(entity: ShortcutEntity) {
        this.entity = entity
        bindEntity()
        // image and isImageLoaded are reset together, so the item never reports a loaded image
        // that it has dropped.
        image = null
        isImageLoaded = false
    }

    fun describe() = "ShortcutItemInfo(id=${entity.id}, ${entity.packageName}/${entity.shortcutId}, label=${entity.label})"

    /** The stored icon, else the app's icon. */
    override fun loadImage(): Drawable {
        // Stored icon bytes win when they decode to a drawable. A missing blob or a null decode
        // falls through to the app's icon, and an uninstalled app falls through to the default
        // icon.
        entity.icon?.let { bytes -> AppIconFactory.fromBytes(bytes).toDrawable(context.resources)?.let { return it } }
        return try {
            context.packageManager.getApplicationIcon(entity.packageName)
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            context.packageManager.defaultActivityIcon
        }
    }

    override fun open(v: View?, item: ScreenItem?, options: Bundle?) = startItem(item)

    override fun isPinnable() = true

    override fun hasCustomIcon() = entity.hasCustomIcon()
}
