/*
 * Collects the details of a service order (equipment or location, service type, optional
 * maintenance sequence, two counters with their times, a description and, in create mode, a real
 * stop date) and hands them back to the activity that started it. onCreate reads the extras into
 * memory and modeCreate, starts the presenter with them, and only then binds the widget listeners,
 * which forward each user edit to the presenter. The View callbacks below only change widgets. The
 * presenter's view reference is set on every resume and cleared on destroy. The screen ends with
 * RESULT_OK carrying a CreateOrderResultHolder under PARAMS, or with RESULT_CANCELED from back or
 * up.
 */
package br.com.lorratia.mnt.ui.service.order.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.CreateOrderResultHolder
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.BARCODE_SCREEN_EQUIPMENT
import br.com.lorratia.mnt.business.util.loadEquipment
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.disable
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import java.util.Calendar
import kotlin.collections.listOf
import kotlinx.android.synthetic.main.activity_create_order.*
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import timber.log.Timber

class CreateOrderActivity : BaseActivity(), CreateOrderContract.View {

    /**
     * MEMORY_KEY and MODE_CREATE_KEY are the extras read by extrasInit, and PARAMS is the extra
     * key of the result intent built in finishWithResult.
     */
    companion object {
        const val MEMORY_KEY = "memory"
        const val MODE_CREATE_KEY = "modeCreate"
        const val PARAMS = "params"
    }
    /**
     * Opened when the activity object is constructed and closed at the end of onDestroy, just
     * before super.onDestroy.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * Resolved lazily by Koin, so the first access in onCreate creates or fetches the presenter.
     */
    override val presenter: CreateOrderContract.Presenter by inject()

    /**
     * Stays false when the extra is missing. When true, bindEventListeners enables the real stop
     * date input with dates after today allowed; otherwise that input is hidden.
     */
    var modeCreate = false // Significa que é para ser criada
    /**
     * Replaced by the parcelable under MEMORY_KEY when present; otherwise an empty value object is
     * passed to the presenter.
     */
    var memory: ServiceOrderInMemoryVO = ServiceOrderInMemoryVO()

    /**
     * Holds the text-change subscriptions from bindEventListeners and is disposed in onDestroy, so
     * edits stop reaching the presenter once the screen is destroyed.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)
        // The scope is closed in onDestroy only when the activity is finishing, so it survives a
        // recreation such as a rotation.
        getOrCreateScope("CREATE_ORDER_SCREEN")

        // Must run before presenter.onStart, because that call receives memory and modeCreate as
        // read from the extras.
        extrasInit()

        // Without the LOCATION_ORDER permission, the picker's hint is changed to the equipment
        // label.
        if (!SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER)) {
            equipmentPicker.setHint(getString(R.string.equipment))
        }

        // Listeners are bound after this call. textChanges emits the current text on subscription,
        // so any text the presenter fills in here is reported back to it once.
        presenter.onStart(this, memory, modeCreate)

        bindEventListeners()
    }

    /**
     * With no extras, or a missing key, modeCreate stays false and memory keeps its empty default.
     */
    private fun extrasInit() {
        val intent = intent
        val extras = intent.extras

        if (extras != null) {
            modeCreate = extras.getBoolean(MODE_CREATE_KEY)

            val param = extras.getParcelable<ServiceOrderInMemoryVO>(MEMORY_KEY)
            if (param != null) {
                memory = param
            }
        }
    }

    override fun showEquipment(equipment: EquipmentHolder?) {
        equipmentPicker.setEquipment(equipment)
    }

    override fun showLocation(location: LocationHolder?) {
        equipmentPicker.setLocation(location)
    }

    override fun showEquipmentRequired() {
        equipmentPicker.setError(getString(R.string.field_is_required))
    }

    override fun disallowServiceType(type: ServiceType) {
        orderServicePicker.disallowTypes(listOf(type))
    }

    override fun clearServicePicker() {
        orderServicePicker.setService(null)
    }

    override fun showServiceTypeRequired() {
        orderServicePicker.setError(getString(R.string.field_is_required))
    }

    /**
     * A null equipment leaves the service picker's current filter unchanged instead of clearing
     * it.
     */
    override fun updateServicePickerFilter(equipment: EquipmentHolder?) {
        if (equipment != null) {
            orderServicePicker.setEquipment(equipment)
        }
    }

    /**
     * Same rule as the equipment filter: a null location leaves the filter as it was.
     */
    override fun updateServicePickerFilterLocation(location: LocationHolder?) {
        if (location != null) {
            orderServicePicker.setLocation(location)
        }
    }

