/*
 * Lets the user choose an equipment and fill in its counters, then finishes with the result. The
 * equipment can come from the memory extra, the equipment extra, the picker dialog or the barcode
 * reader result, and it is kept in a field that survives recreation. In the normal mode, saving
 * stores the form counters on that equipment and returns it at once as "equipment" with RESULT_OK.
 * In appointment-only mode, saving sends the counters through CounterSender and updates the
 * repository, and the activity returns only after the send succeeds. With force set, picking or
 * cancelling in the dialog ends the activity at once with a "wizard" or "should_quit" extra.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.BARCODE_SCREEN_EQUIPMENT
import br.com.lorratia.mnt.business.util.loadEquipment
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.synchronizer.sender.CounterSender
import br.com.lorratia.mnt.ui.fragment.picker.EquipmentPickerDialogFragment

import butterknife.BindView

class EquipmentFormActivity : CountersActivity() {

    companion object {
        private const val MEMORY_EXTRA = "MEMORY_EXTRA"
        private const val FORCE_EXTRA = "FORCE_EXTRA"
        private const val APPOINTMENT_ONLY_EXTRA = "APPOINTMENT_ONLY_EXTRA"
        private const val EQUIPMENT_EXTRA = "EQUIPMENT_EXTRA"

        /**
         * Builds the intent for the normal flow, where the picker is read-only and the starting
         * equipment is the memory's equipmentHolder.
         */
        fun createIntent(context: Context, memory: ServiceOrderInMemoryVO, force: Boolean): Intent {
            val intent = Intent(context, EquipmentFormActivity::class.java)
            intent.putExtra(MEMORY_EXTRA, memory)
            intent.putExtra(FORCE_EXTRA, force)
            return intent
        }

        /**
         * Builds the intent for the appointment-only flow, where the picker stays editable and
         * saving sends counters to the server; a non-null equipment is preselected.
         */
        fun appointCounter(context: Context, appointmentOnly: Boolean, equipment: EquipmentHolder?): Intent {
            val intent = Intent(context, EquipmentFormActivity::class.java)
            intent.putExtra(APPOINTMENT_ONLY_EXTRA, appointmentOnly)
            intent.putExtra(EQUIPMENT_EXTRA, equipment)
            return intent
        }
    }

    @BindView(R.id.form_equipment_picker)
    lateinit var equipmentPicker: EditText
    private var force = false
    private var appointmentOnly = false

    /**
     * The extra is read again on each access, so a missing extra gives a fresh empty
     * ServiceOrderInMemoryVO instead of null.
     */
    private val memory: ServiceOrderInMemoryVO
        get() = intent.getParcelableExtra(MEMORY_EXTRA) ?: ServiceOrderInMemoryVO()

    override val layoutId: Int? get() {
        return R.layout.activity_form_equipment
    }

    override fun hideActionBar(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent
        val memory = memory
        val equipment = memory.equipmentHolder
        // Both flags must be read before makePickersReadonly, which checks appointmentOnly.
        force = data.getBooleanExtra(FORCE_EXTRA, false)
        appointmentOnly = data.getBooleanExtra(APPOINTMENT_ONLY_EXTRA, false)
        makePickersReadonly()

        // An equipment in the memory takes priority, and the equipment extra is read only in
        // appointment-only mode; with neither, the form starts with nothing selected.
        when {
            equipment != null -> {
                onSelectEquipment(equipment)
            }
            appointmentOnly -> {
                this.equipment = data.getParcelableExtra(EQUIPMENT_EXTRA)
                this.equipment?.let { onSelectEquipment(it) }
            }
        }

        bindEventListeners()
    }

    private fun bindEventListeners() {
        findViewById<LinearLayout>(R.id.button_return).setOnClickListener { onReturn() }
        findViewById<LinearLayout>(R.id.button_save).setOnClickListener { onSave() }

        findViewById<EditText>(R.id.form_equipment_picker).setOnClickListener { onClickEquipmentPicker() }

        findViewById<ImageView>(R.id.equipmentBarcode).setOnClickListener {
            startActivityForResult(Intent(this, BarcodeReadActivity::class.java), BARCODE_SCREEN_EQUIPMENT)
        }

        // Gaining focus opens the picker dialog just as a click does, and losing focus does
        // nothing.
        findViewById<EditText>(R.id.form_equipment_picker).setOnFocusChangeListener { _, hasFocus ->
            onSelectEquipment(hasFocus)
        }
    }

    private fun makePickersReadonly() {
        // Outside appointment-only mode the picker is disabled, so neither its click listener nor
        // its focus listener opens the dialog.
        if (!appointmentOnly) {
            equipmentPicker.keyListener = null
            equipmentPicker.isEnabled = false
        }
    }

    private var equipment: EquipmentHolder? = null

    override fun onSaveInstanceState(instance: Bundle) {
        super.onSaveInstanceState(instance)
        // The same "equipment" key is used later for the result intent.
        instance.putParcelable("equipment", equipment)
    }

    override fun onRestoreInstanceState(instance: Bundle) {
        super.onRestoreInstanceState(instance)
        equipment = instance.getParcelable("equipment")
        // The restored value may be null, and it is still passed to renderCounters.
        renderCounters(equipment)
    }

    private fun onReturn() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onSave() {
        // Saving needs a selected equipment for which hasNoData() is false; otherwise only a toast
        // asks the user to pick one.
        if (equipment != null && !equipment!!.hasNoData()) {
            if (appointmentOnly) {
                val counters = countersFromForm
                sendCounters(counters)
            } else {
                val counters = countersFromForm
                equipment!!.counters = counters
                sendResultWithEquipment()
            }
        } else {
            showToast(getString(R.string.select_an_equipment))
        }
    }

    private fun sendCounters(counters: List<CounterHolder>) {
        showProgress()

        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)

        // The counters are sent on a new holder, so this.equipment keeps its old counters until
        // the send succeeds.
        val updatedEquipment = EquipmentHolder(equipment!!.code, equipment!!.name, counters, hasImage = equipment!!.hasImage)

        val counterSender = CounterSender(this)
        // Both outcomes are posted to the main looper because they touch dialogs and views; the
        // repository update runs inside the resolve callback, before that post.
        counterSender.withEquipment(updatedEquipment).resolve {
            val repository = EquipmentRepository()
            repository.updateCounters(updatedEquipment.code, updatedEquipment.counters)
            handler.post {
                onCountersSuccessfullySent()
            }
        }.reject { error ->
            handler.post {
                onCountersSendFailed(error)
            }
        }.sendAsync()
    }

    fun onCountersSuccessfullySent() {
        hideProgress()
        trackEvent(TrackerEvent.APPOINTED_COUNTER_SUCCESS)
        // The counters are read from the form again here, and numCounters picks the message:
        // exactly 1 gives the singular text and any other count the plural.
        equipment!!.counters = countersFromForm
        if (numCounters == 1) showToast(getString(R.string.counter_successfully_sent)) else showToast(getString(R.string.counters_successfully_sent))
        sendResultWithEquipment()
    }

    /**
     * After a failure the activity stays open with the form unchanged, so the user can save again.
     */
    fun onCountersSendFailed(error: MntError) {
        hideProgress()
        trackEvent(TrackerEvent.APPOINTED_COUNTER_ERROR)
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(error.message)
                .setTitle(R.string.attention)
                .setPositiveButton(getString(R.string.ok), null).create().show()
    }

    private fun sendResultWithEquipment() {
        val returnIntent = Intent()
        returnIntent.putExtra("equipment", equipment)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    private fun onClickEquipmentPicker() {
        onSelectEquipment(true)
    }

    /**
     * Each call creates and shows a new EquipmentPickerDialogFragment.
     */
    private fun onSelectEquipment(hasFocus: Boolean) {
        if (!hasFocus) {
            return
        }

        val dialog = EquipmentPickerDialogFragment()
        // By default a pick only updates the selection; in force mode both listeners are replaced
        // after show, so a pick or a cancel ends the activity.
        dialog.setOnSelectListener { equipment -> onSelectEquipment(equipment)}

        if (appointmentOnly) {
            dialog.countersOnly()
        }

        dialog.show(supportFragmentManager, "DialogEquipment")

        if (force) {
            dialog.setOnCancelListener { didCancelEquipment() }
            dialog.setOnSelectListener { equipment -> didSelectEquipment(equipment) }
        }
    }

    /**
     * The caller gets RESULT_OK with "should_quit" rather than RESULT_CANCELED, which tells a
     * cancelled forced pick apart from the return button.
     */
    fun didCancelEquipment() {
        val returnIntent = Intent()
        returnIntent.putExtra("should_quit", true)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The picked equipment is returned as it is, without form counters, and this.equipment is left
     * unchanged.
     */
    fun didSelectEquipment(equipment: EquipmentHolder) {
        val returnIntent = Intent()
        returnIntent.putExtra("wizard", true)
        returnIntent.putExtra("equipment", equipment)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The text is cleared first, so a null selection leaves the picker empty. For example, code 42
     * with name Pump shows "42 - Pump" and renders its counters.
     */
    private fun onSelectEquipment(equipment: EquipmentHolder?) {
        this.equipment = equipment
        equipmentPicker.setText("")
        if (equipment != null) {
            equipmentPicker.setText("${equipment.code} - ${equipment.name}")
            renderCounters(equipment)
        }
    }

    private var progress: ProgressDialog? = null

    /**
     * Each call creates a new dialog and overwrites the field, so hideProgress dismisses only the
     * latest one; the dialog cannot be cancelled, which keeps the user on the screen while the
     * send runs.
     */
    fun showProgress() {
        val progress = ProgressDialog(this)
        progress.isIndeterminate = true
        progress.setTitle(getString(R.string.processing))
        progress.setMessage(getString(R.string.please_wait))
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progress.setCancelable(false)
        progress.show()
        this.progress = progress
    }

    fun hideProgress() {
        if (progress != null) {
            progress!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an equipment that comes back replaces the current selection and the picker text.
        loadEquipment(requestCode, resultCode, data, this, true)?.let { onSelectEquipment(it) }
    }

}
