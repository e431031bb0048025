/*
 * Settings screen. On first creation it places SettingsFragment in the window's content area,
 * titles the action bar, and closes when the up arrow is tapped.
 */
package br.com.lorratia.mnt.ui.activity

import android.os.Bundle
import android.view.MenuItem

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.ui.fragment.SettingsFragment

/**
 * Hosts SettingsFragment, whose preferences AppPreferences reads.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.run {
            setTitle(R.string.nav_settings)
            setDisplayHomeAsUpEnabled(true)
        }

        // SettingsFragment is a framework PreferenceFragment, so the framework manager hosts it.
        if (savedInstanceState == null) {
            // Only on first creation: after a recreate the fragment manager restores the fragment
            // itself, and replacing it again would discard that restored instance.
            @Suppress("DEPRECATION")
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
