/*
 * Loads one adaptive anchored banner at a time for the given activity and reports progress as
 * AdState values through LiveData. load() checks connectivity and whether a load is pending,
 * replaces an already rendered banner, and builds a new AdView sized to the window width with this
 * object as its listener. The listener callbacks clear the loading flag and post success, retry or
 * failure. Whether to call load() again after a state is left to observers.
 */
package com.dalsalia.app.videodownloader.ad.unit

import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.dalsalia.app.videodownloader.Hilt_MainActivity
import com.dalsalia.app.videodownloader.ad.AdClicked
import com.dalsalia.app.videodownloader.ad.AdLoadFailed
import com.dalsalia.app.videodownloader.ad.AdLoadSuccess
import com.dalsalia.app.videodownloader.ad.AdLoading
import com.dalsalia.app.videodownloader.ad.AdMustRetry
import com.dalsalia.app.videodownloader.ad.AdState
import com.dalsalia.app.videodownloader.ad.AdWaitingNetwork
import java.util.concurrent.atomic.AtomicBoolean

class BannerAdProvider(private val activity: Hilt_MainActivity) : AdListener() {

    var adView: AdView? = null

    var retry = 0

    var rendered = false

    var isEnqueuedLoadAction = false

    val mutableState = MutableLiveData<AdState>()

    private val isLoading = AtomicBoolean(false)

    private val actionLoadAd by lazy { Runnable { load() } }

    var renderCounter = 0

    fun changeState(state: AdState) {
        // postValue can be called from any thread, but LiveData keeps only the latest pending
        // value, so states posted in quick succession can reach observers as one.
        mutableState.postValue(state)
    }

    fun load() {
        if (!NetworkUtils.isConnected()) {
            changeState(AdWaitingNetwork)
            return
        }
        // isLoading is set after loadAd and cleared in both load callbacks, so a second call while
        // a request is pending returns here.
        if (isLoading.get()) {
            return
        }
        // A previously loaded banner is only replaced after it has been rendered
        if (adView != null && !rendered) {
            return
        }
        adView?.destroy()
        adView = null
        val view = AdView(activity.baseContext)
        view.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val displayMetrics = activity.resources.displayMetrics
        // Window width in pixels: from API 30 the current window bounds, before that the display
        // metrics width.
        val adWidth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = activity.windowManager.currentWindowMetrics
            metrics.bounds.width()
        } else {
            displayMetrics.widthPixels
        }
        // Pixels are converted to dp for the adaptive size, e.g. 1080 px at density 2.75 gives 392
        // dp.
        view.setAdSize(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                activity,
                (adWidth / displayMetrics.density).toInt()
            )
        )
        view.adListener = this
        adView = view
        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)
        isLoading.set(true)
        changeState(AdLoading)
    }

    override fun onAdClicked() {
        changeState(AdClicked)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        LogUtils.eTag("AdManager", "load banner ad error", adError)
        isLoading.set(false)
        adView?.destroy()
        adView = null
        // Counts failures since the last success: the first five post AdMustRetry, later ones post
        // AdLoadFailed until onAdLoaded resets the count.
        if (retry < 5) {
            retry += 1
            changeState(AdMustRetry)
        } else {
            changeState(AdLoadFailed)
        }
    }

    override fun onAdLoaded() {
        // Marks the new banner as not yet rendered, so load() will not replace it until rendered
        // is set true.
        rendered = false
        retry = 0
        renderCounter = 0
        isLoading.set(false)
        changeState(AdLoadSuccess)
        String.format(
            "The last loaded banner is %scollapsible.",
            if (adView!!.isCollapsible) "" else "not "
        )
    }
}
