/*
 * Shows one folder's videos in the library layout and plays the tapped one. The Folder arrives
 * serialized under "folder", as LibraryFragmentDirections puts it. LibraryViewModel loads that
 * folder's videos off the main thread into uiState, and the observer replaces the adapter's whole
 * list. A tap builds PlayerItems from every Video row, starts TubePlayer at the tapped one, opens
 * the player panel and preloads the session ad.
 */
package com.dalsalia.app.videodownloader.ui.folder

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.dalsalia.app.videodownloader.adapter.LibraryAdapter
import com.dalsalia.app.videodownloader.databinding.FragmentLibraryBinding
import com.dalsalia.app.videodownloader.ext.preloadUserSessionAd
import com.dalsalia.app.videodownloader.ext.toPlayerItem
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.player.PlayerSharedViewModel
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.dalsalia.app.videodownloader.ui.library.LibraryViewModel
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The videos of a folder (argument "folder"); a tap plays one with the folder's videos as the queue. */
@AndroidEntryPoint(Fragment::class)
class FolderDetailFragment : Hilt_FolderDetailFragment(R.layout.fragment_library) {
    private val binding by viewBinding(FragmentLibraryBinding::bind)
    private val viewModel: LibraryViewModel by viewModels()
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var libraryAdapter: LibraryAdapter

    @Inject
    lateinit var tubePlayer: TubePlayer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the argument is missing or is not a Folder, so this screen must be
        // reached with that argument.
        val folder = requireArguments().getSerializable("folder") as Folder
        binding.toolBar.title = folder.name
        // Empties whatever menu the shared library layout's toolbar carries, so this screen shows
        // only the folder's name.
        binding.toolBar.menu.clear()
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(TubeVerticalItemDecoration())
            adapter = libraryAdapter
        }
        libraryAdapter.setOnItemClickListener { _, _, position ->
            val videos = libraryAdapter.data.filterIsInstance<Video>()
            // The whole folder becomes the queue, and playback starts at the tapped entry.
            tubePlayer.play(videos[position].toPlayerItem(), videos.map { it.toPlayerItem() })
            playerSharedViewModel.showPlayer()
            preloadUserSessionAd()
        }
        // toMutableList copies the list, so changes the adapter makes don't touch the list held in
        // uiState.
        viewModel.uiState.observe(viewLifecycleOwner) { libraryAdapter.setNewInstance(it?.toMutableList()) }
        // Runs after the observer is attached. The rows arrive later, when the view model's
        // coroutine sets uiState.
        viewModel.getVideos(folder)
    }
}
