/*
 * An abstract TextInputLayout that inflates a picker input and shows the DialogFragment supplied
 * by a subclass, under pickerTag, when the input is clicked and isPickerEnabled is true. Click
 * subscriptions collect in a CompositeDisposable. It is cleared when the view detaches or when
 * disableEdition runs, and disableEdition also turns the flag off and strips the box background
 * and drawables. The enabled flag and the children's states are saved in one BasePickerViewState,
 * and the dispatch overrides keep the children out of the framework's container. Subclasses supply
 * picker and pickerTag.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.ui.components.pickers.helpers.TipDrawableAligner
import br.com.lorratia.mnt.ui.components.pickers.states.BasePickerViewState

import com.google.android.material.textfield.TextInputLayout

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.component_base_picker.view.*

abstract class BasePickerView<out T> : TextInputLayout {
    private val disposables = CompositeDisposable()
    // This is checked at click time, not at subscription time, so changing it affects handlers
    // that already exist.
    protected var isPickerEnabled = true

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
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_base_picker, this, true)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        val ss = BasePickerViewState(
            superState,
            SparseArray<Parcelable>(),
            isPickerEnabled
        )
        for (i in 0 until childCount) {
            getChildAt(i).saveHierarchyState(ss.childrenStates)
        }
        return ss
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        // A null or foreign state makes this cast throw, so only the parcel from
        // onSaveInstanceState may be passed in.
        val basePickerViewState = state as BasePickerViewState
        super.onRestoreInstanceState(basePickerViewState.superState)

        // Because the flag is restored, clicks on a picker that was disabled before saving stay
        // ignored after restore.
        this.isPickerEnabled = basePickerViewState.isPickerEnabled
        for (i in 0 until childCount) {
            getChildAt(i).restoreHierarchyState(basePickerViewState.childrenStates)
        }
    }

    // Children states are kept inside this view's own saved state.
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun onDetachedFromWindow() {
        // clear disposes the current subscriptions but keeps the container usable, so listeners
        // set again after reattaching can still be added.
        disposables.clear()
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        TipDrawableAligner(context).toView(basePickerInput)
    }

    open fun setOnSelectListener(fragmentManager: FragmentManager, listener: (T) -> Unit) {
        // Each call adds another subscription, so repeated calls stack click handlers on the same
        // input.
        val disposable = basePickerInput.observeClicks().subscribe {
            if (isPickerEnabled) {
                openPicker(fragmentManager)
            }
        }
        disposables.add(disposable)
    }

    open fun setOnSelectListenerMult(
        fragmentManager: FragmentManager,
        listener: (LocationHolder) -> Unit
    ) {
        val disposable = basePickerInput.observeClicks().subscribe {
            if (isPickerEnabled) {
                openPicker(fragmentManager)
            }
        }
        disposables.add(disposable)
    }

    open fun openPicker(fragmentManager: FragmentManager) {
        // Showing a fragment instance that is already added throws IllegalStateException, so a
        // picker already on screen isn't shown again.
        if (picker.isAdded.not()) {
            picker.show(fragmentManager, pickerTag)
        }
    }

    open fun disableEdition() {
        isPickerEnabled = false
        boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_NONE
        basePickerInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // Once the subscriptions are cleared, setting isPickerEnabled back to true does not
        // restore clicks until a listener is set again.
        disposables.clear()
    }

    // The same instance is shown on every click and checked with isAdded, so implementations
    // should return one stable object.
    protected abstract val picker: DialogFragment

    protected abstract val pickerTag: String
}
