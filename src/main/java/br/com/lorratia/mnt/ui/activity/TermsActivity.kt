/*
 * Terms-of-use screen. layoutId gives the base class the activity_terms layout, the action bar is
 * kept with a title and up arrow, and up finishes the activity.
 */
package br.com.lorratia.mnt.ui.activity

import android.os.Bundle
import android.view.MenuItem

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.core.MntActivity

/**
 * Shows the terms of use, reached from the about dialog.
 */
class TermsActivity : MntActivity() {

    override val layoutId: Int? get() = R.layout.activity_terms

    /**
     * Returning false keeps the action bar shown, so the title and up arrow set in onCreate
     * appear.
     */
    override fun hideActionBar() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.run {
            setTitle(R.string.about_use_terms)
            setDisplayHomeAsUpEnabled(true)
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
