/*
 * Room data access for the App table: lookups by id, the whole table and the highest id,
 * single-row writes, and batch usage updates.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import dralalio.launcher.savesystem.sql.app.AppEntity

@Dao
abstract class AppDao {
    @Query("SELECT * FROM App WHERE id = :id")
    abstract fun findApp(id: Int): AppEntity?

    @Update
    abstract fun update(app: AppEntity)

    /** Returns the new row id. */
    @Insert
    abstract fun insert(app: AppEntity): Long

    @Delete
    abstract fun delete(app: AppEntity)

    /**
     * MAX over an empty table gives NULL, hence the nullable Int.
     */
    @get:Query("SELECT MAX(id) FROM App")
    abstract val maxIndex: Int?

    @get:Query("SELECT * FROM App")
    abstract val all: List<AppEntity>

    @Query("UPDATE App SET usage = :usage WHERE id = :id")
    abstract fun setUsage(id: Int, usage: Int)

    /** Writes each app's usage level, indexed by app id; null slots are skipped. */
    @Transaction
    open fun updateUsage(usage: Array<UpdateUsageRankingTask.AppUsage?>) {
        // @Transaction makes all the setUsage calls of one batch commit or roll back together.
        for (appUsage in usage) {
            // An id with no row makes its UPDATE touch nothing, without an error.
            if (appUsage != null) setUsage(appUsage.itemInfo.infoID.id, appUsage.usageLevel)
        }
    }
}
