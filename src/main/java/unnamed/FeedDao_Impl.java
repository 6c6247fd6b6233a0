/*
 * Carries out FeedDao's queries on the Room database. A reusable insertion adapter binds each
 * FeedEntity to the INSERT OR REPLACE statement, a shared prepared statement runs the section
 * delete, and getRecords reads item ids and types into UsageRecords. Each write runs in its own
 * transaction. replaceSection opens an outer transaction around FeedDao's delete-then-insert, so
 * both steps commit or roll back together.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import dralalio.launcher.savesystem.sql.UsageRecord;
import dralalio.launcher.savesystem.sql.feed.FeedEntity;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class FeedDao_Impl extends FeedDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FeedEntity> __insertionAdapterOfFeedEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSection;

  public FeedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeedEntity = new EntityInsertionAdapter<FeedEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Feed` (`id`,`type`,`item_index`,`item_id`,`item_type`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeedEntity value) {
        // The bind order must match the placeholders of the INSERT above: id, type, item_index,
        // item_id, item_type.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getType());
        stmt.bindLong(3, value.getItemIndex());
        final UsageRecord _tmpRecord = value.getRecord();
        // A FeedEntity without a record stores null in both item columns.
        if(_tmpRecord != null) {
          stmt.bindLong(4, _tmpRecord.getId());
          stmt.bindLong(5, _tmpRecord.getType());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
        }
      }
    };
    this.__preparedStmtOfDeleteSection = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Feed WHERE id = ? AND type = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<FeedEntity> entities) {
    // This is Room's check that a blocking call isn't made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // All entities of one call are inserted in one transaction, so a failure on any of them leaves
    // none stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFeedEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void replaceSection(final int id, final int type, final List<UsageRecord> records) {
    // The inner deleteSection and insert transactions nest inside this one, so an exception in
    // either rolls back both.
    __db.beginTransaction();
    try {
      super.replaceSection(id, type, records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSection(final int id, final int type) {
    __db.assertNotSuspendingTransaction();
    // The prepared statement is shared between calls. Releasing it in the finally block hands it
    // back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSection.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSection.release(_stmt);
    }
  }

  @Override
  public List<UsageRecord> getRecords(final int id, final int type) {
    final String _sql = "SELECT item_id, item_type FROM Feed WHERE id = ? AND type = ? ORDER BY item_index";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These indexes are fixed by the SELECT's column order: item_id first, item_type second.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfType = 1;
      final List<UsageRecord> _result = new ArrayList<UsageRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UsageRecord _item = new UsageRecord(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfType));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees them even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
