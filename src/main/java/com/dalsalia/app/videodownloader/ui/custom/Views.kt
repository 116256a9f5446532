/*
 * Two list and player widgets. The first is a decoration that leaves an 8 dp gap below every row.
 * The second is a horizontal progress bar that, once told to keep updating, polls TubePlayer every
 * 500 ms and maps the player's position onto a 0 to 1000 scale. The polling loop lives on the
 * view's own message queue, so setKeepUpdatingPosition(false) is what stops it.
 */
package com.dalsalia.app.videodownloader.ui.custom

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.dalsalia.app.videodownloader.player.TubePlayer
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** A gap under each row of a vertical list. */
class TubeVerticalItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the bottom edge gets space, so the first row touches the top of the list and the
        // last row has a gap under it.
        outRect.set(0, 0, 0, SizeUtils.dp2px(8f))
    }
}

/** The collapsed player's progress bar: while it keeps updating, it follows TubePlayer's position. */
@AndroidEntryPoint(ProgressBar::class)
class PlayerProgressView(context: Context, attrs: AttributeSet?) :
    Hilt_PlayerProgressView(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    @Inject
    lateinit var tubePlayer: TubePlayer

    private val update = object : Runnable {
        override fun run() {
            val duration = tubePlayer.duration
            // Multiplying before dividing keeps integer precision. For example, at 30 000 ms of
            // 120 000 ms with max 1000 this gives 250, while dividing first would give 0. A
            // duration of 0 or less gives 0 instead of dividing by it.
            progress = if (duration > 0) (tubePlayer.currentPosition * max / duration).toInt() else 0
            // The runnable re-posts itself, so once started it repeats every 500 ms until it is
            // removed.
            postDelayed(this, 500)
        }
    }

    init {
        // A range of 1000 gives per-mille steps for the progress computed above.
        max = 1000
    }

    fun setKeepUpdatingPosition(keepUpdating: Boolean) {
        // Removing first means repeated calls with true never queue two copies of the loop.
        removeCallbacks(update)
        if (keepUpdating) post(update)
    }
}
