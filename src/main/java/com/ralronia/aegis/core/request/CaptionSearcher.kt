/*
 * Searches the cues of a caption's subtitle file for text that contains a query, without blocking
 * the caller. search checks that a caption is selected and starts a background thread. searchCues
 * then loads and parses the file once per URL, keeps the parsed list in a cache, and filters the
 * cues case-insensitively. Results and errors both go back to the listener on the main looper.
 */
package com.ralronia.aegis.core.request

import android.os.Handler
import android.os.Looper
import com.ralronia.aegis.core.localization.Logger
import com.ralronia.aegis.core.subtitle.SubtitleCueList
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class CaptionSearcher {

    /**
     * The key is the raw caption URL, so a later search of the same URL skips loading and parsing;
     * a concurrent map is used because every search runs on its own thread.
     */
    private val parsedCache = ConcurrentHashMap<String, SubtitleCueList>()
    private var tag: String = "Caption Search"

    fun search(caption: Caption?, query: String?, listener: SubtitleSearchListener) {
        if (caption == null) {
            listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
            return
        }
        // A caption whose url is null gives the listener neither a result nor an error.
        caption.url?.let { searchAsync(it, query, listener) }
    }

    private fun searchAsync(url: String, query: String?, listener: SubtitleSearchListener) {
        // Each call starts a separate thread, so results from overlapping searches may arrive in
        // any order.
        Thread {
            searchCues(url, query, listener)
        }.start()
    }

    private fun searchCues(
        url: String,
        query: String?,
        listener: SubtitleSearchListener
    ) {
        val cues = ArrayList<SubtitleCue>()

        if (!parsedCache.containsKey(url)) {
            val caption: SubtitleCueList

            try {
                // URLs without an http(s) scheme are treated as local file paths
                val completeUrl = if (!url.contains("https://") && !url.contains("http://")) {
                    "file://$url"
                } else {
                    url
                }

                val stream = URL(completeUrl).openStream()
                caption = SubtitleParser().parse(stream)

            } catch (e: Exception) {
                Logger.log(tag, "Subtitle parser failed with msg:" + e.message)
                // Errors are posted to the main looper just as results are, and nothing is cached
                // for a URL that failed.
                Handler(Looper.getMainLooper()).post {
                    reportError(e, listener)
                }
                return
            }
            cues.addAll(caption.cues)
            parsedCache[url] = caption
        } else if (parsedCache[url] != null) {
            val caption = parsedCache[url]!!
            cues.addAll(caption.cues)
        }

        // A null query becomes "", which every string contains, so every cue whose text is not
        // null matches; the query "Hello" matches the cue "oh hello there".
        val filteredCues = cues.filter {
            it.text != null &&
                    it.text.lowercase(Locale.getDefault())
                        .contains(query?.lowercase(Locale.getDefault()) ?: "")
        }
        val searchResults = ArrayList(filteredCues)

        Handler(Looper.getMainLooper()).post {
            deliverResults(listener, searchResults)
        }
    }

    /**
     * UnknownHostException maps to NETWORK_ERROR and MalformedURLException to INVALID_FILE_URL;
     * any other exception, including a missing file or a parser failure, maps to
     * UNABLE_TO_PARSE_CAPTION_FILE.
     */
    private fun reportError(e: Exception, listener: SubtitleSearchListener) {
        if (e is UnknownHostException) {
            listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR)
        } else if (e is MalformedURLException) {
            listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
        } else {
            listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE)
        }
    }

    /**
     * Called only from a main-looper post, so onResult runs on the main thread.
     */
    private fun deliverResults(
        listener: SubtitleSearchListener,
        searchResults: List<SubtitleCue>
    ) {
        listener.onResult(searchResults)
    }

}
