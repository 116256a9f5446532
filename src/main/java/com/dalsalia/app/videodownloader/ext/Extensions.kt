/*
 * Helpers used across the screens. They reach MainActivity and its interstitial from a fragment,
 * turn videos into player items and load web thumbnails on a background thread. They also name
 * download files and check the window and picture-in-picture state.
 */
package com.dalsalia.app.videodownloader.ext

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import com.dalsalia.app.videodownloader.MainActivity
import com.dalsalia.app.videodownloader.model.Link
import com.dalsalia.app.videodownloader.model.PlayerItem
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.model.VideoAndLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.net.URL

/** The MainActivity that holds [fragment], if it is one. */
fun Fragment.mainActivity(fragment: Fragment = this) = fragment.activity as? MainActivity

/** Loads the interstitial ahead, to be shown at the next navigation. */
fun Fragment.preloadUserSessionAd() {
    // Does nothing when the fragment is detached or is held by another activity.
    mainActivity()?.run { interstitialAdProvider.load() }
}

/** A device video or a download, played from its file. */
fun Video.toPlayerItem() = PlayerItem(VideoAndLink(this, Link()), "", PlayerItem.TYPE_OFFLINE)

/** A video with no stream plays from its file. */
fun VideoAndLink.isOffline() = link.getNALinkDetail().isEmpty() && link.getWALinkDetail().isEmpty()

/** Shows [placeholder], then the picture at the web [url] once it is read. */
fun ImageView.load(url: String?, @DrawableRes placeholder: Int) {
    setImageResource(placeholder)
    // The tag remembers the latest url, so a recycled view that was given a new url ignores a
    // picture that arrives late.
    tag = url
    // A null, content or file URI keeps the placeholder; only http and https addresses are
    // fetched.
    if (url?.startsWith("http") != true) return
    Thread {
        // A failed read or decode yields null, which leaves the placeholder in place.
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        if (bitmap != null) post { if (tag == url) setImageBitmap(bitmap) }
    }.start()
}

fun downloadManager(context: Context): DownloadManager? = context.getSystemService(DownloadManager::class.java)

/** The title as a file name: runs of characters that file systems refuse, and blanks, become "_". */
fun optimizeTitleForDownload(title: String) =
    title.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").trim('_').take(100).ifEmpty { "video" }

/**
 * isInPictureInPictureMode exists from API 24, hence the version check.
 */
fun Activity.isInPIP() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode

/** The player panel is open when its sheet is expanded. */
fun isOpen(behavior: BottomSheetBehavior<*>) = behavior.state == BottomSheetBehavior.STATE_EXPANDED

/** Draws the content behind transparent status and navigation bars. */
fun Activity.transparentStatusAndNavigation() {
    // Content then draws under the bars, so views must apply the window insets themselves.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
