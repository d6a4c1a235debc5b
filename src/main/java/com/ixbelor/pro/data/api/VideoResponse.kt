/*
 * Serializable API response holding a kind, an etag and video items.
 */
package com.ixbelor.pro.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VideoResponse(
    val kind: String,
    val etag: String,
    val items: List<VideoItems>
)
