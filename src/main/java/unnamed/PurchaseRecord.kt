package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A store purchase as a row of the Purchase table; [token] is the backend's signed verification
 * (the jwt column), null until verified.
 */
@Entity(tableName = "Purchase")
data class PurchaseRecord(
        @PrimaryKey @ColumnInfo(name = "purchase_token") val purchaseToken: String,
        val sku: String,
        @ColumnInfo(name = "purchase_time") val purchaseTime: Long,
        @ColumnInfo(name = "order_id") val orderId: String,
        @ColumnInfo(name = "jwt") val token: String?,
        val flags: Int
)
