/*
 * Reads and rewrites the rows of one Feed section, keyed by id and type. getRecords returns a
 * section's items sorted by item_index. replaceSection deletes the section and inserts the new
 * list in one transaction, so a reader sees either the old section or the new one, never a mix.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import dralalio.launcher.savesystem.sql.UsageRecord
import dralalio.launcher.savesystem.sql.feed.FeedEntity

/**
 * The feed sections' usage records: which items a section holds, in order.
 */
@Dao
abstract class FeedDao {
    @Query("SELECT item_id, item_type FROM Feed WHERE id = :id AND type = :type ORDER BY item_index")
    abstract fun getRecords(id: Int, type: Int): List<UsageRecord>

    /**
     * A row whose key already exists is overwritten instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(entities: List<FeedEntity>)

    @Query("DELETE FROM Feed WHERE id = :id AND type = :type")
    abstract fun deleteSection(id: Int, type: Int)

    /** Replaces the section's rows with [records], indexed in list order. */
    @Transaction
    open fun replaceSection(id: Int, type: Int, records: List<UsageRecord>) {
        deleteSection(id, type)
        // Each record's list position becomes its item_index, which is the column getRecords sorts
        // by.
        insert(records.mapIndexed { index, record -> FeedEntity(id, type, index, record) })
    }
}
