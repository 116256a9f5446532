/*
 * Serves as the root of Hilt's injection, and onCreate initialises the utility library so that
 * helpers such as Utils.getApp in AppAnalytics can reach the application.
 */
package com.dalsalia.app.videodownloader

import android.app.Application
import com.blankj.utilcode.util.Utils
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
    }
}
