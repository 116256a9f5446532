/*
 * Small state holders for the player panel: a view-model flag that outlives configuration changes,
 * the layout to restore after picture-in-picture, and a bottom-sheet behaviour whose dragging can
 * be switched off. swipeEnabled only reads and writes BottomSheetBehavior.isDraggable, so setting
 * either one changes both.
 */
package com.dalsalia.app.videodownloader.ui.playing

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.ViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class PlayingViewModel @Inject constructor() : ViewModel() {
    /** Whether full screen hides and restores the navigation bar. */
    var savedNavBarEnable = false
}

/** The layout of the player panel before picture-in-picture, to restore when it ends. */
enum class PlayingUIBeforePIPState { NONE, EXPANDED, FULLSCREEN }

/** The player panel's sheet: while [swipeEnabled] is false (full screen) it can't be dragged. */
class TubeLockableSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {
    var swipeEnabled: Boolean
        get() = isDraggable
        set(value) {
            isDraggable = value
        }
}
