package br.com.lorratia.mnt.services.extensions.android.sdk

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes

fun Activity.hideSoftKeyboard() {
    val token = (currentFocus ?: window.decorView).windowToken
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
}

/**
 * Focuses the view and opens the keyboard for it.
 */
fun Activity.showSoftKeyboard(view: View) {
    view.requestFocus()
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Shows the message in a long Toast. Safe to call from any thread.
 */
fun Activity.showSimpleFeedback(message: String?) {
    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
}

fun Activity.showSimpleFeedback(@StringRes message: Int) {
    showSimpleFeedback(getString(message))
}
