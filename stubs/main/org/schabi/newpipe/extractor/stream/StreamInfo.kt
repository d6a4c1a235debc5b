// Stand-in for the NewPipe extractor, which no registry serves. It fetches the watch URL from the
// video site named by the system property "video.site" (scheme and host; this machine by default)
// and reads the answer, a JSON document:
// {"name": "...", "uploaderName": "...",
//  "audioStreams": [{"url": "...", "mimeType": "audio/mp4"}],
//  "videoStreams": [{"url": "...", "mimeType": "video/mp4", "resolution": "360p"}]}
// A 404 answer is content the site does not have; an answer slower than 5 s times out.
package org.schabi.newpipe.extractor.stream

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

class AudioStream(val url: String, val format: MediaFormat)

class VideoStream(val url: String, val format: MediaFormat, val resolution: String)

class StreamInfo(
    val name: String,
    val uploaderName: String,
    val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>
) {
    companion object {
        private const val TIMEOUT_MS = 5000

        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val site = URL(System.getProperty("video.site", "http://127.0.0.1:8080"))
            val connection = URL(site, URL(url).file).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw ContentNotAvailableException("$url is not available on service ${service.serviceId}")
                }
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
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
            } finally {
                connection.disconnect()
            }
        }

        private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    }
}
