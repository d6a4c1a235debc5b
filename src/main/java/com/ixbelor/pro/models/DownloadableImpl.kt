package com.ixbelor.pro.models

import android.os.Environment
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import java.io.File

/** A file to download: where it comes from, what it is and how it is saved. */
data class DownloadableImpl(
    val title: String,
    val videoId: String,
    val description: String?,
    val url: String,
    val type: SavedFileType
) {
    /** The row saved for this file once DownloadManager gave it [downloadId]. */
    fun toSavedFile(downloadId: Long) = SavedFile(
        downloadId,
        File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            title + type.extension
        ).path,
        title,
        videoId,
        description,
        type
    )
}
