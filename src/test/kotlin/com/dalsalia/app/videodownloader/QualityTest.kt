/*
 * Tests the quality sheet, QualityFragment, that the player panel opens either to switch the
 * playing quality or to download. Each test plays the LinkServer folder demo through playOnline,
 * opens the sheet from a panel button, then picks a row or confirms with btn_ok. The download
 * cases differ by the cached download_server value: left unset, the app downloads the file itself;
 * set to "1", it hands the file to the system DownloadManager.
 */
package com.dalsalia.app.videodownloader

import android.app.DownloadManager
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.dalsalia.app.videodownloader.data.Download
import com.dalsalia.app.videodownloader.ui.quality.QualityFragment
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class QualityTest : AppTest() {
    private val sheet get() = screen as QualityFragment

    private fun open(button: Int) {
        tap(button)
        // The list fills after the sheet opens, so open waits until rows exist.
        idle { (screen as? QualityFragment)?.qualityAdapter?.data?.isNotEmpty() == true }
    }

    private fun sheetView(id: Int) = sheet.requireView().findViewById<View>(id)!!

    @Test
    fun playRestartsTheItemAtThePickedQuality() {
        playOnline("video-360p.mp4", "video-720p.mp4", "audio-en-128000.m4a")
        open(R.id.tv_quality)
        // LinkServer sorts files by name, so row 0 is 360p and row 1 is 720p.
        assertEquals(0, sheet.qualityAdapter.selectedIndex)
        (sheetView(R.id.recycler_view) as RecyclerView).clickRow(1)
        sheetView(R.id.btn_ok).performClick()
        idle { player.quality == "720p" }
        // The switch is expected to resume from the current position rather than restart from
        // zero.
        assertTrue(player.isPositionResume)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/demo/video-720p.mp4"))
    }

    @Test
    fun serverZeroDownloadsTheStreamWithAudioInTheApp() {
        playOnline("video-360p.mp4", "av-360p.mp4")
        open(R.id.btn_download_expanded)
        sheetView(R.id.btn_ok).performClick()
        idle { downloads.getAll().singleOrNull()?.status == Download.STATUS_COMPLETED }
        val record = downloads.getAll().single()
        // files() made each file's content its own path, so matching text shows that the served
        // bytes were saved unchanged.
        assertEquals("links/demo/av-360p.mp4", File(Uri.parse(record.url).path!!).readText())
        // There is no downloadId, so the system DownloadManager took no part.
        assertNull(record.downloadId)
    }

    @Test
    fun serverOneHandsTheStreamToTheSystemDownloadManager() {
        // resetStandIns clears this cache before each test, so the server choice is set here.
        CacheDiskStaticUtils.put("download_server", "1")
        playOnline("video-360p.mp4", "av-360p.mp4")
        open(R.id.btn_download_expanded)
        sheetView(R.id.btn_ok).performClick()
        idle { downloads.getAll().isNotEmpty() }
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = manager.getRequest(downloads.getAll().single().downloadId!!)
        assertEquals(1, manager.requestCount)
        assertTrue(shadowOf(request).uri.toString().endsWith("/demo/av-360p.mp4"))
    }

    @Test
    fun aFailedLookupShowsTheErrorView() {
        playOnline("av-360p.mp4")
        // With demo's folder gone, LinkServer answers the next lookup with 404.
        File(folder.root, "links/demo").deleteRecursively()
        tap(R.id.tv_quality)
        idle { (screen as? QualityFragment)?.view?.findViewById<View>(R.id.tv_error)?.visibility == View.VISIBLE }
        assertFalse(sheetView(R.id.recycler_view).visibility == View.VISIBLE)
    }

    @Test
    fun theSizesAreReadFromTheServer() {
        playOnline("video-360p.mp4", "av-360p.mp4")
        open(R.id.btn_download_expanded)
        idle { sheet.qualityAdapter.data[0].size > 0 }
        // The size comes from the served Content-Length, and the file's content is its own path,
        // so the size is that path's length, 25 bytes.
        assertEquals("links/demo/video-360p.mp4".length.toLong(), sheet.qualityAdapter.data[0].size)
    }
}
