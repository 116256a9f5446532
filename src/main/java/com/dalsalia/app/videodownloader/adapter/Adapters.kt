/*
 * Two list adapters over BaseQuickAdapter. LibraryAdapter binds folder rows and video rows into
 * one item layout and picks a video's info line from its download status. QualityAdapter binds
 * quality rows and keeps one selected index, which a row tap moves and redraws.
 */
package com.dalsalia.app.videodownloader.adapter

import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsalia.app.videodownloader.data.Download
import com.dalsalia.app.videodownloader.ext.load
import com.dalsalia.app.videodownloader.model.DownloadAndVideo
import com.dalsalia.app.videodownloader.model.Folder
import com.dalsalia.app.videodownloader.model.LinkDetail
import com.dalsalia.app.videodownloader.model.ListItem
import com.dalsalia.app.videodownloader.model.Video
import com.sun.ai.app.tube.videodownloader.R
import javax.inject.Inject

/** Folder rows (name, count) and video rows (title, artist or the download's state, thumbnail, options button). */
class LibraryAdapter @Inject constructor() : BaseQuickAdapter<ListItem, BaseViewHolder>(R.layout.item_video) {
    /** False where the rows can't be deleted (the player's queue). */
    var showOptions = true

    init {
        // Taps on the options button reach the adapter's child-click listener, not its item-click
        // one.
        addChildClickViewIds(R.id.btn_download_options)
    }

    override fun convert(holder: BaseViewHolder, item: ListItem) {
        val thumb = holder.getView<ImageView>(R.id.img_thumb)
        when (item) {
            is Folder -> {
                holder.setText(R.id.tv_title, item.name)
                    .setText(R.id.tv_info, context.getString(R.string.video_count, item.count))
                    .setGone(R.id.btn_download_options, true)
                thumb.setImageResource(R.drawable.ic_all_folders)
            }

            is Video -> {
                // Only a DownloadAndVideo has a status, so a device video counts as completed and
                // shows its artist. For example, status 2 or 0 shows the downloading text and 4
                // shows the failed one.
                val status = (item as? DownloadAndVideo)?.download?.status ?: Download.STATUS_COMPLETED
                holder.setText(R.id.tv_title, item.title)
                    .setText(R.id.tv_info, when (status) {
                        Download.STATUS_COMPLETED -> item.artist
                        Download.STATUS_FAILED -> context.getString(R.string.exo_download_failed)
                        else -> context.getString(R.string.exo_download_downloading)
                    })
                    .setGone(R.id.btn_download_options, !showOptions)
                // A device video's thumb is a content URI, which load does not fetch, so the row
                // keeps the placeholder.
                thumb.load(item.thumb, R.drawable.ic_default_video_thumb)
            }
        }
    }
}

/** The qualities of the quality sheet; the one at [selectedIndex] is marked, and in "download" mode each shows its size. */
class QualityAdapter @Inject constructor() : BaseQuickAdapter<LinkDetail, BaseViewHolder>(R.layout.item_quality) {
    /**
     * -1 marks no row until one is tapped or the index is set from outside.
     */
    var selectedIndex = -1
    /**
     * Sizes show only when this is "download"; any other value hides them.
     */
    var qualityActionType = "play"

    init {
        setOnItemClickListener { _, _, position ->
            selectedIndex = position
            // Redraws every row, so the mark also leaves the row that held it before.
            notifyDataSetChanged()
        }
    }

    override fun convert(holder: BaseViewHolder, item: LinkDetail) {
        holder.setText(R.id.tv_quality, item.quality)
            .setText(R.id.tv_size, if (item.size > 0) ConvertUtils.byte2FitMemorySize(item.size, 1) else "")
            .setGone(R.id.tv_size, qualityActionType != "download")
        holder.itemView.isSelected = holder.layoutPosition == selectedIndex
    }
}
