// Stand-in for Google Mobile Ads (not served here, and an ad service is not rebuilt): the members that
// the app calls. A load answers on the main thread and succeeds unless a test sets AdView.failLoads;
// a banner shows the word "Ad"; an interstitial closes as soon as it is shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLoaded() {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    val isCollapsible = false
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /**
     * Nothing is fetched here; only failLoads decides the outcome.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val error = failLoads
            if (error != null) {
                adListener?.onAdFailedToLoad(error)
            } else {
                text = "Ad"
                adListener?.onAdLoaded()
            }
        }
    }

    fun destroy() {}
    fun pause() {}
    fun resume() {}

    companion object {
        /** Set by a test: every banner load fails with it. */
        var failLoads: LoadAdError? = null
    }
}
