/*
 * Shows the service-order finalization form, seeded from a ServiceOrderInMemoryVO passed in the
 * launching Intent, and forwards every date, counter, observation and fault edit to the injected
 * presenter. The presenter answers through the View methods below, which fill fields or set error
 * texts on the inputs. validateFields then treats a non-blank error on any of the six date or time
 * inputs as a blocker. onCreate must load the extras before anything reads memory and must hand
 * memory to presenter.onStart before the listeners are bound. On save, showSaveProcess returns a
 * FinalizationResponse with RESULT_OK and finishes, and callers read it back through
 * extractResult.
 */
package br.com.lorratia.mnt.ui.service.order.finalization

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.extensions.android.sdk.disable
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.hideSoftKeyboard
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.ui.fragment.picker.FaultPickerDialogFragment

import com.jakewharton.rxbinding2.widget.textChanges

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_finalization.*

import net.steamcrafted.materialiconlib.MaterialMenuInflater

import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

import timber.log.Timber

class FinalizationActivity : BaseActivity(), FinalizationContract.View {

    /**
     * Koin resolves this lazily on first access; the same presenter gets this view in onResume and
     * loses it in onDestroy.
     */
    override val presenter by inject<FinalizationContract.Presenter>()
    @JvmField
    var memory = ServiceOrderInMemoryVO()
    /**
     * Collects the text-change subscriptions made in bindEventListeners; disposing them in
     * onDestroy stops the streams from calling the presenter.
     */
    private val disposables = CompositeDisposable()

    companion object {
        private const val FAULT_PICKER = "DialogFaultPicker"
        const val MEMORY_KEY = "memory"
        private const val RESULT_KEY = "FINALIZATION_RESULT"

        // Reads the extra that showSaveProcess stores under RESULT_KEY; a null intent or an absent
        // extra yields null.
        fun extractResult(intent: Intent?): FinalizationResponse? =
                intent?.getParcelableExtra(RESULT_KEY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finalization)

        // The same literal is used in onDestroy to close this scope, so the two must stay
        // identical.
        val scopeName = "FINALIZATION_ORDER_SCREEN"
        getOrCreateScope(scopeName)

        // Must run before the counter block and presenter.onStart, since both read memory, which
        // is otherwise still the empty default.
        extrasInit()

        // Only a count of 1 or 2 changes the layout here; any other number, or a null holder or
        // count, leaves both containers as laid out and skips finishOrderCounterControllerInitial.
        memory.equipmentHolder?.finishOrderCounters?.let { finishOrderCounters ->
            val currentHour = getCurrentHour()

            when (finishOrderCounters) {

                //Uma contador
                1 -> {
                    this.presenter.finishOrderCounterControllerInitial(counters = finishOrderCounters)
                    orderCounterOneContainer.visibility = View.VISIBLE
                    orderCounterOneTimeInput.setDateText(currentHour)
                    orderCounterTwoContainer.visibility = View.GONE
                }

                //Dois Contadores
                2 -> {
                    this.presenter.finishOrderCounterControllerInitial(counters = finishOrderCounters)
                    orderCounterOneContainer.visibility = View.VISIBLE
                    orderCounterOneTimeInput.setDateText(currentHour)
                    orderCounterTwoContainer.visibility = View.VISIBLE
                    orderCounterTwoTimeInput.setDateText(currentHour)
                }
            }
        }

        // Runs after the counter setup, so any visibility the presenter sets through
        // hideFirstCounter or showFirstCounter during onStart replaces the one set above.
        presenter.onStart(this, memory)

        // The block runs only when an action bar exists; it moves focus to the dummy view before
        // enabling the up arrow.
        supportActionBar?.run {
            dummy.requestFocus()
            setDisplayHomeAsUpEnabled(true)
        }

        layout_stop_dates.visible()
        bindEventListeners()
        // Runs after bindEventListeners, so this text also flows through the textChanges stream to
        // presenter.onObservationChange.
        memory.observation?.let { showObservationText(it) }
    }

    private fun extrasInit() {
        intent.apply {
            extras?.run {
                // A null extras bundle skips this block, and a missing parcel keeps the current
                // memory.
                val memory = getParcelable<ServiceOrderInMemoryVO>(MEMORY_KEY)
                if (memory != null) {
                    this@FinalizationActivity.memory = memory
                }
            }
        }
    }

