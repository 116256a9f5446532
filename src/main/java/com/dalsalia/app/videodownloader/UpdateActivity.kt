/*
 * Shows an update dialog on creation; its positive button opens the store page of the republished
 * package.
 */
package com.dalsalia.app.videodownloader

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalsalia.app.videodownloader.util.AppConfig
import com.dalsalia.app.videodownloader.util.StoreUtils
import com.sun.ai.app.tube.videodownloader.R

/** Says that the app is published under another package (AppConfig.republishPackage) and opens it in the store. */
class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any dismissal finishes the activity, including the one AlertDialog makes itself after
        // the positive button, so the activity never stays open without its dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.update)
            .setMessage(R.string.msg_update)
            .setPositiveButton(R.string.open_store) { _, _ ->
                StoreUtils.openStoreWithPackage(this, AppConfig.republishPackage)
            }
            .setOnDismissListener { finish() }
            .show()
    }
}
