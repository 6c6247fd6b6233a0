package unnamed;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import dralalio.launcher.savesystem.sql.widget.WidgetEntity;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.List;

public final class WidgetDao_Impl implements WidgetDao {
  private final RoomDatabase __db;

  public WidgetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<WidgetEntity> getAll() {
    final String _sql = "SELECT * FROM Widget";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<WidgetEntity> _result = new ArrayList<WidgetEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
      _cursor.close();
      _statement.release();
    }
  }
}