    private fun bindEventListeners() {
        // Each picked value goes straight to the matching presenter handler; the activity performs
        // no date checks itself.
        realStartDateInput.setClickListener(supportFragmentManager) { date ->
            presenter.onStartDateChanged(date)
        }
        realEndDateInput.setClickListener(supportFragmentManager) { date ->
            presenter.onEndDateChanged(date)
        }
        realStartStopDateInput.setClickListener(supportFragmentManager) { date ->
            presenter.onInitialStopDateChanged(date)
        }
        realEndStopDateInput.setClickListener(supportFragmentManager) { date ->
            presenter.onFinalStopDateChanged(date)
        }
        orderCounterOneTimeInput.setClickListener(supportFragmentManager) { date ->
            presenter.onFirstCounterHourChange(date)
        }
        orderCounterTwoTimeInput.setClickListener(supportFragmentManager) { date ->
            presenter.onSecondCounterHourChange(date)
        }

        orderCounterOneInput.apply {
            // The filter drops text that is not a whole Int, such as "12a" or "99999999999", so
            // the presenter keeps the last valid number; blank text maps to 0 and "42" maps to 42.
            disposables += textChanges()
                    .filter { it.isBlank() || it.toString().toIntOrNull() != null }
                    .map {
                        if (it.isBlank()) 0 else it.toString().toInt()
                    }
                    .subscribe { presenter.onFirstCounterValueChange(it) }
        }
        orderCounterTwoInput.apply {
            // Same rule as the first counter: blank sends 0 and unparsable text sends nothing.
            disposables += textChanges()
                    .filter { it.isBlank() || it.toString().toIntOrNull() != null }
                    .map {
                        if (it.isBlank()) 0 else it.toString().toInt()
                    }
                    .subscribe { presenter.onSecondCounterValueChange(it) }
        }
        // RxBinding emits the current text on subscribe and again on every edit, each time passing
        // the full string.
        disposables += form_observation_text.textChanges().subscribe { text ->
            presenter.onObservationChange(text.toString())
        }
        form_fault_picker.setOnClickListener { presenter.onShowFaultPicker() }
    }

    fun getCurrentHour(): String {
        // "HH" gives a 24-hour clock, so 14:30 is shown as "14:30".
        val dateFormat = SimpleDateFormat("HH:mm")
        return dateFormat.format(Date())
    }

    override fun showStartDate(date: DateTimeHolder) {
        // The holder goes through Calendar to a Date before Transformer formats it for display.
        realStartDateInput.setDateText(Transformer.toBrazilianDate(date.toCalendar().time))
    }

    override fun showEndDate(date: DateTimeHolder) {
        realEndDateInput.setDateText(Transformer.toBrazilianDate(date.toCalendar().time))
    }

    override fun showRealInitialStopDate(date: DateTimeHolder) {
        realStartStopDateInput.setDateText(Transformer.toBrazilianDate(date.toCalendar().time))
    }

    override fun showRealFinalStopDate(date: DateTimeHolder) {
        realEndStopDateInput.setDateText(Transformer.toBrazilianDate(date.toCalendar().time))
    }

    /**
     * Only the two order dates are locked; the stop dates and counters stay editable.
     */
    override fun disableOrderDates() {
        realStartDateInput.disable()
        realEndDateInput.disable()
    }

    override fun showObservationText(text: String) {
        form_observation_text.setText(text)
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches the view on every resume; onStart already received this activity directly
        // during onCreate.
        presenter.view = this
    }

    override fun onDestroy() {
        // Detaching before disposing means later presenter calls through view have no screen to
        // touch.
        presenter.view = null
        disposables.dispose()

        // onDestroy also runs on configuration-change recreation; closing only when finishing lets
        // the next onCreate's getOrCreateScope find the open scope.
        if (this.isFinishing) {
            try {
                val scopeName = "FINALIZATION_ORDER_SCREEN"
                getScope(scopeName).close()
            } catch (e: Throwable) {
                Timber.e(e, "Error finishing scope")
            }
        }

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater.with(this)
                .setDefaultColor(Color.WHITE)
                .inflate(R.menu.menu_finalization, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // Confirm only asks the presenter to save; the result comes back through
            // showSaveProcess.
            R.id.menu_confirm -> presenter.onSave()
        }
        // Returns true for any item, so unhandled items are consumed too.
        return true
    }

    override fun openStartDatePicker() {
        // Only hides the keyboard; no picker is opened here.
        hideSoftKeyboard()
    }

    override fun openEndDatePicker() {
        hideSoftKeyboard()
    }

    override fun showFinishDateAfterCurrentTime() {
        realEndDateInput.error = getString(R.string.error_date_cannot_be_after_current_time)
    }

    override fun showStartDateAfterCurrentTime() {
        realStartDateInput.error = getString(R.string.error_date_cannot_be_after_current_time)
    }

    override fun showFinishDateBeforeStartDate() {
        realEndDateInput.error = getString(R.string.error_date_before_start)
    }

