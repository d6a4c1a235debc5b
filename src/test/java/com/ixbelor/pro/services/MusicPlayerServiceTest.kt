/*
 * Plays a song file copied from test resources through the controller from
 * MediaController.getInstance(), then checks the foreground media notification, its actions and
 * the playback state MusicPlayerService keeps. Glide and the player work on their own threads, so
 * the local eventually advances Robolectric's main-looper clock and sleeps for real between reads.
 * Private fields of the service and of MediaSession are read by reflection to see the playback
 * state and whether the session released its callback.
 */
package com.ixbelor.pro.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.data.SongItem
import com.ixbelor.pro.receivers.PlayerReceiver
import com.ixbelor.pro.ui.activities.MainActivity
import com.ixbelor.pro.utils.MediaController
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MusicPlayerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * The same instance is used across tests, so tearDown calls cleanupPlayer on it after each
     * one.
     */
    private val controller = MediaController.getInstance()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() {
        controller.cleanupPlayer(true, true)
        stopKoin()
    }

    /**
     * Copies a resource stream into the cache dir and returns the path; use closes both streams,
     * and a file with the same name is overwritten.
     */
    private fun copy(name: String, input: java.io.InputStream) =
        File(app.cacheDir, name).apply { input.use { from -> outputStream().use { from.copyTo(it) } } }.path

    /** Waits for Glide's and the player's threads, moving Robolectric's clock [step] ms at a time. */
    private fun <T> eventually(step: Long = 1, read: () -> T?): T {
        // Up to 300 tries; with a step of 50 that moves the clock by at most 15 seconds, plus 10
        // ms of real sleep per try for the other threads.
        repeat(300) {
            read()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
        }
        throw AssertionError("Nothing came")
    }

    /**
     * The song's file is a fresh copy of the test audio, and the thumbnail is passed on as given,
     * a file path or null.
     */
    private fun song(thumbnail: String?) =
        SongItem(1, "v1", "Song", "Band", copy("song.m4a", javaClass.getResourceAsStream("/media/audio.m4a")!!), null, thumbnail, 1)

    /**
     * Resource ids of the notification's action icons, in action order.
     */
    private fun icons(notification: Notification) = notification.actions.map { it.getIcon().resId }

    @Test
    fun playingSongGetsAMediaNotificationWithItsControls() {
        // The thumbnail is an app drawable copied to a file, so there is a picture to load.
        controller.playSong(song(copy("thumb.png", app.resources.openRawResource(R.drawable.book))))
        eventually(step = 50) { controller.isPlaying.takeIf { it } }
        // Robolectric only records the intent playSong used to start MusicPlayerService; that
        // intent is taken here and replayed into a service built and started by Robolectric.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == MusicPlayerService::class.java.name }
        val service = Robolectric.buildService(MusicPlayerService::class.java, started).create().startCommand(0, 1).get()

        // Polls for the foreground notification, which may appear only after the other threads
        // have run.
        val playing = eventually { shadowOf(service).lastForegroundNotification }
        assertEquals("Song", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Band", playing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(playing.contentIntent).savedIntent.component?.className)
        // While playing, the notification carries the ongoing flag.
        assertEquals(Notification.FLAG_ONGOING_EVENT, playing.flags and Notification.FLAG_ONGOING_EVENT)
        assertEquals(
            listOf(R.drawable.ic_skip_previous_white_24dp, R.drawable.ic_pause_white_24dp, R.drawable.ic_skip_next_white_24dp, R.drawable.ic_close_white_24dp),
            icons(playing)
        )
        // Builds the service's private playbackState builder on each call, so a later call sees
        // the state as it is then.
        val state = { ReflectionHelpers.getField<PlaybackState.Builder>(service, "playbackState").build().state }
        assertEquals(PlaybackState.STATE_PLAYING, state())

        PlayerReceiver().onReceive(app, Intent(MusicPlayerService.NOTIFY_PAUSE))
        // After a pause broadcast the notification is polled until it is no longer ongoing, and
        // its middle action must then show the play icon.
        val paused = eventually { shadowOf(notifications).getNotification(5)?.takeIf { it.flags and Notification.FLAG_ONGOING_EVENT == 0 } }
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icons(paused)[1])
        assertEquals(PlaybackState.STATE_PAUSED, state())

        // The package name plus .STOP_PLAYER, passed straight to onStartCommand, must leave the
        // controller with no playing song.
        service.onStartCommand(Intent(app.packageName + ".STOP_PLAYER"), 0, 2)
        assertNull(controller.playingSongObject)
    }

    @Test
    fun songWithoutAThumbnailIsShownAndDestroyReleasesTheSession() {
        controller.playSong(song(null))
        eventually(step = 50) { controller.isPlaying.takeIf { it } }
        // This service is built without the intent that playSong started.
        val service = Robolectric.buildService(MusicPlayerService::class.java).create().startCommand(0, 1)
        assertEquals("Song", eventually { shadowOf(service.get()).lastForegroundNotification }.extras.getString(Notification.EXTRA_TITLE))
        val session = ReflectionHelpers.getField<MediaSession>(service.get(), "mediaSession")
        // MediaSession's private mCallback is set while the session is live and null after
        // destroy, which shows that destroying the service released the session.
        assertNotNull(ReflectionHelpers.getField(session, "mCallback"))
        service.destroy()
        assertNull(ReflectionHelpers.getField(session, "mCallback"))
    }
}
