/*
 * Creates or edits one product input for a service order task and hands it back to the calling
 * screen as a ProductHolder result. onCreate reads an optional holder from the intent: when one is
 * present, feed copies it into the form and into the product, warehouse, date and destiny fields,
 * and a warehouse request or a quotation can then lock every control. The product, warehouse and
 * date pickers open dialogs that call back into onSelectProduct, onSelectWarehouse, onDateSet and
 * onTimeSet, and these callbacks fill the same fields that onSave checks before it builds the
 * result. The done checkbox, the product's tracking and addressing values and the feature flags
 * decide which lot, location, occurrences and stock-lookup controls are shown. Stock lookups run
 * on lifecycleScope and share one exception handler, which hides the progress dialog and shows an
 * alert.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WsWebClient
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.repositories.cost.center.specifications.CostCenterByCode
import br.com.lorratia.mnt.repositories.warehouse.WarehouseRepository
import br.com.lorratia.mnt.repositories.warehouse.specification.WarehouseByCode
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.sync.model.input.Product
import br.com.lorratia.mnt.ui.contract.composer.InputProductFormContract
import br.com.lorratia.mnt.ui.fragment.picker.ProductPickerDialogFragment
import br.com.lorratia.mnt.ui.fragment.picker.WarehousePickerDialogFragment
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesActivity
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesArgs
import butterknife.OnCheckedChanged
import butterknife.OnClick
import butterknife.OnFocusChange
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.realm.Realm
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_form_input_product.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Implements InputProductFormContract so the warehouse picker dialog can call
 * onSelectWarehouse(Warehouse) back on this activity.
 */
class InputProductFormActivity : BaseInputFormActivity(), InputProductFormContract {
    /**
     * Holds the chosen date and time. onCreate sets it to now, feed replaces it with the holder's
     * date, and onTimeSet replaces it once both pickers finish; onSave refuses to continue while
     * it is null.
     */
    private var date: DateTimeHolder? = null
    /**
     * The input being edited, taken from the PRODUCT_KEY extra, or null for a new input; onSave
     * copies its sequence, keys and SA/SC numbers into the result.
     */
    @JvmField
    var productHolder: ProductHolder? = null

    /**
     * Read only by getEquipmentWareHouse; while it is null, the default warehouse falls back to
     * the product's own warehouse code.
     */
    @JvmField
    var equipment: EquipmentHolder? = null
    /**
     * Stays null until a product is picked or fed. While it is null, the warehouse picker and both
     * stock lookups show a toast and stop, and onSave marks the product field as required.
     */
    private var product: Product? = null
    private var warehouse: Warehouse? = null
    /**
     * Filled from the "family_code" extra, or an empty string when that extra is missing, and
     * passed on to the occurrences screen.
     */
    lateinit var familyCode: String

    /**
     * Lazy, so the views are looked up on first access, after the layout is in place, rather than
     * while the activity is being constructed.
     */
    override val pickers: List<EditText> by lazy {
        listOf(
            findViewById(R.id.form_task_picker),
            findViewById(R.id.form_product_picker),
            findViewById(R.id.form_date_picker),
            findViewById(R.id.form_warehouse_picker)
        )
    }

    /**
     * Holds the day chosen in onDateSet until onTimeSet adds the hour and minute; it is set back
     * to null once the value moves into date.
     */
    private var temporaryDate: DateTimeHolder? = null
    /**
     * A one-letter code set by onItemChosen or feed; fillDestiny turns "S" into spinner position
     * 1, "T" into position 2 and any other value into position 0.
     */
    private var destiny: String? = null

    /**
     * Seeded from the edited holder in feed and replaced as a whole by the occurrences screen's
     * result; onSave sends the current list.
     */
    private var occurrences = arrayListOf<OccurrenceHolder>()

    /**
     * A getter, so each read builds a new list from the current product, warehouse and date rather
     * than the values captured at construction.
     */
    override val fieldInstances: MutableList<Any?> get() =
        mutableListOf(product, warehouse, date)

    override val screenTitle: String get() =
        getString(R.string.product)

    override val layoutId: Int? get() =
        R.layout.activity_form_input_product

