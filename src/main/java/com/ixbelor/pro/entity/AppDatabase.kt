/*
 * Declares the Room database: one savedFile table at schema version 1, with SavedFileType stored
 * through SavedFileConverter.
 */
package com.ixbelor.pro.entity

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [SavedFile::class], version = 1, exportSchema = false)
@TypeConverters(SavedFileConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun filesDao(): SavedFileDao
}
