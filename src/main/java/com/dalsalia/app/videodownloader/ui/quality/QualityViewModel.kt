/*
 * Serves the quality sheet and the URL screen. It resolves a video's stream links through
 * LinkService, reports progress as a QualityState, and can fill in each stream's size in a second
 * LiveData. getLink must have reached ContentState before saveVideoAndDownload is called, because
 * saving reads the link out of uiState. Saving hands the chosen stream with audio and a target
 * file to VideoRepository, then increments a success counter cached on disk.
 */
package com.dalsalia.app.videodownloader.ui.quality

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavArgs
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.SizeUtils
import com.dalsalia.app.videodownloader.data.LinkService
import com.dalsalia.app.videodownloader.data.VideoRepository
import com.dalsalia.app.videodownloader.ext.optimizeTitleForDownload
import com.dalsalia.app.videodownloader.model.LinkDetail
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.model.VideoAndLink
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import javax.inject.Inject

/**
 * Each getLink call sets Loading first, then exactly one of Content or Error.
 */
sealed class QualityState
object LoadingState : QualityState()
class ContentState(val videoAndLink: VideoAndLink) : QualityState()
object ErrorState : QualityState()

@HiltViewModel
class QualityViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val linkService: LinkService,
    private val videoRepository: VideoRepository
) : ViewModel() {
    val uiState = MutableLiveData<QualityState>()
    /**
     * Set only when sizes are requested, and only after uiState already holds the content, so the
     * list can show before the sizes arrive.
     */
    val linkDetailsWithSize = MutableLiveData<List<LinkDetail>>()

    /** Looks the video's streams up in the link service, then reads each stream's size [withSizes]. */
    fun getLink(video: Video, withSizes: Boolean = true) {
        uiState.value = LoadingState
        viewModelScope.launch {
            // Any exception from the lookup becomes null, so a network or parsing failure ends as
            // ErrorState instead of crashing the coroutine.
            val videoAndLink = runCatching { withContext(Dispatchers.IO) { linkService.getVideoAndLink(video.url) } }.getOrNull()
            if (videoAndLink == null) {
                uiState.value = ErrorState
                return@launch
            }
            // Set before sizes are fetched, so observers get the links without waiting for the
            // size requests.
            uiState.value = ContentState(videoAndLink)
            // Sizes are fetched one after another on IO. A stream whose size request throws keeps
            // its original LinkDetail, so the list always has one entry per stream, NA streams
            // before WA streams.
            if (withSizes) linkDetailsWithSize.value = withContext(Dispatchers.IO) {
                videoAndLink.link.run { getNALinkDetail() + getWALinkDetail() }
                    .map { runCatching { it.copy(size = linkService.getSize(it.link)) }.getOrDefault(it) }
            }
        }
    }

    /**
     * Saves the download of the quality's stream with audio and counts it in totalSuccess. With a
     * system [downloadId] the file goes to Downloads/VideoDownloader; without, the app fetches it itself.
     */
    fun saveVideoAndDownload(video: Video, quality: String, downloadId: Long?) {
        // The cast throws unless uiState holds ContentState, so this call must follow a successful
        // getLink.
        val link = (uiState.value as ContentState).videoAndLink.link.getWithAudioLinkFromQuality(quality)
        val name = optimizeTitleForDownload(video.title) + ".mp4"
        // Without a system download id, the file goes to the Movies folder in the app's external
        // files directory.
        val file = if (downloadId == null) {
            File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name)
        } else {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader/$name")
        }
        videoRepository.saveAndDownload(video, quality, link, file, downloadId)
        // The counter is stored as text. A missing or non-numeric value counts as 0, so the first
        // save stores "1".
        val total = CacheDiskStaticUtils.getString("totalSuccess", "0").toIntOrNull() ?: 0
        CacheDiskStaticUtils.put("totalSuccess", (total + 1).toString())
    }
}

class QualityItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Adds 4 dp on every side, so neighbouring items end up 8 dp apart.
        val space = SizeUtils.dp2px(4f)
        outRect.set(space, space, space, space)
    }
}

data class QualityFragmentArgs(val video: Video, val action: String, val playQuality: String) : NavArgs {
    companion object {
        /**
         * "video" must hold a serialized Video, and "action" and "playQuality" must be present, or
         * fromBundle throws.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = QualityFragmentArgs(
            bundle.getSerializable("video") as Video, bundle.getString("action")!!, bundle.getString("playQuality")!!
        )
    }
}

object QualityFragmentDirections {
    fun actionQualityBottomSheetToShowRateFragment() =
        ActionOnlyNavDirections(R.id.action_quality_bottom_sheet_to_show_rate_fragment)
}
