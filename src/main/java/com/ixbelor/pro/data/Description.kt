package com.ixbelor.pro.data

import kotlinx.serialization.Serializable

/** The description JSON that the parts of a muxed download carry. */
@Serializable
data class Description(
    val videoId: String? = null,
    val publisherName: String? = null
)
