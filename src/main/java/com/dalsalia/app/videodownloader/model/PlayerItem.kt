/*
 * Queue entries for TubePlayer, with EMPTY as the item when nothing plays. Being a data class, it
 * compares its VideoAndLink by reference, since that class doesn't override equals.
 */
package com.dalsalia.app.videodownloader.model

/** An item of the player's queue: the video, the quality that it plays at, and whether it plays from a file or online. */
data class PlayerItem(val videoAndLink: VideoAndLink, val quality: String, val type: Int) {
    val id get() = videoAndLink.video.id

    companion object {
        const val TYPE_OFFLINE = 0
        const val TYPE_ONLINE = 1
        val EMPTY = PlayerItem(VideoAndLink(Video("", "", "", "", ""), Link()), "", TYPE_OFFLINE)
    }
}
