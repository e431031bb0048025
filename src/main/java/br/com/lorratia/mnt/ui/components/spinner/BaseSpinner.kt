/*
 * Base for labelled spinner inputs. It inflates a shared layout with a spinner, a hint text and an
 * underline. Subclasses supply the adapter and the two mappings between adapter position and typed
 * value. Selections flow from the spinner through RxBinding into convertForListener and then to
 * the caller's listener, while setCurrentValue goes the other way through findItemIndex. Listener
 * subscriptions are kept in one CompositeDisposable.
 */
package br.com.lorratia.mnt.ui.components.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import com.jakewharton.rxbinding2.widget.RxAdapterView
import io.reactivex.disposables.CompositeDisposable

abstract class BaseSpinner<T> : LinearLayout {

    private val disposables = CompositeDisposable()

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflation must run before initAttrs, because setHint looks up the hint TextView inside
        // the inflated layout.
        initView(context)
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    private fun initAttrs(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseSpinner)
        // Index 0 is the first attribute declared in the BaseSpinner styleable; if the attribute
        // is absent, the hint is null.
        val hintString = typedArray.getString(0)
        typedArray.recycle()
        setHint(hintString)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_base_spinner_input, this, true)
    }

    fun disableEdition() {
        findViewById<Spinner>(R.id.baseSpinner).isEnabled = false
        findViewById<Spinner>(R.id.baseSpinner).setBackgroundResource(0)
        val view = findViewById<View>(R.id.spinnerUnderLine)
        view.gone()
        // Clearing disposes every listener subscription, so earlier listeners stop firing, but the
        // container still accepts new subscriptions.
        disposables.clear()
    }

    fun setCurrentValue(item: T?) {
        item?.let {
            val index = findItemIndex(item)
            findViewById<Spinner>(R.id.baseSpinner).setSelection(index)
        }
    }

    fun setHint(hint: String?) {
        findViewById<TextView>(R.id.spinnerHint).text = hint
    }

    open fun setOnSelectListener(listener: (item: T) -> Unit) {
        // itemSelections emits the current position when subscribed as well as on each change, so
        // the listener also runs once right away.
        val disposable = findViewById<Spinner>(R.id.baseSpinner)
                .let { RxAdapterView.itemSelections(it) }
                .subscribe { listener(convertForListener(it)) }

        disposables.add(disposable)
    }

    override fun onDetachedFromWindow() {
        // Clearing here ends subscriptions when the view leaves the window; listeners must be set
        // again to receive selections after reattaching.
        disposables.clear()
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<Spinner>(R.id.baseSpinner).adapter = getAdapter()
    }

    abstract fun convertForListener(index: Int): T

    abstract fun findItemIndex(item: T): Int

    abstract fun getAdapter(): BaseAdapter
}
