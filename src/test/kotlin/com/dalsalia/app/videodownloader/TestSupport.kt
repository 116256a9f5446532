/*
 * Gives each Robolectric test a fresh MainActivity setup. Before each test the cached values,
 * remote config values and ad failure are reset, and VideoStoreProvider is registered over media/
 * in a new TemporaryFolder; after the test, the LinkServer stops if one was started. Files,
 * downloads, settings and permissions are arranged before startMain, since the activity reads them
 * as it starts. The screen, playing, panel, player and rows getters resolve on every read and need
 * startMain first.
 */
package com.dalsalia.app.videodownloader

import android.Manifest
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.dalsalia.app.videodownloader.data.AppDatabase
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.dalsalia.app.videodownloader.ui.download.DownloadFragment
import com.dalsalia.app.videodownloader.ui.library.LibraryFragment
import com.dalsalia.app.videodownloader.ui.playing.PlayingFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.ai.app.tube.videodownloader.R
import linkservice.LinkServer
import mediastore.VideoStoreProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Each test starts with empty caches and settings, the MediaStore stand-in over a folder of its own
 * (media/<folder>/<video>) and, when it asks, the link service stand-in over another (links/<id>/<file>).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A new folder per test, removed afterwards, so files never carry over between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    val app get() = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    private var server: LinkServer? = null

    @Before
    fun resetStandIns() {
        // These values live in singletons and companions for the whole JVM, so each test resets
        // them.
        CacheDiskStaticUtils.clear()
        FirebaseRemoteConfig.instance.values.clear()
        AdView.failLoads = null
        VideoStoreProvider.root = File(folder.root, "media")
        // Registers VideoStoreProvider under MediaStore.AUTHORITY so that the app's video queries
        // reach it.
        Robolectric.setupContentProvider(VideoStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun stopLinkService() {
        server?.stop()
    }

    /** Writes each file (its path as its content) under the test's folder. */
    fun files(vararg paths: String) = paths.forEach { File(folder.root, it).apply { parentFile!!.mkdirs() }.writeText(it) }

    fun grantVideos() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)

    val downloads by lazy {
        // Opened lazily on first use; allowMainThreadQueries lets tests insert and read on the
        // test thread.
        Room.databaseBuilder(app, AppDatabase::class.java, "downloads.db").allowMainThreadQueries().build().downloadDao()
    }

    /**
     * commit writes at once, so the value is in place before startMain.
     */
    fun setting(key: String, value: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit()

    /** Starts the link service over links/ (with [paths] in it) and points the app at it. */
    fun linkService(vararg paths: String) {
        files(*paths.map { "links/$it" }.toTypedArray())
        // Port 0 lets the system pick a free port, and url carries it into link_service_url.
        server = LinkServer(File(folder.root, "links")).also { setting("link_service_url", it.url) }
    }

    /**
     * setup takes the activity through create, start and resume; idle then lets its first loads
     * run.
     */
    fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        activity = it
        idle()
    }

    /** The screen of the navigation graph on top (a dialog when one shows). */
    val screen: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    val playing get() = activity.supportFragmentManager.findFragmentById(R.id.player_panel) as PlayingFragment

    val panel get() = BottomSheetBehavior.from(playing.requireView().parent as View)

    val player get() = playing.tubePlayer

    val rows get() = (screen as LibraryFragment).libraryAdapter.data

    /** Lists the device videos (and downloads) and taps the one at [position]. */
    fun playFromLibrary(position: Int) {
        grantVideos()
        setting("library_type", "1")
        startMain()
        idle { rows.isNotEmpty() }
        (screen as LibraryFragment).binding.recyclerView.clickRow(position)
        idle { panel.state == BottomSheetBehavior.STATE_EXPANDED }
    }

    /** Opens the Add URL screen and looks [url] up. */
    fun lookUp(url: String) {
        (screen as? LibraryFragment)?.binding?.toolBar?.menu?.performIdentifierAction(R.id.item_add_url, 0)
        // The tap above acts only from the library, so from another screen this wait times out
        // unless the Add URL screen is already open.
        idle { screen is DownloadFragment }
        screen.requireView().findViewById<EditText>(R.id.edit_url)!!.setText(url)
        screen.requireView().findViewById<View>(R.id.btn_go)!!.performClick()
    }

    /** Plays the link service's video "demo" (with [paths] in its folder) online. */
    fun playOnline(vararg paths: String) {
        linkService(*paths.map { "demo/$it" }.toTypedArray())
        startMain()
        lookUp("https://videos.example/watch/demo")
        // LinkServer uses the folder name as the id, so demo in the URL gives the media id demo.
        idle { player.media.id == "demo" }
    }

    /** Taps a view of the player panel. */
    fun tap(id: Int) = playing.requireView().findViewById<View>(id)!!.performClick()

    /**
     * Throws when the row has no view holder, that is, when it is not laid out.
     */
    fun RecyclerView.clickRow(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /** Runs the main looper until [done] holds, letting background work finish. */
    fun idle(done: () -> Boolean = { true }) {
        // At most 500 rounds, each running 50 ms of looper time and then sleeping 20 ms of real
        // time for other threads, so about 10 s of real waiting before the AssertionError.
        repeat(500) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // done is checked after each round, so the default returns after one round.
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
