/*
 * Looks up a page URL at the link service and turns the JSON reply into a video with its streams
 * without audio, its streams with audio and its audio tracks. getSize reads a stream's length with
 * a HEAD request. Both calls throw on network failures, and getVideoAndLink also throws on a
 * malformed reply.
 */
package com.dalsalia.app.videodownloader.data

import android.content.Context
import androidx.preference.PreferenceManager
import com.dalsalia.app.videodownloader.model.Audio
import com.dalsalia.app.videodownloader.model.Link
import com.dalsalia.app.videodownloader.model.LinkDetail
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.model.VideoAndLink
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.qualifiers.ApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject

/**
 * The client of the link service, whose base URL is the setting link_service_url (default:
 * R.string.link_service_url). Calls block: make them off the main thread.
 */
class LinkService @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Read on every call, so a changed setting applies from the next request.
     */
    private val baseUrl
        get() = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("link_service_url", null) ?: context.getString(R.string.link_service_url)

    /** The video of a page URL with its streams; throws when the service doesn't know it. */
    fun getVideoAndLink(url: String): VideoAndLink {
        // The reply needs id, title, artist, thumb and the arrays na, wa and audios; a missing key
        // makes the JSON call throw.
        val json = JSONObject(URL("$baseUrl/video?url=${URLEncoder.encode(url, "UTF-8")}").readText())
        fun <T> JSONArray.map(item: JSONObject.() -> T) = List(length()) { getJSONObject(it).item() }
        fun details(name: String) = json.getJSONArray(name).map { LinkDetail(getString("quality"), getString("link")) }
        val audios = json.getJSONArray("audios").map {
            // A missing or empty locale gives a null locale, and "fr-CA", for example, becomes
            // Locale fr_CA. averageBitrate must be present.
            Audio(getString("link"), optString("locale").ifEmpty { null }?.let(Locale::forLanguageTag), getInt("averageBitrate"))
        }
        val video = Video(json.getString("id"), json.getString("title"), json.getString("artist"), json.getString("thumb"), url)
        return VideoAndLink(video, Link(details("na"), details("wa"), audios))
    }

    /** A stream's size: the Content-Length that the server gives. */
    fun getSize(link: String) = (URL(link).openConnection() as HttpURLConnection).run {
        requestMethod = "HEAD"
        try {
            // HttpURLConnection returns -1 when the server sends no Content-Length.
            contentLengthLong
        } finally {
            disconnect()
        }
    }
}
