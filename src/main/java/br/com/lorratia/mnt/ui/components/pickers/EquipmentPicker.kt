/*
 * Text field built on BasePickerView that selects either an equipment or a location through one
 * dialog fragment. The fragment is created lazily with a flag that depends on whether the session
 * holds the LOCATION_ORDER permission. Each listener setter first calls the base version, then
 * registers a callback on that fragment. The callback clears the error, writes "code - name" into
 * the input and forwards the choice. Equipment and location selections share one text field, so
 * the last one chosen is what is shown.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.ui.fragment.picker.EquipmentPickerDialogFragment
import kotlinx.android.synthetic.main.component_base_picker.view.*

class EquipmentPicker : BasePickerView<EquipmentHolder> {

    companion object {
        private const val TAG = "EquipmentPicker"
    }

    override val pickerTag: String = TAG

    // Being lazy, the permission is checked on first access rather than at construction, and the
    // result stays fixed for this view.
    override val picker: EquipmentPickerDialogFragment by lazy {
        if (SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER)) EquipmentPickerDialogFragment(true) else EquipmentPickerDialogFragment(
            false
        )
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (EquipmentHolder) -> Unit) {
        super.setOnSelectListener(fragmentManager, listener)
        // The callback clears the field's error before writing the text and notifying the caller.
        picker.setOnSelectListener {
            error = null
            setEquipment(it)
            listener(it)
        }
    }

    override fun setOnSelectListenerMult(fragmentManager: FragmentManager, listenerLocation: (LocationHolder) -> Unit) {
        super.setOnSelectListenerMult(fragmentManager, listenerLocation)
        picker.setOnSelectListenerLocation {
            error = null
            setLocation(it)
            listenerLocation(it)
        }
    }

    fun setEquipment(equipment: EquipmentHolder?) {
        if (equipment != null) {
            // Code "B12" and name "Pump" are shown as "B12 - Pump"; null empties the field.
            basePickerInput.setText("${equipment.code} - ${equipment.name}")
        } else {
            basePickerInput.setText("")
        }
    }

    fun setLocation(location: LocationHolder?) {
        if (location != null) {
            // Writes to the same input as setEquipment, so a location replaces any equipment text.
            basePickerInput.setText("${location.code} - ${location.name}")
        } else {
            basePickerInput.setText("")
        }
    }
}
