/*
 * Text-field picker for a ServiceHolder, backed by a ServicePickerDialogFragment. The screen
 * configures the dialog with an equipment code, a location code and a list of ServiceType values
 * to exclude, and each is forwarded straight to the same lazily created dialog instance. When the
 * dialog reports a selection, the picker clears its error, shows the service name in the input and
 * then calls the caller's listener.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.ui.fragment.picker.ServicePickerDialogFragment
import com.google.android.material.textfield.TextInputEditText

class OrderServiceTypePicker : BasePickerView<ServiceHolder> {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: android.util.AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: android.util.AttributeSet, defAttr: Int) : super(
        context,
        attrs,
        defAttr
    )

    override val pickerTag: String = TAG
    /**
     * Lazy and reused, so the equipment, location and disallowed types set earlier stay on this
     * one instance across calls.
     */
    override val picker: ServicePickerDialogFragment by lazy { ServicePickerDialogFragment() }

    override fun setOnSelectListener(
        fragmentManager: FragmentManager,
        listener: (ServiceHolder) -> Unit
    ) {
        super.setOnSelectListener(fragmentManager, listener)
        // The error is cleared and the name shown before the caller's listener runs.
        picker.selectBy {
            error = null
            setService(it)
            listener(it)
        }
    }

    /**
     * Null clears the input by passing null to setText; a non-null service shows only its name,
     * not its code.
     */
    fun setService(service: ServiceHolder?) {
        if(null != service) {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText(service.name)
        } else {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText(null)
        }
    }

    /**
     * Only the holder's code reaches the dialog; no other holder field is used.
     */
    fun setEquipment(equipment: EquipmentHolder) {
        setEquipmentCode(equipment.code)
    }

    /**
     * Like setEquipment, this reduces the holder to its code, which goes to the dialog through
     * attachParamsLocation.
     */
    fun setLocation(location: LocationHolder) {
        setLocationCode(location.code)
    }

    private fun setEquipmentCode(equipmentCode: String) {
        picker.attachParams(equipmentCode)
    }

    private fun setLocationCode(locationCode: String) {
        picker.attachParamsLocation(locationCode)
    }

    /**
     * Forwards the list unchanged; the dialog decides how the excluded types are applied.
     */
    fun disallowTypes(disallowedTypes: List<ServiceType>) {
        picker.disallowTypes(disallowedTypes)
    }

    companion object {
        private const val TAG = "OrderServiceTypePicker"
    }
}
