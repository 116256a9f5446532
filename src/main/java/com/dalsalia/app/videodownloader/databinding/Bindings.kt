/*
 * Each binding class holds a layout's root and its views, looked up by id, and its static bind
 * method builds it from an inflated view. bind throws NullPointerException when an id is missing
 * from the layout, so the ids here must stay in step with the XML.
 */
package com.dalsalia.app.videodownloader.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.dalsalia.app.videodownloader.ui.custom.PlayerProgressView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.sun.ai.app.tube.videodownloader.R

// The view bindings of the layouts, written by hand: nothing generates them in this build.

class FragmentLibraryBinding(private val root: View, val toolBar: MaterialToolbar, val recyclerView: RecyclerView) : ViewBinding {
    /**
     * The root is the view that bind was given, whatever its type.
     */
    override fun getRoot() = root

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentLibraryBinding(view, view.findViewById(R.id.tool_bar)!!, view.findViewById(R.id.recycler_view)!!)
    }
}

/**
 * Holds the URL field and its go button.
 */
class FragmentDownloadBinding(private val root: View, val editUrl: EditText, val btnGo: Button) : ViewBinding {
    override fun getRoot() = root

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentDownloadBinding(view, view.findViewById(R.id.edit_url)!!, view.findViewById(R.id.btn_go)!!)
    }
}

/**
 * Holds a rating bar with ok and cancel buttons.
 */
class FragmentRateBinding(private val root: View, val ratingBar: RatingBar, val btnOk: Button, val btnCancel: Button) : ViewBinding {
    override fun getRoot() = root

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentRateBinding(view, view.findViewById(R.id.rating_bar)!!,
            view.findViewById(R.id.btn_ok)!!, view.findViewById(R.id.btn_cancel)!!)
    }
}

/**
 * Holds the quality sheet's views. bind passes its arguments in the constructor's order, so a new
 * view must go in at the same place in both.
 */
class FragmentQualityBinding(
    private val root: View,
    val tvTitle: TextView,
    val tvInfo: TextView,
    val imgThumb: ImageView,
    val tabsLayout: View,
    val tabServers: TabLayout,
    val contentContainer: View,
    val loadingProgress: ProgressBar,
    val recyclerView: RecyclerView,
    val tvError: TextView,
    val chooseAudioLayout: View,
    val chooseAudioSpinner: Spinner,
    val btnOk: Button,
    val adContainer: FrameLayout
) : ViewBinding {
    override fun getRoot() = root

    companion object {
        /**
         * findViewById returns the first match below the root, so an id used twice in the layout
         * binds its first view.
         */
        @JvmStatic
        fun bind(view: View) = FragmentQualityBinding(view, view.findViewById(R.id.tv_title)!!,
            view.findViewById(R.id.tv_info)!!, view.findViewById(R.id.img_thumb)!!, view.findViewById(R.id.tabs_layout)!!,
            view.findViewById(R.id.tab_servers)!!, view.findViewById(R.id.content_container)!!,
            view.findViewById(R.id.loading_progress)!!, view.findViewById(R.id.recycler_view)!!,
            view.findViewById(R.id.tv_error)!!, view.findViewById(R.id.choose_audio_layout)!!,
            view.findViewById(R.id.choose_audio_spinner)!!, view.findViewById(R.id.btn_ok)!!,
            view.findViewById(R.id.ad_container)!!)
    }
}

/**
 * The root is itself the MotionLayout, kept as rootView, which getRoot returns.
 */
class FragmentPlayingBinding(
    val rootView: MotionLayout,
    val fakeStatusBar: View,
    val fakeStatusBarChild: View,
    val playerView: FrameLayout,
    val tvTitleExpanded: TextView,
    val tvArtistExpanded: TextView,
    val tvTitleCollapsed: TextView,
    val tvArtistCollapsed: TextView,
    val btnDownloadExpanded: Button,
    val btnCloseCollapsed: ImageButton,
    val fragmentQueue: FragmentContainerView,
    val playerProgressCollapsed: PlayerProgressView
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentPlayingBinding(view as MotionLayout, view.findViewById(R.id.fake_status_bar)!!,
            view.findViewById(R.id.fake_status_bar_child)!!, view.findViewById(R.id.player_view)!!,
            view.findViewById(R.id.tv_title_expanded)!!, view.findViewById(R.id.tv_artist_expanded)!!,
            view.findViewById(R.id.tv_title_collapsed)!!, view.findViewById(R.id.tv_artist_collapsed)!!,
            view.findViewById(R.id.btn_download_expanded)!!, view.findViewById(R.id.btn_close_collapsed)!!,
            view.findViewById(R.id.fragment_queue)!!, view.findViewById(R.id.player_progress_collapsed)!!)
    }
}
