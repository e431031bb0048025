/*
 * An Android screen for filling in a service order tied to a request: it collects equipment or
 * location, service type, maintenance sequence, cost and work centers, dates and two counters, and
 * forwards every user change to an injected presenter. The presenter drives the screen back
 * through the View methods, which only set widgets, errors, visibility and loaders. onCreate reads
 * the request id, binds the listeners and calls presenter.onStart; onResume attaches the view, and
 * onDestroy detaches it, stops the text streams and closes the Koin scope once the activity is
 * finishing. Saving starts from the menu with presenter.onSave, and the loader, feedback and error
 * methods are the View side of that flow.
 */
package br.com.lorratia.mnt.ui.service.request.order

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.NavUtils
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.util.BARCODE_SCREEN_EQUIPMENT
import br.com.lorratia.mnt.business.util.loadEquipment
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.services.extensions.business.showIndeterminateProgress
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_request_order.*
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import java.util.Calendar

class RequestOrderActivity : BaseActivity(), RequestOrderContract.View {

    /**
     * Resolved lazily by Koin on first use; onCreate creates the REQUEST_ORDERS_SCREEN scope
     * before the first direct use in presenter.onStart.
     */
    override val presenter: RequestOrderContract.Presenter by inject()

    companion object {
        // Intent extra under which callers pass the request's local id, read once in onCreate.
        const val REQUEST_LOCAL_ID_KEY = "requestLocalId"
    }

    /**
     * Progress dialog from showSendingLoader, kept so hideCurrentLoader can dismiss it; null while
     * no loader is shown.
     */
    private var currentLoader: ProgressDialog? = null
    /**
     * Holds the text-change subscriptions made in bindEventListeners, so onDestroy can stop them
     * all at once and they no longer call the presenter.
     */
    private var disposables = CompositeDisposable()

    /**
     * Assigned only when the intent carries the extra; without it the read passed to
     * presenter.onStart throws UninitializedPropertyAccessException.
     */
    lateinit var requestLocalId:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before bindEventListeners, because the synthetic view properties look their
        // views up in this layout.
        setContentView(R.layout.activity_request_order)

        // Reuses the scope if it already exists, as after a rotation; onDestroy closes it only
        // when the activity is finishing, so scoped instances outlive configuration changes.
        getOrCreateScope("REQUEST_ORDERS_SCREEN")

        intent.getStringExtra(REQUEST_LOCAL_ID_KEY)?.let { requestLocalId = it }

