/*
 * Exercises the player panel, PlayingFragment inside a bottom sheet, after playFromLibrary starts
 * a device video. It covers the panel's titles, expanding and collapsing, the queue list, full
 * screen, media-control broadcasts and picture-in-picture. PictureInPictureShadow replaces the
 * Activity shadow for one test so the parameters given to enterPictureInPictureMode can be read.
 */
package com.dalsalia.app.videodownloader

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsalia.app.videodownloader.player.PlayerEvent
import com.dalsalia.app.videodownloader.ui.playing.TubeLockableSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

class PlayerPanelTest : AppTest() {
    /**
     * Looks only inside the panel and throws when the id is absent.
     */
    private fun view(id: Int) = playing.requireView().findViewById<View>(id)!!

    @Test
    fun showsTheItemAndExpandsAndCollapses() {
        files("media/Camera/a.mp4")
        playFromLibrary(0)
        assertEquals("a", (view(R.id.tv_title_expanded) as TextView).text)
        assertEquals("a", (view(R.id.tv_title_collapsed) as TextView).text)
        // FirebaseAnalytics here keeps every logged event; opening the panel is expected to log
        // the latest one, with screen_name Player.
        assertEquals("Player", FirebaseAnalytics.getInstance(app).events.last().second!!.getString("screen_name"))
        view(R.id.btn_collapsed).performClick()
        idle { panel.state == BottomSheetBehavior.STATE_COLLAPSED }
        // A tap on the collapsed panel's root expands it again.
        view(R.id.root_view).performClick()
        idle { panel.state == BottomSheetBehavior.STATE_EXPANDED }
        // Back is expected to collapse the panel, not leave the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle { panel.state == BottomSheetBehavior.STATE_COLLAPSED }
    }

    @Test
    fun aTapInTheQueuePlaysThatItem() {
        files("media/Camera/a.mp4", "media/Camera/b.mp4")
        playFromLibrary(0)
        val queue = view(R.id.fragment_queue) as androidx.fragment.app.FragmentContainerView
        // findViewHolderForAdapterPosition gives null for rows not yet laid out, so both rows must
        // be bound before clickRow.
        idle { (queue.getChildAt(0) as RecyclerView).childCount == 2 }
        (queue.getChildAt(0) as RecyclerView).clickRow(1)
        idle { player.media.videoAndLink.video.title == "b" }
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test
    fun fullScreenGoesInAndOut() {
        files("media/Camera/a.mp4")
        playFromLibrary(0)
        val sheet = panel as TubeLockableSheetBehavior
        view(R.id.btn_full_screen).performClick()
        // Full screen sets FLAG_FULLSCREEN, turns to landscape and locks the sheet's swipe; the
        // second tap undoes all three.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertFalse(sheet.swipeEnabled)
        view(R.id.btn_full_screen).performClick()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(sheet.swipeEnabled)
    }

    @Test
    fun mediaControlBroadcastsDriveThePlayer() {
        files("media/Camera/a.mp4")
        playFromLibrary(0)
        fun send(event: PlayerEvent) {
            // The action is the package name plus .media_control, limited to this package by
            // setPackage, and control_type carries the PlayerEvent value. idle lets the receiver
            // act.
            app.sendBroadcast(Intent("${app.packageName}.media_control").setPackage(app.packageName).putExtra("control_type", event.value))
            idle()
        }
        send(PlayerEvent.Pause)
        assertFalse(player.playWhenReady)
        send(PlayerEvent.Play)
        assertTrue(player.playWhenReady)
    }

    @Test
    @Config(shadows = [PictureInPictureShadow::class])
    fun pictureInPictureHasItsActionsAndA4To3RatioWithoutAVideoSize() {
        // Declares the picture-in-picture system feature on Robolectric's package manager for this
        // test.
        shadowOf(app.packageManager).setSystemFeature("android.software.picture_in_picture", true)
        files("media/Camera/a.mp4")
        playFromLibrary(0)
        view(R.id.btn_popup_mode).performClick()
        // Filled by PictureInPictureShadow; the !! fails here if the button never entered
        // picture-in-picture.
        val params = PictureInPictureShadow.params!!
        assertEquals(listOf("Rewind", "Play/Pause", "Forward"), params.actions.map { it.title })
        // savedIntent is the Intent the PendingIntent was made from, so the action's broadcast can
        // be checked.
        val playPause = shadowOf(params.actions[1].actionIntent).savedIntent
        assertEquals("${app.packageName}.media_control", playPause.action)
        assertEquals(PlayerEvent.Play.value, playPause.getIntExtra("control_type", 0))
        // The files written by files() hold only text, so no video size is known, and the expected
        // ratio is then 4:3.
        assertEquals(Rational(4, 3), params.aspectRatio)
    }

    @Implements(Activity::class)
    class PictureInPictureShadow : ShadowActivity() {
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            // Kept in the companion because the test has no handle on the shadow instance; super
            // keeps Robolectric's usual handling.
            Companion.params = params
            return super.enterPictureInPictureMode(params)
        }

        companion object {
            var params: PictureInPictureParams? = null
        }
    }
}
