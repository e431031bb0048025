package br.com.lorratia.mnt.services.extensions.android.sdk

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Emits on every click while subscribed.
 */
fun View.observeClicks(): Observable<Any> = RxView.clicks(this)

/**
 * Emits the field each time it loses focus; gaining focus and the current state are not emitted.
 */
fun EditText.focusLost(): Observable<EditText> =
    RxView.focusChanges(this).skipInitialValue().filter { hasFocus -> !hasFocus }.map { this }

/**
 * Tints the background with the color resource, or sets it as the background when there is none.
 */
fun View.setColorBackground(@ColorRes color: Int) {
    val value = ContextCompat.getColor(context, color)
    background?.mutate()?.setTint(value) ?: setBackgroundColor(value)
}

/**
 * Only the given margins change; the others keep their current values.
 */
fun View.setMarginsRelative(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    start?.let { params.marginStart = it }
    top?.let { params.topMargin = it }
    end?.let { params.marginEnd = it }
    bottom?.let { params.bottomMargin = it }
    layoutParams = params
}

fun TextView.setTextBold() {
    setTypeface(typeface, Typeface.BOLD)
}

/**
 * Makes a text that does not fit scroll sideways on one line, repeating forever.
 */
fun setMarquee(view: TextView) {
    view.setSingleLine(true)
    view.ellipsize = TextUtils.TruncateAt.MARQUEE
    view.marqueeRepeatLimit = -1
    view.isSelected = true
}

/**
 * Turns the field read-only and drops its box, so it reads like a TextView. A multi-line field
 * wraps its text instead of keeping one line.
 */
fun EditText.behaveAsTextView(multiLine: Boolean = false) {
    setSingleLine(!multiLine)
    isFocusable = false
    isFocusableInTouchMode = false
    isCursorVisible = false
    keyListener = null
    background = null
}
