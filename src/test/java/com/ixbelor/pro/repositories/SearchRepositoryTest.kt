package com.ixbelor.pro.repositories

import com.ixbelor.pro.R
import com.ixbelor.pro.utils.Events
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import team.androider.library.NotificationCenter

@RunWith(RobolectricTestRunner::class)
class SearchRepositoryTest {
    private val site = MockWebServer()
    private val posted = mutableListOf<Pair<Int, Any?>>()
    private val observer = object : NotificationCenter.Delegate {
        override fun didReceivedNotification(id: Int, vararg args: Any?) {
            posted.add(id to args.firstOrNull())
        }
    }

    // Only getStream, the interface's own method, is called by the app.
    private val repository = object : SearchRepository {
        override val searchResult get() = TODO()
        override val suggestionResult get() = TODO()
        override val searchError get() = TODO()
        override val videoOptionals get() = TODO()
        override suspend fun fetchTrendList() = TODO()
        override suspend fun search(query: String) = TODO()
        override suspend fun fetchVideoOptionals(videoId: String) = TODO()
        override suspend fun fetchSuggestionList(query: String) = TODO()
        override fun downloadMusic(videoId: String) = TODO()
        override fun downloadVideo(videoId: String, videoStream: org.schabi.newpipe.extractor.stream.VideoStream) = TODO()
        override fun clearResults() = TODO()
    }

    @Before
    fun setUp() {
        site.start()
        System.setProperty("video.site", site.url("/").toString())
        NotificationCenter.addObserver(observer, Events.streamingExtractionError)
        NotificationCenter.addObserver(observer, Events.timeoutError)
    }

    @After
    fun tearDown() {
        NotificationCenter.removeObserver(observer, Events.streamingExtractionError)
        NotificationCenter.removeObserver(observer, Events.timeoutError)
        site.shutdown()
        stopKoin()
    }

    @Test
    fun streamOfAServedVideo() {
        site.enqueue(
            MockResponse().setBody(
                """{"name": "Song", "uploaderName": "Band",
                   "audioStreams": [{"url": "http://a/1", "mimeType": "audio/mp4"}],
                   "videoStreams": [{"url": "http://v/1", "mimeType": "video/mp4", "resolution": "360p"}]}"""
            )
        )
        val info = runBlocking { repository.getStream("abc").toList() }.single()
        assertEquals("/watch?v=abc", site.takeRequest().path)
        assertEquals("Song" to "Band", info.name to info.uploaderName)
        assertEquals("audio/mp4", info.audioStreams.single().format.mimeType)
        assertEquals("360p", info.videoStreams.single().resolution)
    }

    @Test
    fun unavailableVideoPostsTheExtractionError() {
        site.enqueue(MockResponse().setResponseCode(404))
        assertTrue(runBlocking { repository.getStream("gone").toList() }.isEmpty())
        assertEquals(listOf(Events.streamingExtractionError to R.string.extraction_error), posted)
    }

    @Test
    fun slowSitePostsTheTimeoutError() {
        site.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertTrue(runBlocking { repository.getStream("slow").toList() }.isEmpty())
        assertEquals(listOf(Events.timeoutError to R.string.timeout_error), posted)
    }
}
