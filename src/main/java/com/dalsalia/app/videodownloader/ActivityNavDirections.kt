/*
 * Builds the global navigation action to the quality screen and packs the video, the action and
 * the play quality into its arguments.
 */
package com.dalsalia.app.videodownloader

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dalsalia.app.videodownloader.model.Video
import com.sun.ai.app.tube.videodownloader.R

/** The global actions of res/navigation/nav_main.xml. */
object ActivityNavDirections {
    fun actionGlobalToQuality(video: Video, action: String, playQuality: String): NavDirections = object : NavDirections {
        override val actionId = R.id.action_global_to_quality
        // The bundle keys are the names the arguments are read back by; Video is Serializable, so
        // bundleOf stores it as one.
        override val arguments = bundleOf("video" to video, "action" to action, "playQuality" to playQuality)
    }
}
