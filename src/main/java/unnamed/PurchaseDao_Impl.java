/*
 * Implements PurchaseDao on a RoomDatabase. The constructor prepares one insertion adapter, one
 * deletion adapter and one shared UPDATE statement per column. Every write runs inside a
 * transaction that commits only when the statement finishes without throwing. All single-column
 * updates go through executeUpdate. Reads go through readRecords, which maps a cursor's rows onto
 * PurchaseRecord whatever query produced it. liveRecords wraps that same read in LiveData driven
 * by the invalidation tracker.
 */
package unnamed;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Exception;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDao_Impl implements PurchaseDao {
  private final RoomDatabase __db;

  /**
   * Used by insertAll; REPLACE makes a record whose purchase_token is already stored overwrite
   * that row.
   */
  private final EntityInsertionAdapter<PurchaseRecord> __insertionAdapterOfPurchaseRecord;

  /**
   * Used by deleteAll; it binds only purchase_token.
   */
  private final EntityDeletionOrUpdateAdapter<PurchaseRecord> __deletionAdapterOfPurchaseRecord;

  /**
   * Each SharedSQLiteStatement compiles its query once and lends it out through acquire; every
   * acquire must be followed by release so the statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSku;

  private final SharedSQLiteStatement __preparedStmtOfUpdateOrderId;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePurchaseTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFlags;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVerificationData;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPurchaseRecord = new EntityInsertionAdapter<PurchaseRecord>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indices 1 to 6 in bind below.
        return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseRecord value) {
        stmt.bindString(1, value.getPurchaseToken());
        stmt.bindString(2, value.getSku());
        stmt.bindLong(3, value.getPurchaseTime());
        stmt.bindString(4, value.getOrderId());
        // jwt is the only nullable column, and bindString does not accept null, so NULL is bound
        // explicitly.
        if (value.getToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getToken());
        }
        stmt.bindLong(6, value.getFlags());
      }
    };
    this.__deletionAdapterOfPurchaseRecord = new EntityDeletionOrUpdateAdapter<PurchaseRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Purchase` WHERE `purchase_token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PurchaseRecord value) {
        stmt.bindString(1, value.getPurchaseToken());
      }
    };
    this.__preparedStmtOfUpdateSku = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Purchase SET sku = ? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOrderId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Purchase SET order_id = ? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePurchaseTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Purchase SET purchase_time = ? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Purchase SET flags = ? WHERE purchase_token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVerificationData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Purchase SET jwt = ? WHERE purchase_token = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<PurchaseRecord> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction: if any row fails, none of them is kept.
      __insertionAdapterOfPurchaseRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<PurchaseRecord> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per record; a record whose token is not stored deletes
      // nothing.
      __deletionAdapterOfPurchaseRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs one prepared "UPDATE Purchase SET x = ? WHERE purchase_token = ?" with the value bound
   * first (null binds NULL) and the token second.
   */
  private void executeUpdate(final SharedSQLiteStatement statement, final Object value, final String purchaseToken) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; the finally block hands it back.
    final SupportSQLiteStatement _stmt = statement.acquire();
    int _argIndex = 1;
    // Dispatches on the boxed value. A String binds as text, and any other Number binds as its
    // long value; for example, flags 5 arrives as an Integer and binds as 5L.
    if (value == null) {
      _stmt.bindNull(_argIndex);
    } else if (value instanceof String) {
      _stmt.bindString(_argIndex, (String) value);
    } else {
      _stmt.bindLong(_argIndex, ((Number) value).longValue());
    }
    _argIndex = 2;
    // The token is always the second placeholder, matching the WHERE clause of every prepared
    // UPDATE.
    _stmt.bindString(_argIndex, purchaseToken);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so an unknown token passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement returns to the pool even when the update
      // throws.
      statement.release(_stmt);
    }
  }

  @Override
  public void updateSku(final String purchaseToken, final String sku) {
    // Arguments are reordered here: value first, token second, unlike the DAO signature.
    executeUpdate(__preparedStmtOfUpdateSku, sku, purchaseToken);
  }

  @Override
  public void updateOrderId(final String purchaseToken, final String orderId) {
    executeUpdate(__preparedStmtOfUpdateOrderId, orderId, purchaseToken);
  }

  @Override
  public void updatePurchaseTime(final String purchaseToken, final long purchaseTime) {
    // The long is boxed to Long and bound through the Number branch.
    executeUpdate(__preparedStmtOfUpdatePurchaseTime, purchaseTime, purchaseToken);
  }

  @Override
  public void updateFlags(final String purchaseToken, final int flags) {
    // The int is boxed to Integer and widened to long by executeUpdate.
    executeUpdate(__preparedStmtOfUpdateFlags, flags, purchaseToken);
  }

  @Override
  public void updateVerificationData(final String purchaseToken, final String token) {
    // A null token takes the bindNull branch, clearing jwt.
    executeUpdate(__preparedStmtOfUpdateVerificationData, token, purchaseToken);
  }

  @Override
  public List<PurchaseRecord> getAll() {
    final String _sql = "SELECT * FROM Purchase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sharing readRecords with liveRecords keeps one and the same mapping of columns to fields.
      return readRecords(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PurchaseRecord>> liveRecords() {
    final String _sql = "SELECT * FROM Purchase";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker reruns call after writes to the Purchase table; false means the read is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Purchase"}, false, new Callable<List<PurchaseRecord>>() {
      @Override
      public List<PurchaseRecord> call() throws Exception {
        // Every rerun uses the same bound statement, so it is not released after each call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readRecords(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to the pool only when the garbage collector finalizes this
        // callable.
        _statement.release();
      }
    });
  }

  @Override
  public String getVerificationData(final String purchaseToken) {
    final String _sql = "SELECT jwt FROM Purchase WHERE purchase_token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, purchaseToken);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // A missing row and a NULL jwt both give null, so callers cannot tell them apart.
      if(_cursor.moveToFirst()) {
        // Index 0 is jwt, the only selected column.
        _result = _cursor.isNull(0) ? null : _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Column indexes are looked up by name, so any SELECT * over Purchase maps correctly whatever
   * the column order; a missing column throws.
   */
  private static List<PurchaseRecord> readRecords(final Cursor _cursor) {
    final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
    final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
    final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
    final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
    final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
    final List<PurchaseRecord> _result = new ArrayList<PurchaseRecord>(_cursor.getCount());
    // Only jwt is checked for NULL; the other fields are read directly.
    while(_cursor.moveToNext()) {
      final PurchaseRecord _item = new PurchaseRecord(
          _cursor.getString(_cursorIndexOfPurchaseToken),
          _cursor.getString(_cursorIndexOfSku),
          _cursor.getLong(_cursorIndexOfPurchaseTime),
          _cursor.getString(_cursorIndexOfOrderId),
          _cursor.isNull(_cursorIndexOfToken) ? null : _cursor.getString(_cursorIndexOfToken),
          _cursor.getInt(_cursorIndexOfFlags));
      _result.add(_item);
    }
    return _result;
  }
}
