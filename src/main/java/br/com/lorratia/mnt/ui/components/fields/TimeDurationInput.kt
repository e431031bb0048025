/*
 * Edits a duration as raw "HHHH:MM" digits while focused, and shows it as words such as "12 horas
 * 30 minutos" when not focused. currentValue holds the raw form. The TimeDurationMask keeps it in
 * step with typing, saved state carries it, and focus changes swap the field between raw and
 * worded text. onFinishInflate builds the mask and a focus subscription, which runs on each attach
 * to the window and is disposed on detach.
 */
package br.com.lorratia.mnt.ui.components.fields

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import br.com.lorratia.mnt.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

class TimeDurationInput : TextInputLayout {

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
    }

    private fun initView(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.component_time_duration_input, this, true)
    }

    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            putParcelable(SUPER_STATE, super.onSaveInstanceState())
            putString(STATE_CURRENT_VALUE, currentValue)
        }
    }

    /**
     * Only a Bundle is unpacked, and a missing value falls back to "0000:00". The field text is
     * left alone here and shows the restored value on the next focus change.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(
            if (state is Bundle) {
                currentValue = state.getString(STATE_CURRENT_VALUE) ?: DEFAULT_DURATION_VALUE
                state.getParcelable<Parcelable>(SUPER_STATE)
            } else {
                state
            }
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The callback updates currentValue before notifying the outside listener, so a listener
        // that reads currentValue sees the new value.
        val mask = TimeDurationMask(
            view = findViewById<TextInputEditText>(R.id.durationInput),
            changeListener = {
                currentValue = it
                listener?.invoke(it)
            }
        )

        // Kept as a lambda so that onAttachedToWindow can subscribe again after
        // onDetachedFromWindow has cleared the disposables.
        focusSubscription = { disposables.add(
            RxView.focusChanges(findViewById<TextInputEditText>(R.id.durationInput)).subscribe { hasFocus ->
                mask.detach()
                // The mask was detached just above, so these setText calls do not run it. It stays
                // detached while unfocused, which keeps the worded text from being turned back
                // into digits.
                if (hasFocus) {
                    error = null
                    findViewById<TextInputEditText>(R.id.durationInput).setText(currentValue)
                    mask.attach()
                } else {
                    applyFormat(findViewById<TextInputEditText>(R.id.durationInput))
                }
            }
        ) }
    }

    /** Each attach subscribes again, as each detach clears the subscription. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stays null when onFinishInflate never ran, and then no focus handling is set up.
        focusSubscription?.invoke()
    }

    override fun onDetachedFromWindow() {
        disposables.clear()
        super.onDetachedFromWindow()
    }

    private val disposables = CompositeDisposable()

    private var focusSubscription: (() -> Unit)? = null

    private var listener: ((String) -> Unit)? = null
    var currentValue: String = DEFAULT_DURATION_VALUE

    fun setOnDurationChanges(listener: ((String) -> Unit)?) {
        this.listener = listener
    }

    /**
     * If the mask is attached, this setText runs it, and both the text and currentValue take the
     * masked form: "12" becomes "1200:00".
     */
    fun setCurrentDuration(value: String) {
        currentValue = value
        findViewById<TextInputEditText>(R.id.durationInput).setText(value)
    }

    private fun takeTimePostfix(value: Int, position: Int): String {
        var formatted = "$value ${timeDurations[position]}"
        // Adds "s" for every value except 1, so 0 gives "0 horas" and 1 gives "1 hora".
        if (value != 1) {
            formatted += "s"
        }
        return formatted.padStart(2, '0')
    }

    /**
     * Splits on ":" and labels the parts by position. "0012:30" gives 12 and 30, then "12 horas 30
     * minutos". A part that is not a number makes toInt throw, and applyFormat catches that.
     */
    private fun restoreTokens(value: String): String {
        val restored = if (!value.isBlank()) {
            value.split(SEPARATOR)
                .map { it.toInt() }
                .foldIndexed("") { index, acc, it ->
                    acc + " ${takeTimePostfix(it, index)}"
                }.trim()
        } else {
            value
        }
        return restored
    }

    private fun removeTokens(value: String): String {
        return if (!value.isBlank()) {
            Regex("[:\\s]")
                .split(value)
                .filterNot { it matches tokensRegex }
                .joinToString(separator = SEPARATOR)
        } else {
            value
        }
    }

    private fun isValidText(text: String): Boolean {
        return text.split(SEPARATOR).count() <= timeDurations.size
    }

    internal fun applyFormat(view: EditText) {
        try {
            // Uses the worded form of currentValue, not of the field text. On a failure the error
            // is logged and the field keeps its text.
            view.setText(restoreTokens(currentValue))
        } catch (t: Throwable) {
            Timber.e(t, "Woa :O, something wrong happened at the input")
        }
    }

    /**
     * Keeps the input as hours and minutes: up to 6 digits, with the separator
     * placed before the last 2 digits.
     *
     * Eg.: [0-9]{4}:[0-9]{2}
     */
    internal class TimeDurationMask(private val view: EditText, private val changeListener: (String) -> Unit) : TextWatcher {

        fun detach() {
            view.removeTextChangedListener(this)
        }

        fun attach() {
            view.addTextChangedListener(this)
        }

        override fun afterTextChanged(s: Editable) {
            // Prevent infinite-loop
            detach()

            // Catch unexpected trimming or padding
            try {
                // Worked example: "12" becomes "120000" after take and padEnd. The lookahead
                // matches only where two characters remain, giving "1200:00". Deleting the last
                // digit pads back to "1200:00". Typing 5 in front gives "51200:00", which trims to
                // "5120:00".
                val digitsOnly = s.toString().replace(":", "")
                val sized = digitsOnly.take(6).padEnd(6, '0')
                val lookBehindPattern = "(?=.{2}$)"
                val formatted = Regex(lookBehindPattern).replace(sized, SEPARATOR)

                // Selection update
                val selectionPosition = if (view.selectionStart < formatted.length) view.selectionStart else formatted.length
                view.setText(formatted)
                // Keep cursor at immediate caret position. Important for text replacements.
                view.setSelection(selectionPosition)

                // Dispatch clean-text change
                changeListener(formatted)
            } catch (t: Throwable) {
                Timber.e(t, "Unexpected error formatting input")
            }

            // Attach for future changes, if any
            attach()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }

    companion object {
        private const val STATE_CURRENT_VALUE = "STATE_CURRENT_VALUE"
        private const val SUPER_STATE = "SUPER_STATE"

        private const val SEPARATOR = ":"
        /**
         * Raw value used until something is entered or restored: four hour digits, the separator,
         * then two minute digits.
         */
        private const val DEFAULT_DURATION_VALUE = "0000:00"

        private val timeDurations = arrayOf("hora", "minuto")

        /**
         * Built as "(horas?)|(minutos?)", matching each unit word with or without a plural s.
         */
        internal val tokensRegex: Regex = Regex(timeDurations.joinToString("|") { "(${it}s?)" })
    }
}
