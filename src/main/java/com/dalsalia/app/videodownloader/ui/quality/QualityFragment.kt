/*
 * Shows a bottom sheet that fetches links for the video passed in navigation args, lists its
 * qualities in a grid, and then either restarts playback at the picked quality or starts a
 * download. The view model's uiState drives the loading, content and error views through
 * observeState, and linkDetailsWithSize later swaps in size-enriched items whose link matches. The
 * stored server index decides which link list is shown and whether a download goes only through
 * the view model or also through the system DownloadManager. Both download paths check
 * write-storage permission first, and the permission callback re-enters startPlayOrDownload. A
 * started download is followed by either the rate screen or an interstitial ad.
 */
package com.dalsalia.app.videodownloader.ui.quality

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import by.kirich1409.viewbindingdelegate.viewBinding
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.sun.ai.app.tube.videodownloader.R
import com.dalsalia.app.videodownloader.ad.unit.BannerAdProvider
import com.dalsalia.app.videodownloader.ad.unit.InterstitialAdProvider
import com.dalsalia.app.videodownloader.adapter.QualityAdapter
import com.dalsalia.app.videodownloader.databinding.FragmentQualityBinding
import com.dalsalia.app.videodownloader.ext.downloadManager
import com.dalsalia.app.videodownloader.ext.load
import com.dalsalia.app.videodownloader.ext.mainActivity
import com.dalsalia.app.videodownloader.ext.optimizeTitleForDownload
import com.dalsalia.app.videodownloader.model.LinkDetail
import com.dalsalia.app.videodownloader.model.PlayerItem
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.util.CacheUtils
import com.dalsalia.app.videodownloader.util.SdkUtils
import com.dalsalia.app.videodownloader.util.go
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt generates Hilt_QualityFragment as the base class, and the annotation argument makes that
 * base a BottomSheetDialogFragment. That base provides the dismiss() used throughout and the
 * bottom-sheet parent view that onStart adjusts.
 */
@AndroidEntryPoint(com.google.android.material.bottomsheet.BottomSheetDialogFragment::class)
class QualityFragment : Hilt_QualityFragment(R.layout.fragment_quality) {
    private val binding by viewBinding<FragmentQualityBinding>()
    /**
     * Supplies video, action and playQuality; action is compared against "play" and "download",
     * and any other value leaves the button and tabs at their layout defaults.
     */
    private val args by navArgs<QualityFragmentArgs>()

    private val viewModel by viewModels<QualityViewModel>()

    /**
     * selectedIndex -1 means no quality is chosen, which startPlayOrDownload treats as an error.
     */
    @Inject
    lateinit var qualityAdapter: QualityAdapter

    @Inject
    lateinit var bannerAdProvider: BannerAdProvider

    @Inject
    lateinit var clickDownloadAdProvider: InterstitialAdProvider

    @Inject
    lateinit var tubePlayer: TubePlayer

