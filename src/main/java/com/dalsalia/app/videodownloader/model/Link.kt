/*
 * Models an online video's streams, split into streams without audio, streams with audio and audio
 * tracks, and chooses among them for playback.
 */
package com.dalsalia.app.videodownloader.model

import com.blankj.utilcode.util.CacheDiskStaticUtils
import java.io.Serializable
import java.util.Locale

/** A stream of one quality; [size] is -1 until it is read from the server. */
data class LinkDetail(val quality: String, val link: String, val size: Long = -1) : Serializable

/** An audio track. */
class Audio(val link: String, val audioLocale: Locale?, val averageBitrate: Int) : Serializable

/** The streams of an online video: without audio (NA), with audio (WA), and its audio tracks. */
class Link(
    private val na: List<LinkDetail> = emptyList(),
    private val wa: List<LinkDetail> = emptyList(),
    val audios: List<Audio> = emptyList()
) : Serializable {
    fun getNALinkDetail() = na

    fun getWALinkDetail() = wa

    /** The best track of the language picked last in the quality sheet (KEY_SELECTED_AUDIO), else the best track. */
    fun getSelectedAudio(): Audio {
        val language = CacheDiskStaticUtils.getString("KEY_SELECTED_AUDIO")
        val sorted = audios.sortedByDescending { it.averageBitrate }
        // Needs at least one track. For example, with bitrates of 128000 English, 64000 French and
        // 96000 French and "French" saved, it returns the 96000 track; with nothing saved, the
        // 128000 one. Names compare in the device's display language.
        return sorted.firstOrNull { it.audioLocale?.displayLanguage == language } ?: sorted.first()
    }

    /** The stream with audio of that quality, else the first stream with audio. */
    fun getWithAudioLinkFromQuality(quality: String) = (wa.firstOrNull { it.quality == quality } ?: wa.first()).link
}

/** A video with its streams; a device video or a download has none. */
class VideoAndLink(val video: Video, val link: Link) : Serializable
