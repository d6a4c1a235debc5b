/*
 * Declares the search and download contract. Implementations publish results through the LiveData
 * fields rather than return values, so the suspend fetches update state that observers read. The
 * interface also supplies a default getStream, which wraps stream-info extraction in a flow and
 * turns failures into notifications, logs and error reports instead of exceptions.
 */
package com.ixbelor.pro.repositories

import androidx.lifecycle.LiveData
import com.ixbelor.pro.R
import com.ixbelor.pro.ui.views.SearchItemView
import com.ixbelor.pro.utils.Events
import com.yandex.metrica.YandexMetrica
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.VideoStream
import team.androider.library.NotificationCenter
import timber.log.Timber

interface SearchRepository {

	val searchResult: LiveData<List<SearchItemView>>
	val suggestionResult: LiveData<List<String>>
	val searchError: LiveData<Boolean>
	val videoOptionals: LiveData<Triple<String, Array<String>, Collection<VideoStream>>>

	suspend fun fetchTrendList()

	suspend fun search(query: String)

	suspend fun fetchVideoOptionals(videoId: String)

	suspend fun fetchSuggestionList(query: String)

	fun downloadMusic(videoId: String)

	fun downloadVideo(videoId: String, videoStream: VideoStream)

	/**
	 * The flow is cold, so extraction runs again on each collection and emits at most one
	 * StreamInfo. Because catch neither rethrows nor emits, a failed extraction completes the flow
	 * with no value, and collectors must allow for getting nothing.
	 */
	fun getStream(videoId: String): Flow<StreamInfo> =
		flow {
			val stream = StreamInfo.getInfo(
				NewPipe.getService(0),
				"https://www.youtube.com/watch?v=$videoId"
			)
			emit(stream)
		}.catch {
			when (it) {
				is ContentNotAvailableException -> {
					Timber.e(it)
					NotificationCenter.post(
						Events.streamingExtractionError,
						R.string.extraction_error
					)
				}
				is SocketTimeoutException -> {
					Timber.e(it)
					NotificationCenter.post(
						Events.timeoutError,
						R.string.timeout_error
					)
				}
				else -> {
					Timber.e(it)
					YandexMetrica.reportError("getStream::flow::error", it)
				}
			}
		}

	fun clearResults()
}
