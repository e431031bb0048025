/*
 * Drives the screen that closes out a service request. It reads the request id and an optional
 * finish date from the launch intent, wires the date picker, duration input and solution field to
 * forward each change to the presenter, and then starts the presenter. The presenter answers
 * through the View methods, which set or clear field errors, fill fields, show titles and alerts,
 * and finally relaunch the main screen. A named Koin scope is created at the start of onCreate and
 * closed only when the activity is really finishing. The presenter's view reference is set on
 * every resume and cleared on destroy.
 */
package br.com.lorratia.mnt.ui.service.request.finish

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.NavUtils
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.ui.components.fields.TimeDurationInput
import br.com.lorratia.mnt.ui.components.pickers.DateTimePicker
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class RequestFinishActivity : BaseActivity(), RequestFinishContract.View {

    override val presenter: RequestFinishContract.Presenter by inject()
    /**
     * Holds the solution text subscription; it is cleared in onDestroy so the listener stops
     * reaching the presenter.
     */
    private val disposables = CompositeDisposable()
    /**
     * The launching intent must carry "requestLocalIdKey"; without it this stays unset, and
     * reading it for onStart in onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var requestLocalId: String
    /**
     * Exposed to Java as a plain field with no accessors; it stays null when the intent has no
     * "orderFinishDateKey".
     */
    @JvmField
    var orderFinishDate: DateTimeHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_finish)
        // inject() resolves lazily, so the presenter is first looked up at the onStart call below,
        // after this scope exists.
        getOrCreateScope("REQUEST_FINISH_SCREEN")
        bindEventListeners()
        extrasInit()
        // The view is passed in directly because onResume, which also sets presenter.view, has not
        // run yet.
        presenter.onStart(this, requestLocalId, orderFinishDate)
    }

    private fun extrasInit() {
        intent.getStringExtra("requestLocalIdKey")?.let {
            requestLocalId = it
        }
        intent.getParcelableExtra<DateTimeHolder>("orderFinishDateKey")?.let {
            orderFinishDate = it
        }

    }

    private fun bindEventListeners() {
        // The presenter hears the chosen Calendar first, then the picker is told to display it.
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setClickListener(supportFragmentManager) {
            presenter.onFinishDateChange(it)
            findViewById<DateTimePicker>(R.id.requestFinishDateInput).setCurrentDate(it)
        }

        // Each duration change reaches the presenter as a raw string, and validation errors come
        // back through the showServiceTime methods.
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setOnDurationChanges {
            presenter.onServiceTimeChanges(it)
        }

        // skipInitialValue drops the current text that textChanges emits on subscribe, so only
        // user edits reach the presenter, each as the full text.
        findViewById<TextInputEditText>(R.id.requestSolutionDescriptionInput)
                .textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .subscribe {
                    presenter.onSolutionDescriptionChanged(it)
                }
                .also { disposables.add(it) }
    }

    override fun showTitles(title: String, subtitle: String?) {
        // The request title is formatted into the string resource, and a null subtitle falls back
        // to the "unknown" string.
        supportActionBar?.title = getString(R.string.request_finish_title, title)
        supportActionBar?.subtitle = subtitle ?: getString(R.string.unknown)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater
                .with(this)
                .setDefaultColor(Color.WHITE)
                .inflate(R.menu.menu_finalization, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Confirm does not return early, so the result of super.onOptionsItemSelected is
            // returned.
            R.id.menu_confirm -> presenter.onFinish()
            android.R.id.home -> {
                // Goes to the parent activity declared for this one and consumes the event.
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reattached on every resume, matching the detach in onDestroy.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null
        disposables.clear()
        // isFinishing is false when the activity is recreated, for example on rotation; the scope
        // then stays open and getOrCreateScope in the new instance finds it by name.
        if (isFinishing) {
            getScope("REQUEST_FINISH_SCREEN").close()
        }
        super.onDestroy()
    }

    /**
     * Clears whatever error one of the three finish-date show methods below set.
     */
    override fun showValidFinishDate() {
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setError(null)
    }

    override fun showFinishDateRequired() {
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setError(getString(R.string.field_is_required))
    }

    override fun showFinishDateBeforeStart() {
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setError(getString(R.string.error_date_before_start))

    }

    override fun showFinishDateAfterCurrentTime() {
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setError(getString(R.string.error_date_cannot_be_after_current_time))
    }

    override fun showStartDate(dateTime: Calendar) {
        // The start date also bounds the finish picker from below.
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setMinDate(dateTime)
        findViewById<DateTimePicker>(R.id.requestStartDate).setCurrentDate(dateTime)
    }

    override fun showFinishDate(dateTime: Calendar) {
        findViewById<DateTimePicker>(R.id.requestFinishDateInput).setCurrentDate(dateTime)
    }

    override fun showSolution(solution: String) {
        findViewById<TextInputEditText>(R.id.requestSolutionDescriptionInput).setText(solution)
    }

    override fun showServiceTimeRequired() {
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setError(getString(R.string.field_is_required))
    }

    override fun showServiceTimeInvalidMinutes() {
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setError(getString(R.string.field_minutes_invalid))
    }

    override fun showRequestNotFound() {
        // Dismissing the alert calls onRequestNotFoundOk so the presenter decides what follows.
        showErrorAlert(getString(R.string.error_request_load), getString(R.string.error_request_not_found)) {
            presenter.onRequestNotFoundOk()
        }
    }

    override fun showServiceTimeCannotBeZero() {
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setError(getString(R.string.field_cannot_be_zero))
    }

    override fun showServiceTimeFormatInvalid() {
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setError(getString(R.string.invalid_time_input))
    }

    override fun showDescriptionInvalid() {
        // The error goes on the TextInputLayout that wraps the edit text, so it shows under the
        // field.
        findViewById<TextInputLayout>(R.id.requestSolutionDescriptionLayout).setError(getString(R.string.field_is_required))
    }

    override fun showDescriptionValid() {
        findViewById<TextInputLayout>(R.id.requestSolutionDescriptionLayout).setError(null)
    }

    override fun showServiceTime(serviceTime: String) {
        findViewById<TimeDurationInput>(R.id.requestServiceTimeInput).setCurrentDuration(serviceTime)
    }


    override fun showFinishing(requestId: String) {
        val message = getString(R.string.request_finishing, requestId)
        showSimpleFeedback(message)
    }

    override fun closeScreen() {
        // Closes this activity and those below it with the same affinity, then starts MainActivity
        // as a new task, so back does not return here.
        finishAffinity()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun showFinishError(errorModel: ResponseError?) {
        val errorTitle = getString(R.string.request_finish_error)
        // The generic message is used when the model is null or its errorMessage is null.
        val errorMessage = errorModel?.errorMessage ?: getString(R.string.unknown_error)
        showErrorAlert(errorTitle, errorMessage)
    }

    override fun registerTrackEvent(event: TrackerEvent) {
        // trackEvent is inherited from BaseActivity.
        trackEvent(event)
    }
}
