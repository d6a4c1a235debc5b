/*
 * Tests the search repository against a MockWebServer that answers from a map of path to response,
 * which each test may extend before its call. Stream lookups are collected from flows; searches,
 * suggestions, trending videos and video options are read from LiveData after the main looper has
 * been idled. Extraction and timeout failures are seen as NotificationCenter events, collected
 * into a list. Downloads go through ShadowDownloadProvider and are checked by their saved rows
 * and, for video, by the muxed file.
 */
package com.ixbelor.pro.repositories

import android.os.Environment
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.test.core.app.ApplicationProvider
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.downloader.eventually
import com.ixbelor.pro.downloader.finishDownloads
import com.ixbelor.pro.downloader.media
import com.ixbelor.pro.downloader.savedFiles
import com.ixbelor.pro.downloader.useTestWorkManager
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.stubs.ShadowDownloadProvider
import com.ixbelor.pro.ui.views.SearchItemView
import com.ixbelor.pro.utils.Events
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import team.androider.library.NotificationCenter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadProvider::class])
class SearchRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val repository by lazy { app.components.searchRepository }
    private val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    // The video site, and the video API at the setting's address on this machine.
    private val site = MockWebServer()
    /**
     * The dispatcher answers 404 for any path not in this map; tests add entries before the call
     * that needs them.
     */
    private val answers = mutableMapOf<String, MockResponse>()
    /**
     * Each posted event as its id and first argument, in posting order.
     */
    private val posted = mutableListOf<Pair<Int, Any?>>()
    private val observer = object : NotificationCenter.Delegate {
        override fun didReceivedNotification(id: Int, vararg args: Any?) {
            posted.add(id to args.firstOrNull())
        }
    }

    @Before
    fun setUp() {
        app.useTestWorkManager()
        site.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answers[request.path] ?: MockResponse().setResponseCode(404)
        })
        // Bound to a fixed address and port rather than a random one, so the server is also found
        // where the video API setting points.
        site.start(InetAddress.getByName("127.0.0.1"), 8080)
        System.setProperty("video.site", site.url("/").toString())
        // Watch page for v1: audio lists webm then mp4, and video lists mp4 at 360p then webm at
        // 720p; only the mp4 entries point at this server.
        answers["/watch?v=v1"] = MockResponse().setBody(
            """{"name": "Song", "uploaderName": "Band",
               "audioStreams": [{"url": "http://a/webm", "mimeType": "audio/webm"}, {"url": "${site.url("/a")}", "mimeType": "audio/mp4"}],
               "videoStreams": [{"url": "${site.url("/v")}", "mimeType": "video/mp4", "resolution": "360p"},
                                {"url": "http://v/webm", "mimeType": "video/webm", "resolution": "720p"}]}"""
        )
        answers["/a"] = media("audio.m4a", "audio/mp4")
        answers["/v"] = media("video.mp4", "video/mp4")
        NotificationCenter.addObserver(observer, Events.streamingExtractionError)
        NotificationCenter.addObserver(observer, Events.timeoutError)
    }

    @After
    fun tearDown() {
        NotificationCenter.removeObserver(observer, Events.streamingExtractionError)
        NotificationCenter.removeObserver(observer, Events.timeoutError)
        // Lets any downloads a test started run to the end before the server shuts down.
        finishDownloads()
        site.shutdown()
        stopKoin()
    }

    /**
     * Idles the main looper first, so a value set with postValue from another thread has reached
     * the LiveData before it is read.
     */
    private fun <T> LiveData<T>.posted(): T? {
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    @Test
    fun streamOfAServedVideo() {
        // getStream emits exactly one item for a served video, and the streams keep the page's
        // order.
        val info = runBlocking { repository.getStream("v1").toList() }.single()
        assertEquals("Song" to "Band", info.name to info.uploaderName)
        assertEquals(listOf("audio/webm", "audio/mp4"), info.audioStreams.map { it.format.mimeType })
        assertEquals(listOf("360p", "720p"), info.videoStreams.map { it.resolution })
    }

    @Test
    fun unavailableVideoPostsTheExtractionError() {
        // An unknown id gets 404; the flow ends empty after a single extraction-error event
        // carrying the extraction_error string id.
        assertTrue(runBlocking { repository.getStream("gone").toList() }.isEmpty())
        assertEquals(listOf(Events.streamingExtractionError to R.string.extraction_error), posted)
    }

    @Test
    fun slowSitePostsTheTimeoutError() {
        // NO_RESPONSE keeps the connection open without answering, so the request runs into the
        // client's timeout; the flow ends empty, and only the timeout event is posted.
        answers["/watch?v=slow"] = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        assertTrue(runBlocking { repository.getStream("slow").toList() }.isEmpty())
        assertEquals(listOf(Events.timeoutError to R.string.timeout_error), posted)
    }

    @Test
    fun searchAndSuggestionsAreFoundAndCleared() {
        // The space in the query is sent as a plus sign, and the result's id is the v parameter of
        // the item's URL, here v1.
        answers["/results?search_query=live+song"] = MockResponse().setBody(
            """{"items": [{"url": "https://site/watch?v=v1", "name": "Song", "thumbnailUrl": "http://t/v1.jpg"}]}"""
        )
        answers["/complete/search?q=live"] = MockResponse().setBody("""["live song", "live set"]""")
        runBlocking {
            repository.search("live song")
            repository.fetchSuggestionList("live")
        }
        assertEquals(listOf(SearchItemView("v1", "Song", "http://t/v1.jpg")), repository.searchResult.posted())
        // searchError and suggestionResult are read without another idle, because the idle in
        // posted() above delivered their values too.
        assertEquals(false, repository.searchError.value)
        assertEquals(listOf("live song", "live set"), repository.suggestionResult.value)
        // clearResults empties both lists, and once more a single idle serves both reads.
        repository.clearResults()
        assertEquals(emptyList<String>(), repository.suggestionResult.posted())
        assertEquals(emptyList<SearchItemView>(), repository.searchResult.value)
    }

    @Test
    fun failingSearchSetsTheSearchError() {
        // A server error makes search set searchError to true, and search returns without
        // throwing.
        answers["/results?search_query=q"] = MockResponse().setResponseCode(500)
        runBlocking { repository.search("q") }
        assertEquals(true, repository.searchError.posted())
    }

    @Test
    fun trendingVideosComeFromTheVideoApi() {
        // Trending is served from the same server under the video API's path; each item becomes a
        // search result made of its id, snippet title and default thumbnail.
        answers["/youtube/v3/videos?part=snippet&chart=mostPopular"] = MockResponse().setBody(
            """{"kind": "youtube#videoListResponse", "etag": "e", "items": [
               {"kind": "youtube#video", "id": "t1", "snippet": {"title": "Top", "thumbnails": {"default": {"url": "http://t/t1.jpg"}}}}]}"""
        )
        runBlocking { repository.fetchTrendList() }
        assertEquals(listOf(SearchItemView("t1", "Top", "http://t/t1.jpg")), repository.searchResult.posted())
    }

    @Test
    fun videoOptionsAreTheMp4Streams() {
        runBlocking { repository.fetchVideoOptionals("v1") }
        // videoOptionals holds the id, the resolutions and the streams; only the mp4 stream is
        // kept, so there is one resolution and one URL.
        val (videoId, resolutions, streams) = repository.videoOptionals.posted()!!
        assertEquals("v1", videoId)
        assertArrayEquals(arrayOf("360p"), resolutions)
        assertEquals(listOf(site.url("/v").toString()), streams.map { it.url })
    }

    @Test
    fun musicDownloadSavesItsRow() {
        repository.downloadMusic("v1")
        val row = eventually { app.savedFiles().singleOrNull() }
        // The row takes its title and publisher from the watch page and gets a .m4a path in the
        // downloads folder.
        assertEquals(SavedFile(row.fileId, File(folder, "Song.m4a").path, "Song", "v1", "Band", SavedFileType.MUSIC), row)
    }

    @Test
    fun videoDownloadIsMuxedIntoOneVideoRow() {
        // The last part ends after both parts are queued for muxing, as a real download would.
        answers["/a"] = media("audio.m4a", "audio/mp4").setBodyDelay(500, TimeUnit.MILLISECONDS)
        runBlocking { repository.fetchVideoOptionals("v1") }
        // The single stream from the options is passed in; the result must be one VIDEO row named
        // after the page's title, holding two tracks.
        repository.downloadVideo("v1", repository.videoOptionals.posted()!!.third.single())
        // finishDownloads runs inside the poll because the delayed audio part may still be in
        // progress on the first pass; each pass waits for downloads and delivers broadcasts again.
        val row = eventually { finishDownloads(); app.savedFiles().singleOrNull() }
        val output = File(folder, "Song.mp4")
        assertEquals(SavedFile(row.fileId, output.path, "Song", "v1", "Band", SavedFileType.VIDEO), row)
        assertEquals(2, MovieCreator.build(output.path).tracks.size)
    }
}
