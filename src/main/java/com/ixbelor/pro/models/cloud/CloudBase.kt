package com.ixbelor.pro.models.cloud

import kotlinx.serialization.Serializable

/** The "data" of a push message: an action and its arguments. */
@Serializable
data class CloudBase(
    val action: String? = null,
    val args: Map<String, String>? = null
)
