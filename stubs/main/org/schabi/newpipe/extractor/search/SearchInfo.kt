// Stand-in for the NewPipe extractor, which no registry serves: the video site's search results.
// `GET /results?search_query=<query>` answers
// {"items": [{"url": "...watch?v=ID", "name": "...", "thumbnailUrl": "..."}]}
package org.schabi.newpipe.extractor.search

import java.net.URLEncoder
import org.json.JSONObject
import org.schabi.newpipe.extractor.Site
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.objects
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class SearchInfo(val relatedItems: List<StreamInfoItem>) {
    companion object {
        fun getInfo(service: StreamingService, query: String): SearchInfo {
            val json = JSONObject(Site.read("/results?search_query=" + URLEncoder.encode(query, "UTF-8")))
            return SearchInfo(json.optJSONArray("items").objects().map {
                StreamInfoItem(it.getString("url"), it.getString("name"), it.getString("thumbnailUrl"))
            })
        }
    }
}
