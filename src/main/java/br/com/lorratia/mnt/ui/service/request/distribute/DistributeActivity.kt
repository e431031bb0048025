/*
 * Hosts the screen that distributes a service request: it reads the request id and optional
 * prefilled description, service type id and telephone extension from the launching intent, then
 * hands them to the injected presenter. After that it forwards picker choices, text edits and the
 * save action to the presenter. The presenter answers through the View methods below, which fill
 * fields, set or clear field errors, show alerts and close the screen. The presenter's view is
 * attached in onResume and detached in onDestroy, where the Rx subscriptions made in bindEvents
 * are also cleared.
 */
package br.com.lorratia.mnt.ui.service.request.distribute

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.NavUtils
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.ui.fragment.picker.RequestServiceTypePickerDialogFragment
import br.com.lorratia.mnt.ui.main.MainActivity
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_request_distribute.*
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class DistributeActivity : BaseActivity(), DistributeContract.View {

    /**
     * Resolved lazily by Koin on first access, which in onCreate comes only after the named screen
     * scope has been opened.
     */
    override val presenter: DistributeContract.Presenter by inject()

    /**
     * Must be set by exitInit from the "requestLocalIdKey" extra before onStart reads it; if the
     * intent lacks that extra, reading it throws UninitializedPropertyAccessException.
     */
    lateinit var requestLocalId: String
    @JvmField
    var serviceTypeId: String? = null
    @JvmField
    var serviceDescription: String? = null
    @JvmField
    var telephoneExtension: String? = null
    private val disposables = CompositeDisposable()

    /**
     * Built once, on the first click, and reused after that; each selected service type goes
     * straight to the presenter.
     */
    private val serviceTypePicker by lazy {
        RequestServiceTypePickerDialogFragment().apply {
            setOnSelectListener { presenter.onServiceTypeSelected(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view on each resume, since onDestroy clears it; onStart also receives the
        // view directly.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null
        disposables.clear()
        // The named scope is closed only when the activity is really finishing, so a destroy
        // without finishing, such as a configuration change, leaves it open.
        if (isFinishing) getScope("REQUEST_DISTRIBUTE_SCREEN").close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened before any presenter access so that scoped dependencies can be resolved.
        getOrCreateScope("REQUEST_DISTRIBUTE_SCREEN")
        setContentView(R.layout.activity_request_distribute)
        setupViews()
        bindEvents()
        // Extras are read after the listeners are bound and before onStart, so the presenter
        // receives the prefilled values.
        exitInit()
        presenter.onStart(
            this, requestLocalId,
            serviceDescription, serviceTypeId, telephoneExtension
        )
    }

    private fun exitInit() {
        intent.let {
            // Each extra overwrites its field only when present; absent optional extras leave the
            // field null.
            it.getStringExtra("requestLocalIdKey")?.let { requestLocalId = it }
            it.getStringExtra("serviceDescriptionKey")?.let { serviceDescription = it }
            it.getStringExtra("telephoneExtensionKey")?.let { telephoneExtension = it }
            it.getStringExtra("serviceTypeIdKey")?.let { serviceTypeId = it }
        }
    }

    private fun setupViews() {
        serviceTypeLayout.hint = getString(R.string.service_type)
    }

    private fun bindEvents() {
        executorPicker.setOnSelectListener(supportFragmentManager) {
            presenter.onExecutorPicked(it)
        }
        prioritySpinner.setOnSelectListener { presenter.onPriorityPicked(it) }
        serviceTypeInput.observeClicks()
            .subscribe {
                serviceTypePicker.show(supportFragmentManager, "TYPE_OF_SERVICE")
            }.let(disposables::add)
        // RxBinding's textChanges emits the current text on subscribe, so the presenter gets an
        // initial empty description here, before onStart; later setText calls also come back
        // through this stream as changes.
        requestDescriptionInput.textChanges()
            .subscribe { presenter.onDescriptionChange(it.toString()) }
            .let(disposables::add)
        telephoneExtensionInput.textChanges()
            .subscribe { presenter.onTelephoneExtensionChange(it.toString()) }
            .let(disposables::add)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater
            .with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_save, menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            // After onSave the event still falls through to super, and super's result is returned.
            R.id.menu_save -> presenter.onSave()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setServiceType(serviceTypeName: String) {
        serviceTypeInput.setText(serviceTypeName)
    }

    override fun setServiceDescription(description: String) {
        requestDescriptionInput.setText(description)
    }

    override fun setExecutor(name: Executor) {
        executorPicker.setExecutor(name, null)
    }

    override fun setTelephoneExtension(telephoneExtension: String?) {
        telephoneExtensionInput.setText(telephoneExtension)
    }

    override fun showExecutorRequired() {
        executorPicker.setError(fieldRequired)
    }

    override fun showServiceTypeRequired() {
        serviceTypeLayout.setError(fieldRequired)
    }

    override fun showDescriptionRequired() {
        requestDescriptionLayout.setError(fieldRequired)
    }

    /**
     * Passing null clears the error set by the matching show...Required call; the executor error
     * has no matching clear here.
     */
    override fun showServiceTypeValid() {
        serviceTypeLayout.setError(null)
    }

    override fun showDescriptionValid() {
        requestDescriptionLayout.setError(null)
    }

    override fun setTitles(title: String, subtitle: String?) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
    }

    override fun showSaveErrorMessage(error: String?) {
        showErrorAlert(
            getString(R.string.request_distribute_error),
            error ?: getString(R.string.unknown_error)
        )
    }

    override fun showDistributing() {
        showSimpleFeedback(R.string.request_synchronizing)
    }

    /**
     * As RequestFinishActivity does: finishAffinity clears this task's stack, including the request
     * screen below that still shows the old situation, and MainActivity starts in a new task as the
     * only screen.
     */
    override fun closeScreen() {
        finishAffinity()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun showRequestNotFound() {
        showErrorAlert(
            getString(R.string.error_request_load),
            getString(R.string.error_request_not_found)
        ) {
            // Passed to the alert as its callback, so the presenter decides what follows a missing
            // request.
            presenter.onRequestNotFoundOk()
        }
    }

    override fun registerTrackerEvent(event: TrackerEvent) {
        trackEvent(event)
    }

    /**
     * Lazy so the string is looked up once, at the first required-field error, when the activity's
     * resources are available.
     */
    private val fieldRequired by lazy {
        getString(R.string.field_is_required)
    }
}
