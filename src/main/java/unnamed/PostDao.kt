/*
 * Room implements the all property, which Java sees as getAll().
 */
package unnamed

import androidx.room.Dao
import androidx.room.Query
import dralalio.launcher.savesystem.sql.stream.PostEntity

@Dao
interface PostDao {
    /** Newest first. */
    @get:Query("SELECT * FROM Post ORDER BY timestamp DESC")
    val all: List<PostEntity>
}
