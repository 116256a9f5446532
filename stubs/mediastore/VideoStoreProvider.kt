// Stand-in for the device's MediaStore video provider, which Robolectric lacks; the launcher and the
// tests register it under the authority "media" (Robolectric.setupContentProvider), the app never does.
// Each folder under root is a bucket, each file in one a video. query answers the columns asked for,
// call answers a delete request with a PendingIntent (the system's confirmation), openFile opens a video.
package mediastore

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Video.Media
import androidx.core.os.bundleOf
import java.io.File

class VideoStoreProvider : ContentProvider() {
    private val videos
        get() = root.listFiles().orEmpty().filter { it.isDirectory }.sorted().flatMap { it.listFiles().orEmpty().sorted() }

    override fun onCreate() = true

    /**
     * The selection, its arguments and sortOrder are ignored here, whereas MediaStore filters and
     * sorts by them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            videos.forEachIndexed { index, file ->
                val folder = file.parentFile!!.name
                val row = mapOf(Media._ID to index + 1L, Media.TITLE to file.nameWithoutExtension, Media.ARTIST to null,
                    Media.BUCKET_ID to folder.hashCode().toLong(), Media.BUCKET_DISPLAY_NAME to folder, Media.DATA to file.path)
                addRow(projection!!.map { row[it] })
            }
        }

    override fun call(method: String, arg: String?, extras: Bundle?) =
        bundleOf("result" to PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_DELETE), PendingIntent.FLAG_IMMUTABLE))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(videos[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "video/*"
    /**
     * Inserts, deletes and updates change nothing here, unlike in MediaStore.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** The folder whose subfolders hold the device's videos. */
        var root = File("media")
    }
}
