/*
 * Shows one service request as swipeable tab pages and passes menu and bottom-bar actions to an
 * injected presenter. In onCreate the Koin scope is opened and the presenter is set up with the
 * local request id from the intent. The presenter then picks the page set for the request's state
 * through one of the show…Pages methods. It pushes data back through the other View methods, which
 * mostly post events on the default EventBus instead of calling the fragments directly. The
 * ActionPermissions last passed to showAllowedActionButtons decide which menu items exist and
 * whether Next can save.
 */
package br.com.lorratia.mnt.ui.service.request.view

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.docs.RequestDocsFragment
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.extensions.android.sdk.disable
import br.com.lorratia.mnt.services.extensions.android.sdk.enable
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.business.showConfirmationDialog
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.services.extensions.business.showIndeterminateProgress
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.fragment.picker.RequestServiceTypePickerDialogFragment
import br.com.lorratia.mnt.ui.listeners.NavigationBarListener
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.service.request.distribute.DistributeActivity
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity
import br.com.lorratia.mnt.ui.service.request.order.RequestOrderActivity
import br.com.lorratia.mnt.ui.service.request.view.events.DescriptionStateChange
import br.com.lorratia.mnt.ui.service.request.view.events.FeedbackRateStateChange
import br.com.lorratia.mnt.ui.service.request.view.events.ServiceTypePicked
import br.com.lorratia.mnt.ui.service.request.view.pages.images.RequestImagesFragment
import br.com.lorratia.mnt.ui.service.request.view.pages.information.RequestInformationFragment
import br.com.lorratia.mnt.ui.service.request.view.pages.orders.RequestOrdersFragment
import br.com.lorratia.mnt.ui.service.request.view.pages.questionnaire.QuestionnaireFragment
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_request_view.*
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import timber.log.Timber

class RequestViewActivity : BaseActivity(), RequestViewContract.View {
    companion object {
        /**
         * Intent extra that callers must fill with the local request id; onCreate reads it and
         * hands it to the presenter.
         */
        const val LOCAL_REQUEST_KEY = "localRequestId"
    }

    override val presenter: RequestViewContract.Presenter by inject()
    private val appPreferences: AppPreferences by inject()
    /**
     * Built on first use and then reused by every showServiceTypeDialog call. A picked type goes
     * straight back to presenter.onServiceTypeSelected, not to any field here.
     */
    private val serviceTypePicker by lazy { RequestServiceTypePickerDialogFragment().apply { setOnSelectListener { presenter.onServiceTypeSelected(it) } } }
    /**
     * The progress dialog opened by showUploadLoader, kept so hideCurrentLoader can dismiss it;
     * null while no loader is shown.
     */
    private var loaderDialog: ProgressDialog? = null
    /**
     * Holds default ActionPermissions until the presenter calls showAllowedActionButtons. The
     * options menu and the bottom bar's save step read whatever value is current when they run.
     */
    private var actionPermissions = ActionPermissions()
    /**
     * Stays an empty string when the intent has no extras or no value under LOCAL_REQUEST_KEY, and
     * is passed to the presenter as is.
     */
    var localRequestId: String = ""

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opened before the lazily injected presenter is first read at onReadyToSetup. The same
        // scope name is closed again in onPause.
        getOrCreateScope("REQUEST_VIEW_SCREEN")
        setContentView(R.layout.activity_request_view)
        setupActionBar()

        // Both the extras bundle and the string may be absent. In that case the null-safe chain
        // skips the assignment.
        this.intent.extras?.getString(LOCAL_REQUEST_KEY)?.let {
            localRequestId = it
        }

        // Only a RuntimeException from setup is caught: the screen is closed and MainActivity is
        // started in its place. Other throwables are not caught here.
        try {
            presenter.onReadyToSetup(this, localRequestId)
        } catch (ex: java.lang.RuntimeException) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun onStart() {
        // The presenter holds this view from onStart until onStop, from before the pages start (they
        // ask it for their data as they start). Outside that window it has no view to call.
        presenter.view = this
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter.view = null
    }

