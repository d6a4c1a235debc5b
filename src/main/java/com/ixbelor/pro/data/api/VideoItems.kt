package com.ixbelor.pro.data.api

import kotlinx.serialization.Serializable

/** One video of the video API's list, with only the fields the app reads. */
@Serializable
data class VideoItems(
    val id: String,
    val snippet: Snippet
) {
    @Serializable
    data class Snippet(val title: String, val thumbnails: Thumbnails)

    /**
     * Only the default thumbnail is read, and a response without it fails to decode.
     */
    @Serializable
    data class Thumbnails(val default: Thumbnail)

    @Serializable
    data class Thumbnail(val url: String)
}
