package dralalio.launcher.savesystem.sql.stream

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A post of the news stream, as a row of the Post table.
 */
@Entity(tableName = "Post")
class PostEntity(
        @PrimaryKey val id: Long,
        val title: String,
        val type: String,
        val timestamp: Long,
        @ColumnInfo(name = "img_url") val imgUrl: String?,
        val content: String?,
        val flags: Int
)
