/*
 * Implements the SavedFile data-access interface on a Room database. Each write runs inside a
 * transaction opened on __db. Each read runs a SQL query, walks the cursor and rebuilds SavedFile
 * objects column by column. The type column is stored as a String, so values written or used as
 * query parameters pass through SavedFileConverter.fromType, and each value read passes back
 * through toType. The statement holders built in the constructor are reused across calls, while
 * each SELECT method acquires and releases its own pooled RoomSQLiteQuery.
 */
package com.ixbelor.pro.entity;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SavedFileDao_Impl implements SavedFileDao {
  /**
   * Database that every statement and query here runs against; it also supplies the begin, success
   * and end calls that wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * Binds all six columns, fileId included, so an insert keeps the object's own id; INSERT OR
   * ABORT makes a duplicate fileId fail the statement, and through the surrounding transaction the
   * whole insertAll call.
   */
  private final EntityInsertionAdapter<SavedFile> __insertionAdapterOfSavedFile;

  /**
   * One converter instance serves the insert adapter and all three queries, mapping SavedFileType
   * to and from the String kept in the type column.
   */
  private final SavedFileConverter __savedFileConverter = new SavedFileConverter();

  /**
   * Deletes match on fileId alone, so the other fields of the SavedFile passed in play no part in
   * which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter<SavedFile> __deletionAdapterOfSavedFile;

  /**
   * Reusable statement for deleteById; acquire hands it out and release returns it, so each
   * acquire needs a matching release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public SavedFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSavedFile = new EntityInsertionAdapter<SavedFile>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order must match the bind indexes below: 1 fileId, 2 path, 3 title, 4
        // videoId, 5 description, 6 type.
        return "INSERT OR ABORT INTO `savedFile` (`fileId`,`path`,`title`,`videoId`,`description`,`type`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SavedFile value) {
        // fileId is a primitive long and is bound directly; each String field below is checked
        // first and bound as SQL NULL, because bindString does not accept null.
        stmt.bindLong(1, value.getFileId());
        if (value.getFilePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilePath());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getVideoId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getVideoId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // The enum is converted before binding; a null result from the converter is stored as a
        // NULL type column.
        final String _tmp = __savedFileConverter.fromType(value.getType());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
    this.__deletionAdapterOfSavedFile = new EntityDeletionOrUpdateAdapter<SavedFile>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `savedFile` WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SavedFile value) {
        stmt.bindLong(1, value.getFileId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM savedFile WHERE fileId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final SavedFile... files) {
    __db.assertNotSuspendingTransaction();
    // All files in the varargs array go in one transaction, so if any insert throws, none of them
    // are kept; an empty array commits nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSavedFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFile(final SavedFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the file's fileId and runs the DELETE; an id with no matching row deletes
      // nothing and does not throw.
      __deletionAdapterOfSavedFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The id is bound before the transaction starts; the finally block both ends the transaction
    // and releases the statement so the next acquire can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<SavedFile> getFiles() {
    // Loads every row with no ORDER BY, so the list follows whatever order SQLite returns.
    final String _sql = "SELECT * FROM savedFile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws
      // instead of yielding -1.
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<SavedFile> _result = new ArrayList<SavedFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SavedFile _item;
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpVideoId;
        _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final SavedFileType _tmpType_1;
        // A NULL type column reaches toType as null.
        _tmpType_1 = __savedFileConverter.toType(_tmpType);
        _item = new SavedFile(_tmpFileId,_tmpFilePath,_tmpTitle,_tmpVideoId,_tmpDescription,_tmpType_1);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are both released whether the loop finishes or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SavedFile> getFilesByType(final SavedFileType type) {
    final String _sql = "SELECT * FROM savedFile WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Uses the same fromType as the insert, so the compared String matches what was stored; if the
    // type converts to null, the bound NULL makes type = ? match no row and an empty list is
    // returned.
    final String _tmp = __savedFileConverter.fromType(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<SavedFile> _result = new ArrayList<SavedFile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SavedFile _item;
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpVideoId;
        _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final SavedFileType _tmpType_1;
        _tmpType_1 = __savedFileConverter.toType(_tmpType);
        _item = new SavedFile(_tmpFileId,_tmpFilePath,_tmpTitle,_tmpVideoId,_tmpDescription,_tmpType_1);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SavedFile getFileById(final long id) {
    // fileId is matched exactly; only the first row is read, and null is returned when none
    // exists, so callers must check for null.
    final String _sql = "SELECT * FROM savedFile WHERE fileId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "fileId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final SavedFile _result;
      if(_cursor.moveToFirst()) {
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpVideoId;
        _tmpVideoId = _cursor.getString(_cursorIndexOfVideoId);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final SavedFileType _tmpType_1;
        _tmpType_1 = __savedFileConverter.toType(_tmpType);
        _result = new SavedFile(_tmpFileId,_tmpFilePath,_tmpTitle,_tmpVideoId,_tmpDescription,_tmpType_1);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
