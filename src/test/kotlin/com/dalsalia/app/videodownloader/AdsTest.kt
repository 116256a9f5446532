/*
 * Robolectric tests of MainActivity's ad providers, built on AppTest's helpers such as playOnline,
 * tap, idle and startMain. Each test drives the app to a state, waits with idle for a condition,
 * then checks the banner's AdView, state and retry count, or how many times the interstitial's
 * block has run.
 */
package com.dalsalia.app.videodownloader

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.FrameLayout
import com.dalsalia.app.videodownloader.ad.AdLoadFailed
import com.dalsalia.app.videodownloader.ad.AdLoadSuccess
import com.dalsalia.app.videodownloader.ad.AdWaitingNetwork
import com.dalsalia.app.videodownloader.ui.quality.QualityFragment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.sun.ai.app.tube.videodownloader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdsTest : AppTest() {
    private val banner get() = activity.bannerAdProvider

    @Test
    fun theQualitySheetShowsTheBannerAndRenewsItAfterThreeRenders() {
        playOnline("video-360p.mp4", "av-360p.mp4")
        // The banner has loaded by the time the player shows, and the sheet must host this same
        // instance.
        val first = banner.adView!!
        repeat(3) {
            tap(R.id.tv_quality)
            idle { screen is QualityFragment }
            // Checks the ad container's first child by identity, not equality.
            assertSame(first, screen.requireView().findViewById<FrameLayout>(R.id.ad_container)!!.getChildAt(0))
            (screen as QualityFragment).dismiss()
            idle { screen !is QualityFragment }
        }
        // After the third render, the provider must hold a new AdView that has finished loading.
        idle { banner.adView !== first && banner.mutableState.value == AdLoadSuccess }
    }

    @Test
    fun aFailingBannerIsRetriedFiveTimesThenFails() {
        // Makes every banner load fail from here on.
        AdView.failLoads = LoadAdError(3, "No fill")
        startMain()
        idle { banner.mutableState.value == AdLoadFailed }
        // Once the final state is AdLoadFailed, the provider's retry counter reads 5.
        assertEquals(5, banner.retry)
    }

    @Test
    fun aBannerWithoutNetworkLoadsWhenItIsBack() {
        // Kept so the same network can be restored later.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        startMain()
        assertEquals(AdWaitingNetwork, banner.mutableState.value)
        connectivity.setActiveNetworkInfo(network)
        // Sends the connectivity broadcast only after the network info is restored, so the
        // provider finds a connection when it reacts.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle { banner.mutableState.value == AdLoadSuccess }
        activity.finish()
    }

    @Test
    fun theInterstitialRunsTheBlockWhenItClosesOrAtOnceWhenNoneIsReady() {
        startMain()
        activity.interstitialAdProvider.load()
        // Lets the interstitial finish loading before it is shown.
        idle()
        var runs = 0
        activity.tryShowInterstitialAd { runs++ }
        // With an ad loaded, the block waits for the ad to close, which happens during the next
        // idle.
        assertEquals(0, runs)
        idle()
        assertEquals(1, runs)
        // The shown ad has been used up, so this second call runs the block at once.
        activity.tryShowInterstitialAd { runs++ }
        assertEquals(2, runs)
    }
}
