/*
 * Runs the player panel as a bottom sheet that shows, in turn, a collapsed mini player, an
 * expanded player, fullscreen and picture-in-picture. Four observers are built in onCreate and
 * attached in onViewCreated to the injected TubePlayer's live data. Each new media item inflates a
 * fresh PlayerView and rebinds the control fields and their click handlers. Sheet callbacks, the
 * PiP callback and the fullscreen helpers all switch the same views, the back callback and the
 * root layout's expanded constraint set. Player commands come in through a package-scoped
 * broadcast receiver that is registered in onViewCreated and unregistered in onDestroyView.
 */
package com.dalsalia.app.videodownloader.ui.playing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.RemoteActionCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.media3.ui.PlayerView

import by.kirich1409.viewbindingdelegate.viewBinding

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.sun.ai.app.tube.videodownloader.R
import com.dalsalia.app.videodownloader.ActivityNavDirections
import com.dalsalia.app.videodownloader.UpdateActivity
import com.dalsalia.app.videodownloader.databinding.FragmentPlayingBinding
import com.dalsalia.app.videodownloader.ext.isInPIP
import com.dalsalia.app.videodownloader.ext.isOffline
import com.dalsalia.app.videodownloader.ext.isOpen
import com.dalsalia.app.videodownloader.ext.load
import com.dalsalia.app.videodownloader.ext.mainActivity
import com.dalsalia.app.videodownloader.ext.preloadUserSessionAd
import com.dalsalia.app.videodownloader.ext.transparentStatusAndNavigation
import com.dalsalia.app.videodownloader.firebase.AppAnalytics
import com.dalsalia.app.videodownloader.model.PlayerItem
import com.dalsalia.app.videodownloader.player.PictureInPictureHelper
import com.dalsalia.app.videodownloader.player.PictureInPictureParamsCompat
import com.dalsalia.app.videodownloader.player.PlayerEvent
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.ui.queue.QueueFragment
import com.dalsalia.app.videodownloader.util.AppConfig
import com.dalsalia.app.videodownloader.util.goByActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint(androidx.fragment.app.Fragment::class)
class PlayingFragment : Hilt_PlayingFragment(R.layout.fragment_playing) {

    private val binding by viewBinding(FragmentPlayingBinding::bind)
    private val playerViewModel: PlayingViewModel by viewModels()

    @Inject
    lateinit var tubePlayer: TubePlayer
    /**
     * Assigned in onCreateView from the container's layout behavior, so any observer or click that
     * reads it must run after the view exists; the media observer and PiP callback assume this.
     */
    private lateinit var bottomSheetBehavior: TubeLockableSheetBehavior<ViewGroup>

    /**
     * Observer lambdas are built once in onCreate but attached to viewLifecycleOwner in
     * onViewCreated, so they are detached each time the view is destroyed and attached again when
     * it is rebuilt.
     */
    private lateinit var observerQueue: Observer<ArrayList<PlayerItem>>
    private lateinit var observerCurrentMedia: Observer<PlayerItem>
    private lateinit var observerQuality: Observer<String>
    private lateinit var observerIsPlaying: Observer<Boolean>
    /**
     * These view references point into whichever PlayerView the media observer last inflated; they
     * stay null until the first media item arrives, which is why every use goes through a safe
     * call.
     */
    private var playerView: PlayerView? = null
    private var tvQuality: TextView? = null
    private var btnFullScreen: ImageButton? = null
    private var btnCollapsedPlayer: ImageButton? = null
    private var btnAudioMode: ImageButton? = null
    private var btnPopupMode: ImageButton? = null
    private var imgControllerCover: ImageView? = null

