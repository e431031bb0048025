/*
 * Runs the screen for creating a service request as the passive view of a presenter. Input from
 * the pickers, counters, description field, barcode scan and menu is forwarded to the presenter,
 * and the presenter calls back the set, show and hide methods to update fields, errors and
 * feedback. The presenter's view reference is attached in onResume and cleared in onDestroy, and
 * every Rx subscription is collected in one CompositeDisposable that is cleared on destroy. Saving
 * starts from the menu, where a click counter blocks repeated saves until the presenter calls
 * allowNewMenuClicks. A successful save opens the request view screen and finishes this one.
 */
package br.com.lorratia.mnt.ui.service.request.create

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.app.NavUtils

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.util.BARCODE_SCREEN_EQUIPMENT
import br.com.lorratia.mnt.business.util.loadEquipment
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.focusLost
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showIndeterminateProgress
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import br.com.lorratia.mnt.ui.fragment.picker.RequestServiceTypePickerDialogFragment
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity

import com.jakewharton.rxbinding2.view.focusChanges

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_request_create.*

import net.steamcrafted.materialiconlib.MaterialMenuInflater

import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

import timber.log.Timber

class RequestCreateActivity : BaseActivity(), RequestCreateContract.View {

    /**
     * Koin resolves it lazily, on first access.
     */
    override val presenter: RequestCreateContract.Presenter by inject()
    private val disposables = CompositeDisposable()
    /**
     * Counts menu clicks since the last reset. Only the click that brings it to 1 is acted on, so
     * a second tap while a save is running does nothing.
     */
    private var menuClickCounter = 0
    /**
     * Holds the dialog from showUploadLoader so hideUploadLoader can dismiss it. It is null while
     * no loader is showing.
     */
    private var uploadDialog: ProgressDialog? = null

    var equipment: EquipmentHolder? = null

    lateinit var location : LocationHolder

