/*
 * Builds picture-in-picture controls. Each PlayerEvent becomes a remote action that broadcasts its
 * value back to the app. PictureInPictureParamsCompat gathers the actions and an aspect ratio and
 * turns them into platform parameters on API 26 and up.
 */
package com.dalsalia.app.videodownloader.player

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Rational
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.core.app.RemoteActionCompat
import androidx.core.graphics.drawable.IconCompat

/** What a picture-in-picture action asks of the player; [value] is the broadcast's control_type. */
enum class PlayerEvent(val value: Int) {
    /**
     * The values are distinct, which getRemoteAction relies on to get a separate pending intent
     * for each event.
     */
    Play(1), Pause(2), Forward(3), Rewind(4), Next(5)
}

object PictureInPictureHelper {
    /** An action whose tap broadcasts <package>.media_control to this app with control_type = the event's value. */
    fun getRemoteAction(context: Context, @DrawableRes icon: Int, title: String, event: PlayerEvent): RemoteActionCompat {
        val intent = Intent("${context.packageName}.media_control")
            .setPackage(context.packageName)
            .putExtra("control_type", event.value)
        // The event value is the request code. Intents that differ only in extras count as equal,
        // so a shared code would make every action reuse the first one's extra. FLAG_IMMUTABLE is
        // required from API 31.
        val pendingIntent = PendingIntent.getBroadcast(context, event.value, intent, PendingIntent.FLAG_IMMUTABLE)
        // The title also serves as the content description.
        return RemoteActionCompat(IconCompat.createWithResource(context, icon), title, title, pendingIntent)
    }
}

/** Picture-in-picture parameters that can be built on any API level and turned into the platform's from API 26. */
class PictureInPictureParamsCompat private constructor(
    val actions: List<RemoteActionCompat>,
    val aspectRatio: Rational?
) {
    @RequiresApi(Build.VERSION_CODES.O)
    fun toPictureInPictureParams(): PictureInPictureParams = PictureInPictureParams.Builder()
        .setActions(actions.map { it.toRemoteAction() })
        .setAspectRatio(aspectRatio)
        .build()

    /**
     * Starts with no actions and no ratio.
     */
    class Builder {
        private var actions = emptyList<RemoteActionCompat>()
        private var aspectRatio: Rational? = null

        fun setActions(actions: List<RemoteActionCompat>) = apply { this.actions = actions }

        fun setAspectRatio(aspectRatio: Rational) = apply { this.aspectRatio = aspectRatio }

        fun build() = PictureInPictureParamsCompat(actions, aspectRatio)
    }
}