    override fun showFirstCounterHourRequired() {
        orderCounterOneTimeInput.setError(getString(R.string.field_is_required))
    }

    override fun showSecondCounterHourRequired() {
        orderCounterTwoTimeInput.setError(getString(R.string.field_is_required))
    }

    override fun showDescription(description: String) {
        orderDescriptionInput.setText(description)
    }

    /**
     * Makes the picker visible and gives it the equipment and service codes it uses for its
     * options.
     */
    override fun showSequencePicker(equipmentCode: String, serviceCode: String) {
        serviceSequencePicker.visible()
        serviceSequencePicker.attachParams(equipmentCode, serviceCode)
    }

    /**
     * Shows the picker but in read-only form, unlike hideSequencePicker, which removes it from the
     * layout.
     */
    override fun disableSequencePicker() {
        serviceSequencePicker.visible()
        serviceSequencePicker.disableEdition()
    }

    override fun hideSequencePicker() {
        serviceSequencePicker.gone()
    }

    override fun clearSequencePicker() = serviceSequencePicker.setSequence(null)

    override fun showSequenceRequired() {
        serviceSequencePicker.setError(getString(R.string.field_is_required))
    }

    override fun showSequencePicker() {
        serviceSequencePicker.visible()
    }

    override fun showFirstCounterHour(counterHour: Calendar) {
        orderCounterOneTimeInput.setCurrentDate(counterHour)
    }