    override fun onPause() {
        super.onPause()
        // The scope is closed only when the activity is really finishing, not on a plain pause, and
        // before the next screen starts: a request screen opened next gets a scope and presenter of
        // its own instead of this one, which onStop then detaches. A failure to close is logged and
        // swallowed so it cannot crash onPause.
        if (isFinishing) {
            try {
                getScope("REQUEST_VIEW_SCREEN").close()
            } catch (closeError: Throwable) {
                Timber.e(closeError, "Error finishing scope")
            }
        }
    }

    //endregion

    //region Initial setup

    /**
     * Setup the navigation button actions
     */
    private fun setupNavigationBar(tabsCount: Int) {
        //Previous initial state
        buttonPrevious.disable()

        // Each callback sets the buttons for one kind of page. The first disables Previous. The
        // second enables both. The third turns Next into Save and enables it only when canSave
        // holds at the moment the callback runs.
        requestViewTabs.setOnPageChangeListener(
            NavigationBarListener(tabsCount, {
                buttonPrevious.disable()
                buttonNext.enable()
                buttonNext.text = getString(R.string.next)
            }, {
                buttonPrevious.enable()
                buttonNext.enable()
                buttonNext.text = getString(R.string.next)
            }, {
                buttonPrevious.enable()
                if (actionPermissions.canSave)
                    buttonNext.enable()
                else
                    buttonNext.disable()
                buttonNext.text = getString(R.string.save)
            })
        )

        // Going back stops at index 0, so Previous never moves the pager below the first tab.
        buttonPrevious.setOnClickListener {
            val currentTab = requestViewPager.currentItem
            if (currentTab > 0) requestViewPager.setCurrentItem(currentTab - 1, true)
        }

        // With three tabs, Next on item 2 (2 == 3 - 1) saves, but only if canSave. On items 0 and
        // 1 it moves one tab forward with a smooth scroll.
        buttonNext.setOnClickListener {
            val currentTab = requestViewPager.currentItem
            if (currentTab == tabsCount - 1) {
                if (actionPermissions.canSave)
                    presenter.onSave()
            } else requestViewPager.setCurrentItem(currentTab + 1, true)
        }
    }

    /**
     * Setup the view pager and tabs settings
     */
    private fun showTabs(tabs: MutableList<Pair<Int, () -> BaseFragment>>, addDocs: Boolean = true) {
        // The docs tab is appended last, so it becomes the page where Next means Save. For
        // example, the in-analysis set grows from 2 to 3 tabs. The feedback pages pass addDocs =
        // false and never get it.
        if (addDocs && FeatureSupportService.hasDocsSupport()) {
            tabs.add(R.string.docs to { RequestDocsFragment() })
        }

        // At most four tabs exist (distributed pages plus docs). Index 0 and index 3 are three
        // apart, so with this limit every page stays created while any other is shown.
        requestViewPager.offscreenPageLimit = 3
        // A new adapter is built on each call. The tabs setter notifies it, so it reflects the new
        // list right away.
        requestViewPager.adapter = TabsPageAdapter(supportFragmentManager).apply {
            this.tabs = tabs
        }
        requestViewTabs.setViewPager(requestViewPager)

        // The bar gets the final tab count, including the docs tab added above, so its last-page
        // logic lines up with the real last tab.
        if (appPreferences.showBottomNavigationBar) {
            setupNavigationBar(tabs.size)
        } else {
            navigatorButtons.gone()
        }

        requestViewPager.adapter?.notifyDataSetChanged()
    }

    /**
     * Setups the action bar of the screen
     */
    private fun setupActionBar() {
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    //endregion

    //region Events

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The full menu is inflated with white icons and then pruned by permissions.
        // showAllowedActionButtons calls invalidateOptionsMenu, so this runs again with the newest
        // permissions.
        MaterialMenuInflater
            .with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_request_view, menu)

