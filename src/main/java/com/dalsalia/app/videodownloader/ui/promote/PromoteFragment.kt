/*
 * Builds the promotion dialog from remote config. The promoted package name is read once when the
 * dialog is created, shown as the message, and passed to StoreUtils when the positive button is
 * tapped. Cancel only dismisses the dialog.
 */
package com.dalsalia.app.videodownloader.ui.promote

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dalsalia.app.videodownloader.util.StoreUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.sun.ai.app.tube.videodownloader.R

/** Names the app that remote config package_promote promotes, with a button to it in the store. */
class PromoteFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // Read at creation, so a later config change shows up only in the next dialog.
        val packageName = Firebase.remoteConfig.getString("package_promote")
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.promote)
            .setMessage(packageName)
            .setPositiveButton(R.string.open_store) { _, _ -> StoreUtils.openStoreWithPackage(requireContext(), packageName) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