    /**
     * Kept non-null only while a back callback is registered; addBackPressedListener checks it to
     * avoid adding a second one, and the collapsed-state branch removes it and sets it back to
     * null.
     */
    private var backPressedCallback: OnBackPressedCallback? = null
    /**
     * Records whether the panel was expanded or fullscreen when PiP started, so leaving PiP can
     * undo fullscreen only when PiP itself forced it.
     */
    private var playingUIBeforePIPState = PlayingUIBeforePIPState.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observerQueue = Observer {
            // Any queue emission, even an empty list, turns the next button on.
            playerView?.setShowNextButton(true)
        }
        // Replaces the whole PlayerView on each media change: the old view is first detached from
        // the player and its surface cleared so the player does not keep rendering to a view that
        // is about to be removed.
        observerCurrentMedia = Observer { playerItem ->
            playerView?.let { playerView ->
                playerView.player = null
                tubePlayer.clearVideoSurfaceView(playerView.videoSurfaceView as SurfaceView)
            }

            this@PlayingFragment.playerView = LayoutInflater.from(requireContext())
                .inflate(R.layout.view_style_player, null) as PlayerView

            // The binding's player_view is only a container; clearing it first keeps exactly one
            // PlayerView inside it.
            binding.playerView.apply {
                removeAllViews()
                addView(
                    this@PlayingFragment.playerView,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
            }

            playerView?.apply {
                player = tubePlayer
                findViewById<TextView>(R.id.tv_quality).apply {
                    setOnClickListener {
                        // Opens the quality screen in "play" mode with the current video and
                        // quality, so the choice applies to playback rather than to a download.
                        goByActivity(
                            this@PlayingFragment,
                            ActivityNavDirections.actionGlobalToQuality(
                                tubePlayer.media.videoAndLink.video,
                                "play",
                                tubePlayer.quality
                            )
                        )

                        preloadUserSessionAd()
                    }
                    text = tubePlayer.quality
                    tvQuality = this
                }
                btnFullScreen = findViewById<ImageButton>(R.id.btn_full_screen)
                btnCollapsedPlayer = findViewById<ImageButton>(R.id.btn_collapsed)
                imgControllerCover = findViewById<ImageView>(R.id.img_controller_cover)
                btnAudioMode = findViewById<ImageButton>(R.id.btn_audio_mode)
                // The popup button is shown only on API 24 or later with the PiP system feature;
                // the click handler checks both again before entering PiP.
                btnPopupMode = findViewById<ImageButton>(R.id.btn_popup_mode)?.apply {
                    visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        requireActivity().packageManager
                            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                btnCollapsedPlayer?.setOnClickListener {
                    hide()
                    preloadUserSessionAd()
                }

                btnFullScreen?.setOnClickListener {
                    // One button toggles between modes, using the activity's actual fullscreen
                    // state rather than a stored flag.
                    if (ScreenUtils.isFullScreen(requireActivity())) {
                        exitFullScreen()
                    } else {
                        enterFullScreen()
                    }
                    preloadUserSessionAd()
                }

                btnAudioMode?.setOnClickListener {
                    // Sends the whole task to the background instead of finishing it.
                    activity?.moveTaskToBack(true)
                }

                btnPopupMode?.setOnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        requireActivity().packageManager
                            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                    ) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // On API 26 and later PiP starts with the built params (actions
                                // and aspect ratio); enterPictureInPictureMode throws
                                // IllegalStateException when the activity cannot enter PiP, and
                                // that case only shows a toast.
                                activity?.enterPictureInPictureMode(pipParams.toPictureInPictureParams())
                            } else {
                                activity?.enterPictureInPictureMode()
                            }
                        } catch (illegalStateException: IllegalStateException) {
                            ToastUtils.showShort(R.string.common_error_message)
                        }
                    }
                }
            }

            // Controls are shown for the new item only while the sheet is open; in the collapsed
            // mini player they stay hidden.
            if (isOpen(bottomSheetBehavior)) {
                playerView?.apply {
                    showController()
                }
            }

            playerItem.videoAndLink.video.apply {
                binding.tvTitleExpanded.text = title
                binding.tvTitleCollapsed.text = title
                binding.tvArtistExpanded.text = artist
                binding.tvArtistCollapsed.text = artist
                // The thumbnail covers the video area until playback starts; the isPlaying
                // observer hides it again.
                imgControllerCover?.load(thumb, R.drawable.ic_default_video_thumb)
            }

            imgControllerCover?.visibility = View.VISIBLE

            // When playback resumes from a saved position the cover stays and the download,
            // quality and PiP adjustments below are skipped for this item.
            if (tubePlayer.isPositionResume) {
                imgControllerCover?.visibility = View.VISIBLE
            } else {
                // Offline items have nothing to download and no quality to pick, so both controls
                // are hidden for them.
                playerItem.videoAndLink.isOffline().let { isOffline ->
                    binding.btnDownloadExpanded.visibility = if (isOffline) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    tvQuality?.visibility = if (isOffline) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    // In PiP a new item must not bring the controller back over the small window.
                    activity?.run {
                        if (isInPIP()) {
                            playerView?.apply {
                                setControllerAutoShow(false)
                                hideController()
                            }
                        }
                    }
                }
            }
        }
        observerQuality = Observer { quality ->
            tvQuality?.text = quality
        }
        observerIsPlaying = Observer { isPlaying ->
            if (isPlaying) {
                // The cover is only ever hidden here; a pause does not show it again.
                imgControllerCover?.visibility = View.GONE
            }

            val activity = requireActivity()
            if (activity.isInPIP()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // PiP params are refreshed only once the video has a real height, so the
                    // window's ratio and play/pause icon track the current state without passing a
                    // zero-height size through the ratio code.
                    if (tubePlayer.player.videoSize.height > 0) {
                        this@PlayingFragment.activity?.setPictureInPictureParams(pipParams.toPictureInPictureParams())
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The container is the sheet itself, and its layout behavior must be a
        // TubeLockableSheetBehavior, since the cast fails otherwise; the panel callback that
        // drives the layout is attached here.
        bottomSheetBehavior = (BottomSheetBehavior.from(container!!) as TubeLockableSheetBehavior<ViewGroup>)
            .apply {
                PlayerPanelAsBottomSheet().also { bottomSheetCallback ->
                    addBottomSheetCallback(bottomSheetCallback)
                }
            }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with the registration at the end of onViewCreated, so the receiver is registered
        // only while the view exists.
        context?.unregisterReceiver(broadcastReceiver)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Leaving PiP after the activity has already dropped to CREATED is treated as the PiP
        // window being closed, so the activity finishes instead of restoring the panel.
        if ((activity as? ComponentActivity)?.lifecycle?.currentState == Lifecycle.State.CREATED && !isInPictureInPictureMode) {
            activity?.finishAfterTransition()
            return
        }

        when (isInPictureInPictureMode) {
            true -> {
                // PiP shows only the expanded player area, so a collapsed sheet is expanded first.
                if (bottomSheetBehavior.state == STATE_COLLAPSED) {
                    bottomSheetBehavior.state = STATE_EXPANDED
                }
                togglePlayerControlVisible(false)
                toggleUIVisible(false)
                binding.fakeStatusBar.visibility = View.GONE

                playingUIBeforePIPState = if (ScreenUtils.isFullScreen(requireActivity())) {
                    PlayingUIBeforePIPState.FULLSCREEN
                } else {
                    PlayingUIBeforePIPState.EXPANDED
                }

                playerView?.apply {
                    setControllerAutoShow(false)
                    hideController()
                }

                // autoOrientation is false here so entering PiP does not force landscape on the
                // activity.
                enterFullScreen(autoOrientation = false)
            }
            else -> {
                togglePlayerControlVisible(true)
                toggleUIVisible(true)
                binding.fakeStatusBar.visibility = View.VISIBLE

                // The back callback was removed if the sheet had collapsed; it is added again only
                // when the panel comes back open.
                if (isOpen(bottomSheetBehavior)) {
                    addBackPressedListener()
                }

                playerView?.apply {
                    setControllerAutoShow(true)
                    showController()
                }

                // Only a pre-PiP EXPANDED state undoes fullscreen; if the user was in fullscreen
                // before PiP, fullscreen is kept.
                when (playingUIBeforePIPState) {
                    PlayingUIBeforePIPState.EXPANDED -> exitFullScreen()
                    else -> {}
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Size the fake status bar to the real status bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.fakeStatusBarChild) { statusBarView, insets ->
            statusBarView.updateLayoutParams {
                // Takes the top status-bar inset each time insets are dispatched, so the height
                // follows rotation and bar changes.
                height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            }
            insets
        }

        // A navigation bar takes space unless it is hidden or gesture navigation is used
        val context = requireActivity()
        val identifier = context.resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        // getIdentifier returns 0 when the resource is missing; the value then falls back to 0,
        // which counts as not gesture navigation. The code treats a mode value of 2 as gesture
        // navigation.
        val isGestureNavigation = (if (identifier > 0) context.resources.getInteger(identifier) else 0) == 2
        // Stored in the view model so the fullscreen helpers hide and restore the navigation bar
        // only if it was visible and taking space when the view was created.
        playerViewModel.savedNavBarEnable = BarUtils.isNavBarVisible(requireActivity()) && !isGestureNavigation

        tubePlayer.apply {
            _currentQueue.observe(viewLifecycleOwner, observerQueue)
            _currentMedia.observe(viewLifecycleOwner, observerCurrentMedia)
            _currentQuality.observe(viewLifecycleOwner, observerQuality)
            _isPlaying.observe(viewLifecycleOwner, observerIsPlaying)
        }

        binding.rootView.setOnClickListener {
            bottomSheetBehavior.let { sheet ->
                // Expand the sheet when the collapsed player is clicked
                if (sheet.state == STATE_COLLAPSED) {
                    // Only the collapsed state reacts; a click on an expanded or moving panel does
                    // nothing.
                    sheet.state = STATE_EXPANDED
                }
            }
        }

        binding.btnDownloadExpanded.setOnClickListener {
            // Branches are checked in order: a valid republish package opens the update screen, a
            // non-blank package_promote remote value opens the promote screen, and only otherwise
            // does the quality screen open in "download" mode.
            when {
                AppConfig.isRepublishPackageValid() -> {
                    requireActivity().run {
                        startActivity(Intent(this, UpdateActivity::class.java))
                    }
                }
                Firebase.remoteConfig.getString("package_promote").isNotBlank() -> {
                    goByActivity(
                        this@PlayingFragment,
                        R.id.action_global_to_promote_package
                    )
                }
                else -> goByActivity(
                    this@PlayingFragment,
                    ActivityNavDirections.actionGlobalToQuality(
                        tubePlayer.media.videoAndLink.video,
                        "download",
                        tubePlayer.quality
                    )
                )
            }
        }
        binding.btnCloseCollapsed.setOnClickListener {
            // Stop Player
            tubePlayer.stop()
            // Hide player panel
            if (ScreenUtils.isFullScreen(requireActivity())) {
                // In fullscreen the close button only leaves fullscreen; the player is stopped but
                // not reset and the sheet is not collapsed.
                exitFullScreen()
            } else {
                tubePlayer.resetToIdleState()
                // Otherwise the player is reset and the panel collapses only inside the
                // interstitial callback, so collapsing waits for the ad flow to call back.
                mainActivity()?.tryShowInterstitialAd {
                    hide()
                }
            }
        }

        this.context?.let {
            // The filter action is the app's package name plus ".media_control", and
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            ContextCompat.registerReceiver(
                it,
                broadcastReceiver,
                IntentFilter("${it.packageName}.media_control"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    private fun togglePlayerControlVisible(isVisible: Boolean) {
        playerView?.apply {
            // useController false also stops the controller from appearing on touch; showing it
            // right after re-enabling makes it appear at once.
            useController = isVisible
        }
        if (isVisible) {
            playerView?.apply {
                showController()
            }
        }
    }

    private fun toggleUIVisible(isVisible: Boolean) {
        binding.tvTitleExpanded.visibility = if (isVisible) View.VISIBLE else View.GONE
        binding.tvArtistExpanded.visibility = if (isVisible) View.VISIBLE else View.GONE
        binding.tvTitleCollapsed.visibility = if (isVisible) View.VISIBLE else View.GONE
        binding.tvArtistCollapsed.visibility = if (isVisible) View.VISIBLE else View.GONE
        binding.btnCloseCollapsed.visibility = if (isVisible) View.VISIBLE else View.GONE
        binding.fragmentQueue.visibility = if (isVisible) View.VISIBLE else View.GONE
        // The download button needs both the visible flag and an online item, so restoring the UI
        // never shows it for offline media.
        binding.btnDownloadExpanded.visibility =
            if (!tubePlayer.media.videoAndLink.isOffline() && isVisible) View.VISIBLE else View.GONE
    }

    private fun enterFullScreen(autoOrientation: Boolean = true) {
        btnAudioMode?.visibility = View.GONE
        binding.fakeStatusBar.visibility = View.GONE
        btnFullScreen?.setImageResource(R.drawable.exo_styled_controls_fullscreen_exit)
        if (playerViewModel.savedNavBarEnable) {
            // The navigation bar is touched only if it was visible at view creation;
            // exitFullScreen uses the same flag so it restores exactly what this hid.
            BarUtils.setNavBarVisibility(requireActivity(), false)
        }
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Short videos keep their current orientation, and PiP passes autoOrientation false; only
        // other videos are turned to landscape.
        if (!tubePlayer.isShortVideo && autoOrientation) {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Swiping is locked so a drag cannot collapse the sheet while the player fills the screen.
        bottomSheetBehavior.swipeEnabled = false

        // Rebuilds the expanded constraint set with the player at 0dp width and height pinned to
        // all four parent edges, so it fills the root; updateState swaps this into the expanded
        // state.
        ConstraintSet().apply {
            clone(binding.rootView.getConstraintSet(R.id.expanded))
            clear(R.id.player_view)
            constrainWidth(R.id.player_view, 0)
            constrainHeight(R.id.player_view, 0)
            connect(R.id.player_view, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.player_view, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(R.id.player_view, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(R.id.player_view, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            binding.rootView.updateState(R.id.expanded, this)
        }

        toggleUIVisible(false)
    }

    private fun exitFullScreen() {
        // Adjust PlayerView LayoutParams
        btnAudioMode?.visibility = View.VISIBLE
        binding.fakeStatusBar.visibility = View.VISIBLE
        btnFullScreen?.setImageResource(R.drawable.exo_styled_controls_fullscreen_enter)
        if (playerViewModel.savedNavBarEnable) {
            BarUtils.setNavBarVisibility(requireActivity(), true)
        }
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Portrait is always forced on exit, whatever the orientation was before fullscreen.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        bottomSheetBehavior.swipeEnabled = true

        // With 0dp width and height plus a 16:9 ratio pinned to the container's start, top and
        // end, the height follows the width: a 1080 px wide container gives a 607 px tall player.
        ConstraintSet().apply {
            clone(binding.rootView.getConstraintSet(R.id.expanded))
            clear(R.id.player_view)
            constrainWidth(R.id.player_view, 0)
            constrainHeight(R.id.player_view, 0)
            setDimensionRatio(R.id.player_view, "16:9")
            connect(R.id.player_view, ConstraintSet.START, R.id.player_view_container, ConstraintSet.START)
            connect(R.id.player_view, ConstraintSet.TOP, R.id.player_view_container, ConstraintSet.TOP)
            connect(R.id.player_view, ConstraintSet.END, R.id.player_view_container, ConstraintSet.END)

            binding.rootView.updateState(R.id.expanded, this)
        }

        toggleUIVisible(true)
        // Reapplies transparent bars after the window fullscreen flag has been cleared.
        activity?.transparentStatusAndNavigation()
    }

    private val broadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent stops here; a missing extra reads as 0. first throws
                // NoSuchElementException when no PlayerEvent has the received value.
                val controlType = intent?.getIntExtra("control_type", 0) ?: return
                PlayerEvent.entries.first { it.value == controlType }.apply {
                    when (this) {
                        PlayerEvent.Play -> tubePlayer.play()
                        PlayerEvent.Pause -> tubePlayer.pause()
                        PlayerEvent.Forward -> tubePlayer.seekForward()
                        PlayerEvent.Rewind -> tubePlayer.seekBack()
                        PlayerEvent.Next -> tubePlayer.seekToNext()
                    }
                }
            }
        }
    }

    /**
     * Built again on every read so the play/pause action and the aspect ratio match the player's
     * state at that moment.
     */
    private val pipParams: PictureInPictureParamsCompat
        get() {
            val builder = PictureInPictureParamsCompat.Builder()
                .setActions(emptyList<RemoteActionCompat>())
            val activity = requireActivity()
            val isPlaying = tubePlayer.player.isPlaying

            val remoteActionRewind = PictureInPictureHelper.getRemoteAction(
                activity,
                R.drawable.ic_rewind,
                "Rewind",
                PlayerEvent.Rewind
            )
            val remoteActionPlayPause = PictureInPictureHelper.getRemoteAction(
                activity,
                if (isPlaying) {
                    R.drawable.ic_pause
                } else {
                    R.drawable.ic_play
                },
                "Play/Pause",
                if (isPlaying) {
                    PlayerEvent.Pause
                } else {
                    PlayerEvent.Play
                }
            )
            PictureInPictureHelper.getRemoteAction(
                activity,
                R.drawable.ic_next,
                "Next",
                PlayerEvent.Next
            )
            val remoteActionForward = PictureInPictureHelper.getRemoteAction(
                activity,
                R.drawable.ic_forward,
                "Forward",
                PlayerEvent.Forward
            )

            // Only three actions are set: rewind, play/pause and forward.
            builder.setActions(
                listOf(
                    remoteActionRewind,
                    remoteActionPlayPause,
                    remoteActionForward
                )
            )

            // Calculate the aspect ratio of the current media.
            with(tubePlayer.player.videoSize) {
                // Float division: 0/0 gives NaN, while a positive width over a zero height gives
                // Infinity, which is not NaN and lands in the wide branch.
                val aspectRatio = width.toFloat().div(height)
                // Clamps the ratio to the range from 100:239 to 239:100 that the platform accepts
                // for PiP. For example, 1920x1080 gives 1.78 and is used as 1920:1080; 3840x1200
                // gives 3.2 and becomes 239:100; 400x1200 gives 0.33 and becomes 100:239; a 0x0
                // size falls back to 4:3.
                val rational = when {
                    aspectRatio.isNaN() -> {
                        Rational(4, 3)
                    }
                    else -> when {
                        aspectRatio.toDouble() <= 0.41841 -> {
                            Rational(100, 239)
                        }
                        aspectRatio.toDouble() >= 2.39 -> {
                            Rational(239, 100)
                        }
                        else -> {
                            Rational(width, height)
                        }
                    }
                }

                builder.setAspectRatio(rational)
            }

            return builder.build()
        }

    /**
     * Leaving fullscreen takes priority; the sheet collapses only on a later call made outside
     * fullscreen, so one back press undoes one level.
     */
    private fun hide() {
        if (ScreenUtils.isFullScreen(requireActivity())) {
            exitFullScreen()
        } else {
            if (isOpen(bottomSheetBehavior)) {
                bottomSheetBehavior.state = STATE_COLLAPSED
            }
        }
    }

    private fun addBackPressedListener() {
        if (backPressedCallback == null) {
            // Enabled from creation and calls hide, so back steps out of fullscreen or collapses
            // the sheet instead of leaving the screen.
            backPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    hide()
                }
            }.also {
                requireActivity().onBackPressedDispatcher.addCallback(it)
            }
        }
    }

    inner class PlayerPanelAsBottomSheet : BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            try {
                // slideOffset 1 (expanded) maps to progress 0 and 0 (collapsed) to progress 1;
                // halfway at 0.25 gives 0.75. Errors are swallowed, for instance when the callback
                // runs after the view binding is gone.
                binding.rootView.progress = 1f - slideOffset
            } catch (t: Throwable) {
                // do nothing
            }
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            try {
                when (newState) {
                    STATE_EXPANDED -> onExpanded()
                    STATE_COLLAPSED -> {
                        // Collapsing removes the back callback so back presses reach the activity
                        // again, and the collapsed progress bar resumes updating.
                        backPressedCallback?.remove()
                        backPressedCallback = null
                        togglePlayerControlVisible(false)
                        binding.playerProgressCollapsed.setKeepUpdatingPosition(true)
                    }
                    else -> {
                        // Every other state, such as dragging or settling, hides the controller
                        // while the panel moves.
                        togglePlayerControlVisible(false)
                    }
                }
            } catch (t: Throwable) {
                // do nothing
            }
        }

        /**
         * Expanded PlayerPanel(contains VideoPlayerSurfaceView) ...
         */
        private fun onExpanded() {
            // The sheet callback can fire while the fragment is detached, and requireActivity
            // would throw in that case.
            if (activity == null) {
                return
            }
            val activity = requireActivity()
            if (!activity.isInPIP()) {
                togglePlayerControlVisible(true)
                // KeyBoard already opened, hide it
                if (KeyboardUtils.isSoftInputVisible(requireActivity())) {
                    KeyboardUtils.hideSoftInput(requireActivity())
                }
                addBackPressedListener()
                // Scrolls the queue to the current item each time the panel opens.
                binding.fragmentQueue.getFragment<QueueFragment>().moveToPlayingPosition()
            } else {
                // In PiP the layout is forced to its expanded end (progress 0) with the
                // surrounding UI hidden, so only the video shows in the window.
                binding.rootView.progress = 0f
                toggleUIVisible(false)
            }
            // The collapsed progress bar stops updating while the panel is expanded; the COLLAPSED
            // branch turns it back on.
            binding.playerProgressCollapsed.setKeepUpdatingPosition(false)
            AppAnalytics.logScreenName("Player", "PlayerFragment.kt")
        }
    }
}
