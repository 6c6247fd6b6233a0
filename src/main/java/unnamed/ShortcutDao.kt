/*
 * Room access to the Shortcut table. It looks up a row by id, writes a whole entity back, reads
 * all rows and sets usage values. updateUsage runs one setUsage per entry inside a single
 * transaction, so a batch lands completely or not at all.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import dralalio.launcher.nougat_shortcut.ShortcutEntity

@Dao
abstract class ShortcutDao {
    @Query("SELECT * FROM Shortcut WHERE id = :id")
    abstract fun findShortcut(id: Int): ShortcutEntity?

    @Update
    abstract fun update(shortcut: ShortcutEntity)

    /** In id order, as ItemInfoManager keeps its shortcut list. */
    @get:Query("SELECT * FROM Shortcut ORDER BY id")
    abstract val all: List<ShortcutEntity>

    @Query("UPDATE Shortcut SET usage = :usage WHERE id = :id")
    abstract fun setUsage(id: Int, usage: Int)

    @Transaction
    open fun updateUsage(usage: List<UpdateUsageRankingTask.AppUsage>) {
        // Each entry is keyed by itemInfo.infoID.id; an id with no row changes nothing.
        for (shortcutUsage in usage) setUsage(shortcutUsage.itemInfo.infoID.id, shortcutUsage.usageLevel)
    }
}
