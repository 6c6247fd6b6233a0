/*
 * Implements WidgetDao on a RoomDatabase with prepared SQL. Writes go through two adapters built
 * once in the constructor: one binds all twelve columns for insert and one binds only the id for
 * delete. Each write runs inside its own transaction. getAll runs a plain SELECT, looks up each
 * column by name and builds one WidgetEntity per row.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import dralalio.launcher.savesystem.sql.widget.WidgetEntity;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class WidgetDao_Impl implements WidgetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WidgetEntity> __insertionAdapterOfWidgetEntity;

  private final EntityDeletionOrUpdateAdapter<WidgetEntity> __deletionAdapterOfWidgetEntity;

  public WidgetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetEntity = new EntityInsertionAdapter<WidgetEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any other id is
        // inserted as given. OR ABORT makes a clashing id fail the statement with an exception.
        return "INSERT OR ABORT INTO `Widget` (`id`,`package_name`,`class_name`,`user`,`time_stamp`,`widget_id`,`label`,`normalized_label`,`width`,`height`,`alignment`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetEntity value) {
        // Bind indexes are 1-based and must follow the column list of the INSERT above, with id
        // first and flags twelfth.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getPackageName());
        stmt.bindString(3, value.getClassName());
        stmt.bindLong(4, value.getUser());
        stmt.bindLong(5, value.getTimeStamp());
        stmt.bindLong(6, value.getWidgetId());
        stmt.bindString(7, value.getLabel());
        stmt.bindString(8, value.getNormalizedLabel());
        stmt.bindLong(9, value.getWidth());
        stmt.bindLong(10, value.getHeight());
        stmt.bindLong(11, value.getAlignment());
        stmt.bindLong(12, value.getFlags());
      }
    };
    this.__deletionAdapterOfWidgetEntity = new EntityDeletionOrUpdateAdapter<WidgetEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the primary key alone, so only the id of the passed entity matters.
        return "DELETE FROM `Widget` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(final WidgetEntity widget) {
    // Throws if a suspending transaction is open, because this blocking method must not run inside
    // one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the new row's id, which is the rowid SQLite assigned when the
      // entity's id was 0.
      long _result = __insertionAdapterOfWidgetEntity.insertAndReturnId(widget);
      // The transaction is marked successful only after the insert returns. If the insert throws,
      // endTransaction rolls it back and the exception propagates.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final WidgetEntity widget) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes the row whose id matches; if no row matches, nothing is deleted and no
      // error is raised.
      __deletionAdapterOfWidgetEntity.handle(widget);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WidgetEntity> getAll() {
    final String _sql = "SELECT * FROM Widget";
    // The query has no bind arguments. The statement comes from a shared pool and is released in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false takes the cursor as it is rather than a copy, and null means there is no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so their order in the table does not matter; a missing column
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
      final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(_cursor, "class_name");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "time_stamp");
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widget_id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "normalized_label");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // Presized to the row count. An empty table yields an empty list, never null.
      final List<WidgetEntity> _result = new ArrayList<WidgetEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The arguments follow WidgetEntity's constructor order, which here matches the insert's
        // column order.
        final WidgetEntity _item = new WidgetEntity(
            _cursor.getInt(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfPackageName),
            _cursor.getString(_cursorIndexOfClassName),
            _cursor.getLong(_cursorIndexOfUser),
            _cursor.getLong(_cursorIndexOfTimeStamp),
            _cursor.getInt(_cursorIndexOfWidgetId),
            _cursor.getString(_cursorIndexOfLabel),
            _cursor.getString(_cursorIndexOfNormalizedLabel),
            _cursor.getInt(_cursorIndexOfWidth),
            _cursor.getInt(_cursorIndexOfHeight),
            _cursor.getInt(_cursorIndexOfAlignment),
            _cursor.getInt(_cursorIndexOfFlags));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on any exception, so neither the cursor nor the pooled statement is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }
}
