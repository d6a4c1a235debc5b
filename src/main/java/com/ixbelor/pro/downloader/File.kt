package com.ixbelor.pro.downloader

import android.app.DownloadManager
import android.database.Cursor

interface File {
    val id: Long

    val title: String

    /**
     * Status of the download.
     */
    val status: Int?

    val isSuccessful: Boolean
        get() = status == DownloadManager.STATUS_SUCCESSFUL

    // -1 marks a cancelled download
    val isCancelled: Boolean
        get() = status == -1

    /**
     * Provides more detail on the status of the download. Its meaning depends on
     * the value of [status].
     */
    val reason: Int?

    val totalSize: Long?

    /**
     * Number of bytes downloaded so far.
     */
    val downloadedSize: Long?

    /**
     * Timestamp when the download was last modified.
     */
    val lastModifiedTime: Long?

    fun percentage(): Int = downloadedSize?.takeIf { (totalSize ?: 0) > 0 }?.let { (it / totalSize!!.toFloat() * 100).toInt() } ?: 0

    companion object {

        /**
         * Wraps the row the cursor currently points at; the caller positions the cursor first.
         */
        fun from(cursor: Cursor): File = CursorFile(cursor)
    }
}
