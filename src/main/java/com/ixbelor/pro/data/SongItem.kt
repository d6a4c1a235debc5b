package com.ixbelor.pro.data

/** A song to play: from a local [path], or else streamed from [mediaURL]; [duration] in seconds. */
class SongItem(
    val songId: Long,
    val videoId: String,
    val title: String?,
    val artistName: String?,
    val path: String?,
    val mediaURL: String?,
    val thumbnailURL: String?,
    val duration: Long
) {
    var audioProgress = 0f
    var audioProgressSec = 0
    var bufferedProgress = 0f

    /** Seconds; Long.MIN_VALUE + 1 while the player does not know it yet. */
    var audioPlayerDuration = Long.MIN_VALUE + 1

    /**
     * Clears only the progress fields; audioPlayerDuration keeps its value.
     */
    fun resetPlayingProgress() {
        audioProgress = 0f
        audioProgressSec = 0
        bufferedProgress = 0f
    }
}
