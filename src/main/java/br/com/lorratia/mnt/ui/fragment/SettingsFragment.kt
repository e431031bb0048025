/*
 * Shows the app's settings screen, filled from the preferences XML resource when the fragment is
 * created.
 */
package br.com.lorratia.mnt.ui.fragment

import android.os.Bundle
import android.preference.PreferenceFragment
import br.com.lorratia.mnt.R

class SettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }

}
