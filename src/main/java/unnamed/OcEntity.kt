/*
 * Maps the Room table Oc, one row per date, with the embedded UsageRecord's fields stored as
 * columns of that row.
 */
package unnamed

import androidx.room.Embedded
import androidx.room.Entity
import dralalio.launcher.savesystem.sql.UsageRecord

@Entity(
        tableName = "Oc",
        primaryKeys = ["date"]
)
class OcEntity(
        val date: Long,
        @Embedded val infoID: UsageRecord,
        val flags: Long
) {
    override fun toString() = "OcEntity(date=$date, infoID=$infoID, flags=$flags)"
}