        // Both the location-order permission and location support are needed; then the same picker
        // is labeled for equipment or location, and its multi-select listener reports locations.
        if (SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER) && FeatureSupportService.hasSupportForLocation()) {
            equipmentPicker.hint = getString(R.string.equipment_location)
        }

        bindEventListeners()

        // Runs after the listeners are bound, so values the presenter pushes into the inputs
        // during start also flow back through the text streams.
        presenter.onStart(this, requestLocalId)
    }

    /**
     * RxBinding's textChanges emits the current text on subscribe, so the presenter first receives
     * an empty description and counter values of 0 here, before onStart; later setText calls from
     * showDescription or the counter show methods also come back through these streams.
     */
    private fun bindEventListeners() {
        // equipment
        equipmentPicker.setOnSelectListener(supportFragmentManager) { presenter.onEquipmentPicked(it) }
        // The scan result comes back through onActivityResult with request code BARCODE_SCREEN_EQUIPMENT.
        equipmentBarcode.setOnClickListener { startActivityForResult(Intent(this@RequestOrderActivity, BarcodeReadActivity::class.java), BARCODE_SCREEN_EQUIPMENT) }

        // location
        equipmentPicker.setOnSelectListenerMult(supportFragmentManager) { presenter.onLocationPicked(it) }

        // order service type
        orderServicePicker.setOnSelectListener(supportFragmentManager) { presenter.onOrderServicePicked(it) }

        // maintenance sequence
        serviceSequencePicker.setOnSelectListener(supportFragmentManager) { presenter.onSequencePicked(it) }

        // cost center
        orderCostCenterPicker.setOnSelectListener(supportFragmentManager) { presenter.onOrderCostCenterPicked(it) }

        // work center
        orderWorkCenterPicker.setOnSelectListener(supportFragmentManager) { presenter.onOrderWorkCenterPicked(it) }

        // date & time
        originDateInput.setClickListener(supportFragmentManager) { presenter.onOriginDateChange(it) }
        // Picks the estimate hour; the presenter flags a time after now through
        // showFutureHourError.
        estimateHourInput.setClickListener(supportFragmentManager) { presenter.onEstimateHourChange(it) }
        // Reading time of the first counter; showFirstCounterHourRequired marks it when missing.
        orderCounterOneTimeInput.setClickListener(supportFragmentManager) { presenter.onFirstCounterHourChange(it) }
        // Same for the second counter, paired with showSecondCounterHourRequired.
        orderCounterTwoTimeInput.setClickListener(supportFragmentManager) { presenter.onSecondCounterHourChange(it) }

        // service description and counters
        disposables.add(orderDescriptionInput.textChanges()
                .subscribe { presenter.onServiceDescriptionChange(it.toString()) })

        // blank counter text counts as 0; errors are ignored
        disposables.add(orderCounterOneInput.textChanges()
                .map { orderCounterOneInput.text?.takeIf { text -> text.isNotBlank() }?.toString()?.toIntOrNull() ?: 0 }
                .subscribe({ presenter.onFirstCounterValueChange(it) }, {}))

        // The map reads the input's current text instead of the emitted value. Text that is not a
        // valid Int counts as 0, so the stream keeps running.
        disposables.add(orderCounterTwoInput.textChanges()
                .map { orderCounterTwoInput.text?.takeIf { text -> text.isNotBlank() }?.toString()?.toIntOrNull() ?: 0 }
                .subscribe({ presenter.onSecondCounterValueChange(it) }, {}))
    }

    override fun onResume() {
        super.onResume()
        // Reattached on every resume and cleared in onDestroy, so the presenter holds no reference
        // to a destroyed activity.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null
        // A disposed CompositeDisposable cannot take new subscriptions, but a recreated activity
        // gets a fresh one from its own field.
        disposables.dispose()
        // Only on a real finish; on recreation the next onCreate reuses the scope through
        // getOrCreateScope.
        if (isFinishing) getScope("REQUEST_ORDERS_SCREEN").close()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the save action with white icons and turns on the Up arrow, which arrives as
        // android.R.id.home.
        MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE).inflate(R.menu.menu_save, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // Returns to the parent activity declared for this one in the manifest.
            NavUtils.navigateUpFromSameTask(this)
            true
        }
        R.id.menu_save -> {
            // The save is handled here, yet the branch returns the superclass result rather than
            // true.
            presenter.onSave()
            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun showEquipment(equipment: EquipmentHolder?) {
        equipmentPicker.setEquipment(equipment)
    }

    override fun showLocation(location: LocationHolder?) {
        equipmentPicker.setLocation(location)
    }

    override fun updateServicePickerFilter(equipment: EquipmentHolder?) {
        // A null equipment leaves the service picker's current filter untouched.
        if (equipment != null) orderServicePicker.setEquipment(equipment)
    }

    override fun updateServicePickerFilterLocation(location: LocationHolder?) {
        // As above, a null location keeps the current filter.
        if (location != null) orderServicePicker.setLocation(location)
    }

    override fun showCostCenter(costCenter: CostCenter?) {
        orderCostCenterPicker.setCostCenter(costCenter)
        // The work-center search is narrowed to this cost center's code; a null cost center or
        // code keeps the previous limit.
        costCenter?.code?.let { orderWorkCenterPicker.limitSearchByCostCenter(it) }
    }

    override fun showWorkCenter(workCenter: WorkCenter?) {
        orderWorkCenterPicker.setWorkCenter(workCenter)
    }

    override fun disallowServiceType(type: ServiceType) {
        orderServicePicker.disallowTypes(listOf(type))
    }

    override fun hideSequencePicker() = serviceSequencePicker.gone()

    override fun clearServicePicker() {
        orderServicePicker.setService(null)
    }

    override fun clearSequencePicker() {
        serviceSequencePicker.setSequence(null)
    }

    override fun showSequencePicker() = serviceSequencePicker.visible()

    override fun showSequenceRequired() {
        serviceSequencePicker.error = getString(R.string.field_is_required)
    }

    /**
     * Makes the picker visible, gives it the equipment and service codes, then opens it, so the
     * list opens already tied to those codes.
     */
    override fun showSequencePickerAndPick(equipmentCode: String, serviceCode: String) {
        serviceSequencePicker.visible()
        serviceSequencePicker.attachParams(equipmentCode, serviceCode)
        serviceSequencePicker.openPicker(supportFragmentManager)
    }

    override fun showDescription(description: String) {
        // Also fires the description stream, so the presenter gets the same text back through
        // onServiceDescriptionChange.
        orderDescriptionInput.setText(description)
    }

    override fun showInvalidWorkCenter(workCenterCostCenterName: String, costCenterName: String) {
        orderWorkCenterPicker.error = getString(R.string.cost_center_differs_from_work_center, workCenterCostCenterName, costCenterName)
    }

    override fun hideCurrentLoader() {
        // Safe call: does nothing when no loader is shown, and nulling the field keeps a second
        // call from dismissing a stale dialog.
        currentLoader?.dismiss()
        currentLoader = null
    }

    override fun closeScreen() {
        finish()
    }

    override fun showSendingLoader() {
        // The new dialog replaces the stored reference that hideCurrentLoader later dismisses.
        currentLoader = showIndeterminateProgress(getString(R.string.uploading_to_server), getString(R.string.please_wait))
    }

    override fun showSaveError(errorModel: ResponseError?) {
        // Uses the unknown-error text when the model or its message is null.
        showErrorAlert(getString(R.string.service_order_save_error),
                errorModel?.errorMessage ?: getString(R.string.unknown_error)
        )
    }

    override fun hideBothCounters() {
        orderCounterOneContainer.gone()
        orderCounterTwoContainer.gone()
    }

    override fun hideFirstCounter() {
        orderCounterOneContainer.gone()

    }

    override fun hideSecondCounter() {
        orderCounterTwoContainer.gone()
    }

    override fun showFirstCounter(counter: CounterHolder) {
        orderCounterOneContainer.visible()
        // Writing the value triggers the first counter stream, so the presenter receives it back
        // parsed as an Int through onFirstCounterValueChange.
        orderCounterOneInput.setText(counter.value.toString())
    }

    override fun showSecondCounter(counter: CounterHolder) {
        orderCounterTwoContainer.visible()
        // Same loop for the second counter through onSecondCounterValueChange.
        orderCounterTwoInput.setText(counter.value.toString())
    }

    override fun showFirstCounterHour(counterHour: Calendar) {
        orderCounterOneTimeInput.setCurrentDate(counterHour)
    }

    override fun showSecondCounterHour(counterHour: Calendar) {
        orderCounterTwoTimeInput.setCurrentDate(counterHour)
    }

    override fun showInvalidValueForFirstCounter(actualValue: Int) {
        // actualValue is formatted into the message, so the user sees the value the new reading
        // must not fall below.
        orderCounterOneLayout.error = getString(R.string.counter_value_must_be_always_incremental, actualValue)
    }

    override fun showInvalidValueForSecondCounter(actualValue: Int) {
        orderCounterTwoLayout.error = getString(R.string.counter_value_must_be_always_incremental, actualValue)
    }

    override fun showOriginDate(date: Calendar) {
        originDateInput.setCurrentDate(date)
    }

    override fun showEstimateHour(date: Calendar) {
        estimateHourInput.setCurrentDate(date)
    }

    override fun removeWorkCenter() {
        orderWorkCenterPicker.setWorkCenter(null)
    }

    override fun showSaveSuccess() {
        showSimpleFeedback(R.string.order_save_success)
    }

    override fun showSaveOffline() {
        showSimpleFeedback(R.string.order_save_offline)
    }

    override fun showFutureHourError() {
        estimateHourInput.error = getString(R.string.error_date_cannot_be_after_current_time)
    }

    override fun showSecondCounterAsValid() {
        // Clearing the layout error removes the message set by showInvalidValueForSecondCounter.
        orderCounterTwoLayout.error = null
    }

    override fun showFirstCounterAsValid() {
        // Clears the message from showInvalidValueForFirstCounter.
        orderCounterOneLayout.error = null
    }

    override fun showFirstCounterHourRequired() {
        orderCounterOneTimeInput.error = getString(R.string.field_is_required)
    }

    override fun showSecondCounterHourRequired() {
        orderCounterTwoTimeInput.error = getString(R.string.field_is_required)
    }

    override fun showEquipmentRequired() {
        equipmentPicker.error = getString(R.string.field_is_required)
    }

    override fun showServiceTypeRequired() {
        orderServicePicker.error = getString(R.string.field_is_required)
    }

    override fun showOriginDateRequired() {
        originDateInput.error = getString(R.string.field_is_required)
    }

    override fun showCostCenterRequired() {
        orderCostCenterPicker.error = getString(R.string.field_is_required)
    }

    override fun showEstimateHourRequired() {
        estimateHourInput.error = getString(R.string.field_is_required)
    }

    override fun showRequestDataLoadError() {
        showErrorAlert(getString(R.string.service_order_load_error),
                getString(R.string.service_order_load_error_description)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result reaches this method, the barcode scan included.
        super.onActivityResult(requestCode, resultCode, data)

        // The picker changes only when the scan gives an equipment, so a cancelled or unreadable
        // scan keeps the previous choice, as the presenter does.

        // requestCode is not checked here. It is passed to loadEquipment together with the barcode
        // request code BARCODE_SCREEN_EQUIPMENT used in bindEventListeners.
        loadEquipment(requestCode, resultCode, data, this, false)?.let {
            // The presenter records the scanned equipment first, then the picker shows it,
            // matching the path of a manual pick plus the widget update.
            presenter.onEquipmentPicked(it)
            showEquipment(it)
        }
    }
}
