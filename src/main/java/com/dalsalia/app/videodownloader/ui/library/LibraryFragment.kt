/*
 * Shows the user's media library as a list of folders or of videos, chosen by the "library_type"
 * preference, and lets the user open a folder, play a video or delete one. On view creation the
 * list is wired to the injected adapter, then the read permission is checked or requested. Once
 * access is granted, getLibraryData asks the view model for folders or videos, and the observed
 * uiState fills the adapter. When there is no data or no permission, showEmptyData installs a
 * tappable error view that runs the permission path again. Taps go through AdapterListener, and a
 * delete passes through a confirmation dialog and, on newer API levels, a system prompt whose
 * result reaches deleteVideoLauncher through the videoToDelete field.
 */
package com.dalsalia.app.videodownloader.ui.library

import android.Manifest
import android.app.Activity
import android.app.RecoverableSecurityException
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.PermissionUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.sun.ai.app.tube.videodownloader.R
import com.dalsalia.app.videodownloader.adapter.LibraryAdapter
import com.dalsalia.app.videodownloader.data.Download
import com.dalsalia.app.videodownloader.databinding.FragmentLibraryBinding
import com.dalsalia.app.videodownloader.ext.mainActivity
import com.dalsalia.app.videodownloader.ext.preloadUserSessionAd
import com.dalsalia.app.videodownloader.ext.toPlayerItem
import com.dalsalia.app.videodownloader.model.DownloadAndVideo
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.Video
import com.dalsalia.app.videodownloader.player.PlayerSharedViewModel
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import com.dalsalia.app.videodownloader.util.ErrorUtils
import com.dalsalia.app.videodownloader.util.go
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class LibraryFragment : Hilt_LibraryFragment(R.layout.fragment_library) {

    val binding by viewBinding(FragmentLibraryBinding::bind)
    /**
     * Scoped to this fragment, so the folder or video list lives only as long as the fragment
     * does.
     */
    private val viewModel: LibraryViewModel by viewModels()
    /**
     * Scoped to the activity, so the player state set here is seen by other screens of the same
     * activity.
     */
    private val playerSharedViewModel: PlayerSharedViewModel by activityViewModels()

    @Inject
    lateinit var libraryAdapter: LibraryAdapter

    @Inject
    lateinit var tubePlayer: TubePlayer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            recyclerView.apply {
                layoutManager = LinearLayoutManager(requireContext())
                // Rows never change the list's own size, so the RecyclerView can skip re-measuring
                // itself on data changes.
                setHasFixedSize(true)
                addItemDecoration(TubeVerticalItemDecoration())
                adapter = libraryAdapter
            }
            libraryAdapter.apply {
                setOnItemClickListener(adapterListener)
                setOnItemChildClickListener(adapterListener)
            }
            // Runs once per view creation, so leaving the screen and returning checks the
            // permission and reloads the data again.
            requestPermissionOrGetFolders()

            toolBar.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.item_add_url -> {
                        // Navigation runs only inside the callback passed to
                        // tryShowInterstitialAd, and nothing happens if mainActivity() returns
                        // null.
                        mainActivity()?.tryShowInterstitialAd {
                            go(LibraryFragmentDirections.actionLibraryToDownload())
                        }
                        true
                    }

                    else -> false
                }
            }
            toolBar.setOnClickListener {
                mainActivity()?.tryShowInterstitialAd {
                    go(LibraryFragmentDirections.actionLibraryToSettings())
                }
            }
        }

        // A null or empty list shows the error view instead; other lists are copied into a mutable
        // list because setNewInstance takes a MutableList.
        viewModel.uiState.observe(viewLifecycleOwner) { data ->
            if (data.isNullOrEmpty()) {
                showEmptyData()
            } else {
                libraryAdapter.setNewInstance(data.toMutableList())
            }
        }
    }

    /**
     * Registered as a property initializer, because result launchers must be registered before the
     * fragment is started; the same applies to deleteVideoLauncher.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                getLibraryData()
            } else {
                showEmptyData()
            }
        }
    // The video whose delete waits on the user's answer to a system prompt.
    private var videoToDelete: Video? = null
    private val deleteVideoLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val video = videoToDelete
            // A cancelled or refused prompt does nothing, so both the file and its record stay.
            if (result.resultCode == Activity.RESULT_OK && video != null) {
                // On API 30+ the approved request has deleted the file, so its record goes now. On
                // API 29 the approval grants access, and the delete runs again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    viewModel.deleteDownload(video.url)
                } else {
                    requireContext().contentResolver.delete(Uri.parse(video.url), null, null)
                }
            }
        }

    fun requestPermissionOrGetFolders() {
        // Any exception thrown inside, for example by requireContext on a detached fragment, is
        // caught and dropped, so the library simply stays as it was.
        runCatching {
            // Android 13 and later use the media-specific video permission, and older versions use
            // the general storage read permission.
            val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_VIDEO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
            if (PermissionUtils.isGranted(permission)) {
                getLibraryData()
            } else if (shouldShowRequestPermissionRationale(permission)) {
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.permission)
                    setMessage(R.string.message_permission)
                    setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
                        showEmptyData()
                        dialogInterface.dismiss()
                    }
                    setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        requestPermissionLauncher.launch(permission)
                        dialogInterface.dismiss()
                    }
                }.show()
            } else {
                requestPermissionLauncher.launch(permission)
            }
        }
    }

    fun getLibraryData() {
        // A missing or non-numeric value counts as 0; for example "1" loads videos, while "2"
        // matches no branch, so nothing is loaded and the toolbar keeps its title.
        when (sharedPreferences.getString("library_type", "0")?.toIntOrNull() ?: 0) {
            0 -> {
                with(binding) {
                    toolBar.setTitle(R.string.all_folders)
                    toolBar.setNavigationIcon(R.drawable.ic_all_folders)
                }
                viewModel.getFolders()
            }

            1 -> {
                with(binding) {
                    toolBar.setTitle(R.string.all_videos)
                    toolBar.setNavigationIcon(R.drawable.ic_all_videos)
                }
                viewModel.getVideos()
            }
        }
    }

    fun showEmptyData() {
        // Uses the same parsing as getLibraryData, so folder mode shows the folder image and every
        // other value shows the general empty image.
        val drawable = when (sharedPreferences.getString("library_type", "0")?.toIntOrNull() ?: 0) {
            0 -> R.drawable.ic_error_folder
            1 -> R.drawable.ic_error_empty
            else -> R.drawable.ic_error_empty
        }
        val errorView = ErrorUtils.getView(layoutInflater, drawable)
        // Tapping the error view retries the whole permission check, which helps when the user
        // later grants access.
        errorView.setOnClickListener { requestPermissionOrGetFolders() }
        libraryAdapter.apply {
            setEmptyView(errorView)
            // Clearing the data is what makes the adapter show the empty view set just above.
            setNewInstance(null)
        }
    }

    private val adapterListener = AdapterListener()

    inner class AdapterListener : OnItemClickListener, OnItemChildClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // The adapter holds a mixed list, and each row is either a Folder or a Video.
            when (val item = libraryAdapter.data[position]) {
                is Folder -> {
                    mainActivity()?.tryShowInterstitialAd {
                        go(LibraryFragmentDirections.actionLibraryToFolderDetail(item))
                    }
                }

                is Video -> {
                    val selectedPlayerItem = item.toPlayerItem()
                    // Only finished downloads go into the playlist
                    val playList = libraryAdapter.data
                        .filterIsInstance<Video>()
                        .filter { (it is DownloadAndVideo && it.download.status == Download.STATUS_COMPLETED) || it !is DownloadAndVideo }
                        .map { it.toPlayerItem() }

                    tubePlayer.play(selectedPlayerItem, playList)
                    playerSharedViewModel.showPlayer()
                    preloadUserSessionAd()
                }
            }
        }

        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Only the options button on a video row reacts, and taps on other child views or on
            // folder rows are ignored.
            if (libraryAdapter.data[position] is Video && view.id == R.id.btn_download_options) {
                preloadUserSessionAd()
                val video = libraryAdapter.data[position] as Video

                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.delete)
                    setMessage(getString(R.string.message_delete, video.title))
                    setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        // On API 30+ the record is dropped only once the user confirms the delete.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) viewModel.deleteDownload(video.url)
                        // If the fragment is detached when OK is pressed, nothing is deleted and
                        // the dialog is not dismissed here.
                        context?.let {
                            val fileUri = Uri.parse(video.url)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val pendingIntent = MediaStore.createDeleteRequest(
                                    requireContext().contentResolver,
                                    listOf(Uri.parse(video.url))
                                )
                                // Stored before launching, because the launcher callback has no
                                // other way to know which video the prompt was for.
                                videoToDelete = video
                                deleteVideoLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
                            } else {
                                try {
                                    it.contentResolver.delete(fileUri, null, null)
                                } catch (e: Exception) {
                                    // RecoverableSecurityException exists only from API 29, so
                                    // below that, and for any other exception, the failure is
                                    // silently dropped.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        val intentSender =
                                            (e as? RecoverableSecurityException)?.userAction?.actionIntent?.intentSender
                                        intentSender?.let { sender ->
                                            videoToDelete = video
                                            deleteVideoLauncher.launch(IntentSenderRequest.Builder(sender).build())
                                        }
                                    }
                                }
                            }
                            dialogInterface.dismiss()
                        }
                    }
                    show()
                }
            }
        }
    }
}
