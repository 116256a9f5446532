package com.dalsalia.app.videodownloader.model

import com.dalsalia.app.videodownloader.data.Download
import java.io.Serializable

/** A row of the library: a [Folder] or a [Video]. */
interface ListItem

/** A folder (MediaStore bucket) of the device's videos. */
class Folder(val id: String, val name: String, val count: Int) : ListItem, Serializable

/**
 * A video. [url] is where it plays from: a content or file URI for a device video or a download,
 * the page that was looked up for an online one.
 */
open class Video(
    val id: String,
    val title: String,
    val artist: String,
    val thumb: String,
    val url: String
) : ListItem, Serializable

/** A download, listed as the video it holds. */
class DownloadAndVideo(val download: Download) :
    Video(download.videoId, download.title, download.artist, download.thumb, download.url)
