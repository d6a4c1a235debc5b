// Stand-in for Android's download provider under Robolectric, whose own ShadowDownloadManager
// lacks parts that the app reads (mime types, last-modified times, sizes by getInt, completed
// downloads in queries). A request is downloaded for real over HTTP to its destination on a
// worker thread, then ACTION_DOWNLOAD_COMPLETE is broadcast; tests use it with @Config(shadows).
package com.ixbelor.pro.stubs

import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

@Implements(DownloadManager::class)
class ShadowDownloadProvider {

    class Row(val id: Long, val uri: String?, val title: String?, val description: String?, val file: File) {
        @Volatile var status = DownloadManager.STATUS_PENDING
        @Volatile var totalSize = -1L
        @Volatile var downloaded = 0L
        @Volatile var mimeType: String? = null
        @Volatile var lastModified = System.currentTimeMillis()
    }

    companion object {
        private val rows = ConcurrentHashMap<Long, Row>()
        private val nextId = AtomicLong(1)
        private val worker = Executors.newSingleThreadExecutor()

        /** False as when the user has disabled the Download Manager: enqueue then answers -1. */
        @Volatile
        var enabled = true

        /** Waits until every download enqueued so far has ended. */
        fun awaitDownloads() {
            worker.submit {}.get()
        }

        @Resetter
        @JvmStatic
        fun reset() {
            rows.clear()
            enabled = true
        }

        private fun download(row: Row) {
            try {
                val connection = URL(row.uri).openConnection() as HttpURLConnection
                row.status = DownloadManager.STATUS_RUNNING
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP ${connection.responseCode}")
                row.totalSize = connection.contentLengthLong
                row.mimeType = connection.contentType
                row.file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    row.file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            row.downloaded += count
                        }
                    }
                }
                row.status = DownloadManager.STATUS_SUCCESSFUL
            } catch (e: Exception) {
                row.status = DownloadManager.STATUS_FAILED
            }
            row.lastModified = System.currentTimeMillis()
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, row.id)
            )
        }
    }

    @Implementation
    fun enqueue(request: DownloadManager.Request): Long {
        if (!enabled) return -1
        val shadow = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        val row = Row(
            nextId.getAndIncrement(),
            shadow.uri.toString(),
            shadow.title?.toString(),
            shadow.description?.toString(),
            File(shadow.destination.path!!)
        )
        rows[row.id] = row
        worker.execute { download(row) }
        return row.id
    }

    /**
     * isMediaScannerScannable and showNotification are ignored and no argument is checked, unlike
     * the platform, which posts a completion notification when showNotification is true and throws
     * IllegalArgumentException for an empty title, description, path or MIME type or a negative
     * length.
     */
    @Implementation
    fun addCompletedDownload(
        title: String?, description: String?, isMediaScannerScannable: Boolean, mimeType: String?,
        path: String, length: Long, showNotification: Boolean
    ): Long {
        val row = Row(nextId.getAndIncrement(), null, title, description, File(path))
        row.status = DownloadManager.STATUS_SUCCESSFUL
        row.mimeType = mimeType
        row.totalSize = length
        row.downloaded = length
        rows[row.id] = row
        return row.id
    }

    @Implementation
    fun remove(vararg ids: Long): Int = ids.count { id -> rows.remove(id)?.file?.delete() != null }

    @Implementation
    fun getMimeTypeForDownloadedFile(id: Long): String? =
        rows[id]?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.mimeType

    @Implementation
    fun query(query: DownloadManager.Query): Cursor {
        // Only the query's ids filter the rows; a status filter set with setFilterByStatus is
        // ignored, unlike the platform, which returns only rows in those statuses.
        val ids = ReflectionHelpers.getField<LongArray?>(query, "mIds")
        val cursor = MatrixCursor(
            arrayOf(
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE,
                DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP
            )
        )
        rows.values.sortedBy { it.id }.filter { ids == null || it.id in ids }.forEach {
            // The reason column is always 0, whereas the platform reports an error or pause reason
            // for failed or paused downloads.
            cursor.addRow(
                arrayOf<Any?>(
                    it.id, it.uri, it.title, it.description, it.status, 0, it.totalSize, it.downloaded,
                    Uri.fromFile(it.file).toString(), it.mimeType, it.lastModified
                )
            )
        }
        return cursor
    }
}