    /**
     * Created on first use and reused by every showServiceTypeDialog call. The chosen type goes to
     * the presenter, not straight into the input field.
     */
    private val serviceTypePicker by lazy {
        RequestServiceTypePickerDialogFragment().apply {
            setOnSelectListener {
                presenter.onServiceTypeSelected(it)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_create)
        // The scope is closed in onDestroy only when the activity is finishing, so it survives
        // recreation such as rotation.
        getOrCreateScope("REQUEST_CREATE_SCREEN")
        // Counters start hidden and the equipment field empty. showFirstCounter and
        // showSecondCounter reveal the counters later.
        hideBothCounters()
        equipmentPicker.setEquipment(null)
        bindViewEvents()
    }

    override fun onResume() {
        super.onResume()
        // Reattached on every resume so presenter callbacks reach the current instance, including
        // after recreation.
        presenter.view = this
    }

    override fun onDestroy() {
        // Detached before the subscriptions are cleared, so the presenter stops calling into views
        // that are being destroyed.
        presenter.view = null
        disposables.clear()
        if (isFinishing) {
            getScope("REQUEST_CREATE_SCREEN").close()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater
            .with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_save, menu)
        // The up arrow shown here is handled as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    /**
     * Resets the counter so the next menu tap is handled again.
     */
    override fun allowNewMenuClicks() {
        menuClickCounter = 0
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the first click is handled until allowNewMenuClicks() resets the counter
        menuClickCounter++

        if(menuClickCounter == 1) {
            val itemId = item.itemId

            // Up navigation also goes through the counter, so while a save is blocking clicks the
            // up arrow is ignored too.
            if (itemId == android.R.id.home) {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }

            if (itemId == R.id.menu_save) {
                // A blank or whitespace-only extension is sent as null. The description is sent as
                // typed, blank included, and the presenter can answer with
                // showRequiredDescription.
                presenter.onSave(
                    description = requestDescriptionInput.text.toString(),
                    telephoneExtension = telephoneExtensionInput.text.toString().takeIf { it.isNotBlank() }
                )
            }
        } else {
            // From the sixth click on, each extra click logs USER_NOT_CALM. For example, counts 6,
            // 7 and 8 send one event each.
            if(menuClickCounter > 5) {
                trackEvent(TrackerEvent.USER_NOT_CALM)
            }
        }

        // Always delegates to super, even after handling up or save, and returns its result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A location shows the cost center picker. Equipment makes it INVISIBLE, which keeps its
     * layout space, unlike gone().
     */
    private fun controllCostCenterVisibity( isLocation : Boolean){
        if(isLocation){
            creatRequestCostCenterPicker.visibility = View.VISIBLE
        }else{
            creatRequestCostCenterPicker.visibility = View.INVISIBLE
        }
    }

    private fun bindViewEvents() {

        // Picking a single equipment hides the cost center picker. The multiple-select listener
        // below handles a location and shows it.
        equipmentPicker.setOnSelectListener(supportFragmentManager) {
            controllCostCenterVisibity(false)
            presenter.onEquipmentSelected(it)
        }

        equipmentPicker.setOnSelectListenerMult(supportFragmentManager){
            controllCostCenterVisibity(true)
            presenter.onLocationSelected(it)
        }

        equipmentBarcode.setOnClickListener {
            // The request code comes back through onActivityResult, where loadEquipment
            // receives it together with the result and the data.
            this.startActivityForResult(Intent(this, BarcodeReadActivity::class.java), BARCODE_SCREEN_EQUIPMENT)
        }

        creatRequestCostCenterPicker.setOnSelectListener(supportFragmentManager) {
            presenter.onRequestCostCenterPicked(it)
        }

        serviceTypeInput.observeClicks()
            .subscribe {
                presenter.onServiceTypeInputClick()
            }
            .also { disposables.add(it) }

        // Every focus change, gained or lost, sends the field's current number. Blank or
        // non-numeric text becomes 0, so "42" gives 42, while "", "12a" and the Int overflow
        // "99999999999" all give 0.
        firstCounter.focusChanges()
            .map {
                firstCounter.text?.let {
                    if (it.isBlank()) {
                        0
                    } else {
                        it.toString().toIntOrNull() ?: 0
                    }
                } ?: 0
            }
            .subscribe(presenter::onFirstCounterValueChange)
            .also { disposables.add(it) }

        // Same parsing as the first counter, sent to onSecondCounterValueChange.
        secondCounter.focusChanges()
            .map {
                secondCounter.text?.let {
                    if (it.isBlank()) {
                        0
                    } else {
                        it.toString().toIntOrNull() ?: 0
                    }
                } ?: 0
            }
            .subscribe(presenter::onSecondCounterValueChange)
            .also { disposables.add(it) }

        // The description reaches the presenter here only when focus leaves the field. Text typed
        // without leaving the field arrives only through onSave.
        requestDescriptionInput.focusLost()
            .subscribe {
                presenter.onDescriptionValueChange(it.text)
            }
            .also { disposables.add(it) }
    }

    override fun setEquipmentField(equipment: EquipmentHolder) {
        // Hides the cost center, matching the equipment picker listener, so a presenter-driven
        // fill looks the same as a user pick.
        controllCostCenterVisibity(false)
        equipmentPicker.setEquipment(equipment)
    }

    override fun setLocationField(location: LocationHolder) {
        controllCostCenterVisibity(true)
        equipmentPicker.setLocation(location)
    }

    override fun setServiceTypeField(type: ServiceType?) {
        type?.let {
            // For example, serviceType 10 and name "Repair" display as "10 - Repair". A null type
            // clears the field.
            serviceTypeInput.setText("${type.serviceType} - ${type.name}")
        } ?: run {
            serviceTypeInput.setText("")
        }
    }

    override fun showServiceTypeDialog() {
        serviceTypePicker.show(supportFragmentManager, "TYPE_OF_SERVICE")
    }

    override fun hideBothCounters() {
        countersContainer.gone()
    }

    override fun hideFirstCounter() {
        firstCounterLayout.gone()
    }

    override fun hideSecondCounter() {
        secondCounterLayout.gone()
    }

    override fun showFirstCounter(counter: CounterHolder) {
        // The shared container must be shown too, because hideBothCounters hides it as a whole.
        countersContainer.visible()
        firstCounterLayout.visible()
        firstCounter.setText(counter.value.toString())
    }

    override fun showSecondCounter(counter: CounterHolder) {
        countersContainer.visible()
        secondCounterLayout.visible()
        secondCounter.setText(counter.value.toString())
    }

    override fun showInvalidValueForFirstCounter(actualValue: Int) {
        // The message includes actualValue and stays until showFirstCounterAsValid clears it.
        firstCounterLayout.error = getString(R.string.counter_value_must_be_always_incremental, actualValue)
    }

    override fun showRequiredDescription(alsoFocus: Boolean) {
        requestDescriptionInput.error = getString(R.string.field_is_required)
        // With alsoFocus false the presenter can flag the field without moving focus.
        if (alsoFocus) {
            requestDescriptionInput.requestFocus()
        }
    }

    override fun showInvalidValueForSecondCounter(actualValue: Int) {
        // Cleared by showSecondCounterAsValid.
        secondCounterLayout.error = getString(R.string.counter_value_must_be_always_incremental, actualValue)
    }

    override fun showSecondCounterAsValid() {
        secondCounterLayout.error = null
    }

    override fun showFirstCounterAsValid() {
        firstCounterLayout.error = null
    }

    override fun showSaveError(error: ResponseError) {
        showSimpleFeedback(error.errorMessage)
    }

    override fun showSaveErrorMessage(error: String?) {
        // A null message falls back to the generic save error string.
        if(error == null) {
            showSimpleFeedback(R.string.request_save_error)
        } else {
            showSimpleFeedback(error)
        }
    }

    override fun showSaveSuccess(newRequestId: String) {
        showSimpleFeedback(getString(R.string.request_create_success, newRequestId))
    }

    override fun showSaveOffline() {
        showSimpleFeedback(R.string.request_save_offline)
    }

    override fun showCostCenter(costCenter: CostCenter?) {
        creatRequestCostCenterPicker.setCostCenter(costCenter)
        costCenter?.code
    }

    override fun showUploadLoader() {
        // hideUploadLoader relies on this reference to dismiss the dialog.
        uploadDialog = showIndeterminateProgress(
            title = getString(R.string.uploading_to_server),
            message = getString(R.string.please_wait)
        )
    }

    override fun openRequestViewScreen(request: ServiceRequest) {
        // Starts the view screen first, then closes its scope. If closing throws, the error is
        // only logged, so finish() still runs.
        startRequestViewActivity(this, request.localId)

        try {
            getScope("REQUEST_VIEW_SCREEN").close()
        } catch (error: Throwable) {
            Timber.e(error, "Error finishing scope")
        }

        finish()
    }

    private fun forRequestViewActivity(context: Context, localRequestId: String): Intent {
        val intent = Intent(context, RequestViewActivity::class.java)
        intent.putExtra("localRequestId", localRequestId)
        return intent
    }

    private fun startRequestViewActivity(context: Context, localRequestId: String) {
        context.startActivity(forRequestViewActivity(context, localRequestId))
    }

    override fun hideUploadLoader() {
        // Does nothing when no loader is showing. Clearing the field stops a later call from
        // dismissing the same dialog again.
        uploadDialog?.dismiss()
        uploadDialog = null
    }

    override fun registerTrackerEvent(event: TrackerEvent) {
        trackEvent(event)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, whatever its request or result code, first clears the counters and the
        // equipment field. When loadEquipment returns null the screen stays cleared.
        hideBothCounters()
        equipmentPicker.setEquipment(null)
        val equipment = loadEquipment(requestCode, resultCode, data, this, false)
        // The presenter learns of the equipment before the field is filled. setEquipmentField also
        // hides the cost center picker.
        if (equipment != null) presenter.onEquipmentSelected(equipment)
        if (equipment != null) {
            setEquipmentField(equipment)
        }
    }
}
