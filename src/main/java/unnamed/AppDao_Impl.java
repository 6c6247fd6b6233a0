/*
 * Implements AppDao on a RoomDatabase, turning each abstract member's SQL into a statement adapter
 * or an inline query. Each write runs in its own transaction, marked successful only after the
 * statement returns, so a statement that throws is rolled back. Reads take a pooled
 * RoomSQLiteQuery and map each cursor row to an AppEntity by column name. They always close the
 * cursor and release the query in finally. Insert and update share bindEntity, whose seventeen
 * positions must stay in step with both column lists.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import dralalio.launcher.savesystem.sql.app.AppEntity;
import java.lang.Integer;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class AppDao_Impl extends AppDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppEntity> __insertionAdapterOfAppEntity;

  private final EntityDeletionOrUpdateAdapter<AppEntity> __deletionAdapterOfAppEntity;

  private final EntityDeletionOrUpdateAdapter<AppEntity> __updateAdapterOfAppEntity;

  /**
   * A compiled statement built once and reused by setUsage through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUsage;

  public AppDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppEntity = new EntityInsertionAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL instead of 0. OR ABORT makes a constraint clash
        // throw, which leaves insert's transaction unmarked so it rolls back.
        return "INSERT OR ABORT INTO `App` (`icon`,`label`,`normalized_label`,`id`,`package_name`,`class_name`,`user`,`flags`,`icon_color`,`version_code`,`install_date`,`added_to_db_date`,`last_updated_date`,`usage`,`rank`,`store_cat`,`categories`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        // Positions 1 to 17 follow the column list above, one for one.
        bindEntity(stmt, value);
      }
    };
    this.__deletionAdapterOfAppEntity = new EntityDeletionOrUpdateAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `App` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        // Deletion matches on id alone; the other fields of the entity are not bound.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfAppEntity = new EntityDeletionOrUpdateAdapter<AppEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list uses the same seventeen positions as the insert, and the WHERE id takes
        // position 18. The id column is rewritten with its own value.
        return "UPDATE OR ABORT `App` SET `icon` = ?,`label` = ?,`normalized_label` = ?,`id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`flags` = ?,`icon_color` = ?,`version_code` = ?,`install_date` = ?,`added_to_db_date` = ?,`last_updated_date` = ?,`usage` = ?,`rank` = ?,`store_cat` = ?,`categories` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppEntity value) {
        bindEntity(stmt, value);
        // Binds the same id into the WHERE clause, so the row is found by the entity's current id;
        // an id with no row updates nothing.
        stmt.bindLong(18, value.getId());
      }
    };
    this.__preparedStmtOfSetUsage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter order is usage, then id: the reverse of setUsage's arguments, which the binds
        // below follow.
        final String _query = "UPDATE App SET usage = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Each position matches the column's place in both statements; e.g. position 11 is install_date,
   * read from getInstallTime.
   */
  private static void bindEntity(SupportSQLiteStatement stmt, AppEntity value) {
    stmt.bindBlob(1, value.getIcon());
    stmt.bindString(2, value.getLabel());
    stmt.bindString(3, value.getNormalizedLabel());
    // Bound as is. The insert wraps this position in nullif; the update does not.
    stmt.bindLong(4, value.getId());
    stmt.bindString(5, value.getPackageName());
    stmt.bindString(6, value.getClassName());
    stmt.bindLong(7, value.getUser());
    stmt.bindLong(8, value.getFlags());
    stmt.bindLong(9, value.getIconColor());
    stmt.bindLong(10, value.getVersionCode());
    stmt.bindLong(11, value.getInstallTime());
    stmt.bindLong(12, value.getAddedToDbDate());
    stmt.bindLong(13, value.getLastUpdatedDate());
    stmt.bindLong(14, value.getUsage());
    stmt.bindLong(15, value.getRank());
    stmt.bindLong(16, value.getStoreCat());
    stmt.bindLong(17, value.getCategories());
  }

  @Override
  public long insert(final AppEntity app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned to the new row.
      long _result = __insertionAdapterOfAppEntity.insertAndReturnId(app);
      // Marking success before endTransaction is what commits. If insertAndReturnId throws, this
      // line is skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppEntity app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is discarded here.
      __deletionAdapterOfAppEntity.handle(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AppEntity app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppEntity.handle(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUsage(final UpdateUsageRankingTask.AppUsage[] usage) {
    // Wraps the loop in AppDao.updateUsage. Each setUsage begins a nested transaction inside this
    // one, so an exception from any of them escapes before success is marked and the batch rolls
    // back.
    __db.beginTransaction();
    try {
      super.updateUsage(usage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setUsage(final int id, final int usage) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement. It is released in finally after the transaction ends,
    // so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUsage.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, usage);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Changes zero rows when no app has this id; that count is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetUsage.release(_stmt);
    }
  }

  @Override
  public AppEntity findApp(final int id) {
    final String _sql = "SELECT * FROM App WHERE id = ?";
    // Takes a pooled query object sized for one argument; release in finally gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final AppEntity _result;
      // Only the first row is mapped; no row gives null.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_AppEntity(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getMaxIndex() {
    final String _sql = "SELECT MAX(id) FROM App";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        // MAX over an empty table still returns one row holding NULL, and this check turns that
        // row into null.
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppEntity> getAll() {
    final String _sql = "SELECT * FROM App";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presized to the row count. An empty table gives an empty list, never null.
      final List<AppEntity> _result = new ArrayList<AppEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_AppEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Column indexes are looked up by name on every call, so the table's column order does not
   * matter; a missing column throws.
   */
  private AppEntity __entityCursorConverter_AppEntity(Cursor cursor) {
    final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
    final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(cursor, "label");
    final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(cursor, "normalized_label");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "package_name");
    final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(cursor, "class_name");
    final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(cursor, "user");
    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
    final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(cursor, "icon_color");
    final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(cursor, "version_code");
    // The install_date column feeds the installTime constructor slot.
    final int _cursorIndexOfInstallTime = CursorUtil.getColumnIndexOrThrow(cursor, "install_date");
    final int _cursorIndexOfAddedToDbDate = CursorUtil.getColumnIndexOrThrow(cursor, "added_to_db_date");
    final int _cursorIndexOfLastUpdatedDate = CursorUtil.getColumnIndexOrThrow(cursor, "last_updated_date");
    final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(cursor, "usage");
    final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(cursor, "rank");
    final int _cursorIndexOfStoreCat = CursorUtil.getColumnIndexOrThrow(cursor, "store_cat");
    final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(cursor, "categories");
    // Arguments must stay in AppEntity's constructor order; e.g. the value of column id is the
    // fourth argument.
    return new AppEntity(
        cursor.getBlob(_cursorIndexOfIcon),
        cursor.getString(_cursorIndexOfLabel),
        cursor.getString(_cursorIndexOfNormalizedLabel),
        cursor.getInt(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfPackageName),
        cursor.getString(_cursorIndexOfClassName),
        cursor.getLong(_cursorIndexOfUser),
        cursor.getInt(_cursorIndexOfFlags),
        cursor.getInt(_cursorIndexOfIconColor),
        cursor.getLong(_cursorIndexOfVersionCode),
        cursor.getLong(_cursorIndexOfInstallTime),
        cursor.getLong(_cursorIndexOfAddedToDbDate),
        cursor.getLong(_cursorIndexOfLastUpdatedDate),
        cursor.getInt(_cursorIndexOfUsage),
        cursor.getInt(_cursorIndexOfRank),
        cursor.getInt(_cursorIndexOfStoreCat),
        cursor.getInt(_cursorIndexOfCategories));
  }
}