    override val trackerDeleteEvent: TrackerEvent = TrackerEvent.DELETED_PRODUCT

    /**
     * Keeps only the dialog from the latest showProgress call; that is the one hideProgress
     * dismisses.
     */
    private var progress: ProgressDialog? = null

    /**
     * Not cancelable, so the spinner stays until hideProgress runs, which happens through the
     * coroutine handler, a row choice or a cancelled result list.
     */
    fun showProgress() {
        val dialog = ProgressDialog(this)

        dialog.isIndeterminate = true
        dialog.setTitle(getString(R.string.processing))
        dialog.setMessage(getString(R.string.please_wait))
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setCancelable(false)
        dialog.show()

        progress = dialog
    }

    fun hideProgress() {
        progress?.dismiss()
    }

    /**
     * Lists the stock of the selected product at each address of the selected warehouse, and
     * writing a chosen row's address into the location field. Without a product it shows a toast;
     * without a warehouse it does nothing at all.
     */
    private fun showSbfQuantity(context: Context) {
        val product = product
        if (product == null) {
            Toast.makeText(this, R.string.should_select_produt, Toast.LENGTH_SHORT).show()
            return
        }
        warehouse?.let { warehouse ->
            showProgress()

            // Runs under handler, so a failed request hides the spinner and shows an alert instead
            // of escaping the coroutine.
            lifecycleScope.launch(handler) {
                val result = wsClient.getProductsSbf(product.code, warehouse.code)

                val sb2adapter = SbfAdapter(context, result)

                // The progress dialog stays up behind this list; it is dismissed either by
                // cancelling the list or by loadAddress once a row is chosen.
                AlertDialog.Builder(context)
                    .setOnCancelListener { dialog ->
                        hideProgress()
                        dialog.dismiss()
                    }
                    .setTitle(product.code + "-" + product.name)
                    .setAdapter(sb2adapter) { _, which ->
                        result[which].address.let { address ->
                            loadAddress(address)
                        }
                    }
                    .create()
                    .show()
            }
        }
    }

