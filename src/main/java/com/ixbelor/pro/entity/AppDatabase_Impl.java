/*
 * Room's concrete AppDatabase. It opens the SQLite file through the configured helper factory, and
 * creates the savedFile table if it is missing. It points the invalidation tracker at that table.
 * clearAllTables empties the table in a transaction off the main thread. filesDao builds one DAO
 * and hands back the same one on later calls.
 */
package com.ixbelor.pro.entity;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Room's implementation of AppDatabase, found by Room.databaseBuilder under this name: it creates
 * the savedFile table on first open and hands out one SavedFileDao_Impl.
 */
@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile so that the check in filesDao outside the lock sees a DAO that is fully built.
   */
  private volatile SavedFileDao _savedFileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 and the hash savedFile-1 are compared with what the database file holds when it is
    // opened, so any change to the entity's columns needs new values here as well.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Mirrors SavedFile: fileId is the DownloadManager id and the key; the other columns are
        // nullable, and type holds the enum name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `savedFile` (`fileId` INTEGER NOT NULL, `path` TEXT, `title` TEXT, `videoId` TEXT, `description` TEXT, `type` TEXT, PRIMARY KEY(`fileId`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `savedFile`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database and starts change tracking, so that observers of savedFile get
        // notified.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "savedFile-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only savedFile is tracked, so writes to it notify queries that read it.
    return new InvalidationTracker(this, "savedFile");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since deleting blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `savedFile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public SavedFileDao filesDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check stops two threads from building two DAOs.
    if (_savedFileDao != null) {
      return _savedFileDao;
    }
    synchronized (this) {
      if (_savedFileDao == null) {
        _savedFileDao = new SavedFileDao_Impl(this);
      }
      return _savedFileDao;
    }
  }
}
