/*
 * Loads the library's rows into one LiveData and provides the library screen's navigation actions.
 * Each load runs its repository call on the IO dispatcher inside viewModelScope, then sets uiState
 * on the main thread when it finishes. Deleting a download edits the current list instead of
 * reloading it. LibraryFragmentDirections wraps the graph's actions and passes a Folder under
 * "folder" to the detail screen.
 */
package com.dalsalia.app.videodownloader.ui.library

import android.content.SharedPreferences
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import androidx.preference.PreferenceManager
import com.dalsalia.app.videodownloader.data.VideoRepository
import com.dalsalia.app.videodownloader.model.DownloadAndVideo
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.ListItem
import com.sun.ai.app.tube.videodownloader.R
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

@HiltViewModel
class LibraryViewModel @Inject constructor(private val videoRepository: VideoRepository) : ViewModel() {
    /**
     * Null until the first load finishes.
     */
    val uiState = MutableLiveData<List<ListItem>?>()

    /** The folders of the device's videos. */
    fun getFolders() = load { videoRepository.getFolders() }

    /** The downloads, then the device's videos. */
    fun getVideos() = load { videoRepository.getDownloads() + videoRepository.getVideos(null) }

    /** The device's videos of one folder. */
    fun getVideos(folder: Folder) = load { videoRepository.getVideos(folder.id) }

    /** Drops the download's record and its row. */
    fun deleteDownload(url: String) {
        // Must run on the main thread, because the next line sets uiState.value, which throws on
        // any other thread.
        videoRepository.deleteDownload(url)
        // Removes every download row with this url and keeps all other rows in order. If nothing
        // has loaded yet, uiState stays null.
        uiState.value = uiState.value?.filterNot { it is DownloadAndVideo && it.url == url }
    }

    private fun load(block: () -> List<ListItem>) {
        // The block runs on IO, and the assignment runs back on viewModelScope's main dispatcher,
        // as LiveData.setValue requires. A cleared view model cancels the scope, so the result is
        // dropped.
        viewModelScope.launch { uiState.value = withContext(Dispatchers.IO) { block() } }
    }
}

/** The app's default shared preferences, where the settings screen keeps library_type. */
val Fragment.sharedPreferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

object LibraryFragmentDirections {
    fun actionLibraryToDownload(): NavDirections = ActionOnlyNavDirections(R.id.action_library_to_download)

    fun actionLibraryToSettings(): NavDirections = ActionOnlyNavDirections(R.id.action_library_to_settings)

    fun actionLibraryToFolderDetail(folder: Folder): NavDirections = object : NavDirections {
        override val actionId = R.id.action_library_to_folder_detail
        // Folder is stored as a Serializable; FolderDetailFragment reads it back with
        // getSerializable("folder").
        override val arguments = bundleOf("folder" to folder)
    }
}
