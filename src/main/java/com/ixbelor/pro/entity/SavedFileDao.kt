/*
 * Room queries on savedFile: insert rows, delete them by row or by id, list all rows or those of
 * one type, and read one row by id. Every method here is blocking and not suspending.
 */
package com.ixbelor.pro.entity

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SavedFileDao {
    /**
     * Uses Room's default ABORT conflict strategy, so inserting a fileId that already exists
     * throws.
     */
    @Insert
    fun insertAll(vararg files: SavedFile)

    /**
     * Matches by primary key only; a row that is missing deletes nothing.
     */
    @Delete
    fun deleteFile(file: SavedFile)

    @Query("DELETE FROM savedFile WHERE fileId = :id")
    fun deleteById(id: Long)

    @Query("SELECT * FROM savedFile")
    fun getFiles(): List<SavedFile>

    /**
     * type is bound through SavedFileConverter as its name, for example "MUSIC".
     */
    @Query("SELECT * FROM savedFile WHERE type = :type")
    fun getFilesByType(type: SavedFileType): List<SavedFile>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM savedFile WHERE fileId = :id")
    fun getFileById(id: Long): SavedFile?
}
