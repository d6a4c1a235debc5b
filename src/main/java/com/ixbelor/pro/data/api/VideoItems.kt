package com.ixbelor.pro.data.api

import kotlinx.serialization.Serializable

@Serializable
class VideoItems
