/*
 * Room interface for the Purchase table, whose key is purchase_token. Whole records are inserted,
 * replacing any stored row with the same token, or deleted by token. Single columns are updated by
 * token. Rows are read either once or as LiveData that reruns when the table changes.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PurchaseDao {
    @Query("SELECT * FROM Purchase")
    fun getAll(): List<PurchaseRecord>

    @Query("SELECT * FROM Purchase")
    fun liveRecords(): LiveData<List<PurchaseRecord>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(records: List<PurchaseRecord>)

    /**
     * Rows are matched on the primary key only; the records' other fields are ignored.
     */
    @Delete
    fun deleteAll(records: List<PurchaseRecord>)

    /**
     * An unknown token matches no row, so nothing changes and nothing is raised.
     */
    @Query("UPDATE Purchase SET sku = :sku WHERE purchase_token = :purchaseToken")
    fun updateSku(purchaseToken: String, sku: String)

    @Query("UPDATE Purchase SET order_id = :orderId WHERE purchase_token = :purchaseToken")
    fun updateOrderId(purchaseToken: String, orderId: String)

    @Query("UPDATE Purchase SET purchase_time = :purchaseTime WHERE purchase_token = :purchaseToken")
    fun updatePurchaseTime(purchaseToken: String, purchaseTime: Long)

    @Query("UPDATE Purchase SET flags = :flags WHERE purchase_token = :purchaseToken")
    fun updateFlags(purchaseToken: String, flags: Int)

    /**
     * Passing null clears the stored token.
     */
    @Query("UPDATE Purchase SET jwt = :token WHERE purchase_token = :purchaseToken")
    fun updateVerificationData(purchaseToken: String, token: String?)

    /**
     * Returns null both when the token has no row and when its jwt is NULL.
     */
    @Query("SELECT jwt FROM Purchase WHERE purchase_token = :purchaseToken")
    fun getVerificationData(purchaseToken: String): String?
}
