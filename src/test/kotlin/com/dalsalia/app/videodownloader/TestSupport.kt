package com.dalsalia.app.videodownloader

import android.os.Looper
import android.provider.MediaStore
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mediastore.VideoStoreProvider
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Each test starts with empty caches and settings, and the MediaStore stand-in over a folder of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()

    lateinit var media: File

    @Before
    fun resetStandIns() {
        CacheDiskStaticUtils.clear()
        FirebaseRemoteConfig.instance.values.clear()
        AdView.failLoads = null
        media = folder.newFolder("media")
        VideoStoreProvider.root = media
        Robolectric.setupContentProvider(VideoStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Runs the main looper until [done] holds, letting background work finish. */
    fun idle(done: () -> Boolean = { true }) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
