/*
 * Lets the user pick a service and, for type "P" services, a maintenance sequence and an
 * observation for the in-memory service order passed in the intent, and returns the choice as an
 * activity result. onCreate fills the form from that order. The picker dialogs call back through
 * the ServiceFormContract methods onSelectService and onSelectMaintenance, which fill the fields.
 * When the force extra is set the form runs as a wizard: the service picker opens at once, and
 * hooks on the dialogs finish the activity directly instead of waiting for Save. Choosing a new
 * service through either path clears the stored maintenance.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.EditText

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.enumerator.Situation
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.contract.composer.ServiceFormContract
import br.com.lorratia.mnt.ui.fragment.picker.MaintenancePickerDialogFragment
import br.com.lorratia.mnt.ui.fragment.picker.ServicePickerDialogFragment

import butterknife.BindView
import butterknife.OnClick
import butterknife.OnFocusChange

import com.google.android.material.textfield.TextInputLayout

class ServiceFormActivity : MntActivity(), ServiceFormContract {

    override val layoutId = R.layout.activity_form_services

    override fun hideActionBar() = true

    @BindView(R.id.form_service_picker)
    lateinit var servicePicker: EditText

    @BindView(R.id.form_sequence_handler)
    lateinit var sequenceHandler: TextInputLayout

    @BindView(R.id.form_sequence_picker)
    lateinit var sequencePicker: EditText

    @BindView(R.id.form_observation_picker)
    lateinit var observationText: EditText

    /**
     * True only when the caller asked for the wizard flow; it decides whether the picker dialogs
     * get cancel/select hooks that finish the activity.
     */
    private var force = false

    private var equipment: EquipmentHolder? = null
    private var service: ServiceHolder? = null

    private var maintenance: MaintenanceSequencePair? = null

    private var situation: Situation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        makePickersReadonly()

        // The memory extra is required, and the !! throws if it is missing. For orders whose plan
        // is not "LOCAL" the service field is disabled, but the stored service is still shown.
        intent.getParcelableExtra<ServiceOrderInMemoryVO>(MEMORY_EXTRA)!!.let {

            if (it.plan != "LOCAL") servicePicker.isEnabled = false

            val service = it.service

            force = intent.getBooleanExtra(FORCE_EXTRA, false)

            equipment = it.equipmentHolder

            // Both pickers read equipment!!.code, so without equipment the form cannot work. The
            // user sees only a dialog that cannot be dismissed and whose OK closes the activity.
            // The return also skips the force and focus steps below.
            if (equipment == null) {
                AlertDialog.Builder(this).setCancelable(false)
                        .setMessage(R.string.please_select_the_equipment)
                        .setPositiveButton(R.string.ok) { _, _ -> finish() }
                        .create()
                        .show()
                return
            }

            if (service != null) {

                observationText.setText(it.observation)

                onSelectService(service)
            }

            // This must run after onSelectService, which has just cleared maintenance. For type
            // "P" the order's maintenance must carry both code and name, or the !! throws.
            if (service?.type == "P") {

                sequenceHandler.visible()

                onSelectMaintenance(MaintenanceSequencePair(it.maintenance!!.code!!, it.maintenance!!.name!!))
            }
        }

        // In wizard mode the service dialog opens right away instead of waiting for a tap.
        if (force) onClickServicePicker()

        if (intent.getBooleanExtra(FOCUS_ON_OBSERVATION_EXTRA, false)) {
            observationText.requestFocus()
        }
    }

    override fun onSaveInstanceState(instance: Bundle) {
        super.onSaveInstanceState(instance)
        instance.putString("restored_maintenance_code", maintenance?.code)
        instance.putString("restored_maintenance_name", maintenance?.name)
    }

    /**
     * This runs after onCreate, so a saved maintenance pair overrides the one that onCreate loaded
     * from the memory extra.
     */
    override fun onRestoreInstanceState(instance: Bundle) {
        super.onRestoreInstanceState(instance)

        val mntCode = instance.getString("restored_maintenance_code")
        val mntName = instance.getString("restored_maintenance_name")

        if (mntCode != null && mntName != null) {
            sequenceHandler.visibility = View.VISIBLE
            onSelectMaintenance(MaintenanceSequencePair(mntCode, mntName))
        }
    }

    /**
     * With no key listener the fields take no typed text, so their content comes only from the
     * pickers. Taps and focus still reach the handlers.
     */
    private fun makePickersReadonly() {
        servicePicker.keyListener = null
        sequencePicker.keyListener = null
    }

    //region actions
    @OnClick(R.id.form_header_return)
    fun onReturn() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    @OnClick(R.id.form_header_save)
    fun onSave() {
        // A service is always required, and a "P" service also needs a maintenance. The result's
        // situation is "L" only for Released and "P" otherwise.
        service ?: return showToast(getString(R.string.service_should_be_informed))

        if (service!!.type == "P" && maintenance == null) {
            return showToast(getString(R.string.obligate_sequence))
        }

        val mntCode = maintenance?.code
        val mntName = maintenance?.name

        val intent = Intent().apply {
            putExtra("service", service as Parcelable?)
            putExtra("situation", if (situation == Situation.Released) "L" else "P")
            putExtra("observation", observationText.text.toString())
            putExtra("maintenance_code", mntCode)
            putExtra("maintenance_name", mntName)
        }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    //endregion

    //region pickers
    @OnClick(R.id.form_service_picker)
    fun onClickServicePicker() = onSelectService(true)

    @OnClick(R.id.form_sequence_picker)
    fun onClickSequencePicker() = onSelectMaintenance(true)

    /**
     * Called by focus changes and by onClickServicePicker with true; losing focus opens nothing.
     */
    @OnFocusChange(R.id.form_service_picker)
    fun onSelectService(hasFocus: Boolean) {

        if (!hasFocus) return

        // A service type is hidden from the dialog when the session lacks its create permission,
        // for example Corrective without CREATE_ORDER_CORR. The cancel/select hooks are attached
        // after show, and only when force is set.
        ServicePickerDialogFragment().apply {
            disallowTypes(listOfNotNull(
                    if (!SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_CORR))
                        ServiceType.Corrective
                    else null,
                    if (!SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_PREV))
                        ServiceType.Preventive
                    else null))
            attachContract(this@ServiceFormActivity)
            attachParams(equipment!!.code)
            show(supportFragmentManager, "DialogService")

        }.takeIf { force }?.let {
            it.cancelBy(::didCancelService)
            it.selectBy(::didSelectService)
        }
    }

    /**
     * In wizard mode, cancelling the service dialog ends the form with RESULT_OK and "should_quit"
     * true. This is not the RESULT_CANCELED that the Return button sends.
     */
    private fun didCancelService() {

        val intent = Intent().apply {
            putExtra("should_quit", true)
        }

        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    /**
     * A "P" service still needs a sequence, so it is stored and the sequence dialog opens next.
     * Any other type finishes at once with "wizard" and the service.
     */
    private fun didSelectService(service: ServiceHolder) {

        if (service.type == "P") {

            this.service = service
            this.maintenance = null

            onClickSequencePicker()

        } else {

            val intent = Intent().apply {
                putExtra("wizard", true)
                putExtra("service", service as Parcelable)
            }

            setResult(Activity.RESULT_OK, intent)

            finish()
        }
    }

    @OnFocusChange(R.id.form_sequence_picker)
    fun onSelectMaintenance(hasFocus: Boolean) {

        if (!hasFocus) return

        // Needs both equipment and service to be set; otherwise the !! throws.
        MaintenancePickerDialogFragment().apply {
            attachParams(equipment!!.code, service!!.code)
            attachContract(this@ServiceFormActivity)
            show(supportFragmentManager, "DialogMaintenance")

        }.takeIf { force }?.let {
            it.cancelBy(::didCancelSequence)
            it.selectBy(::didSelectSequence)
        }
    }

    /**
     * Backing out of the sequence dialog clears the service and reopens the service dialog. The
     * wizard keeps looping until a sequence is picked or the service dialog is cancelled.
     */
    private fun didCancelSequence() {

        service = null

        onClickServicePicker()
    }

    /**
     * Returns the service stored by didSelectService and the picked sequence, repacked as a
     * PairHolder.
     */
    private fun didSelectSequence(sequence: MaintenanceSequencePair) {

        val intent = Intent().apply {
            putExtra("wizard", true)
            putExtra("service", service as Parcelable?)
            putExtra("sequence", PairHolder(code = sequence.code, name = sequence.name) as Parcelable)
        }

        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    /**
     * Example: service code 10 named "Oil" shows as "10 - Oil". The sequence text is cleared, and
     * the sequence field is visible only for type "P".
     */
    override fun onSelectService(service: ServiceHolder) {

        this.service = service

        maintenance = null

        sequencePicker.setText("")
        sequenceHandler.visibility = if (service.type == "P") View.VISIBLE else View.GONE

        servicePicker.setText("${service.code} - ${service.name}")
    }

    /**
     * Sets the maintenance without touching the service, so the caller must already have chosen a
     * matching service.
     */
    override fun onSelectMaintenance(maintenance: MaintenanceSequencePair) {

        this.maintenance = maintenance

        sequencePicker.setText("${maintenance.code} - ${maintenance.name}")
    }
    //endregion

    companion object {

        private const val MODE_EXTRA = "mode"

        private const val MEMORY_EXTRA = "memory"

        private const val FORCE_EXTRA = "force"

        private const val FOCUS_ON_OBSERVATION_EXTRA = "focusOnObservation"


        /**
         * Builds the launch intent with the four extras read by this activity.
         */
        fun makeIntent(context: Context,
                       memory: ServiceOrderInMemoryVO,
                       force: Boolean,
                       focusOnObservation: Boolean,
                       mode: ViewMode) = Intent(context, ServiceFormActivity::class.java).apply {
            putExtra(MEMORY_EXTRA, memory as Parcelable)
            putExtra(FORCE_EXTRA, force)
            putExtra(FOCUS_ON_OBSERVATION_EXTRA, focusOnObservation)
            putExtra(MODE_EXTRA, mode)
        }
    }
}
