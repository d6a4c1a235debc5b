/*
 * Builds the application's shared objects once per App, and most of them only on first read.
 * Callers reach them through Context.components, so each property gives one instance that the
 * whole process shares.
 */
package com.ixbelor.pro.components

import android.content.Context
import androidx.room.Room
import com.ixbelor.pro.ads.AdsLoader
import com.ixbelor.pro.downloader.AppDownloadManager
import com.ixbelor.pro.entity.AppDatabase
import com.ixbelor.pro.repositories.SearchRepository
import com.ixbelor.pro.repositories.SearchRepositoryImpl
import com.ixbelor.pro.utils.InAppUpdate
import com.ixbelor.pro.utils.ParseFcm
import com.ixbelor.pro.utils.SharedSaver
import com.ixbelor.pro.utils.Utils
import kotlinx.serialization.json.Json

/** The application's shared parts, each made on first use. */
class Components(context: Context) {
    val utils by lazy { Utils(context) }
    val adsLoader by lazy { AdsLoader() }
    val inAppUpdate by lazy { InAppUpdate(context) }
    val sharedSaver by lazy { SharedSaver(context) }
    /**
     * Not lazy, since it is cheap. ignoreUnknownKeys lets API replies carry fields that the data
     * classes leave out.
     */
    val json = Json { ignoreUnknownKeys = true }
    val parseFcm by lazy { ParseFcm() }
    val notificationManager by lazy { NotificationManager(context) }
    val downloadManager by lazy { AppDownloadManager(context) }
    /**
     * Room finds AppDatabase_Impl and opens the file app.db; the first query opens the database,
     * so queries belong off the main thread.
     */
    val database by lazy { Room.databaseBuilder(context, AppDatabase::class.java, "app.db").build() }
    val searchRepository: SearchRepository by lazy { SearchRepositoryImpl(context) }
}
