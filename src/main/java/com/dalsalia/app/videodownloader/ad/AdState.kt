/*
 * AdState lists the banner's load states. AdModule supplies one BannerAdProvider per activity to
 * whatever is injected in it.
 */
package com.dalsalia.app.videodownloader.ad

import android.app.Activity
import com.dalsalia.app.videodownloader.Hilt_MainActivity
import com.dalsalia.app.videodownloader.ad.unit.BannerAdProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.scopes.ActivityScoped

/** The state of a banner's load, as BannerAdProvider publishes it. */
sealed class AdState
object AdLoading : AdState()
object AdLoadSuccess : AdState()
object AdLoadFailed : AdState()
/**
 * MainActivity acts only on AdMustRetry and AdWaitingNetwork and passes over the other states.
 */
object AdMustRetry : AdState()
object AdWaitingNetwork : AdState()
object AdClicked : AdState()

/**
 * The cast in the provider holds only for MainActivity, so no other activity can be given a banner
 * through this module.
 */
@Module
@InstallIn(ActivityComponent::class)
object AdModule {
    /** One banner for MainActivity, which makes its first load; the quality sheet shows it. */
    @Provides
    @ActivityScoped
    fun bannerAdProvider(activity: Activity) = BannerAdProvider(activity as Hilt_MainActivity)
}
