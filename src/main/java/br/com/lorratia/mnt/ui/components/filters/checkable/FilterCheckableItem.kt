/*
 * A custom row layout that inflates a title and a check icon, and shows its check state by
 * switching the icon's visibility and the title colour. Every assignment to isChecked reapplies
 * that look and passes the value to an optional toggle listener. XML attributes are read in the
 * constructors, but they are applied only in onFinishInflate. The checked flag and the children's
 * states are saved together in one private State parcel, and the dispatch overrides keep the
 * framework from saving the children a second time.
 */
package br.com.lorratia.mnt.ui.components.filters.checkable

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.services.extensions.android.sdk.invisible
import br.com.lorratia.mnt.services.extensions.android.sdk.setMarginsRelative
import br.com.lorratia.mnt.services.extensions.android.sdk.setTextBold
import br.com.lorratia.mnt.services.extensions.android.sdk.visible

import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.component_filter_checkable_item.view.*

class FilterCheckableItem : LinearLayout {

    // The setter runs on every assignment, even when the value doesn't change, so the listener
    // fires on repeated values and on restore.
    var isChecked: Boolean = false
        set(value) {
            field = value
            applyCheckVisibility(field)
            toggleListener?.invoke(field)
        }

    private var title: String? = null
    private var textMarginStart: Int? = null
    private var titleBold: Boolean = false
    private var toggleListener: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_filter_checkable_item, this, true)
    }

    private fun initAttrs(attrs: AttributeSet) {
        // All reads must happen before recycle below, because a recycled TypedArray can't be read
        // again.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterCheckableItem)
        title = typedArray.getString(R.styleable.FilterCheckableItem_title)
        // This defaults to 0 when the attribute is absent, so it is non-null after initAttrs; it
        // stays null only with the Context-only constructor.
        textMarginStart =
            typedArray.getDimensionPixelSize(R.styleable.FilterCheckableItem_textMarginStart, 0)
        titleBold = typedArray.getBoolean(R.styleable.FilterCheckableItem_titleBold, false)
        typedArray.recycle()
    }

    private fun applyCheckVisibility(isChecked: Boolean) {
        if (isChecked) {
            checkIcon.visible()
            filterCheckableItemTitle.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.filter_item_selected_color
                )
            )
        } else {
            checkIcon.invisible()
            filterCheckableItemTitle.setTextColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.black
                )
            )
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        val ss = State(superState, SparseArray<Parcelable>(), isChecked)
        // Each child writes into the shared SparseArray keyed by its view ID, so children without
        // an ID save nothing.
        for (i in 0 until childCount) {
            getChildAt(i).saveHierarchyState(ss.childrenStates)
        }
        return ss
    }

    public override fun onRestoreInstanceState(state: Parcelable) {
        // Precondition: state must be the State built by onSaveInstanceState; any other type makes
        // the cast throw ClassCastException.
        val ss = state as State
        super.onRestoreInstanceState(ss.superState)

        // Assigning through the setter reapplies the icon and colour, and it also invokes the
        // toggle listener if one is already set.
        this.isChecked = ss.isChecked
        for (i in 0 until childCount) {
            getChildAt(i).restoreHierarchyState(ss.childrenStates)
        }
    }

    // Children states are kept inside this view's own saved state.
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Thawing only this view mirrors the freeze, so children get their states solely from
        // State.childrenStates above.
        dispatchThawSelfOnly(container)
    }

    @Parcelize
    private data class State(
        val superState: Parcelable?,
        val childrenStates: SparseArray<Parcelable>,
        val isChecked: Boolean
    ) : Parcelable

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This sets the initial look, normally unchecked, before the title, margin and bold
        // attributes are applied.
        applyCheckVisibility(isChecked)

        title?.let {
            // setTitle keeps the stored title and the displayed text in sync.
            setTitle(it)
        }
        filterCheckableItemTitle.setMarginsRelative(start = textMarginStart)
        if (titleBold)
            filterCheckableItemTitle.setTextBold()
    }

    fun setOnToggleChangeListener(listener: ((Boolean) -> Unit)) {
        this.toggleListener = listener
    }

    fun setTitle(title: String) {
        this.title = title
        filterCheckableItemTitle.text = title
    }

    fun toggleCheck() {
        // This flips the flag through the setter, so the look changes and the listener fires.
        isChecked = !isChecked
    }
}
