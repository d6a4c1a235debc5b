/*
 * Robolectric tests of the MediaController singleton playing a real m4a through ExoPlayer, from a
 * file copied into the cache or served by MockWebServer. In setUp an observer is registered for
 * six event ids; it records every post with its arguments, and posted() filters that record by id.
 * Playback runs on the player's own threads while Robolectric's main looper advances only when
 * told, so run() alternates clock steps with short real sleeps and runUntilPlaying() polls the
 * controller. The controller and NotificationCenter outlive each test, so tearDown resets the
 * controller and unregisters the observer.
 */
package com.ixbelor.pro.utils

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.SimpleExoPlayer
import com.ixbelor.pro.App
import com.ixbelor.pro.components.AudioPlayer
import com.ixbelor.pro.data.SongItem
import com.ixbelor.pro.receivers.PlayerReceiver
import com.ixbelor.pro.services.MusicPlayerService
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import team.androider.library.NotificationCenter

@RunWith(RobolectricTestRunner::class)
class MediaControllerTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * One instance shared by every test, hence the cleanup in tearDown.
     */
    private val controller = MediaController.getInstance()
    /**
     * Each entry is an event id with its arguments, in posting order.
     */
    private val events = mutableListOf<Pair<Int, List<Any?>>>()
    private val ids = with(Events) {
        listOf(fileLoaded, songPlayingDidStarted, songPlayingStateChanged, songPlayingDidSeek, songPlayingDidReset, songPlayingProgressDidChanged)
    }
    private val observer = object : NotificationCenter.Delegate {
        override fun didReceivedNotification(id: Int, vararg args: Any?) {
            events.add(id to args.toList())
        }
    }

    @Before
    fun setUp() = ids.forEach { NotificationCenter.addObserver(observer, it) }

    @After
    fun tearDown() {
        // Resets the shared controller so the next test starts with nothing loaded or playing.
        controller.cleanupPlayer(true, true)
        ids.forEach { NotificationCenter.removeObserver(observer, it) }
        stopKoin()
    }

    /**
     * Song id 1, which reappears as 1L in the seek and reset event arguments; the path defaults to
     * a fresh local copy of the test audio.
     */
    private fun song(path: String? = localFile().path, url: String? = null) = SongItem(1, "v1", "Song", "Band", path, url, null, 1)

    /**
     * Overwrites the cached copy on each call; the non-null assertion fails the test if the
     * resource is not on the classpath.
     */
    private fun localFile() = File(app.cacheDir, "song.m4a").apply {
        MediaControllerTest::class.java.getResourceAsStream("/media/audio.m4a")!!.use { input -> outputStream().use { input.copyTo(it) } }
    }

    /** Advances Robolectric's clock, giving the player's threads a moment at each step. */
    private fun run(millis: Long) = repeat((millis / 50).toInt()) {
        // run(500) makes 10 steps of 50 ms of looper time, each followed by 5 ms of real sleep;
        // integer division means run(120) makes 2 steps and anything under 50 makes none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }

    private fun runUntilPlaying() {
        // At most 100 polls of 50 ms, so about 5 s of looper time, before the test fails.
        repeat(100) { if (controller.isPlaying) return else run(50) }
        throw AssertionError("Not playing")
    }

    /**
     * Argument lists of each post of [id], in order; empty if it was never posted.
     */
    private fun posted(id: Int) = events.filter { it.first == id }.map { it.second }

    @Test
    fun playsALocalFileToItsEnd() {
        val song = song()
        assertTrue(controller.playSong(song))
        runUntilPlaying()
        assertEquals(listOf(listOf<Any?>(song)), posted(Events.fileLoaded))
        assertEquals(listOf(listOf<Any?>(song)), posted(Events.songPlayingDidStarted))
        // Drains the started services until null, and expects MusicPlayerService among them.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == MusicPlayerService::class.java.name })
        run(500)
        assertTrue(song.audioProgress > 0f)
        // Index 1 of a progress event's arguments is the progress as a Float.
        assertTrue(posted(Events.songPlayingProgressDidChanged).any { (it[1] as Float) > 0f })
        run(1000)
        // After 1.5 s more the short test audio is expected to have ended, clearing the song and
        // posting one reset with (1L, true).
        assertNull(controller.playingSongObject)
        assertEquals(listOf(listOf<Any?>(1L, true)), posted(Events.songPlayingDidReset))
    }

    @Test
    fun playsAStreamUntilStopped() {
        val server = MockWebServer()
        server.setDispatcher(object : Dispatcher() {
            // Every request gets the whole audio file as its body, whatever its path.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().readFrom(javaClass.getResourceAsStream("/media/audio.m4a")!!))
        })
        server.start()
        try {
            assertTrue(controller.playSong(song(path = null, url = server.url("/song.m4a").toString())))
            runUntilPlaying()
            // takeRequest blocks until the server has recorded a request.
            assertEquals("/song.m4a", server.takeRequest().path)
            controller.stopAudio()
            assertNull(controller.playingSongObject)
            // Unlike a song that plays to its end, an explicit stop is expected to post no reset.
            assertTrue(posted(Events.songPlayingDidReset).isEmpty())
            // a local file that is gone falls back to the stream
            assertTrue(controller.playSong(song(path = "/no/such/file.m4a", url = server.url("/song.m4a").toString())))
            runUntilPlaying()
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun missingFileLoadsNothing() {
        // playSong still answers true for a missing file with no URL; nothing loads or plays.
        assertTrue(controller.playSong(song(path = "/no/such/file.m4a")))
        run(500)
        assertFalse(controller.isPlaying)
        assertTrue(posted(Events.fileLoaded).isEmpty())
    }

    @Test
    fun pausedSongResumesWithoutRestarting() {
        val song = song()
        controller.playSong(song)
        runUntilPlaying()
        // Pausing a song that is not the playing one answers false and changes nothing.
        assertFalse(controller.pauseSong(SongItem(2, "v2", null, null, null, null, null, 0)))
        assertTrue(controller.pauseSong(song))
        assertTrue(controller.isSongPaused)
        run(200)
        assertFalse(controller.isPlaying)
        assertTrue(controller.playSong(song))
        runUntilPlaying()
        // Resuming a paused song posts no second start, and the state changes counted are the
        // pause and the resume.
        assertEquals(1, posted(Events.songPlayingDidStarted).size)
        assertEquals(2, posted(Events.songPlayingStateChanged).size)
    }

    @Test
    fun seekBeforeTheDurationIsKnownWaitsForTheReadyPlayer() {
        val song = song()
        controller.playSong(song)
        // A seek made before the player is ready is posted at once as (1L, 0.5f) and expected to
        // apply once playback starts.
        assertTrue(controller.seekToProgress(song, 0.5f))
        assertEquals(listOf(listOf<Any?>(1L, 0.5f)), posted(Events.songPlayingDidSeek))
        runUntilPlaying()
        run(100)
        assertTrue(song.audioProgress >= 0.5f)
    }

    @Test
    fun focusLossDucksOrPausesAndOnlyATransientOneResumes() {
        val song = song()
        controller.playSong(song)
        runUntilPlaying()
        // Reads ExoPlayer's volume through the private fields named "player" in the controller and
        // in AudioPlayer, so renaming either field breaks this test.
        val volume = { ReflectionHelpers.getField<AudioPlayer>(controller, "player").let { ReflectionHelpers.getField<SimpleExoPlayer>(it, "player").volume } }
        // A duckable loss lowers the volume to 0.2, a transient loss pauses, and gain undoes both;
        // a permanent loss pauses with no resume on gain, while playing another song restores full
        // volume.
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, volume())
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(controller.isSongPaused)
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(controller.isSongPaused)
        assertEquals(1f, volume())
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(controller.isSongPaused)
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(controller.isSongPaused)
        controller.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        controller.playSong(SongItem(2, "v2", null, null, localFile().path, null, null, 0))
        assertEquals(1f, volume())
    }

    @Test
    fun anotherPlayerStartingPausesTheSong() {
        controller.playSong(song())
        runUntilPlaying()
        // A second AudioPlayer starting playback is expected to pause the controller's song.
        val other = AudioPlayer()
        other.play()
        other.releasePlayer()
        assertTrue(controller.isSongPaused)
    }

    @Test
    fun receiverHandsTheControlsToThePlayer() {
        val song = song()
        controller.playSong(song)
        runUntilPlaying()
        // Calls the receiver directly with each control intent; previous is expected to seek to
        // the start, posting (1L, 0f), and next to end the song.
        val receiver = PlayerReceiver()
        receiver.onReceive(app, Intent(MusicPlayerService.NOTIFY_PAUSE))
        assertTrue(controller.isSongPaused)
        receiver.onReceive(app, Intent(MusicPlayerService.NOTIFY_PLAY))
        assertFalse(controller.isSongPaused)
        receiver.onReceive(app, Intent(MusicPlayerService.NOTIFY_PREVIOUS))
        assertEquals(listOf(listOf<Any?>(1L, 0f)), posted(Events.songPlayingDidSeek))
        receiver.onReceive(app, Intent(MusicPlayerService.NOTIFY_NEXT))
        assertNull(controller.playingSongObject)
    }
}
