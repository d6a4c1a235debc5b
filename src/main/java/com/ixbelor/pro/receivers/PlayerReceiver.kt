package com.ixbelor.pro.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixbelor.pro.services.MusicPlayerService
import com.ixbelor.pro.utils.MediaController

/** Hands the player notification's controls to [MediaController]. */
class PlayerReceiver : BroadcastReceiver() {
    /**
     * Any action other than those listed is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val controller = MediaController.getInstance()
        // Read once, so every action acts on the song that is playing when the broadcast arrives.
        val song = controller.playingSongObject
        when (intent.action) {
            MusicPlayerService.NOTIFY_PLAY -> controller.playSong(song)
            MusicPlayerService.NOTIFY_PAUSE -> controller.pauseSong(song)
            // With no queue, previous starts the song again and next ends it.
            MusicPlayerService.NOTIFY_PREVIOUS -> controller.seekToProgress(song, 0f)
            MusicPlayerService.NOTIFY_NEXT, MusicPlayerService.NOTIFY_CLOSE -> controller.cleanupPlayer(true, true)
        }
    }
}
