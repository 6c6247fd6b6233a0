/*
 * Room access to the Widget table: read every row, insert one row and get its id, or delete a row
 * by its key.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import dralalio.launcher.savesystem.sql.widget.WidgetEntity

@Dao
interface WidgetDao {
    @get:Query("SELECT * FROM Widget")
    val all: List<WidgetEntity>

    /** Returns the new row id. */
    @Insert
    fun insert(widget: WidgetEntity): Long

    @Delete
    fun delete(widget: WidgetEntity)
}
