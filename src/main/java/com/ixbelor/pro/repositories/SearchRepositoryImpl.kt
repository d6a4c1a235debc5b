/*
 * Fetches search results, suggestions, trending lists and stream choices off the main thread, and
 * publishes each through its own LiveData. Searches and suggestions use the extractor library, and
 * trending videos come from the video API as JSON. Both search paths go through searchInto, so
 * every result or failure reaches searchResult and searchError in the same way. The download
 * methods pick streams and pass DownloadableImpl values to AppDownloadManager. For a video, the
 * audio and video parts are fetched separately, to be joined after downloading.
 */
package com.ixbelor.pro.repositories

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.autodesk.coroutineworker.CoroutineWorker
import com.ixbelor.pro.R
import com.ixbelor.pro.data.Description
import com.ixbelor.pro.data.api.VideoResponse
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.models.DownloadableImpl
import com.ixbelor.pro.ui.views.SearchItemView
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.VideoStream
import timber.log.Timber

/** The app's [SearchRepository]: the video site through the extractor, trending videos from the video API. */
class SearchRepositoryImpl(private val context: Context) : SearchRepository {

	/**
	 * The private Mutable fields are written from IO threads with postValue; observers read only
	 * the LiveData views below.
	 */
	private val searchResultData = MutableLiveData<List<SearchItemView>>()
	private val suggestionResultData = MutableLiveData<List<String>>()
	private val searchErrorData = MutableLiveData<Boolean>()
	/**
	 * Holds the videoId, the resolution labels and the matching streams. The array and the
	 * collection come from one filtered list, so index i of each refers to the same stream.
	 */
	private val videoOptionalsData = MutableLiveData<Triple<String, Array<String>, Collection<VideoStream>>>()

	override val searchResult: LiveData<List<SearchItemView>> = searchResultData
	override val suggestionResult: LiveData<List<String>> = suggestionResultData
	override val searchError: LiveData<Boolean> = searchErrorData
	override val videoOptionals: LiveData<Triple<String, Array<String>, Collection<VideoStream>>> = videoOptionalsData

	override suspend fun fetchTrendList() = searchInto {
		// The relative path resolves against the resource URL: a base ending in "/v3/" gives
		// ".../v3/videos?...", while one ending in "/v3" replaces that last segment.
		val answer = URL(URL(context.getString(R.string.video_api_url)), "videos?part=snippet&chart=mostPopular").readText()
		context.components.json.decodeFromString<VideoResponse>(answer).items.map {
			SearchItemView(it.id, it.snippet.title, it.snippet.thumbnails.default.url)
		}
	}

	override suspend fun search(query: String) = searchInto {
		SearchInfo.getInfo(NewPipe.getService(0), query).relatedItems.map {
			// The id is whatever follows "v=" in the link: "watch?v=abc123" gives "abc123",
			// "v=abc&t=5" gives "abc&t=5", and a link with no "v=" gives the whole link.
			SearchItemView(it.url.substringAfter("v="), it.name, it.thumbnailUrl)
		}
	}

	/** Posts the found items to [searchResult], or true to [searchError] when finding them fails. */
	private suspend fun searchInto(find: () -> List<SearchItemView>) = withContext(Dispatchers.IO) {
		try {
			// find runs inside the try, so a network or parse failure skips this post and leaves
			// the old results showing.
			searchResultData.postValue(find())
			// Clears any earlier error once a search succeeds.
			searchErrorData.postValue(false)
		} catch (e: Exception) {
			Timber.e(e)
			searchErrorData.postValue(true)
		}
	}

	override suspend fun fetchVideoOptionals(videoId: String) = withContext(Dispatchers.IO) {
		// Posts once for each stream info that getStream emits.
		getStream(videoId).collect { info ->
			val streams = info.videoStreams.filter { it.format.mimeType == "video/mp4" }
			// If there are no mp4 video streams, an empty array and list are still posted.
			videoOptionalsData.postValue(Triple(videoId, streams.map { it.resolution }.toTypedArray(), streams))
		}
	}

	override suspend fun fetchSuggestionList(query: String) = withContext(Dispatchers.IO) {
		// Errors are not caught here, so a failed suggestion lookup throws to the caller.
		suggestionResultData.postValue(NewPipe.getService(0).suggestionExtractor.suggestionList(query))
	}

	/**
	 * Only the first audio/mp4 stream is used; if there is none, nothing is downloaded and nothing
	 * is reported.
	 */
	override fun downloadMusic(videoId: String) = CoroutineWorker.execute {
		getStream(videoId).collect { info ->
			info.audioStreams.firstOrNull { it.format.mimeType == "audio/mp4" }?.let {
				context.components.downloadManager.download(
					DownloadableImpl(info.name, videoId, info.uploaderName, it.url, SavedFileType.MUSIC)
				)
			}
		}
	}

	/** Downloads [videoStream] and the audio as two "temp_" parts that AppDownloadManager muxes into one video. */
	override fun downloadVideo(videoId: String, videoStream: VideoStream) = CoroutineWorker.execute {
		getStream(videoId).collect { info ->
			val title = "temp_" + info.name
			// The description carries the videoId and publisher as JSON, so that the joined file
			// can be saved with them later.
			val description = context.components.json.encodeToString(Description(videoId, info.uploaderName))
			info.audioStreams.firstOrNull { it.format.mimeType == "audio/mp4" }?.let {
				val downloads = context.components.downloadManager
				// saveOnDB = false keeps both parts out of the database; only the joined video is
				// meant to be stored.
				downloads.download(DownloadableImpl(title, videoId, description, videoStream.url, SavedFileType.VIDEO), saveOnDB = false)
				downloads.download(DownloadableImpl(title, videoId, description, it.url, SavedFileType.MUSIC), saveOnDB = false)
			}
		}
	}

	/**
	 * searchError is left as it is, so an earlier error stays set.
	 */
	override fun clearResults() {
		searchResultData.postValue(emptyList())
		suggestionResultData.postValue(emptyList())
	}
}