    /**
     * One handler is shared by both lookups and by the nested launch in showSb2Quantity. It hides
     * the non-cancelable spinner before it shows the message, so an error never leaves the screen
     * blocked.
     */
    private val handler by lazy {
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
            override fun handleException(ctx: CoroutineContext, ex: Throwable) {
                hideProgress()

                showErrorAlert("Atenção", " ${ex.message}")
            }
        }
    }

    private val wsClient by lazy { WsWebClient() }

    /**
     * Clears any earlier required-field error on location once a value has been filled in.
     */
    private fun loadAddress(address: String?) {
        hideProgress()

        location.setText(address)
        location.error = null
    }

    /**
     * Lists the stock of the selected product in each warehouse. Choosing a row resolves that
     * warehouse from the local database and selects it as if it had been picked by hand.
     */
    private fun showSb2Quantity(context: Context) {
        val product = product
        if (product == null) {
            Toast.makeText(this, R.string.should_select_produt, Toast.LENGTH_SHORT).show()
            return
        }
        showProgress()

        lifecycleScope.launch(handler) {
            val result = wsClient.getProductsSb2(product.code)

            val sb2adapter = Sb2Adapter(context, result)

            AlertDialog.Builder(context)
                .setOnCancelListener { dialog ->
                    hideProgress()
                    dialog.dismiss()
                }
                .setTitle(product.code + "-" + product.name)
                .setAdapter(sb2adapter) { _, which ->
                    lifecycleScope.launch(handler) {
                        loadWarehouse(product.code, result[which].warehouse)
                    }
                }
                .create()
                .show()
        }
    }

    /**
     * Looks up the Realm row that matches both the product and the warehouse codes. copyFromRealm
     * detaches the row so its fields can still be read after the realm is closed.
     */
    private fun loadWarehouse(productId: String, warehouseId: String) {
        val realm = Realm.getDefaultInstance()
        val warehouse = getWarehouse(realm, productId, warehouseId)?.let { realm.copyFromRealm(it) }
        // The realm is closed before the possible throw below, so a missing row does not leave the
        // instance open.
        realm.close()
        hideProgress()

        onSelectWarehouse(warehouse ?: throw Exception("Almoxarifado não localizado no banco local!"))
    }

    /**
     * Returns the first row with matching "product" and "code" fields, or null when there is none.
     */
    private fun getWarehouse(realm: Realm, productId: String, warehouseId: String) =
        realm
            .where(Warehouse::class.java)
            .equalTo("product", productId)
            .equalTo("code", warehouseId)
            .findFirst()

    /**
     * The steps run in this order: focus order and permission-based enabling first, then the
     * default date, then either the edit path or the new-input path, and last the
     * feature-dependent buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A holder in the intent means an existing input is being edited; without one,
        // productHolder stays null and the form starts empty.
        intent.getParcelableExtra<ProductHolder>(PRODUCT_KEY)?.let { productHolder = it }

        fixOrder()
        managePermissions()

        val mCalendar = Calendar.getInstance()

        // The date defaults to the current moment; on the edit path, feed overwrites both this
        // field and the date text.
        date = DateTimeHolder.fromCalendar(mCalendar)
        familyCode = intent.getStringExtra("family_code") ?: ""

        form_date_picker.setText(Transformer.toBrazilianDate(mCalendar.time))

        val pendingInput = productHolder

        if (pendingInput != null) {
            // Moves focus onto the dummy view so none of the pickers, whose focus handlers open
            // dialogs, starts out focused.
            dummy.requestFocus()
            viewMode = ViewMode.Edit

            feed(pendingInput)
            disableCheckboxForIsDone()
            showFields(pendingInput)
            // This call, not the earlier one in feed, fills the destiny spinner's items, and it
            // does so only when there is no warehouse request; destiny is already set from the
            // holder, so a holder with "T" ends at position 2.
            blockIfWarehouseRequest(pendingInput.warehouseRequest)
            // Runs after the warehouse-request check, so either a warehouse request or a non-zero
            // quotation is enough to lock every field.
            blockIfQuotation(pendingInput.quotation)

            setActionbarSubtitle(R.string.input_edition)

            fieldsSaSc(pendingInput.saNum, pendingInput.isDone, numSa, itemSa)
            fieldsSaSc(pendingInput.scNum, pendingInput.isDone, numSc, itemSc)
        } else {
            // A new input has no destiny yet, so the spinner starts at position 0.
            fillDestiny()
        }

        if (FeatureSupportService.hasSupportProductQuantitySearch()) {
            button_check_sb2.visible()
            button_check_sb2.setOnClickListener { showSb2Quantity(this) }
        } else {
            button_check_sb2.gone()
        }

        // The occurrences button starts hidden unless the input is done and both the permission
        // and the feature are present; onIsDoneChanged keeps it in step afterwards.
        if (this.form_isdone_checkbox.isChecked
            && SessionService.hasPermission(PortalTreePermission.OCCURRENCES)
            && FeatureSupportService.hasSupportForOccurrences()
        ) {
            button_occurrences.visible()
        }

        // The click sends the current occurrences list; the edited list comes back through
        // onActivityResult under RESULT_FROM_OCCURRENCES.
        button_occurrences.setOnClickListener {
            startActivityForResult(
                forOccurrencesActivity(
                    this, OccurrencesArgs(familyCode, occurrences)
                ), RESULT_FROM_OCCURRENCES
            )
        }
    }

    /**
     * The "argsKey" extra name is the key the occurrences screen reads its arguments from.
     */
    private fun forOccurrencesActivity(context: Context, args: OccurrencesArgs): Intent {
        val intent = Intent(context, OccurrencesActivity::class.java)
        intent.putExtra("argsKey", args)
        return intent
    }

    /**
     * Appends AllCaps with +=, so any filters already on these fields stay in place.
     */
    private fun configureTrackingFields() {
        val filtersUpperCaseOnly = arrayOf(InputFilter.AllCaps())

        for (editText in arrayOf(lot, sublot, location, serial_number)) {
            editText.filters += filtersUpperCaseOnly
        }
    }

    /**
     * The !! throws when resString is null; nothing happens when there is no action bar.
     */
    private fun setActionbarSubtitle(@StringRes resString: Int?) {
        supportActionBar?.let { it.subtitle = getString(resString!!) }
    }

    /**
     * Locks every editable control, including the done checkbox; used when a quotation or a
     * warehouse request exists.
     */
    private fun disableAllFields() {
        Util.disable(this.form_task_picker)
        Util.disable(this.form_warehouse_picker)
        Util.disable(this.form_product_picker)
        Util.disable(this.form_date_picker)
        Util.disable(this.form_amount_text)
        Util.disable(this.form_destiny_spinner)
        Util.disable(this.note)
        Util.disable(this.lot)
        Util.disable(this.sublot)
        Util.disable(this.location)
        Util.disable(this.serial_number)

        Util.disable(this.form_isdone_checkbox)
    }

    /**
     * Menu actions also stop while a quotation is present, on top of whatever the base class
     * checks.
     */
    override fun canExecuteMenuAction() =
        super.canExecuteMenuAction() && isNullOrZero(quotation)

    /**
     * Stores the quotation for canExecuteMenuAction. When isNullOrZero reports false, every field
     * is locked and a long toast explains why.
     */
    private fun blockIfQuotation(quotation: Double?) {
        this.quotation = quotation
        if (isNullOrZero(quotation).not()) {
            disableAllFields()

            Toast.makeText(this, getString(R.string.exists_quotation), Toast.LENGTH_LONG).show()
        }
    }

    private var quotation: Double? = null

    /**
     * Saves the value into the base class field. A non-empty request locks the form; otherwise the
     * destiny spinner is filled.
     */
    private fun blockIfWarehouseRequest(warehouseRequest: String?) {
        super.warehouseRequest = warehouseRequest

        if (!warehouseRequest.isNullOrEmpty()) {
            disableAllFields()

            Toast.makeText(this, getString(R.string.exists_warehouse_request, warehouseRequest), Toast.LENGTH_LONG)
                .show()
        } else {
            fillDestiny()
        }
    }

    /**
     * Clears the text as well as hiding it, because onSave reads lot and sublot no matter whether
     * they are visible.
     */
    private fun disableLotFields() {
        lot_fields.gone()
        listOf(lot, sublot).forEach {
            it.setText("")
            it.isEnabled = false

            it.gone()
        }
    }

    /**
     * Clears location and serial number for the same reason: onSave reads them even while they are
     * hidden.
     */
    private fun disableLocationFields() {
        location_fields.gone()
        button_check_sbf.gone()

        listOf(location, serial_number).forEach {
            it.setText("")
            it.isEnabled = false

            it.gone()
        }
    }

    private fun showFields(holder: ProductHolder) =
        showFields(holder.tracking, holder.addressing)

    /**
     * Shows the tracking fields only for inputs marked done. For example, tracking "L" shows lot
     * and clears and hides sublot, "S" shows both, and any other value hides and clears both;
     * addressing controls location and serial number in the same way.
     */
    private fun showFields(tracking: String?, addressing: Boolean) {
        this.lot_fields.visible()
        this.location_fields.visible()

        if (this.form_isdone_checkbox.isChecked) {
            if (tracking == "L") {
                lot.isEnabled = true
                lot.visible()
                sublot.setText("")
                sublot.isEnabled = false
                sublot.gone()
            } else if (tracking == "S") {
                lot.isEnabled = true
                sublot.isEnabled = true
                lot.visible()
                sublot.visible()
            } else {
                disableLotFields()
            }

            if (addressing) {
                location.isEnabled = true
                serial_number.isEnabled = true
                location.visible()
                serial_number.visible()
            } else {
                disableLocationFields()
                button_check_sbf.gone()
            }
        } else {
            disableLotFields()
            disableLocationFields()
            button_check_sbf.gone()
        }
    }

    /**
     * With neither permission, the fields and the checkbox are all disabled. Without
     * PREV_INPUT_PRODUCT but with DONE_INPUT_PRODUCT, the fields are enabled again and the
     * checkbox is locked as checked, so only done inputs can be recorded.
     */
    private fun managePermissions() {
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_PRODUCT)) {
            Util.disable(this.form_task_picker)
            Util.disable(this.form_warehouse_picker)
            Util.disable(this.form_product_picker)
            Util.disable(this.form_date_picker)
            Util.disable(this.form_amount_text)
            Util.disable(this.form_destiny_spinner)
            Util.disable(this.note)
            Util.disable(this.lot)
            Util.disable(this.sublot)
            Util.disable(this.location)
            Util.disable(this.serial_number)
        }

        if (!SessionService.hasPermission(PortalTreePermission.DONE_INPUT_PRODUCT)) {
            Util.disable(this.form_isdone_checkbox)
        }

        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_PRODUCT) &&
            SessionService.hasPermission(PortalTreePermission.DONE_INPUT_PRODUCT)
        ) {
            Util.disable(this.form_isdone_checkbox)
            this.form_isdone_checkbox.isChecked = true
            Util.enable(this.form_task_picker)
            Util.enable(this.form_warehouse_picker)
            Util.enable(this.form_product_picker)
            Util.enable(this.form_date_picker)
            Util.enable(this.form_amount_text)
            Util.enable(this.form_destiny_spinner)
            Util.enable(this.note)
            Util.enable(this.lot)
            Util.enable(this.sublot)
            Util.enable(this.location)
            Util.enable(this.serial_number)
        }
    }

    /**
     * The !! operators throw when the holder has no item code or name, unity, warehouse or
     * tracking.
     */
    private fun feed(holder: ProductHolder) {
        val product =
            Product()

        product.code = holder.item.code!!
        product.name = holder.item.name!!
        product.unity = holder.unity!!
        product.warehouse = holder.warehouse!!
        product.tracking = holder.tracking!!
        product.addressing = holder.addressing

        // Appends to the existing list rather than replacing it.
        for (holderItem in holder.occurrences) {
            occurrences.add(holderItem)
        }

        // Builds a warehouse with only its code and product set, instead of reading it from the
        // local database.
        val warehouse =
            Warehouse()
        warehouse.code = holder.warehouse!!
        warehouse.product = holder.item.code!!

        // Sets the selection before fillDestiny runs; fillDestiny later applies the same selection
        // again from destiny.
        form_destiny_spinner.setSelection(
            when (holder.destiny) {
                "S" -> 1
                "T" -> 2
                else -> 0
            }
        )

        form_task_picker.setText(Util.combine(holder.task.code, holder.task.name))
        form_product_picker.setText(Util.combine(holder.item.code, holder.item.name))
        form_amount_text.setText(Util.str(holder.amount))
        form_unity_label.text = holder.unity

        holder.saNum?.let { numSa.setText(it) }
        holder.scNum?.let { numSc.setText(it) }

        holder.saItem?.let { itemSa.setText(it) }
        holder.scItem?.let { itemSc.setText(it) }

        form_date_picker.setText(Transformer.toBrazilianDate(holder.date!!.toCalendar().time))
        form_warehouse_picker.setText(holder.warehouse)
        form_isdone_checkbox.isChecked = holder.isDone
        note.setText(holder.note)
        lot.setText(holder.lot)
        sublot.setText(holder.sublot)
        location.setText(holder.location)
        serial_number.setText(holder.serialNumber)

        this.task = holder.task
        this.product = product

        this.warehouse = warehouse

        this.date = holder.date
        this.destiny = holder.destiny

        this.guid = holder.guid
        // Decides whether the address lookup button is shown, using the product and done state
        // that were just fed in.
        visibilityButtonSbf()
    }

    /**
     * After the amount field, the next-focus jump goes to the date picker.
     */
    private fun fixOrder() {
        this.form_amount_text.nextFocusDownId = R.id.form_date_picker
    }

    private fun fillDestiny() {
        this.form_destiny_spinner.setItemsArray(
            arrayOf(
                R.string.support,
                R.string.replacement,
                R.string.change
            ).map { getString(it) }
        )

        // Chosen items go to onItemChosen, which turns the position back into a destiny code.
        this.form_destiny_spinner.setOnItemChosenListener(this)

        this.form_destiny_spinner.setSelection(
            when (destiny) {
                "S" -> 1
                "T" -> 2
                else -> 0
            }
        )
    }

    /**
     * Clears the required-field error as soon as the user returns to the amount field.
     */
    @OnFocusChange(R.id.form_amount_text)
    fun onAmountInputFocus(hasFocus: Boolean) {
        if (hasFocus) {
            form_amount_text_layout.error = null
        }
    }

    @OnFocusChange(R.id.form_warehouse_picker)
    fun onSelectWarehouse(hasFocus: Boolean) {
        // The keyboard is hidden even when focus is being lost; only focus gain goes on to open
        // the picker.
        this.hideKeyboard()
        if (!hasFocus) return

        if (this.product == null) {
            Toast.makeText(this, R.string.should_select_produt, Toast.LENGTH_SHORT).show()

            return
        }

        // The picker gets the product code and this activity as its contract, and it answers
        // through onSelectWarehouse(Warehouse).
        WarehousePickerDialogFragment().run {
            attachParams(this@InputProductFormActivity.product!!.code)
            attachContract(this@InputProductFormActivity)

            show(this@InputProductFormActivity.supportFragmentManager, "DialogWarehouse")
        }
    }

    @OnFocusChange(R.id.form_product_picker)
    fun onSelectProduct(hasFocus: Boolean) {
        this.hideKeyboard()
        if (!hasFocus) return

        ProductPickerDialogFragment().run {
            // The method reference points at the Product overload, which fills the product and its
            // default warehouse.
            selectListener = ::onSelectProduct

            show(this@InputProductFormActivity.supportFragmentManager, "DialogProduct")
        }
    }

    @OnFocusChange(R.id.form_date_picker)
    fun onSelectDate(hasFocus: Boolean) {
        this.hideKeyboard()
        if (!hasFocus) return

        // The date picker opens on the current date value, or on today when date is null.
        val mCalendar =
            this.date?.toCalendar() ?: Calendar.getInstance()

        // Passing this activity makes onDateSet the callback, and onDateSet then opens the time
        // picker.
        DatePickerDialog
            .newInstance(
                this@InputProductFormActivity,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)
            )
            .apply { accentColor = ContextCompat.getColor(this@InputProductFormActivity, R.color.date_picker_color) }
            .show(this@InputProductFormActivity.supportFragmentManager, "DialogDatePicker")
    }

    /**
     * A click on a picker that already has focus fires no focus change, so the click handlers open
     * the dialogs directly.
     */
    @OnClick(R.id.form_warehouse_picker)
    fun onClickWarehouse() {
        this.onSelectWarehouse(true)
    }

    @OnClick(R.id.form_product_picker)
    fun onClickProduct() {
        this.onSelectProduct(true)
    }

    @OnClick(R.id.form_date_picker)
    fun onClickDate() {
        this.onSelectDate(true)
    }

    override fun onSelectWarehouse(warehouse: Warehouse) {
        this.warehouse = warehouse

        this.form_warehouse_picker.setText(warehouse.code)

        this.form_warehouse_picker_layout.error = null
    }

    /**
     * Each step in the chain can stop it with null: no equipment, no cost center, no warehouse
     * code or no row for this product. For example, a cost center whose warehouse has no row for
     * the product code returns null.
     */
    private fun getEquipmentWareHouse(productCode: String?): Warehouse? {
        var defaultWarehouse: Warehouse? = null

        this.equipment?.costCenter
            ?.let { CostCenterRepository().query(CostCenterByCode(it)) as CostCenter? }
            ?.warehouse
            ?.let { WarehouseRepository().query(WarehouseByCode(it)) as RealmResults<Warehouse>? }
            ?.let { list -> list.find { it.product == productCode }?.let { defaultWarehouse = it } }

        return defaultWarehouse
    }

    /**
     * The equipment's cost-center warehouse is preferred; otherwise the product's own warehouse
     * code is used as an unsaved object.
     */
    private fun getDefaultWarehouse(product: Product): Warehouse {
        val defaultWarehouse = Warehouse()
        defaultWarehouse.code = product.warehouse
        defaultWarehouse.product = product.code

        return getEquipmentWareHouse(product.code) ?: defaultWarehouse
    }

    override fun onSelectProduct(product: Product) {
        this.product = product

        this.form_product_picker.setText(product.code + " - " + product.name)
        this.form_product_picker_layout.error = null
        this.form_unity_label.text = product.unity

        // Picking a product always replaces any warehouse chosen earlier with the default
        // warehouse for that product.
        warehouse = getDefaultWarehouse(product)

        this.form_warehouse_picker.setText(warehouse!!.code)
        this.form_warehouse_picker_layout.error = null

        showFields(product.tracking, product.addressing)
        visibilityButtonSbf()
    }

    /**
     * Ticking the box changes the occurrences button, the address lookup button and, when a
     * product is set, the tracking fields.
     */
    @OnCheckedChanged(R.id.form_isdone_checkbox)
    fun onIsDoneChanged() {
        if (this.form_isdone_checkbox.isChecked
            && SessionService.hasPermission(PortalTreePermission.OCCURRENCES)
            && FeatureSupportService.hasSupportForOccurrences()
        ) {
            button_occurrences.visible()
        } else {
            button_occurrences.gone()
        }

        visibilityButtonSbf()

        this.product?.let {
            // Moves focus away from the pickers before fields are shown or hidden.
            dummy.requestFocus()

            showFields(it.tracking, it.addressing)
        }
    }

    /**
     * The button is hidden first and then shown only for an addressed product on a done input
     * while the feature is present; the click listener is set again each time it is shown.
     */
    private fun visibilityButtonSbf() {
        button_check_sbf.gone()
        this.product?.let { productValue ->
            if (FeatureSupportService.hasSupportProductQuantitySearch()
                && productValue.addressing
                && this.form_isdone_checkbox.isChecked
            ) {
                button_check_sbf.visible()
                button_check_sbf.setOnClickListener { showSbfQuantity(this) }
            }
        }
    }

    override fun onSave() {
        // Every check runs before the early return, so all missing fields are marked in a single
        // pass.
        var hasError = invalidateTask()

        if (this.product == null) {
            obligate(this.form_product_picker_layout, getString(R.string.the_product))

            hasError = true
        }

        if (this.warehouse == null) {
            obligate(this.form_warehouse_picker_layout, getString(R.string.the_warehouse))

            hasError = true
        }

        if (this.date == null) {
            obligate(this.form_date_picker_layout, getString(R.string.the_date))

            hasError = true
        }

        if (this.form_amount_text.text.isNullOrBlank()) {
            obligate(this.form_amount_text_layout, getString(R.string.the_quantity))

            hasError = true
        }

        if (hasError) return

        // Cannot be null at this point, because a null date already set hasError.
        val date = (this.date
            ?.toCalendar()
            ?.time)!!

        // A done input dated after the current moment is rejected.
        if (date.after(Date()) && this.form_isdone_checkbox.isChecked) {
            error(getString(R.string.when_input_is_done_before_now))
            return
        }

        val pendingOperation = extractPendingOperation(this.productHolder)
        val sequence = this.productHolder?.sequence
        val taskSequence = this.productHolder?.taskSequence
        val keyTask = this.productHolder?.keyTask
        val keyCode = this.productHolder?.keyCode
        val guid = extractGuid()
        val task = requireTask()
        val item = PairHolder(this.product!!.code, this.product!!.name)
        // The blank case was already rejected above.
        val amount = this.form_amount_text.text.toString().toDouble()
        val date1 = this.date
        val destiny = this.destiny
        val warehouse = this.warehouse!!.code
        val isDone = this.form_isdone_checkbox.isChecked
        val note = this.note.text.toString()
        val unity = this.product!!.unity
        val lot = this.lot.text.toString()
        val sublot = this.sublot.text.toString()
        val location = this.location.text.toString()
        val serialNumber = this.serial_number.text.toString()
        val tracking = this.product!!.tracking
        val addressing = this.product!!.addressing
        val occurrences = this.occurrences

        val input = ProductHolder(
            item = item,
            task = task, guid = guid,
            operation = pendingOperation, sequence = sequence,
            taskSequence = taskSequence, keyTask = keyTask,
            keyCode = keyCode, amount = amount,
            date = date1, destiny = destiny,
            warehouse = warehouse, isDone = isDone,
            note = note, unity = unity,
            tracking = tracking, addressing = addressing,
            lot = lot, sublot = sublot,
            location = location, serialNumber = serialNumber,
            occurrences = occurrences,
            saNum = this.productHolder?.saNum, saItem = this.productHolder?.saItem,
            scNum = this.productHolder?.scNum, scItem = this.productHolder?.scItem
        )

        val intent = Intent()
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("result", input as Parcelable)

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Opens the time picker from the current hour, minute and second in 24-hour mode; the chosen
     * day waits in temporaryDate until then.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val mCalendar = this.date?.toCalendar() ?: Calendar.getInstance()

        val dateTimePicker = TimePickerDialog
            .newInstance(
                this@InputProductFormActivity,
                mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE),
                mCalendar.get(Calendar.SECOND),
                true
            )

        dateTimePicker.apply { accentColor = ContextCompat.getColor(this@InputProductFormActivity, R.color.date_picker_color) }
        temporaryDate = DateTimeHolder(dayOfMonth, monthOfYear, year)
        dateTimePicker.show(this@InputProductFormActivity.supportFragmentManager, "DialogTimePicker")
    }

    /**
     * Adds the hour and minute to the pending day; the second is dropped. It then commits the
     * value to date and refreshes the date text.
     */
    override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        this.temporaryDate!!.run {
            this.hour = hourOfDay
            this.minute = minute
        }

        this.date = this.temporaryDate
        this.temporaryDate = null

        this.form_date_picker.setText(Transformer.toBrazilianDate(this.date?.toCalendar()?.time!!))

        this.form_date_picker_layout.error = null
    }

    /**
     * Turns a spinner position into a destiny code. For example, position 1 gives "S", position 2
     * gives "T", and position 0 gives "A".
     */
    override fun onItemChosen(
        labelledSpinner: View?,
        adapterView: AdapterView<*>?,
        itemView: View?,
        position: Int,
        l: Long
    ) {
        this.destiny = when (position) {
            1 -> "S"
            2 -> "T"
            else -> "A"
        }
    }

    override fun onNothingChosen(labelledSpinner: View, adapterView: AdapterView<*>) {}

    /**
     * For the occurrences screen, a missing response is logged and ignored; a present one replaces
     * the whole list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (shouldIgnoreResult(requestCode, resultCode, data)) return

        if (requestCode == RESULT_FROM_OCCURRENCES) {
            val response = OccurrencesActivity.extractResult(data)
            if (response == null) {
                Timber.d("Response not received")
                return
            }

            this.occurrences = response.data
        }
    }

    /**
     * When editing, the menu without delete is used if the user lacks the permission that matches
     * the input's done state. A new input shows only save, unless the "conflict" extra is set, in
     * which case it shows the full edit menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE)

        // Read from the intent again rather than from productHolder.
        val pendingProduct = intent.getParcelableExtra<ProductHolder>(PRODUCT_KEY)

        val menuResId =
            if (pendingProduct != null &&
                ((SessionService.hasPermission(PortalTreePermission.PREV_INPUT_PRODUCT).not() && !pendingProduct.isDone) ||
                    (SessionService.hasPermission(PortalTreePermission.DONE_INPUT_PRODUCT).not() && pendingProduct.isDone))
            ) {
                R.menu.menu_edit_save_cannot_delete
            } else {
                R.menu.menu_edit_save
            }

        if (this.viewMode == ViewMode.Create && intent.getBooleanExtra("conflict", false)) {
            inflater.inflate(R.menu.menu_edit_save, menu)
        } else {
            inflater.inflate(if (this.viewMode == ViewMode.Create) R.menu.menu_save else menuResId, menu)
        }

        return true
    }

    /**
     * PRODUCT_KEY is the extra name callers use to pass the holder in; RESULT_FROM_OCCURRENCES is
     * the request code for the occurrences screen.
     */
    companion object {
        const val PRODUCT_KEY = "product"
        private const val RESULT_FROM_OCCURRENCES = 1
    }
}
