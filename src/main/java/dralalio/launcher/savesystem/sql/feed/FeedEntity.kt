package dralalio.launcher.savesystem.sql.feed

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import dralalio.launcher.savesystem.sql.UsageRecord

/**
 * One item of a feed section: section [id] and [type], the item's position and the item itself.
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class FeedEntity(
        val id: Int,
        val type: Int,
        @ColumnInfo(name = "item_index") val itemIndex: Int,
        @Embedded val record: UsageRecord
)