    override fun showSecondCounterHour(counterHour: Calendar) {
        orderCounterTwoTimeInput.setCurrentDate(counterHour)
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

    /**
     * Shows the container and writes the counter value and its time into the inputs; counter.value
     * is printed with toString.
     */
    override fun showFirstCounter(counter: OrderCounterHolder) {
        orderCounterOneContainer.visible()
        orderCounterOneInput.setText(counter.value.toString())
        orderCounterOneTimeInput.setDateText(counter.time)
    }

    override fun showSecondCounter(counter: OrderCounterHolder) {
        orderCounterTwoContainer.visible()
        orderCounterTwoInput.setText(counter.value.toString())
        orderCounterTwoTimeInput.setDateText(counter.time)
    }

    override fun showOrderDataLoadError() {
        showErrorAlert(
            getString(R.string.service_order_load_error),
            getString(R.string.order_load_error_description))
    }

    override fun hideOrderServicePicker() = orderServicePicker.gone()

    override fun showOrderServicePicker() = orderServicePicker.visible()

    override fun showRealStopDatePicker() = realStopDateInput.visible()

    override fun hideRealStopDatePicker() = realStopDateInput.gone()

    /**
     * Shared by the up button and back press, so leaving by either route gives the caller
     * RESULT_CANCELED with no data.
     */
    override fun closeScreen() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onResume() {
        super.onResume()

        // Reattached on each resume because onDestroy clears it, so the presenter's view reference
        // is null while no activity instance exists.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null

        disposables.dispose()

        // During a configuration change isFinishing is false and the scope is kept for the next
        // instance.
        if (isFinishing) {
            try {
                getScope("CREATE_ORDER_SCREEN").close()
            } catch (e: Throwable) {
                // A failure to look up or close the scope is only logged, so realm.close and
                // super.onDestroy still run.
                Timber.e(e,"Error finishing scope")
            }
        }
        realm.close()
        super.onDestroy()
    }

    private fun bindEventListeners() {
        equipmentPicker.setOnSelectListener(this.supportFragmentManager) {
            presenter.onEquipmentPicked(it)
        }
        // The multi-select callback delivers a location rather than an equipment.
        equipmentPicker.setOnSelectListenerMult(this.supportFragmentManager){
            presenter.onLocationPicked(it)
        }
        equipmentBarcode.setOnClickListener{
            // The scan result comes back through onActivityResult under BARCODE_SCREEN_EQUIPMENT.
            startActivityForResult(Intent(this,BarcodeReadActivity::class.java),BARCODE_SCREEN_EQUIPMENT)
        }

        serviceSequencePicker.setOnSelectListener(this.supportFragmentManager) {
            presenter.onSequencePicked(it)
        }

        orderServicePicker.setOnSelectListener(this.supportFragmentManager) {
            presenter.onOrderServicePicked(it)
        }

        // The real stop date input is wired only in create mode; otherwise it is removed from the
        // layout.
        if (modeCreate) {
            realStopDateInput.setAllowAfterDates(true)
            realStopDateInput.setClickListener(this.supportFragmentManager) {
                presenter.onRealStopDateChanged(it)
            }
        } else realStopDateInput.gone()

        orderCounterOneTimeInput.setClickListener(this.supportFragmentManager) {
            presenter.onFirstCounterHourChange(it)
        }

        orderCounterTwoTimeInput.setClickListener(this.supportFragmentManager) {
            presenter.onSecondCounterHourChange(it)
        }

        // Each keystroke, plus the initial text, is sent to the presenter as a String.
        disposables.add(orderDescriptionInput.textChanges().subscribe {
            presenter.onServiceDescriptionChange(it.toString())
        })

        // Text that does not parse is skipped and the counter stream stays open
        disposables.add(orderCounterOneInput.textChanges().filter {
            it.isBlank() || it.toString().toIntOrNull() != null
        }.map {
            // Blank text maps to 0, so clearing the field reports 0 rather than failing. Non-digit
            // text or a value past Int range, such as "3000000000", is skipped, and later edits
            // still reach the presenter.
            if (it.isBlank()) 0 else it.toString().toInt()
        }.subscribe({
            presenter.onFirstCounterValueChange(it)
        }, {
        }))

        // Follows the same rules as the first counter stream: blank gives 0, and text that does
        // not parse is skipped.
        disposables.add(orderCounterTwoInput.textChanges().filter {
            it.isBlank() || it.toString().toIntOrNull() != null
        }.map {
            if (it.isBlank()) 0 else it.toString().toInt()
        }.subscribe({
            presenter.onSecondCounterValueChange(it)
        }, {
        }))
    }

    override fun disableEquipmentPicker() {
        equipmentPicker.disableEdition()
    }

    override fun disableOrderServicePicker() {
        orderServicePicker.disableEdition()
    }

    /**
     * Disables both values and both time inputs and sets each counter layout's error property.
     */
    override fun disableCounters() {
        orderCounterOneInput.disable()
        orderCounterOneLayout.error = ""
        orderCounterOneTimeInput.disable()
        orderCounterTwoInput.disable()
        orderCounterTwoLayout.error = ""
        orderCounterTwoTimeInput.disable()
    }

    override fun showServiceType(service: ServiceHolder) {
        orderServicePicker.setService(service)
        orderServicePicker.visible()
    }

    override fun showSequence(sequence: MaintenanceSequencePair) {
        serviceSequencePicker.setSequence(sequence)
        serviceSequencePicker.visible()
    }

    override fun showOrderCode(code: String) {
        // The order code fills the placeholder in the title_create_order string.
        this.supportActionBar?.title = resources.getString(R.string.title_create_order, code)
    }

    override fun finishWithResult(
        equipmentHolder: EquipmentHolder?,
        locationHolder: LocationHolder?,
        service: ServiceHolder,
        counters: List<OrderCounterHolder?>,
        observation: String?,
        sequence: MaintenanceSequencePair?,
        realStopInitialDate: DateTimeHolder?,
        isLocation: Boolean?
    ) {

        // All selections are packed into one holder under PARAMS. The counters list and the
        // nullable fields go through exactly as the presenter passed them.
        setResult(Activity.RESULT_OK,
            Intent().putExtra(PARAMS, CreateOrderResultHolder(
                equipmentHolder,
                locationHolder,
                service,
                counters,
                observation,
                sequence,
                realStopInitialDate,
                isLocation
            )))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create_order, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes with RESULT_CANCELED, menu_next asks the presenter to go on, and any other
        // item falls back to the superclass.
        return when (item.itemId) {
            android.R.id.home -> { closeScreen(); true }
            R.id.menu_next -> { presenter.onNextPressed(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back never returns to a previous screen directly; it always cancels through closeScreen.
     */
    override fun onBackPressed() = closeScreen()

    override fun showRealStopDate(date: DateTimeHolder?) {
        // A null holder, or one whose toCalendar gives null, returns early and leaves the field's
        // current text.
        val dateTimes = date?.toCalendar()?.time ?: return
        // The date text is produced by Transformer.toBrazilianDate and then written into the
        // input.
        val builderBR = Transformer.toBrazilianDate(dateTimes)
        realStopDateInput.setDateText(builderBR)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker changes only when loadEquipment returns an equipment, so it keeps showing the
        // equipment the presenter holds.
        val equip = loadEquipment(requestCode, resultCode, data,this,false)
        if(equip != null){
            // The presenter is told first, then the picker is updated to match, the same order the
            // equipment picker's own listener leads to.
            presenter.onEquipmentPicked(equip)
            showEquipment(equip)
        }
    }
}
