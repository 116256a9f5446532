/*
 * Inflates the settings screen from the settings XML. The values it stores go to the default
 * shared preferences, where the library reads them.
 */
package com.dalsalia.app.videodownloader.ui.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.sun.ai.app.tube.videodownloader.R

/** The settings: the library shows folders ("0") or all videos ("1"), kept under library_type. */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) =
        setPreferencesFromResource(R.xml.settings, rootKey)
}
