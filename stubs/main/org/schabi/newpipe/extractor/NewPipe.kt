// Stand-in for the NewPipe extractor, which no registry serves: see stream/StreamInfo.kt.
package org.schabi.newpipe.extractor

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

object NewPipe {
    /**
     * Any id gives a service here; NewPipe's own getService throws ExtractionException for an
     * unknown id.
     */
    fun getService(serviceId: Int) = StreamingService(serviceId)
}

class StreamingService(val serviceId: Int) {
    val suggestionExtractor = SuggestionExtractor()
}

/** The site's search suggestions: `GET /complete/search?q=<query>` answers a JSON array of strings. */
class SuggestionExtractor {
    fun suggestionList(query: String): List<String> {
        val json = JSONArray(Site.read("/complete/search?q=" + URLEncoder.encode(query, "UTF-8")))
        return (0 until json.length()).map { json.getString(it) }
    }
}

class MediaFormat(val mimeType: String)

/**
 * The video site named by the system property "video.site" (scheme and host; this machine by
 * default). A 404 answer is content the site does not have; an answer slower than 5 s times out.
 */
internal object Site {
    private const val TIMEOUT_MS = 5000

    fun read(pathAndQuery: String): String {
        val site = URL(System.getProperty("video.site", "http://127.0.0.1:8080"))
        val connection = URL(site, pathAndQuery).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw ContentNotAvailableException("$pathAndQuery is not available")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}

internal fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
