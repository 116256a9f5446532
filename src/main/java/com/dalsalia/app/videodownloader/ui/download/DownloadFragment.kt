/*
 * Takes a pasted URL, asks QualityViewModel to resolve it without fetching stream sizes, and plays
 * the result online. The click handler only starts the request. The uiState observer finishes the
 * path: it builds a one-item PlayerItem queue, hands it to TubePlayer and asks the activity-wide
 * view model to show the player panel. An empty field and a failed lookup both end as an error
 * shown on the text field.
 */
package com.dalsalia.app.videodownloader.ui.download

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import by.kirich1409.viewbindingdelegate.viewBinding
import com.dalsalia.app.videodownloader.databinding.FragmentDownloadBinding
import com.dalsalia.app.videodownloader.model.PlayerItem
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.player.PlayerSharedViewModel
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.ui.quality.ContentState
import com.dalsalia.app.videodownloader.ui.quality.ErrorState
import com.dalsalia.app.videodownloader.ui.quality.QualityViewModel
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** A URL field and a button: the video of the URL is looked up in the link service and played online. */
@AndroidEntryPoint(Fragment::class)
class DownloadFragment : Hilt_DownloadFragment(R.layout.fragment_download) {
    private val binding by viewBinding(FragmentDownloadBinding::bind)
    private val viewModel: QualityViewModel by viewModels()
    /**
     * This view model is scoped to the activity, so the player panel, which lives outside this
     * fragment, sees showPlayer.
     */
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var tubePlayer: TubePlayer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnGo.setOnClickListener {
            // Trimming makes a field of only spaces count as empty.
            val url = binding.editUrl.text.toString().trim()
            if (url.isEmpty()) {
                binding.editUrl.error = getString(R.string.invalid_url)
            } else {
                // Only the url is known here, so the other Video fields are left empty. withSizes
                // = false skips the per-stream size requests.
                viewModel.getLink(Video("", "", "", "", url), withSizes = false)
            }
        }
        // The observer is bound to the view's lifecycle. LoadingState matches neither branch and
        // changes nothing.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            if (state is ContentState) {
                val link = state.videoAndLink.link
                // Takes the first stream of the NA list, else of the WA list. With no streams at
                // all the quality is empty.
                val quality = (link.getNALinkDetail() + link.getWALinkDetail()).firstOrNull()?.quality.orEmpty()
                val item = PlayerItem(state.videoAndLink, quality, PlayerItem.TYPE_ONLINE)
                // The item is both the one to play and the whole queue.
                tubePlayer.play(item, listOf(item))
                playerSharedViewModel.showPlayer()
            } else if (state is ErrorState) {
                binding.editUrl.error = getString(R.string.invalid_url)
            }
        }
    }
}
