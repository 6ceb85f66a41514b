package fm.touhou.touhoufm.ui.fragment

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat

import fm.touhou.touhoufm.R

/**
 * Writes the preferences stream_custom, stream_host and stream_port that MediaPlayerAdapter reads.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }
}