    override fun showStartDateAfterEndDate() {
        realStartDateInput.error = getString(R.string.error_date_cannot_be_after_end_time)
    }

    override fun hideStartDateFault() {
        // An empty string counts as cleared, because validateFields tests isNullOrBlank.
        realStartDateInput.error = ""
    }

    override fun hideEndDateFault() {
        realEndDateInput.error = ""
    }

    override fun showFirstCounterHourAfterCurrentTime() {
        orderCounterOneTimeInput.error = getString(R.string.error_date_cannot_be_after_current_time)
    }

    override fun showSecondCounterHourAfterCurrentTime() {
        orderCounterTwoTimeInput.error = getString(R.string.error_date_cannot_be_after_current_time)
    }

    override fun showFaultRealInitialStopDate() {
        realStartStopDateInput.error = getString(R.string.blank_real_stop_initial_date)
    }

    override fun showRealInitialStopDateAfterStopDate() {
        realStartStopDateInput.error = getString(R.string.real_initial_stop_date_after_real_end_stop_date)
    }

    override fun showRealFinalStopDateBeforeInitialStopDate() {
        realEndStopDateInput.error = getString(R.string.real_end_stop_date_before_real_initial_stop_date)
    }

    override fun showFaultRealFinalStopDate() {
        realEndStopDateInput.error = getString(R.string.blank_real_stop_final_date)
    }

    override fun showFailureOnInitialDate() {
        realStartDateInput.error = getString(R.string.field_is_required)
    }

    override fun showFailureOnFinalDate() {
        realEndDateInput.error = getString(R.string.field_is_required)
    }

    override fun showFieldIsOk(field: String) {
        // Keys other than these four leave every error unchanged.
        when (field) {
            "startDate" -> {
                realStartDateInput.error = ""
            }
            "endDate" -> {
                realEndDateInput.error = ""
            }
            "realStartStop" -> {
                realStartStopDateInput.error = ""
            }
            "realEndStop" -> {
                realEndStopDateInput.error = ""
            }
        }
    }

    override fun validateFields(): Boolean {
        // Only error texts decide the result: a null or "" error passes, any other text on one of
        // these six inputs fails.
        return if (realStartDateInput.error.isNullOrBlank() && realEndDateInput.error.isNullOrBlank() &&
                orderCounterOneTimeInput.error.isNullOrBlank() && orderCounterTwoTimeInput.error.isNullOrBlank() &&
                realStartStopDateInput.error.isNullOrBlank() && realEndStopDateInput.error.isNullOrBlank()
        ) {
            true
        } else {
            // The toast appears on every failing call, and the caller gets false.
            Toast.makeText(this, getString(R.string.check_highlighted_fields), Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * gone() removes the containers from layout, unlike hiding in place.
     */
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

    override fun showFirstCounter(counter: OrderCounterHolder) {
        orderCounterOneContainer.visible()
        // Shows the stored time in the time field; the numeric counter input is not filled here.
        orderCounterOneTimeInput.setDateText(counter.time)
    }

    override fun showSecondCounter(counter: OrderCounterHolder) {
        orderCounterTwoContainer.visible()
        orderCounterTwoTimeInput.setDateText(counter.time)
    }

    override fun showFaultPicker() {
        hideSoftKeyboard()
        // A new dialog is created on each call under the FAULT_PICKER tag, and a selection is
        // handed to presenter.onSelectFault.
        FaultPickerDialogFragment()
                .also { it.setOnSelectListener { presenter.onSelectFault(it) } }
                .show(supportFragmentManager, FAULT_PICKER)
    }

    override fun showFault(fault: Fault) {
        // Shows code and name joined by Util.combine; clearing the layout error removes the
        // message set by showFaultRequired.
        form_fault_picker.setText(Util.combine(fault.code, fault.name))
        form_fault_picker_layout.error = null
    }

    override fun showFaultRequired() {
        form_fault_picker_layout.error = getString(R.string.the_fault)
    }

    override fun showSaveProcess(
            startDate: DateTimeHolder,
            endDate: DateTimeHolder,
            realInitialStopDate: DateTimeHolder?,
            realFinalStopDate: DateTimeHolder?,
            observation: String,
            fault: String?,
            counters: ArrayList<OrderCounterHolder?>
    ) {
        val intent = Intent().apply {
            // Values go into the FinalizationResponse in constructor order; the stop dates and
            // fault may be null, and counters may hold null entries.
            putExtra(
                    RESULT_KEY, FinalizationResponse(
                    startDate,
                    endDate,
                    realInitialStopDate,
                    realFinalStopDate,
                    observation,
                    fault,
    counters
            )
            )

        }

        // The caller receives RESULT_OK with this intent and reads the response through
        // extractResult.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
