/*
 * Room builds the implementation from these annotations. An insert whose date is already stored
 * overwrites that row, and getInRange includes both bounds.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The launch records: one Oc row per launch, keyed by its date.
 */
@Dao
interface OcDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: OcEntity)

    @Query("SELECT * FROM Oc WHERE date >= :from AND date <= :to ORDER BY date")
    fun getInRange(from: Long, to: Long): List<OcEntity>
}