    /**
     * Registered while the fragment is being constructed, as the Activity Result API requires. The
     * callback ignores whether the permission was granted and simply calls startPlayOrDownload
     * again, which repeats its own permission check and can then show the rationale dialog.
     */
    private val requestWriteStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startPlayOrDownload()
        }

    /**
     * Built once in onCreate but attached in onViewCreated with viewLifecycleOwner, so the same
     * observer instances are reattached if the view is recreated.
     */
    private lateinit var observeState: Observer<QualityState>
    private lateinit var observeLinkDetail: Observer<List<LinkDetail>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeState = Observer { state: QualityState ->
            when (state) {
                LoadingState -> {
                    // Clearing the selection means an OK click during loading finds no quality and
                    // closes the sheet with an error toast.
                    qualityAdapter.selectedIndex = -1
                    qualityAdapter.notifyDataSetChanged()
                    binding.run {
                        loadingProgress.isVisible = true
                        btnOk.isVisible = false
                        recyclerView.isVisible = false
                        chooseAudioLayout.isVisible = false
                    }
                }

                is ContentState -> {
                    state.videoAndLink.run {
                        // Content for a different video is ignored, so the loading views stay as
                        // they were.
                        if (video.id == args.video.id) {
                            // reset selected quality
                            qualityAdapter.selectedIndex = 0
                            qualityAdapter.notifyDataSetChanged()
                            // bind data
                            binding.btnOk.isVisible = true
                            val link = state.videoAndLink.link
                            // Play always uses getNALinkDetail together with the audio chooser;
                            // download uses it only when the stored server index is 0 and
                            // otherwise falls through to getWALinkDetail below.
                            if (CacheUtils.getSelectedServerIndex() == 0 || args.action == "play") {
                                val list = link.getNALinkDetail()
                                var position = -1
                                if (args.action == "play") {
                                    // play quality
                                    val quality = args.playQuality
                                    // indexOfFirst returns -1 when playQuality is missing from the
                                    // list, which overrides the 0 set above and leaves nothing
                                    // selected.
                                    position = list.indexOfFirst { it.quality == quality }
                                    qualityAdapter.selectedIndex = position
                                    qualityAdapter.notifyDataSetChanged()
                                } else {
                                    // download quality
                                    position = list.indexOfFirst { it.quality == "1080p" }
                                    if (position > -1) {
                                        qualityAdapter.selectedIndex = position
                                        qualityAdapter.notifyDataSetChanged()
                                    }
                                }
                                // selectedIndex is set before the new list is swapped in, so the
                                // fresh items bind with that selection already in place.
                                qualityAdapter.setNewInstance(list.toMutableList())

                                // choose audio
                                val audioList = link.audios.filter { it.audioLocale != null }
                                if (audioList.isNotEmpty()) {
                                    binding.chooseAudioLayout.isVisible = true
                                    // distinctBy keeps the first item for each key, so sorting by
                                    // bitrate first keeps the highest-bitrate track per language.
                                    // For example, English tracks at 128k and 64k leave only the
                                    // 128k one.
                                    audioList.sortedByDescending { it.averageBitrate }.distinctBy {
                                        it.audioLocale?.displayLanguage
                                    }.run {
                                        val stringList = map { item -> item.audioLocale?.displayLanguage }
                                        val adapter = ArrayAdapter(
                                            requireContext(),
                                            R.layout.item_choose_audio,
                                            stringList
                                        )
                                        binding.chooseAudioSpinner.setAdapter(adapter)

                                        // Preselects the language of the link's currently selected
                                        // audio; with no match the spinner keeps its default
                                        // position.
                                        val position = stringList.indexOfFirst { item -> item == link.getSelectedAudio().audioLocale?.displayLanguage }
                                        if (position > -1) {
                                            binding.chooseAudioSpinner.setSelection(position)
                                        }
                                        binding.chooseAudioSpinner.onItemSelectedListener =
                                            object : AdapterView.OnItemSelectedListener {
                                                override fun onItemSelected(
                                                    parent: AdapterView<*>?,
                                                    view: View?,
                                                    position: Int,
                                                    id: Long
                                                ) {
                                                    // Spinner items are the display-language strings
                                                    // built above, so the cast holds; the chosen name is
                                                    // stored on disk under KEY_SELECTED_AUDIO.
                                                    CacheDiskStaticUtils.put(
                                                        "KEY_SELECTED_AUDIO",
                                                        binding.chooseAudioSpinner.getItemAtPosition(
                                                            position
                                                        ) as String
                                                    )
                                                }

                                                override fun onNothingSelected(parent: AdapterView<*>?) = Unit

                                            }
                                    }
                                } else {
                                    binding.chooseAudioLayout.isVisible = false
                                }
                            } else {
                                // reset states
                                binding.chooseAudioLayout.isVisible = false
                                // This server has no audio chooser. The selection stays at the 0
                                // set earlier.
                                val list = link.getWALinkDetail()
                                qualityAdapter.setNewInstance(list.toMutableList())
                            }

                            // reset error
                            binding.run {
                                // Runs after either list branch, switching from the loading view
                                // to the grid.
                                loadingProgress.isVisible = false
                                tvError.isVisible = false
                                recyclerView.isVisible = true
                            }
                        }
                    }
                }

                is ErrorState -> {
                    // Hides the grid and spinner and leaves only the error view visible.
                    binding.run {
                        recyclerView.isVisible = false
                        loadingProgress.isVisible = false
                        contentContainer.isVisible = true
                        tvError.isVisible = true
                        tvError.text = ""
                    }
                }
            }
        }
        // Replaces each current item with the received detail that has the same link, and keeps
        // the item when none matches. Received details whose link is not already listed are
        // dropped, so the adapter's length and order never change.
        observeLinkDetail = Observer {
            qualityAdapter.data.run {
                val list = map { item ->
                    it.firstOrNull { detail ->
                        detail.link == item.link
                    } ?: item
                }
                qualityAdapter.setNewInstance(list.toMutableList())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The fragment view's parent is the sheet container. Widening it to the screen width and
        // forcing STATE_EXPANDED opens the sheet full width and fully expanded rather than at peek
        // height.
        view?.run {
            if (this.parent is View) {
                val parentView = this.parent as View
                parentView.run {
                    layoutParams.width = ScreenUtils.getScreenWidth()
                    // Assigning layoutParams back to itself goes through setLayoutParams, which
                    // requests a new layout so the width change is applied.
                    layoutParams = layoutParams
                    BottomSheetBehavior.from(this).apply {
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }
    }

    override fun onPause() {
        // The shared banner is paused and resumed together with this fragment.
        bannerAdProvider.adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        bannerAdProvider.adView?.resume()
        super.onResume()
    }

    override fun onDestroy() {
        // Detaches the shared banner from this container before it is reused elsewhere.
        binding.adContainer.removeAllViews()
        bannerAdProvider.run {
            when {
                // renderCounter grows each time onViewCreated attaches the banner, and once it
                // reaches 3 the provider loads a new ad.
                renderCounter >= 3 -> load()
                else -> "call renew banner ad but render counter is $renderCounter"
            }
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        args.video.run {
            binding.tvTitle.text = this.title
            binding.tvInfo.text = this.artist
            binding.imgThumb.load(this.thumb, R.drawable.ic_default_video_thumb)
        }

        when (args.action) {
            "play" -> {
                binding.btnOk.setText(R.string.play)
                (binding.btnOk as MaterialButton).setIconResource(R.drawable.ic_btn_quality_play)
                binding.tabsLayout.isVisible = false
                // Runs before the tab listener is added below, so it neither writes the cache nor
                // starts a second fetch.
                val tab = binding.tabServers.getTabAt(0)
                tab?.select()
            }

            "download" -> {
                binding.btnOk.setText(R.string.download)
                (binding.btnOk as? MaterialButton)?.setIconResource(R.drawable.ic_btn_quality_download)
                binding.tabsLayout.isVisible = true
            }
        }
        // tabs
        binding.tabServers.run {
            // Labels the tabs with one-based numbers through the server format string, so the
            // first tab gets 1.
            repeat(tabCount) { index ->
                getTabAt(index)?.setText(
                    String.format(
                        getString(R.string.server),
                        index + 1
                    )
                )
            }
            // Restores the stored server tab. It is also selected before the listener exists, for
            // the same reason as above.
            val index = CacheUtils.getSelectedServerIndex()
            val tab = getTabAt(index)
            tab?.select()
        }
        binding.tabServers.run {
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.run {
                        // Stores the tab position as a string under download_server and then
                        // refetches, so the content branch rebuilds the list for the new server.
                        CacheDiskStaticUtils.put("download_server", this.position.toString())
                        // try to get link again
                        viewModel.getLink(args.video)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

                override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            })
        }
        // quality list
        val columnCount = if (ScreenUtils.isFullScreen(requireActivity())) {
            4
        } else {
            2
        }
        binding.recyclerView.run {
            layoutManager = GridLayoutManager(
                requireContext(),
                columnCount
            )
            adapter = qualityAdapter
            addItemDecoration(QualityItemDecoration())
        }
        qualityAdapter.run {
            // Hands the action string to the adapter so it can render its items for play or
            // download.
            qualityActionType = args.action
        }

        // observe
        viewModel.run {
            // Observing with the view lifecycle removes both observers when the view is destroyed.
            uiState.observe(viewLifecycleOwner, observeState)
            linkDetailsWithSize.observe(viewLifecycleOwner, observeLinkDetail)
        }

        // begin call api
        binding.contentContainer.isVisible = true
        binding.btnOk.isVisible = true
        // First fetch for the sheet; its results arrive through observeState.
        viewModel.getLink(args.video)


        binding.btnOk.setOnClickListener {
            startPlayOrDownload()
        }

        // ad
        clickDownloadAdProvider.load()
        if (ScreenUtils.isFullScreen(requireActivity())) {
            binding.adContainer.isVisible = false
        } else {
            // A view can have only one parent, so the shared banner is pulled out of any earlier
            // container by clearing that parent. Each reuse is recorded in renderCounter, which
            // onDestroy checks.
            bannerAdProvider.adView?.run {
                if (this.parent != null) {
                    (bannerAdProvider.adView?.parent as? ViewGroup)?.removeAllViews()
                }
                bannerAdProvider.run {
                    rendered = true
                    renderCounter++
                }
            }

            val adView = bannerAdProvider.adView
            if (adView == null) {
                binding.adContainer.isVisible = false
            } else {
                // Full width and pinned to the bottom of the ad container.
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.BOTTOM
                binding.adContainer.run {
                    removeAllViews()
                    addView(adView, layoutParams)
                }
            }

        }
    }

    /**
     * Gets the selected item and the current content's link. A missing selection (index -1 or past
     * the end) or any state other than content shows an error toast and closes the sheet before
     * either action runs.
     */
    private fun startPlayOrDownload() {
        val position = qualityAdapter.selectedIndex
        val quality = if (position != -1 && position < qualityAdapter.itemCount) {
            qualityAdapter.data[qualityAdapter.selectedIndex]
        } else null

        val videoAndLink = when (viewModel.uiState.value) {
            is ContentState -> {
                (viewModel.uiState.value as ContentState).videoAndLink
            }

            else -> null
        }
        val link = videoAndLink?.link
        if (quality == null || link == null) {
            ToastUtils.showShort(R.string.something_wrong)
            dismiss()
            return
        }

        when (args.action) {
            "play" -> {
                val qualityStr = quality.quality

                // update play quality
                tubePlayer.run {
                    // Rebuilds the player queue and replaces the item whose id matches the playing
                    // media with a copy that carries the new quality. If no item matches,
                    // currentItem stays PlayerItem.EMPTY.
                    var currentItem = PlayerItem.EMPTY
                    val items = this.queue.map {
                        if (it.id == media.id) {
                            // current item with the new quality
                            PlayerItem(
                                it.videoAndLink,
                                qualityStr,
                                it.type
                            ).also { item -> currentItem = item }
                        } else {
                            it
                        }
                    }
                    startPlay(currentItem, items, true)
                }
                dismiss()
            }

            "download" -> {
                // The state is read again here. The video inside it can be null, and its title is
                // needed below.
                val viewState = viewModel.uiState.value
                if (viewState !is ContentState) {
                    ToastUtils.showShort(R.string.something_wrong)
                    return
                }
                val video = viewState.videoAndLink.video
                if (video == null) {
                    ToastUtils.showShort(R.string.something_wrong)
                    return
                }
                // The optimized title is used only as the DownloadManager file name, while the
                // notification shows the raw title.
                val optimizedTitle = optimizeTitleForDownload(video.title)
                // On Android Q and newer the permission check is skipped. Below Q, a missing
                // permission leads to the rationale dialog when the system asks for an
                // explanation, and otherwise to the permission prompt, whose callback retries this
                // method.
                if (CacheUtils.getSelectedServerIndex() == 0) {
                    // download on app

                    if (SdkUtils.isApiGreaterOrEqualAndroidQ() || PermissionUtils.isGranted(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        // Hands the download to the view model with a null id, since no system
                        // download is created on this server.
                        viewModel.saveVideoAndDownload(video, quality.quality, null)
                        showRateOrShowAd()
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showRationalDialog()
                    } else {
                        requestWriteStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                } else if (CacheUtils.getSelectedServerIndex() == 1) {
                    // download on system download manager
                    try {
                        // manager is null when the fragment has no context or the helper returns
                        // none, and then only a toast is shown.
                        val manager = context?.let { downloadManager(it) }

                        if (manager == null) {
                            ToastUtils.showShort(R.string.something_wrong)
                            return
                        }

                        // Uses the URL for the chosen quality. The file goes to
                        // Downloads/VideoDownloader/<optimized title>.mp4, and the notification
                        // title joins the raw title and quality, for example "Song | 720p".
                        val downloadLink = link.getWithAudioLinkFromQuality(quality.quality)
                        val request = DownloadManager.Request(Uri.parse(downloadLink))
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                "VideoDownloader/$optimizedTitle.mp4"
                            )
                            .setTitle("${video.title} | ${quality.quality}")
                            .setDescription(getString(R.string.exo_download_downloading))
                        if (SdkUtils.isApiGreaterOrEqualAndroidQ() || PermissionUtils.isGranted(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // The id returned by enqueue is passed to the view model together with
                            // the video, unlike the server-0 path, which passes null.
                            val downloadId = manager.enqueue(request)
                            viewModel.saveVideoAndDownload(video, quality.quality, downloadId)
                            showRateOrShowAd()
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showRationalDialog()
                        } else {
                            requestWriteStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }
                    } catch (e: Exception) {
                        // Any exception from building or enqueueing the request ends the same way
                        // as a missing selection: a toast, then the sheet closes.
                        ToastUtils.showShort(R.string.something_wrong)
                        dismiss()
                    }
                }
            }
        }

    }

    /**
     * Shown when the user already refused the storage permission. OK opens this app's system
     * details page, identified by a package-scheme Uri, where the permission can be granted by
     * hand.
     */
    private fun showRationalDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission)
            .setMessage(R.string.message_permission)
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", requireActivity().packageName, null)
                intent.setData(uri)
                startActivity(intent)
            }
            .show()
    }

    private fun showRateOrShowAd() {
        // Counters are kept on disk as strings, and values that cannot be parsed fall back to 0, 1
        // and 0.
        val currentNumber = CacheDiskStaticUtils.getString("totalSuccess", "0").toIntOrNull() ?: 0
        val minNumber = CacheDiskStaticUtils.getString("minTotalSuccess", "1").toIntOrNull() ?: 1
        val isShowRateToUser = (CacheDiskStaticUtils.getString("isShowRateToUser", "0").toIntOrNull() ?: 0) == 1
        // Strictly greater: with totalSuccess 2 and minTotalSuccess 1 the rate screen opens, with
        // 1 and 1 it does not. It also opens only while the rate flag is not 1.
        if (currentNumber > minNumber && !isShowRateToUser) {
            go(QualityFragmentDirections.actionQualityBottomSheetToShowRateFragment())
        } else {
            // Otherwise the main activity gets to try an interstitial and closes the sheet from
            // its callback. When mainActivity returns null, nothing is shown and the sheet stays
            // open.
            val activity = mainActivity(this)
            activity?.tryShowInterstitialAd { dismiss() }
        }
    }
}
