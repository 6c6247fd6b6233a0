/*
 * Implements ShortcutDao over a RoomDatabase. It holds one update adapter for whole entities and
 * one reusable statement for usage, and maps cursor rows to ShortcutEntity through one converter.
 * Every write runs in a transaction ended in finally, so an exception before
 * setTransactionSuccessful rolls it back. updateUsage opens an outer transaction around the Kotlin
 * loop, and each setUsage opens a nested one inside it; only the outer commit makes the batch
 * durable. Queries acquire pooled statements and release them in finally together with their
 * cursors.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import dralalio.launcher.nougat_shortcut.ShortcutEntity;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class ShortcutDao_Impl extends ShortcutDao {
  private final RoomDatabase __db;

  /**
   * Writes a whole entity: every column is set, and the row is chosen by the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<ShortcutEntity> __updateAdapterOfShortcutEntity;

  private final SharedSQLiteStatement __preparedStmtOfSetUsage;

  public ShortcutDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__updateAdapterOfShortcutEntity = new EntityDeletionOrUpdateAdapter<ShortcutEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure abort this statement and throw. The 23 set columns
        // plus the id in WHERE give 24 placeholders.
        return "UPDATE OR ABORT `Shortcut` SET `id` = ?,`package_name` = ?,`class_name` = ?,`user` = ?,`shortcut_id` = ?,`launch_intents` = ?,`categories` = ?,`label` = ?,`original_label` = ?,`normalized_label` = ?,`flags` = ?,`icon` = ?,`icon_color` = ?,`original_icon` = ?,`original_icon_color` = ?,`time_stamp` = ?,`type` = ?,`fallback_app_id` = ?,`app_id` = ?,`usage` = ?,`icon_res` = ?,`long_label` = ?,`rank` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShortcutEntity value) {
        // Placeholders are 1-based and follow the column order of the query above. Adding a column
        // means shifting every later index here.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getPackageName());
        // Nullable text and blob fields go through bindNullable; the rest are bound directly and
        // are expected to be non-null.
        bindNullable(stmt, 3, value.getClassName());
        stmt.bindLong(4, value.getUser());
        stmt.bindString(5, value.getShortcutId());
        stmt.bindString(6, value.getLaunchIntents());
        stmt.bindString(7, value.getCategories());
        stmt.bindString(8, value.getLabel());
        bindNullable(stmt, 9, value.getOriginalLabel());
        stmt.bindString(10, value.getNormalizedLabel());
        stmt.bindLong(11, value.getFlags());
        bindNullable(stmt, 12, value.getIcon());
        stmt.bindLong(13, value.getIconColor());
        bindNullable(stmt, 14, value.getOriginalIcon());
        stmt.bindLong(15, value.getOriginalIconColor());
        stmt.bindLong(16, value.getTimeStamp());
        stmt.bindLong(17, value.getType());
        stmt.bindLong(18, value.getFallbackAppId());
        stmt.bindLong(19, value.getAppId());
        stmt.bindLong(20, value.getUsage());
        bindNullable(stmt, 21, value.getIconRes());
        bindNullable(stmt, 22, value.getLongLabel());
        stmt.bindLong(23, value.getRank());
        // Index 24 is the WHERE id, so the updated row is the one with the entity's own id.
        stmt.bindLong(24, value.getId());
      }
    };
    // One compiled statement is reused across setUsage calls while it is not in use.
    this.__preparedStmtOfSetUsage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Shortcut SET usage = ? WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Null becomes an SQL NULL; otherwise the text is bound as a string.
   */
  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Same rule for byte arrays, bound as a blob.
   */
  private static void bindNullable(SupportSQLiteStatement stmt, int index, byte[] value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindBlob(index, value);
    }
  }

  @Override
  public void update(final ShortcutEntity shortcut) {
    // Room's guard against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the update. An id with no row updates nothing and raises
      // nothing.
      __updateAdapterOfShortcutEntity.handle(shortcut);
      // Without this call, endTransaction rolls the changes back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUsage(final List<UpdateUsageRankingTask.AppUsage> usage) {
    __db.beginTransaction();
    try {
      // Runs ShortcutDao's loop, so every setUsage call lands in the transaction opened above.
      super.updateUsage(usage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setUsage(final int id, final int usage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUsage.acquire();
    int _argIndex = 1;
    // Usage is placeholder 1 and id placeholder 2, matching "SET usage = ? WHERE id = ?".
    _stmt.bindLong(_argIndex, usage);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released even when the update throws, so the shared statement can be reused.
      __preparedStmtOfSetUsage.release(_stmt);
    }
  }

  @Override
  public ShortcutEntity findShortcut(final int id) {
    final String _sql = "SELECT * FROM Shortcut WHERE id = ?";
    // Pooled query with one argument slot, released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The false asks for the cursor as returned, without copying it first; no cancellation signal
    // is given.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ShortcutEntity _result;
      // Only the first matching row is read; no match gives null.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_ShortcutEntity(_cursor);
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
  public List<ShortcutEntity> getAll() {
    final String _sql = "SELECT * FROM Shortcut ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count. Rows arrive in id order, as the query sorts them.
      final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_ShortcutEntity(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Column indices are looked up by name on every call, so the table's column order does not
   * matter. A missing column throws.
   */
  private ShortcutEntity __entityCursorConverter_ShortcutEntity(Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "package_name");
    final int _cursorIndexOfClassName = CursorUtil.getColumnIndexOrThrow(cursor, "class_name");
    final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(cursor, "user");
    final int _cursorIndexOfShortcutId = CursorUtil.getColumnIndexOrThrow(cursor, "shortcut_id");
    final int _cursorIndexOfLaunchIntents = CursorUtil.getColumnIndexOrThrow(cursor, "launch_intents");
    final int _cursorIndexOfCategories = CursorUtil.getColumnIndexOrThrow(cursor, "categories");
    final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(cursor, "label");
    final int _cursorIndexOfOriginalLabel = CursorUtil.getColumnIndexOrThrow(cursor, "original_label");
    final int _cursorIndexOfNormalizedLabel = CursorUtil.getColumnIndexOrThrow(cursor, "normalized_label");
    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
    final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(cursor, "icon");
    final int _cursorIndexOfIconColor = CursorUtil.getColumnIndexOrThrow(cursor, "icon_color");
    final int _cursorIndexOfOriginalIcon = CursorUtil.getColumnIndexOrThrow(cursor, "original_icon");
    final int _cursorIndexOfOriginalIconColor = CursorUtil.getColumnIndexOrThrow(cursor, "original_icon_color");
    final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "time_stamp");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
    final int _cursorIndexOfFallbackAppId = CursorUtil.getColumnIndexOrThrow(cursor, "fallback_app_id");
    final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
    final int _cursorIndexOfUsage = CursorUtil.getColumnIndexOrThrow(cursor, "usage");
    final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(cursor, "icon_res");
    final int _cursorIndexOfLongLabel = CursorUtil.getColumnIndexOrThrow(cursor, "long_label");
    final int _cursorIndexOfRank = CursorUtil.getColumnIndexOrThrow(cursor, "rank");
    // Columns that may be null are read through isNull so they become null; the others are read
    // directly.
    return new ShortcutEntity(
        cursor.getInt(_cursorIndexOfId),
        cursor.getString(_cursorIndexOfPackageName),
        cursor.isNull(_cursorIndexOfClassName) ? null : cursor.getString(_cursorIndexOfClassName),
        cursor.getLong(_cursorIndexOfUser),
        cursor.getString(_cursorIndexOfShortcutId),
        cursor.getString(_cursorIndexOfLaunchIntents),
        cursor.getString(_cursorIndexOfCategories),
        cursor.getString(_cursorIndexOfLabel),
        cursor.isNull(_cursorIndexOfOriginalLabel) ? null : cursor.getString(_cursorIndexOfOriginalLabel),
        cursor.getString(_cursorIndexOfNormalizedLabel),
        cursor.getInt(_cursorIndexOfFlags),
        cursor.isNull(_cursorIndexOfIcon) ? null : cursor.getBlob(_cursorIndexOfIcon),
        cursor.getInt(_cursorIndexOfIconColor),
        cursor.isNull(_cursorIndexOfOriginalIcon) ? null : cursor.getBlob(_cursorIndexOfOriginalIcon),
        cursor.getInt(_cursorIndexOfOriginalIconColor),
        cursor.getLong(_cursorIndexOfTimeStamp),
        cursor.getInt(_cursorIndexOfType),
        cursor.getInt(_cursorIndexOfFallbackAppId),
        cursor.getInt(_cursorIndexOfAppId),
        cursor.getInt(_cursorIndexOfUsage),
        cursor.isNull(_cursorIndexOfIconRes) ? null : cursor.getString(_cursorIndexOfIconRes),
        cursor.isNull(_cursorIndexOfLongLabel) ? null : cursor.getString(_cursorIndexOfLongLabel),
        cursor.getInt(_cursorIndexOfRank));
  }
}
