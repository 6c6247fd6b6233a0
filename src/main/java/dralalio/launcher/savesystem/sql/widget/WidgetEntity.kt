package dralalio.launcher.savesystem.sql.widget

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A widget placed by the user, as a row of the Widget table.
 */
@Entity(tableName = "Widget")
class WidgetEntity(
        @PrimaryKey(autoGenerate = true) var id: Int,
        @ColumnInfo(name = "package_name") var packageName: String,
        @ColumnInfo(name = "class_name") var className: String,
        /** The user's serial number. */
        var user: Long,
        @ColumnInfo(name = "time_stamp") var timeStamp: Long,
        @ColumnInfo(name = "widget_id") var widgetId: Int,
        var label: String,
        @ColumnInfo(name = "normalized_label") var normalizedLabel: String,
        var width: Int,
        var height: Int,
        var alignment: Int,
        var flags: Int
)
