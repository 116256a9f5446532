/*
 * Holds at most one interstitial. load starts a request unless an ad is already held or a request
 * is pending. show hands the ad out once and clears it, so every shown ad needs a new load. The
 * load callback resets isLoading on success and on failure alike, which leaves a failed load free
 * to be retried.
 */
package com.dalsalia.app.videodownloader.ad.unit

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import dagger.hilt.android.scopes.ActivityScoped
import javax.inject.Inject

/** The activity's interstitial: [load] fetches one ahead, [show] shows it before a navigation. */
@ActivityScoped
class InterstitialAdProvider @Inject constructor(private val activity: Activity) {
    private var ad: InterstitialAd? = null
    private var isLoading = false

    fun load() {
        if (ad != null || isLoading) return
        isLoading = true
        InterstitialAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    isLoading = false
                    ad = interstitialAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoading = false
                }
            })
    }

    /** Shows the loaded ad and runs [block] when it closes; with none ready, runs [block] at once. */
    fun show(block: () -> Unit) {
        val ad = ad ?: return block()
        // Cleared before showing, so a second show call during this one runs its block at once
        // instead of reusing the ad.
        this.ad = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // The block waits until the user closes the ad, so the navigation it carries follows
            // the ad.
            override fun onAdDismissedFullScreenContent() = block()
        }
        ad.show(activity)
    }
}
