/*
 * Shows TubePlayer's current queue as a list of videos, and a tap jumps to that entry. The adapter
 * is refilled from the player's _currentQueue LiveData whenever the queue changes. As a result,
 * list positions equal queue indices, which both the tap handler and moveToPlayingPosition rely
 * on.
 */
package com.dalsalia.app.videodownloader.ui.queue

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalsalia.app.videodownloader.adapter.LibraryAdapter
import com.dalsalia.app.videodownloader.player.TubePlayer
import com.dalsalia.app.videodownloader.ui.custom.TubeVerticalItemDecoration
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The player's queue under the player; a tap plays that item. */
@AndroidEntryPoint(Fragment::class)
class QueueFragment : Hilt_QueueFragment() {
    @Inject
    lateinit var tubePlayer: TubePlayer

    @Inject
    lateinit var queueAdapter: LibraryAdapter

    /**
     * The view is a bare RecyclerView; moveToPlayingPosition casts it back to that type.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(TubeVerticalItemDecoration())
            adapter = queueAdapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        queueAdapter.showOptions = false
        // Seeks to 0 ms of the tapped queue entry, using the adapter position as the queue index.
        queueAdapter.setOnItemClickListener { _, _, position -> tubePlayer.seekTo(position, 0) }
        // Maps each PlayerItem to its Video, so the same adapter the library uses can draw it.
        tubePlayer._currentQueue.observe(viewLifecycleOwner) { queue ->
            queueAdapter.setNewInstance(queue.map { it.videoAndLink.video }.toMutableList())
        }
    }

    /** Scrolls to the item that plays. */
    fun moveToPlayingPosition() = (view as RecyclerView).scrollToPosition(tubePlayer.currentMediaItemIndex)
}
