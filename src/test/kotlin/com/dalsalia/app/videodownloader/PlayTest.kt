/*
 * Checks what reaches the player after a URL lookup or a library tap, with LinkServer serving the
 * folder demo through playOnline and lookUp.
 */
package com.dalsalia.app.videodownloader

import android.widget.EditText
import com.dalsalia.app.videodownloader.data.Download
import com.dalsalia.app.videodownloader.model.PlayerItem
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayTest : AppTest() {
    private val error get() = screen.requireView().findViewById<EditText>(R.id.edit_url)!!.error

    @Test
    fun anAddedUrlPlaysOnlineItsStreamMergedWithTheAudio() {
        // video-720p has no audio, av-720p has it, and audio-en-128000 is an audio track; the item
        // is expected to play the video-only stream.
        playOnline("video-720p.mp4", "av-720p.mp4", "audio-en-128000.m4a")
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, panel.state)
        assertEquals("720p", player.quality)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/media/demo/video-720p.mp4"))
    }

    @Test
    fun anEmptyOrUnknownUrlShowsAnErrorAndPlaysNothing() {
        linkService("demo/av-720p.mp4")
        startMain()
        // An empty URL is expected to be refused at once, so no idle comes before the check.
        lookUp("")
        assertEquals(app.getString(R.string.invalid_url), error)
        // Cleared so that the wait below sees only the error from looking up other, a folder that
        // LinkServer lacks.
        screen.requireView().findViewById<EditText>(R.id.edit_url)!!.error = null
        lookUp("https://videos.example/watch/other")
        idle { error != null }
        assertEquals(PlayerItem.EMPTY, player.media)
    }

    @Test
    fun aTapInTheLibraryQueuesTheDeviceVideosAndFinishedDownloads() {
        files("media/Camera/a.mp4")
        downloads.insert(Download("file:///done.mp4", "1", "Done", "", "", "720p", "", null, Download.STATUS_COMPLETED))
        downloads.insert(Download("file:///half.mp4", "2", "Half", "", "", "720p", "", null, Download.STATUS_DOWNLOADING))
        // Rows are Done, Half and a, so position 2 is a. Half, still downloading, is expected to
        // be left out of the queue.
        playFromLibrary(2)
        assertEquals(listOf("Done", "a"), player.queue.map { it.videoAndLink.video.title })
        assertEquals("a", player.media.videoAndLink.video.title)
    }
}
