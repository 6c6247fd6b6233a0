/*
 * Implements OcDao over a RoomDatabase. Inserts go through one prepared INSERT OR REPLACE adapter
 * inside a transaction. Range reads bind both bounds, walk the cursor in date order and rebuild
 * each OcEntity. The entity's UsageRecord is stored flat, as the item_id and item_type columns.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import dralalio.launcher.savesystem.sql.UsageRecord;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class OcDao_Impl implements OcDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OcEntity> __insertionAdapterOfOcEntity;

  public OcDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOcEntity = new EntityInsertionAdapter<OcEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices 1 to 4 used below.
        return "INSERT OR REPLACE INTO `Oc` (`date`,`flags`,`item_id`,`item_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OcEntity value) {
        stmt.bindLong(1, value.getDate());
        stmt.bindLong(2, value.getFlags());
        final UsageRecord _tmpInfoID = value.getInfoID();
        // A row with no UsageRecord stores NULL in both item columns.
        if(_tmpInfoID != null) {
          stmt.bindLong(3, _tmpInfoID.getId());
          stmt.bindLong(4, _tmpInfoID.getType());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
        }
      }
    };
  }

  @Override
  public void insert(final OcEntity entity) {
    // Refuses to run while a suspending transaction is open on this thread.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOcEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OcEntity> getInRange(final long from, final long to) {
    final String _sql = "SELECT * FROM Oc WHERE date >= ? AND date <= ? ORDER BY date";
    // 2 is the number of ? placeholders bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, from);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    // Passes no cancellation signal, so the query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "item_type");
      // Sized from the cursor's row count so the list does not grow while reading.
      final List<OcEntity> _result = new ArrayList<OcEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Every row gets a UsageRecord built from its item_id and item_type columns.
        final UsageRecord _tmpInfoID = new UsageRecord(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfType));
        // The constructor order is date, record, flags, which differs from the column order.
        final OcEntity _item = new OcEntity(_cursor.getLong(_cursorIndexOfDate), _tmpInfoID, _cursor.getLong(_cursorIndexOfFlags));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
