/*
 * Swaps a Shortcut row's icon between a user-chosen bitmap and the stored original, changing only
 * fields of the entity in memory.
 */
package dralalio.launcher.savesystem

import android.graphics.Bitmap
import dralalio.launcher.nougat_shortcut.ShortcutEntity
import unnamed.AppIconFactory

/**
 * Writes a shortcut's icon into its Shortcut row. A custom icon keeps the shortcut's own icon in
 * original_icon and sets the custom-icon flag; null puts the original back and clears it. The caller stores the row.
 */
object ShortcutIconSaver {
    fun save(shortcutEntity: ShortcutEntity, bitmap: Bitmap?) {
        if (bitmap != null) {
            // Only the first custom icon saves the original, so a second custom icon does not
            // overwrite the original with the first one.
            if (!shortcutEntity.hasCustomIcon()) {
                shortcutEntity.originalIcon = shortcutEntity.icon
                shortcutEntity.originalIconColor = shortcutEntity.iconColor
            }
            shortcutEntity.icon = AppIconFactory.toBytes(bitmap)
            shortcutEntity.flags = shortcutEntity.flags or ShortcutEntity.FLAG_CUSTOM_ICON
        } else if (shortcutEntity.hasCustomIcon()) {
            shortcutEntity.icon = shortcutEntity.originalIcon
            shortcutEntity.iconColor = shortcutEntity.originalIconColor
            shortcutEntity.originalIcon = null
            shortcutEntity.originalIconColor = 0
            shortcutEntity.flags = shortcutEntity.flags and ShortcutEntity.FLAG_CUSTOM_ICON.inv()
        }
    }
}
