/*
 * Integer event ids posted through NotificationCenter. Senders and observers must use the same
 * constant.
 */
package com.ixbelor.pro.utils

/** The ids of the events posted through NotificationCenter. */
object Events {
    /**
     * Every id is distinct; a new event needs a number that is not already in use.
     */
    val checkPermission = 1
    val streamingExtractionError = 2
    val timeoutError = 3
    val packageNameNotFoundException = 4
    val updateSnackBar = 5
    val queueNewDownload = 6
    val songPlayingDidSeek = 7
    val songPlayingStateChanged = 8
    val playerDidStartPlaying = 9
    val fileLoaded = 10
    val songPlayingDidStarted = 11
    val songPlayingProgressDidChanged = 12
    val songPlayingDidReset = 13
}
