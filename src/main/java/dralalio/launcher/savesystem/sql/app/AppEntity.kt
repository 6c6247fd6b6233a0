/*
 * Maps an installed launcher activity to a Room row, with a unique index so that each package,
 * class and user serial appears only once.
 */
package dralalio.launcher.savesystem.sql.app

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One launcher activity of one user, as a row of the App table. The icon is the PNG shown for the
 * app: the system icon, or a custom one when [FLAG_CUSTOM_ICON] is set.
 */
@Entity(
        tableName = "App",
        indices = [Index(name = "app_entity_pcu_index", value = ["package_name", "class_name", "user"], unique = true)]
)
/**
 * All fields are var because AppLoader and AppIconSaver change rows in place before they are
 * stored.
 */
class AppEntity(
        var icon: ByteArray,
        var label: String,
        @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
        @PrimaryKey(autoGenerate = true) var id: Int,
        @ColumnInfo(name = "package_name") var packageName: String,
        @ColumnInfo(name = "class_name") var className: String,
        /** The user's serial number. */
        var user: Long,
        var flags: Int,
        @ColumnInfo(name = "icon_color") var iconColor: Int,
        @ColumnInfo(name = "version_code") var versionCode: Long,
        @ColumnInfo(name = "install_date") var installTime: Long,
        @ColumnInfo(name = "added_to_db_date") var addedToDbDate: Long,
        @ColumnInfo(name = "last_updated_date") var lastUpdatedDate: Long,
        var usage: Int,
        var rank: Int,
        @ColumnInfo(name = "store_cat") var storeCat: Int,
        var categories: Int
) {
    /**
     * Tests bit 0 of flags, e.g. flags 3 give true and flags 2 give false; AppIconSaver sets and
     * clears this bit.
     */
    fun hasCustomIcon() = flags and FLAG_CUSTOM_ICON != 0

    companion object {
        /**
         * Differs from ShortcutEntity's 0x100, so the two flag sets are not interchangeable.
         */
        const val FLAG_CUSTOM_ICON = 1
    }
}
