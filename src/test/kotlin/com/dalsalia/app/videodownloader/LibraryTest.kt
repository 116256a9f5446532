/*
 * Exercises the library screen of MainActivity through the AppTest helpers. Each test writes video
 * files or download records, may grant video access and set library_type, then starts the activity
 * and waits until adapter rows appear before asserting. With library_type "1" the screen lists
 * videos instead of folders. System round trips, such as the delete confirmation and the
 * permission prompt, are answered by hand through Robolectric's shadows.
 */
package com.dalsalia.app.videodownloader

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.recyclerview.widget.RecyclerView
import com.dalsalia.app.videodownloader.data.Download
import com.dalsalia.app.videodownloader.model.DownloadAndVideo
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.ui.folder.FolderDetailFragment
import com.dalsalia.app.videodownloader.ui.library.LibraryFragment
import com.dalsalia.app.videodownloader.ui.settings.SettingsFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LibraryTest : AppTest() {
    /**
     * Casts on every read, so it throws whenever another screen is on top.
     */
    private val library get() = screen as LibraryFragment

    @Test
    fun opensOnTheLibraryWithThePlayerPanelHidden() {
        startMain()
        assertTrue(screen is LibraryFragment)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, panel.state)
    }

    @Test
    fun listsTheFoldersOfTheDeviceVideos() {
        files("media/Camera/a.mp4", "media/Camera/b.mp4", "media/Movies/c.mp4")
        grantVideos()
        startMain()
        // Rows load after start, so idle waits for the first ones before anything reads them.
        idle { rows.isNotEmpty() }
        // VideoStoreProvider sorts folders by name, so Camera (a.mp4 and b.mp4, count 2) comes
        // before Movies (c.mp4, count 1).
        assertEquals(listOf("Camera" to 2, "Movies" to 1), rows.map { (it as Folder).name to it.count })
    }

    @Test
    fun listsTheDownloadsWithTheDeviceVideos() {
        files("media/Camera/a.mp4")
        grantVideos()
        setting("library_type", "1")
        // No file exists at this record's URL. The row is expected from the record alone, listed
        // ahead of the device video and keeping its downloading status.
        downloads.insert(Download("file:///d.mp4", "d", "Song", "Band", "", "720p", "", null, Download.STATUS_DOWNLOADING))
        startMain()
        idle { rows.isNotEmpty() }
        assertEquals(listOf("Song", "a"), rows.map { (it as Video).title })
        assertEquals(Download.STATUS_DOWNLOADING, (rows[0] as DownloadAndVideo).download.status)
        assertEquals("All videos", library.binding.toolBar.title)
    }

    @Test
    fun theSettingsSwitchTheLibraryToVideos() {
        files("media/Camera/a.mp4")
        grantVideos()
        startMain()
        idle { rows.isNotEmpty() }
        library.binding.toolBar.performClick()
        idle { screen is SettingsFragment }
        (screen as SettingsFragment).findPreference<ListPreference>("library_type")!!.value = "1"
        activity.onBackPressedDispatcher.onBackPressed()
        // Waiting for a Video row, not just any row, shows that the list reloaded with the changed
        // library_type instead of the old folders.
        idle { screen is LibraryFragment && rows.firstOrNull() is Video }
        assertEquals("All videos", library.binding.toolBar.title)
    }

    @Test
    fun aFolderListsItsVideosAndATapPlaysOne() {
        files("media/Camera/a.mp4", "media/Camera/b.mp4", "media/Movies/c.mp4")
        grantVideos()
        startMain()
        idle { rows.isNotEmpty() }
        // Row 0 is Camera, the first folder by name, and its screen should list its two videos.
        library.binding.recyclerView.clickRow(0)
        idle { (screen as? FolderDetailFragment)?.libraryAdapter?.data?.size == 2 }
        screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!.clickRow(1)
        idle()
        // The whole folder becomes the queue in list order, and the tapped row b is the item
        // playing.
        assertEquals(listOf("a", "b"), playing.tubePlayer.queue.map { it.videoAndLink.video.title })
        assertEquals("b", playing.tubePlayer.media.videoAndLink.video.title)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, panel.state)
    }

    @Test
    fun deletingADownloadRequestsTheFileDeleteThenDropsItsRecord() {
        grantVideos()
        setting("library_type", "1")
        downloads.insert(Download("file:///d.mp4", "d", "Song", "Band", "", "720p", "", null, Download.STATUS_COMPLETED))
        startMain()
        idle { rows.isNotEmpty() }
        library.binding.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.btn_download_options).performClick()
        // The options button is expected to show the confirmation dialog at once, without idling.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete \"Song\"?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button leads to a request for the system delete confirmation, built from
        // the PendingIntent that VideoStoreProvider.call returns.
        idle { shadowOf(activity).lastIntentSenderRequest != null }
        val request = shadowOf(activity).lastIntentSenderRequest
        // Robolectric does not run the system screen, so its approval is delivered by hand as
        // RESULT_OK.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        idle { downloads.getAll().isEmpty() }
        assertTrue(rows.isEmpty())
    }

    @Test
    fun whenDeniedTheErrorViewAsksAgain() {
        // Without grantVideos, the permission prompt that startMain raises is answered with a
        // denial.
        startMain()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val error = library.libraryAdapter.emptyLayout!!.getChildAt(0) as TextView
        assertEquals(app.getString(R.string.tap_to_retry), error.text)
        error.performClick()
        // A new request object shows that the tap asked for the permission again.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }
}
