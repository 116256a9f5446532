/*
 * Robolectric tests of the expanded player's download button and of the rate dialog. The button
 * tries three steps in order: a republish package opens UpdateActivity, a promoted package opens
 * PromoteFragment, and only otherwise the quality sheet opens. The tests switch between these
 * steps by editing remote config's values map. The rate tests check CacheDiskStaticUtils keys:
 * isShowRateToUser after a high rating, and minTotalSuccess, which grows by 5 after a low rating
 * or a cancel.
 */
package com.dalsalia.app.videodownloader

import android.content.DialogInterface
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.dalsalia.app.videodownloader.ui.promote.PromoteFragment
import com.dalsalia.app.videodownloader.ui.quality.QualityFragment
import com.dalsalia.app.videodownloader.ui.rate.RateFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DownloadButtonTest : AppTest() {
    /**
     * Entries set in this map change what the app reads from remote config in the steps that
     * follow.
     */
    private val config = FirebaseRemoteConfig.instance.values

    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Idles so the button's effect, such as a started activity or a dismissal, has happened
        // before any assertion.
        idle()
    }

    private fun downloadAndWait() {
        tap(R.id.btn_download_expanded)
        // Waits until the sheet has its quality rows, which arrive only after the link lookup.
        idle { (screen as? QualityFragment)?.qualityAdapter?.data?.isNotEmpty() == true }
        // Confirms the sheet's choice, then waits for the sheet to close.
        screen.requireView().findViewById<View>(R.id.btn_ok)!!.performClick()
        idle { screen !is QualityFragment }
    }

    @Test
    fun theButtonOpensTheUpdateThenThePromoteThenTheQualityScreen() {
        playOnline("video-360p.mp4", "av-360p.mp4")
        config["republish_package"] = "com.example.newhome"
        tap(R.id.btn_download_expanded)
        // The button started UpdateActivity through an intent. Building the activity from that
        // intent lets its dialog be clicked.
        val update = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // The positive button leads to the store page of the republish package.
        assertEquals("market://details?id=com.example.newhome", shadowOf(update).nextStartedActivity.dataString)

        // Setting the app's own package makes the republish check fail, so the next tap reaches
        // the promote step.
        config["republish_package"] = app.packageName
        config["package_promote"] = "com.example.other"
        tap(R.id.btn_download_expanded)
        idle { screen is PromoteFragment }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.other", shadowOf(activity).nextStartedActivity.dataString)

        // With no promoted package, the next tap goes straight to the quality sheet.
        config.remove("package_promote")
        idle { screen !is PromoteFragment }
        tap(R.id.btn_download_expanded)
        idle { screen is QualityFragment }
        // A sheet opened from this button is in download mode.
        assertEquals("download", (screen as QualityFragment).qualityAdapter.qualityActionType)
    }

    @Test
    fun theRateDialogFollowsTheSecondDownload() {
        playOnline("video-360p.mp4", "av-360p.mp4")
        downloadAndWait()
        // After one download no rate dialog appears yet; it follows the second download.
        assertTrue(screen !is RateFragment)
        downloadAndWait()
        assertTrue(screen is RateFragment)
    }

    private fun rate(stars: Float?, button: Int) {
        startMain()
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.rate)
        // Waits for the rate dialog's rating bar, which starts at 5 stars.
        idle { (screen as? RateFragment)?.view?.findViewById<RatingBar>(R.id.rating_bar)?.rating == 5f }
        // A null argument keeps the starting 5 stars.
        stars?.let { screen.requireView().findViewById<RatingBar>(R.id.rating_bar)!!.rating = it }
        screen.requireView().findViewById<View>(button)!!.performClick()
    }

    @Test
    fun aHighRatingOpensTheStoreAndMarksIt() {
        // Five stars counts as a high rating.
        rate(null, R.id.btn_ok)
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        // The flag is stored as "1".
        assertEquals("1", CacheDiskStaticUtils.getString("isShowRateToUser"))
    }

    @Test
    fun aLowRatingStepsTheThresholdAndOffersFeedback() {
        rate(3f, R.id.btn_ok)
        // With nothing stored beforehand, a low rating sets the threshold to 5.
        assertEquals("5", CacheDiskStaticUtils.getString("minTotalSuccess"))
        val feedback = ShadowDialog.getLatestDialog() as AlertDialog
        // The feedback dialog follows the low rating.
        assertEquals(app.getString(R.string.msg_feedback), feedback.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun cancelStepsTheThreshold() {
        CacheDiskStaticUtils.put("minTotalSuccess", "5")
        rate(null, R.id.btn_cancel)
        // Cancel raises the threshold by 5, from 5 to 10.
        assertEquals("10", CacheDiskStaticUtils.getString("minTotalSuccess"))
    }
}
