/*
 * Writes a small tree of files, points the app's media provider and link server at it, then starts
 * MainActivity and captures what it shows. All setup must finish before the activity is built. The
 * provider is registered under MediaStore's authority, the link server's URL goes into the default
 * preferences under link_service_url, and the video read permission is granted. Once the activity
 * settles, the window is laid out at 1080 by 1920 px, its visible texts are collected, and a PNG
 * is drawn from it.
 */
package com.dalsalia.app.videodownloader

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.blankj.utilcode.util.Utils
import linkservice.LinkServer
import mediastore.VideoStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as a user does, under Robolectric: the MediaStore stand-in over target/launcher/media,
 * the link service stand-in over target/launcher/links, then MainActivity with its real classes. It
 * prints the texts on the screen and saves the screen to target/launcher/screen.png.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
class Launcher {
    @Test
    fun start() {
        // A relative path, resolved against the directory the test runs in.
        val root = File("target/launcher")
        for (file in listOf("media/Camera/Beach.mp4", "media/Camera/Party.mp4", "media/Movies/Trailer.mp4",
            "links/demo/video-720p.mp4", "links/demo/av-720p.mp4", "links/demo/audio-en-128000.m4a")) {
            // Each file's content is its own relative path. mkdirs creates the folders that the
            // name implies.
            File(root, file).apply { parentFile!!.mkdirs() }.writeText(file)
        }
        // Set before registering, so the provider serves this folder from its first query.
        VideoStoreProvider.root = File(root, "media")
        Robolectric.setupContentProvider(VideoStoreProvider::class.java, MediaStore.AUTHORITY)
        val server = LinkServer(File(root, "links"))
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the activity sees the URL.
        PreferenceManager.getDefaultSharedPreferences(Utils.getApp()).edit().putString("link_service_url", server.url).apply()
        shadowOf(Utils.getApp()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of running queued main-thread work, with 50 ms pauses, give background
        // loads about a second to post their results.
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        val screen = activity.window.decorView
        // Measures and lays out at exactly 1080 by 1920 px, so the view matches the bitmap drawn
        // below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 1920)
        fun texts(view: View): List<String> = when {
            // Skips views that are hidden or wholly outside the window, together with their
            // children.
            !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            // Keeps only non-blank text, in depth-first child order. Buttons extend TextView, so
            // their labels are included.
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        println("The screen shows:\n  " + texts(screen).joinToString("\n  "))
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect.
        File(root, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved a picture of it to ${File(root, "screen.png").absolutePath}")
        // Stops the link server once the capture is done.
        server.stop()
    }
}
