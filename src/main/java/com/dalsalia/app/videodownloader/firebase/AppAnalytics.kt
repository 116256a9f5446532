/*
 * Logs screen views to Firebase Analytics through the application that Utils holds, so App must
 * initialise Utils before the first call.
 */
package com.dalsalia.app.videodownloader.firebase

import androidx.core.os.bundleOf
import com.blankj.utilcode.util.Utils
import com.google.firebase.analytics.FirebaseAnalytics

object AppAnalytics {
    /** Logs that a screen is shown. */
    fun logScreenName(screenName: String, screenClass: String) =
        FirebaseAnalytics.getInstance(Utils.getApp()).logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(FirebaseAnalytics.Param.SCREEN_NAME to screenName, FirebaseAnalytics.Param.SCREEN_CLASS to screenClass)
        )
}
