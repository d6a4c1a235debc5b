/*
 * Wraps one DownloadManager cursor row as a File.
 */
package com.ixbelor.pro.downloader

import android.app.DownloadManager
import android.database.Cursor

/**
 * The cursor must already point at a row when constructed, because each property is read once in
 * its initializer. Later cursor moves leave the values unchanged.
 */
internal class CursorFile internal constructor(private val cursor: Cursor) : File {
    override val id: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))

    override val title: String = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))

    override val status: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

    override val reason: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

    override val totalSize: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

    override val downloadedSize: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))

    override val lastModifiedTime: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP))
}
