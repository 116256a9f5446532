/*
 * Hosts the screens and a bottom-sheet player panel that starts hidden and expands whenever
 * PlayerSharedViewModel fires showPlayerEvent. The banner provider's published state drives its
 * reloads. A retry state loads again at once. A waiting-network state registers a connectivity
 * listener, which loads on every reconnection until onDestroy unregisters it. The interstitial
 * provider reaches fragments through tryShowInterstitialAd.
 */
package com.dalsalia.app.videodownloader

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.NetworkUtils
import com.dalsalia.app.videodownloader.ad.AdMustRetry
import com.dalsalia.app.videodownloader.ad.AdWaitingNetwork
import com.dalsalia.app.videodownloader.ad.unit.BannerAdProvider
import com.dalsalia.app.videodownloader.ad.unit.InterstitialAdProvider
import com.dalsalia.app.videodownloader.ext.transparentStatusAndNavigation
import com.dalsalia.app.videodownloader.player.PlayerSharedViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The screens of the navigation graph, under the player panel (PlayingFragment), which is hidden until a screen asks for it. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt sets both injected fields during super.onCreate, so nothing may use them before that
     * call.
     */
    @Inject
    lateinit var bannerAdProvider: BannerAdProvider

    @Inject
    lateinit var interstitialAdProvider: InterstitialAdProvider

    /**
     * Scoped to this activity and kept across configuration changes.
     */
    private val playerSharedViewModel: PlayerSharedViewModel by viewModels()

    private val loadBannerWhenConnected = object : NetworkUtils.OnNetworkStatusChangedListener {
        override fun onDisconnected() = Unit

        // Every connection event starts a load for as long as the listener stays registered.
        override fun onConnected(networkType: NetworkUtils.NetworkType) = bannerAdProvider.load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        transparentStatusAndNavigation()

        // Throws when the layout lacks player_panel, or, inside BottomSheetBehavior.from, when
        // that view has no bottom-sheet behaviour in a CoordinatorLayout.
        val playerPanel = BottomSheetBehavior.from(findViewById<View>(R.id.player_panel)!!)
        playerPanel.state = BottomSheetBehavior.STATE_HIDDEN
        playerSharedViewModel.showPlayerEvent.observe(this) {
            playerPanel.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // The banner is loaded from the start, again when a load asks for a retry, and when the
        // network is back after a load that found none.
        bannerAdProvider.mutableState.observe(this) { state ->
            when (state) {
                AdMustRetry -> bannerAdProvider.load()
                AdWaitingNetwork -> NetworkUtils.registerNetworkStatusChangedListener(loadBannerWhenConnected)
                else -> Unit
            }
        }
        // Started after the observer is attached, so the state changes of this first load reach it
        // while the activity is started.
        bannerAdProvider.load()
    }

    override fun onDestroy() {
        NetworkUtils.unregisterNetworkStatusChangedListener(loadBannerWhenConnected)
        super.onDestroy()
    }

    /** Shows the loaded interstitial and runs [block] when it closes; with none ready, runs [block] at once. */
    fun tryShowInterstitialAd(block: () -> Unit) = interstitialAdProvider.show(block)
}
