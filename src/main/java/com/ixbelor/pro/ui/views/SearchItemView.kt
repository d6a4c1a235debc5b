package com.ixbelor.pro.ui.views

/** What one `item_search` row shows and its buttons need. */
data class SearchItemView(
    val videoId: String,
    val title: String,
    val thumbnailUrl: String
)
