package com.ixbelor.pro.entity

import android.app.DownloadManager
import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A downloaded file, kept in the savedFile table under its DownloadManager id. */
@Entity(tableName = "savedFile")
data class SavedFile(
    @PrimaryKey val fileId: Long,
    @ColumnInfo(name = "path") val filePath: String?,
    val title: String?,
    val videoId: String?,
    val description: String?,
    val type: SavedFileType?
) {
    object STATUS {
        const val SUCCESSFUL = DownloadManager.STATUS_SUCCESSFUL
    }

    /** The DownloadManager row of a download, as AppDownloadManager.getDetails reads it. */
    class Details(map: Map<String, Any?>) {
        /**
         * Read through the map: a missing key throws NoSuchElementException, and a value of the
         * wrong type throws ClassCastException.
         */
        val status: Int by map
        val title: String by map
        val description: String? by map
        /**
         * A null localUri, or one without a path, gives null, and isFileExists is then false.
         */
        val localFile: java.io.File? = (map["localUri"] as String?)?.let { Uri.parse(it).path }?.let { java.io.File(it) }
        val isFileExists: Boolean
            get() = localFile?.exists() == true
    }
}
