/*
 * Maps one shortcut to a Room row, with snake_case column names where given and an id that the
 * database generates on insert. The flags integer holds bit flags, and hasCustomIcon tests the
 * custom-icon bit among them.
 */
package dralalio.launcher.nougat_shortcut

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A pinned or dynamic app shortcut, as a row of the Shortcut table. A custom icon ([FLAG_CUSTOM_ICON])
 * keeps the shortcut's own icon in [originalIcon] until it is reset.
 */
@Entity(tableName = "Shortcut")
class ShortcutEntity(
        @PrimaryKey(autoGenerate = true) var id: Int,
        @ColumnInfo(name = "package_name") var packageName: String,
        @ColumnInfo(name = "class_name") var className: String?,
        /** The user's serial number. */
        var user: Long,
        @ColumnInfo(name = "shortcut_id") var shortcutId: String,
        @ColumnInfo(name = "launch_intents") var launchIntents: String,
        var categories: String,
        var label: String,
        @ColumnInfo(name = "original_label") var originalLabel: String?,
        @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
        var flags: Int,
        var icon: ByteArray?,
        @ColumnInfo(name = "icon_color") var iconColor: Int,
        @ColumnInfo(name = "original_icon") var originalIcon: ByteArray?,
        @ColumnInfo(name = "original_icon_color") var originalIconColor: Int,
        @ColumnInfo(name = "time_stamp") var timeStamp: Long,
        var type: Int,
        @ColumnInfo(name = "fallback_app_id") var fallbackAppId: Int,
        @ColumnInfo(name = "app_id") var appId: Int,
        var usage: Int,
        @ColumnInfo(name = "icon_res") var iconRes: String?,
        @ColumnInfo(name = "long_label") var longLabel: String?,
        var rank: Int
) {
    /**
     * The infix and binds tighter than !=, so this tests (flags and 0x100) != 0; e.g. flags 0x104
     * give true and 0x004 give false.
     */
    fun hasCustomIcon() = flags and FLAG_CUSTOM_ICON != 0

    /**
     * ShortcutIconSaver sets and clears FLAG_CUSTOM_ICON together with original_icon and
     * original_icon_color.
     */
    companion object {
        /** Bit 2 is the pinned state (ShortcutInfoImpl); this one marks a custom icon. */
        const val FLAG_CUSTOM_ICON = 0x100
    }
}
