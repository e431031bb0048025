/*
 * Base activity that sets the layout and binds views in onCreate and can hide the action bar. It
 * also gives subclasses helpers for starting activities with transition animations, hiding the
 * keyboard and showing short toasts.
 */
package br.com.lorratia.mnt.core

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.services.extensions.android.sdk.hideSoftKeyboard

import butterknife.ButterKnife

abstract class MntActivity : BaseActivity() {

    protected val orientation: Int
        get() = resources.configuration.orientation

    /**
     * When null, onCreate sets no content view.
     */
    protected abstract val layoutId: Int?

    protected abstract fun hideActionBar(): Boolean

    protected fun slideUpActivity(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(R.anim.open_up_from, R.anim.open_up_to)
    }

    protected fun hideKeyboard() {
        hideSoftKeyboard()
    }

    protected fun openActivity(intent: Intent, animate: Boolean) {
        startActivity(intent)

        // The partial open animation plays only in portrait, so in landscape or with animate false
        // the default transition is kept.
        if (animate && orientation == Configuration.ORIENTATION_PORTRAIT)
            overridePendingTransition(R.anim.open_from, R.anim.open_to_partial)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layoutId?.let {
            setContentView(it)
        }

        // Binding must follow setContentView so the layout's views exist to bind.
        ButterKnife.bind(this)

        if(hideActionBar()) {
            this.supportActionBar?.hide()
        }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
