/*
 * Implements PostDao by running one SELECT with no arguments and turning each row into a
 * PostEntity, newest first. Column indexes are looked up by name once before the loop. The values
 * are passed in the entity's constructor order. Only img_url and content are checked for NULL, so
 * they come back as null rather than read directly.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import dralalio.launcher.savesystem.sql.stream.PostEntity;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class PostDao_Impl implements PostDao {
  private final RoomDatabase __db;

  public PostDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<PostEntity> getAll() {
    final String _sql = "SELECT * FROM Post ORDER BY timestamp DESC";
    // 0 means the query has no placeholders to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Refuses to run while a suspending transaction is open on this thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if the table lacks a column, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfImgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "img_url");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      // Sized from the cursor's row count.
      final List<PostEntity> _result = new ArrayList<PostEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PostEntity _item = new PostEntity(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getString(_cursorIndexOfTitle),
            _cursor.getString(_cursorIndexOfType),
            _cursor.getLong(_cursorIndexOfTimestamp),
            _cursor.isNull(_cursorIndexOfImgUrl) ? null : _cursor.getString(_cursorIndexOfImgUrl),
            _cursor.isNull(_cursorIndexOfContent) ? null : _cursor.getString(_cursorIndexOfContent),
            _cursor.getInt(_cursorIndexOfFlags));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when building an entity
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