        if (!actionPermissions.canDistribute)
            menu.removeItem(R.id.menu_distribute)
        if (!actionPermissions.canRemove)
            menu.removeItem(R.id.menu_remove)
        if (!actionPermissions.canFinish)
            menu.removeItem(R.id.menu_finish)
        if (!actionPermissions.canSave)
            menu.removeItem(R.id.menu_save)

        if (!actionPermissions.canUndoFinalization)
            menu.removeItem(R.id.menu_undo_finalization)

        if (!actionPermissions.canUndoRemove)
            menu.removeItem(R.id.menu_undo_remove)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled id forwards to one presenter action and returns true. Any other id, such as
        // the up arrow enabled in setupActionBar, falls through to the superclass.
        when (item.itemId) {
            R.id.menu_distribute -> {
                presenter.onDistribute()
                return true
            }
            R.id.menu_finish -> {
                presenter.onFinish()
                return true
            }
            R.id.menu_remove -> {
                presenter.onDelete()
                return true
            }
            R.id.menu_save -> {
                presenter.onSave()
                return true
            }

            R.id.menu_undo_finalization -> {
                presenter.onUndoFinalization()
                return true
            }

            R.id.menu_undo_remove -> {
                presenter.onUndoDeletion()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region RequestViewContract.View

    override fun showTitles(title: String, subtitle: String?) {
        supportActionBar?.title = title
        // A null subtitle is shown as the "unknown" string rather than left blank.
        supportActionBar?.subtitle = subtitle ?: getString(R.string.unknown)
    }


    override fun showFeedbackPages() {
        // The questionnaire comes first here, and the docs tab is left out, so the feedback set
        // always has exactly three tabs.
        showTabs(mutableListOf(
            R.string.questionnaire to { QuestionnaireFragment() },
            R.string.information to { RequestInformationFragment() },
            R.string.pictures to { RequestImagesFragment() }
        ), false)
    }

    override fun showInAnalysisPages() {
        showTabs(mutableListOf(
            R.string.information to { RequestInformationFragment() },
            R.string.pictures to { RequestImagesFragment() }
        ))
    }

    override fun showDistributedPages() {
        showTabs(mutableListOf(
            R.string.information to { RequestInformationFragment() },
            R.string.service_orders to { RequestOrdersFragment() },
            R.string.pictures to { RequestImagesFragment() }
        ))
    }

    override fun showFinishedPages() {
        showTabs(mutableListOf(
            R.string.information to { RequestInformationFragment() },
            R.string.pictures to { RequestImagesFragment() }
        ))
    }

    override fun showRemovedPages() {
        showTabs(mutableListOf(
            R.string.information to { RequestInformationFragment() },
            R.string.pictures to { RequestImagesFragment() }
        ))
    }

    override fun showServiceTypeDialog() {
        serviceTypePicker.show(supportFragmentManager, "TYPE_OF_SERVICE")
    }

    /**
     * The picked type reaches the page through a ServiceTypePicked event, not through any field in
     * this activity.
     */
    override fun setServiceTypeField(type: ServiceType) {
        EventBus.getDefault().post(ServiceTypePicked(type))
    }

    override fun showInformationData(
        model: ServiceRequestVO,
        permissions: ActionPermissions,
        telephoneExtension: String?,
        serviceDescription: String?
    ) {
        // The presenter's data for the information page is wrapped in that fragment's
        // DataReadyEvent and posted.
        EventBus.getDefault().post(
            RequestInformationFragment.DataReadyEvent(
                model,
                permissions,
                telephoneExtension,
                serviceDescription
            )
        )
    }

    override fun showRequestOrdersData(
        ordersSource: Observable<List<RequestOrder>>?,
        allowMultipleOrders: Boolean,
        allowOrderInclusion: Boolean
    ) {
        // The orders source may be null. It is posted together with the two inclusion flags for
        // the orders page.
        EventBus.getDefault().post(
            RequestOrdersFragment.DataReadyEvent(
                ordersSource,
                allowMultipleOrders,
                allowOrderInclusion
            )
        )
    }

    override fun showQuestionnaireData(model: ServiceRequestVO) {
        EventBus.getDefault().post(
            QuestionnaireFragment.DataReadyEvent(model)
        )
    }

    override fun showRequestImageData(model: ServiceRequestVO) {
        EventBus.getDefault().post(
            RequestImagesFragment.DataReadyEvent(model)
        )
    }

    override fun showRequestDocData(model: ServiceRequestVO) {
        EventBus.getDefault().post(
            RequestDocsFragment.DataReadyEvent(model)
        )
    }

    override fun showAllowedActionButtons(actionPermissions: ActionPermissions) {
        // The field is set before invalidateOptionsMenu, because onCreateOptionsMenu reads it. The
        // same object is also posted on EventBus as an event in its own right.
        this.actionPermissions = actionPermissions

        invalidateOptionsMenu()
        EventBus.getDefault().post(actionPermissions)
    }

    override fun openFinishScreen(requestLocalId: String) {
        val intent = Intent(this, RequestFinishActivity::class.java).apply {
            // Extra key names differ between target screens ("requestLocalIdKey" here,
            // "requestLocalId" for order inclusion). Each one must match what its target activity
            // reads.
            putExtra("requestLocalIdKey", requestLocalId)
        }
        startActivity(intent)
    }

    override fun openOrderIncludeScreen(requestLocalId: String) {
        val intent = Intent(this, RequestOrderActivity::class.java).apply {
            putExtra("requestLocalId", requestLocalId)
        }
        startActivity(intent)
    }

    override fun openDistributeScreen(
        requestLocalId: String,
        serviceDescription: String?,
        telephoneExtension: String?,
        serviceTypeId: String?
    ) {
        // All four values go out as separate extras. The three nullable ones are put even when
        // null.
        val intent = Intent(this, DistributeActivity::class.java).apply {
            putExtra("requestLocalIdKey", requestLocalId)
            putExtra("serviceDescriptionKey", serviceDescription)
            putExtra("telephoneExtensionKey", telephoneExtension)
            putExtra("serviceTypeIdKey", serviceTypeId)
        }
        startActivity(intent)
    }

    override fun showCannotFinishWithPendingOrders() {
        showSimpleFeedback(R.string.cannot_finish_with_pending_orders)
        // Index 1 is the service orders tab in the distributed page set, so the user lands on the
        // list of pending orders.
        requestViewPager.setCurrentItem(1, true)
    }

    override fun showSaveError(orderId: String, errorModel: ResponseError?) {
        // The request's id is formatted into the title. When no ResponseError or message is
        // available, the generic unknown-error text is used instead.
        showErrorAlert(
            getString(R.string.request_save_error, orderId),
            (errorModel?.errorMessage ?: getString(R.string.unknown_error))
        )
    }

    override fun showDeleteError(errorModel: ResponseError?) {
        showErrorAlert(
            getString(R.string.request_remove_error),
            (errorModel?.errorMessage ?: getString(R.string.unknown_error))
        )
    }

    override fun showSendingChanges(requestId: String) {
        showSimpleFeedback(getString(R.string.request_saving, requestId))
    }

    override fun showDeleting(requestLocalId: String) {
        showSimpleFeedback(getString(R.string.request_removing, requestLocalId))
    }

    override fun showSendingFeedback(requestId: String) {
        showSimpleFeedback(getString(R.string.request_sending_feedback, requestId))
    }

    override fun showUploadLoader() {
        // The returned dialog is kept in loaderDialog so a later hideCurrentLoader can close it.
        loaderDialog = showIndeterminateProgress(
            getString(R.string.uploading_to_server),
            getString(R.string.please_wait)
        )
    }

    override fun hideCurrentLoader() {
        // Does nothing when no loader is shown. Clearing the field afterwards makes a second call
        // a no-op as well.
        loaderDialog?.dismiss()
        loaderDialog = null
    }

    override fun confirmDelete() {
        // Only a positive answer reaches presenter.onDeleteConfirm. Cancelling does nothing.
        showConfirmationDialog(getString(R.string.confirm_delete_request)) { confirmed ->
            if (confirmed) presenter.onDeleteConfirm()
        }
    }

    /**
     * Closes this screen, back to the requests list below it.
     */
    override fun closeScreen() = finish()

    override fun showDescriptionRequired() {
        // true marks the description as required. showDescriptionValid posts the same event with
        // false.
        EventBus.getDefault().post(
            DescriptionStateChange(true)
        )
    }

    override fun showDescriptionValid() {
        EventBus.getDefault().post(
            DescriptionStateChange(false)
        )
    }

    override fun requireFeedbackNeedRate() {
        // The first constructor argument flags the need rating. requireFeedbackTimeRate below
        // passes null there and flags the time rating through the second argument.
        EventBus.getDefault().post(
            FeedbackRateStateChange(true)
        )
    }

    override fun requireFeedbackTimeRate() {
        EventBus.getDefault().post(
            FeedbackRateStateChange(null, true)
        )
    }

    override fun showUndoDeletionSuccess() {
        showSimpleFeedback(R.string.undo_request_remove_success)
    }

    override fun showUndoDeletionError() {
        showErrorAlert(
            getString(R.string.unknown_error),
            getString(R.string.undo_request_deletion_error)
        )
    }

    override fun showCannotOpenFinishedOrder() {
        showSimpleFeedback(R.string.cannot_open_already_finished_orders)
    }

    override fun showCannotOpenPendingOrder() {
        showSimpleFeedback(R.string.cannot_open_pending_orders)
    }

    override fun showCannotOpenCanceledOrder() {
        showSimpleFeedback(R.string.cannot_open_canceled_orders)
    }

    override fun showFeedbackSendError(requestId: String) {
        showSimpleFeedback(
            getString(R.string.request_feedback_error, requestId)
        )
    }

    override fun showOrderNotFoundLocally() {
        showSimpleFeedback(R.string.order_not_found_locally)
    }

    override fun showUndoFinishSuccess() {
        showSimpleFeedback(R.string.undo_request_finish_success)
    }

    override fun showUndoFinishError() {
        showErrorAlert(
            getString(R.string.unknown_error),
            getString(R.string.undo_request_finish_error)
        )
    }

    override fun showCannotFinishWithPendingDistribute() {
        showSimpleFeedback(R.string.cannot_finish_with_pending_distribute)
    }

    override fun showRequestNotFound() {
        // The presenter is told through onRequestNotFoundOk when the user dismisses the alert.
        showErrorAlert(
            getString(R.string.error_request_load),
            getString(R.string.error_request_not_found)
        ) {
            presenter.onRequestNotFoundOk()
        }
    }

    override fun openOrderViewScreen(order: ServiceOrder, mode: ViewMode) {
        // The order is identified to OrderActivity by its plan and code extras.
        val intent = Intent(this, OrderActivity::class.java).apply {
            putExtra("plan", order.plan)
            putExtra("order", order.code)
            putExtra("mode", ViewMode.Edit)
        }

        startActivity(intent)
    }

    override fun registerTrackEvent(event: TrackerEvent) {
        // Forwards the presenter's tracking event to the inherited trackEvent.
        trackEvent(event)
    }

    //endregion

    //region Internal adapters

    inner class TabsPageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Each entry pairs a title string resource with a factory for its page. Assigning the list
         * notifies the pager, so the tab strip and pages rebuild.
         */
        var tabs = listOf<Pair<Int, () -> Fragment>>()
            set(value) {
                field = value
                this.notifyDataSetChanged()
            }

        /**
         * The factory runs on every call, so each time the pager asks for a page it gets a new
         * fragment instance.
         */
        override fun getItem(position: Int): Fragment =
            tabs[position].second()

        override fun getCount(): Int =
            tabs.size

        /**
         * The page title is resolved from the pair's string resource each time it is requested.
         */
        override fun getPageTitle(position: Int): CharSequence? =
            getString(tabs[position].first)
    }

    //endregion
}
