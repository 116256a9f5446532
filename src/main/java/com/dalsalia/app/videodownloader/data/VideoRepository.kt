/*
 * Reads the device's videos from MediaStore on the caller's thread and groups them into folders,
 * and keeps download records through DownloadDao. Writes run in order on one background thread.
 * saveAndDownload inserts the record and, when no system download handles it, copies the stream to
 * the file itself and stores the final status.
 */
package com.dalsalia.app.videodownloader.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore.Video.Media
import com.dalsalia.app.videodownloader.model.DownloadAndVideo
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.Video
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.URL
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

/** The device's videos (MediaStore) and the downloads, which the app itself fetches when no system download does. */
@Singleton
class VideoRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val downloadDao: DownloadDao
) {
    /**
     * Runs on a single thread, so inserts, status updates and deletes run in the order they were
     * submitted, and a delete sent during a download waits for it to end.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** The device's videos, each with its folder's id and name. */
    private fun deviceVideos(): List<Triple<String, String, Video>> {
        val projection = arrayOf(Media._ID, Media.TITLE, Media.ARTIST, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME)
        val cursor = context.contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
            ?: return emptyList()
        return cursor.use {
            generateSequence { if (it.moveToNext()) it else null }.map {
                val uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(0)).toString()
                // Columns are read by their place in the projection: 0 id, 1 title, 2 artist (null
                // becomes ""), 3 bucket id, 4 bucket name. The content URI serves as both thumb
                // and url.
                Triple(it.getString(3), it.getString(4), Video(it.getString(0), it.getString(1), it.getString(2) ?: "", uri, uri))
            }.toList()
        }
    }

    /**
     * A folder takes its name from its first video; for example, three videos with one bucket id
     * give one Folder with count 3.
     */
    fun getFolders() = deviceVideos().groupBy { it.first }.map { (id, videos) -> Folder(id, videos[0].second, videos.size) }

    /** The device's videos, of one folder when [folderId] is given. */
    fun getVideos(folderId: String?) = deviceVideos().filter { folderId == null || it.first == folderId }.map { it.third }

    /**
     * Room throws on main-thread queries because the builder doesn't allow them, so call this off
     * the main thread.
     */
    fun getDownloads() = downloadDao.getAll().map(::DownloadAndVideo)

    fun deleteDownload(url: String) = executor.execute { downloadDao.delete(url) }

    /** Saves the download's record; without a system [downloadId] the file is fetched here, its status following. */
    fun saveAndDownload(video: Video, quality: String, link: String, file: File, downloadId: Long?) {
        val download = Download(Uri.fromFile(file).toString(), video.id, video.title, video.artist, video.thumb,
            quality, link, downloadId, Download.STATUS_QUEUED)
        executor.execute {
            downloadDao.insert(download)
            if (downloadId == null) {
                downloadDao.updateStatus(download.url, Download.STATUS_DOWNLOADING)
                val status = runCatching {
                    file.parentFile?.mkdirs()
                    URL(link).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    Download.STATUS_COMPLETED
                }.getOrDefault(Download.STATUS_FAILED)
                downloadDao.updateStatus(download.url, status)
            }
        }
    }
}
