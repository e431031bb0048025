/*
 * A checkable filter row with a title, a subtitle and a check icon. Assigning isChecked redraws
 * the icon and text colours through applyCheckVisibility, then notifies the toggle listener;
 * toggleCheck just flips the flag. Instance state goes into a custom Parcelable holding the super
 * state, the children's states keyed by view id, and the checked flag. The dispatch overrides keep
 * children out of the shared container, so each row stores its children's states inside its own
 * State.
 */
package br.com.lorratia.mnt.ui.components.filters.checkable

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.services.extensions.android.sdk.invisible
import br.com.lorratia.mnt.services.extensions.android.sdk.visible

class FilterCheckableEntity : LinearLayout {
    constructor(context: Context) : super(context) { initView(context) }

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
        inflater.inflate(R.layout.component_filter_checkable_entity, this, true)
    }

    /**
     * Index 1 is read as the title and index 0 as the subtitle. They are only stored here, and
     * onFinishInflate pushes them into the TextViews.
     */
    private fun initAttrs(attrs: AttributeSet) {
        with(context.obtainStyledAttributes(attrs, R.styleable.FilterCheckableEntity)) {
            title = this.getString(1)
            subTitle = this.getString(0)
            recycle()
        }
    }

    /**
     * True shows the icon and gives both texts the selected colour. False hides the icon and makes
     * both texts black.
     */
    private fun applyCheckVisibility(state: Boolean) {
        if (state) {
            findViewById<AppCompatImageView>(R.id.checkIcon).visible()

            val colorSelected = ContextCompat.getColor(this.context, R.color.filter_item_selected_color)
            findViewById<TextView>(R.id.filterCheckableEntityTitle).setTextColor(colorSelected)
            findViewById<TextView>(R.id.filterCheckableEntitySubtitle).setTextColor(colorSelected)
        } else {
            findViewById<AppCompatImageView>(R.id.checkIcon).invisible()

            val colorSelected = ContextCompat.getColor(this.context, android.R.color.black)
            findViewById<TextView>(R.id.filterCheckableEntityTitle).setTextColor(colorSelected)
            findViewById<TextView>(R.id.filterCheckableEntitySubtitle).setTextColor(colorSelected)
        }
    }

    /**
     * Parcel order is super state, child count, each key and value pair, then the checked flag as
     * 1 or 0. The reading constructor must consume the fields in exactly this order.
     */
    private data class State(val superState: Parcelable?, val childrenStates: SparseArray<Parcelable>, val isChecked: Boolean) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readParcelable(State::class.java.classLoader),
            parcel.run {
                val size = readInt()
                val sparseArray = SparseArray<Parcelable>(size)
                (size downTo 1).forEach { _ -> sparseArray.put(readInt(), readParcelable(State::class.java.classLoader)) }
                sparseArray
            },
            parcel.readInt() != 0
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(superState, flags)
            val size = childrenStates.size()
            parcel.writeInt(size)
            (0 until size).forEach {
                parcel.writeInt(childrenStates.keyAt(it))
                parcel.writeParcelable(childrenStates.valueAt(it), flags)
            }
            parcel.writeInt(if (isChecked) 1 else 0)
        }

        companion object CREATOR: Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State = State(parcel)

            override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // Children save into a fresh SparseArray owned by this State, so sibling rows whose
        // children share ids do not overwrite each other.
        val state = State(superState, SparseArray(), isChecked)
        (0 until childCount).forEach { getChildAt(it).saveHierarchyState(state.childrenStates) }
        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // The cast throws if the state was not produced by this class's onSaveInstanceState.
        val myState = state as State
        super.onRestoreInstanceState(myState.superState)
        // Restoring the flag goes through the setter, so it redraws and also fires any toggle
        // listener already set.
        isChecked = myState.isChecked
        (0 until childCount).forEach { getChildAt(it).restoreHierarchyState(myState.childrenStates) }
    }

    /**
     * Only this view is frozen, since onSaveInstanceState already saves the children.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) =
        dispatchFreezeSelfOnly(container)

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) =
        dispatchThawSelfOnly(container)

    /**
     * Applies the initial check colours and the title and subtitle stored from attributes, once
     * the XML children exist.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        applyCheckVisibility(isChecked)
        title?.let(this::setTitle)
        subTitle?.let(this::setSubTitle)
    }

    private var title: String? = null
    private var subTitle: String? = null

    private var toggleListener: ((Boolean) -> Unit)? = null

    fun setOnToggleChangeListener(listener: (Boolean) -> Unit) {
        toggleListener = listener
    }

    fun setTitle(title: String) {
        this.title = title
        this.findViewById<TextView>(R.id.filterCheckableEntityTitle).text = title
    }

    fun setSubTitle(title: String) {
        this.subTitle = title
        this.findViewById<TextView>(R.id.filterCheckableEntitySubtitle).text = title
    }

    /**
     * Every assignment, even one to the current value, reapplies the visuals and invokes the
     * listener with the new state.
     */
    var isChecked = false
        set(value) {
            field = value
            applyCheckVisibility(value)
            toggleListener?.invoke(isChecked)
        }

    fun toggleCheck() {
        isChecked = !isChecked
    }
}
