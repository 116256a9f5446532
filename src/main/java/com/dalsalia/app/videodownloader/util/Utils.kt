/*
 * Small helpers used across screens: cached and remote-config values, an API-level check, store
 * links, an error view and navigation shortcuts. The cached index and the AppConfig values are
 * read on every call, so they reflect the latest stored or activated value. The navigation helpers
 * differ only in which NavController they use: the fragment's own, or the one in the activity's
 * nav_host_fragment.
 */
package com.dalsalia.app.videodownloader.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.Utils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.sun.ai.app.tube.videodownloader.R

/**
 * A stored value that is not a number also falls back to 0.
 */
object CacheUtils {
    /** The download server tab picked last (download_server), 0 at first. */
    fun getSelectedServerIndex() = CacheDiskStaticUtils.getString("download_server", "0").toIntOrNull() ?: 0
}

object SdkUtils {
    /**
     * True on Android 10 (API 29) and later.
     */
    fun isApiGreaterOrEqualAndroidQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

object StoreUtils {
    /** Opens the package's page in the store app, else on the store's web site. */
    fun openStoreWithPackage(context: Context, packageName: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // If nothing handles this intent either, the exception propagates to the caller.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}

object ErrorUtils {
    /** The error view: [drawable] over "Tap to try again". */
    fun getView(inflater: LayoutInflater, @DrawableRes drawable: Int): View =
        (inflater.inflate(R.layout.view_error, null) as TextView).apply {
            // Puts the drawable in the top slot, above the text; 0 leaves the other three sides
            // empty. The view is inflated with no parent, so whoever adds it supplies the layout
            // params.
            setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0)
        }
}

/**
 * isRepublishPackageValid rejects a blank value and this app's own package. When it rejects, the
 * download button goes on to its later steps, as DownloadButtonTest shows.
 */
object AppConfig {
    /** The package that the app is published under anew (remote config republish_package), if any. */
    val republishPackage: String get() = Firebase.remoteConfig.getString("republish_package")

    /** True when republish_package names a package other than this app's. */
    fun isRepublishPackageValid() = republishPackage.isNotBlank() && republishPackage != Utils.getApp().packageName
}

/** Navigates from a screen of the navigation graph. */
fun Fragment.go(directions: NavDirections) = findNavController().navigate(directions)

/** Navigates on MainActivity's graph from a fragment outside it (the player panel). */
fun goByActivity(fragment: Fragment, directions: NavDirections) =
    fragment.requireActivity().findNavController(R.id.nav_host_fragment).navigate(directions)

/**
 * Same as the NavDirections overload, but takes a raw action or destination id.
 */
fun goByActivity(fragment: Fragment, @IdRes action: Int) =
    fragment.requireActivity().findNavController(R.id.nav_host_fragment).navigate(action)
