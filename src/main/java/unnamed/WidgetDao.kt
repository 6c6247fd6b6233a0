package unnamed

import androidx.room.Dao
import androidx.room.Query
import dralalio.launcher.savesystem.sql.widget.WidgetEntity

@Dao
interface WidgetDao {
    @get:Query("SELECT * FROM Widget")
    val all: List<WidgetEntity>
}
