// Stand-in for the NewPipe extractor, which no registry serves. It fetches the watch URL's path
// and query from the video site (see Site in NewPipe.kt) and reads the answer, a JSON document:
// {"name": "...", "uploaderName": "...",
//  "audioStreams": [{"url": "...", "mimeType": "audio/mp4"}],
//  "videoStreams": [{"url": "...", "mimeType": "video/mp4", "resolution": "360p"}]}
package org.schabi.newpipe.extractor.stream

import java.net.URL
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.Site
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.objects

class AudioStream(val url: String, val format: MediaFormat)

class VideoStream(val url: String, val format: MediaFormat, val resolution: String)

/** One video of a list, such as a search result. */
class StreamInfoItem(val url: String, val name: String, val thumbnailUrl: String)

class StreamInfo(
    val name: String,
    val uploaderName: String,
    val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>
) {
    companion object {
        /**
         * The service is ignored here; NewPipe's own getInfo extracts through the given service.
         */
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val json = JSONObject(Site.read(URL(url).file))
            return StreamInfo(
                json.getString("name"),
                json.getString("uploaderName"),
                json.optJSONArray("audioStreams").objects().map {
                    AudioStream(it.getString("url"), MediaFormat(it.getString("mimeType")))
                },
                json.optJSONArray("videoStreams").objects().map {
                    VideoStream(it.getString("url"), MediaFormat(it.getString("mimeType")), it.getString("resolution"))
                }
            )
        }
    }
}
