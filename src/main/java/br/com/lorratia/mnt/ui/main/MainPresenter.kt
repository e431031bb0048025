/*
 * Acts as the main screen's presenter. It decides which menus and screens the signed-in user can
 * reach from session permissions, the current branch and the saved route. It starts
 * synchronization and forwards the synchronizer's callbacks to whichever view is attached. It also
 * handles disconnecting and branch changes. Assigning `view` attaches or detaches the single
 * `synchronizerView` listener, so onStart must set the view before any routing or sync feedback
 * can reach the screen.
 */
package br.com.lorratia.mnt.ui.main

import android.content.Context

import br.com.lorratia.mnt.api.model.ExcludeDeviceModel
import br.com.lorratia.mnt.business.interactor.LoginService
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.constants.ExternalLinks
import br.com.lorratia.mnt.datasource.DataFetcher
import br.com.lorratia.mnt.repositories.service.order.ServiceOrdersRepository
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.CurrentRoute
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.device.DeviceInfo
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.model.User
import br.com.lorratia.mnt.sync.synchronizer.SyncProgress
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer

import com.levibostian.wendy.service.Wendy

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.reactivex.disposables.CompositeDisposable
import io.sentry.Sentry

import timber.log.Timber

class MainPresenter(private val appPreferences: AppPreferences, private val deviceInfo: DeviceInfo, private val orderRepository: ServiceOrdersRepository)
    : MainContract.Presenter {

    /**
     * Filled by setChangeLogin during a branch change and read back through the getters. A
     * non-null email makes isToDisconnect return false until clearEmailAndPassword resets both
     * fields.
     */
    private var passwordToBranch: String? = null
    private var emailToBranch: String? = null
    private val disposables = CompositeDisposable()

    /**
     * The custom setter runs on every assignment, including null, so the synchronizer listener
     * always follows the view's lifecycle.
     */
    override var view: MainContract.View? = null
        set(value) {
            field = value
            onViewSet(value)
        }

    /**
     * When a view is attached while a run is already in progress, for example a screen recreated
     * mid-sync, the loader is shown again. Otherwise the loader is removed.
     */
    private fun onViewSet(value: MainContract.View?) {
        if (value == null) {
            Synchronizer.detachView(synchronizerView)
        } else {
            Synchronizer.attachView(synchronizerView)
        }

        if (value != null) {
            if (Synchronizer.isRunning) {
                value.showSyncLoader()
            } else {
                value.removeSyncLoader()
            }
        }
    }

    /**
     * The view is assigned first so the routing calls below have a view to act on.
     */
    override fun onStart(view: MainContract.View, hasInternet: Boolean) {
        this.view = view
        view.actionPosLogin()
        initRoute()
        if (hasInternet) {
            registerWebServiceVersion()
        }
    }

    private fun initRoute() {
        // With none of the three permissions, all three menus are removed and no screen is opened.
        if (!arrayOf(canUseOrders, canUseRequests, canUseCounters).any { it }) {
            removeInvalidMenus()
            view?.showInvalidPermissions()
            return
        }

        removeInvalidMenus()
        // A saved route other than orders or requests, such as counters, opens nothing here.
        when (appPreferences.currentRoute) {
            CurrentRoute.SERVICE_ORDERS -> {
                if (canUseOrders) {
                    onSwitchToServiceOrders(true)
                } else {
                    openAnyValidRoute()
                }
            }

            CurrentRoute.SERVICE_REQUESTS -> {
                if (canUseRequests) {
                    onSwitchToServiceRequests(true)
                } else {
                    openAnyValidRoute()
                }
            }

            else -> {
                // nothing to do
            }
        }
    }

    private fun removeInvalidMenus() {
        if (!canUseOrders) {
            view?.removeServiceOrderMenu()
        }
        if (!canUseRequests) {
            view?.removeServiceRequestMenu()
        }
        if (!canUseCounters) {
            view?.removeCountersMenu()
        }
    }

    /**
     * Orders take precedence over requests. Passing false means a branch that is invalid for the
     * chosen screen only shows the message and does not fall back again.
     */
    private fun openAnyValidRoute() {
        if (canUseOrders) {
            onSwitchToServiceOrders(false)
        } else if (canUseRequests) {
            onSwitchToServiceRequests(false)
        } else {
            view?.showInvalidPermissions()
        }
    }

    /**
     * `init` separates startup routing from a menu tap. At startup, a branch invalid for requests
     * with order permission falls back through openAnyValidRoute to orders. On a tap while
     * requests is already the route, only the drawer closes.
     */
    override fun onSwitchToServiceRequests(init: Boolean) {
        if (!SessionService.currentBranch().isValidForRequest) {
            view?.showInvalidForRequest()
            if (init && canUseOrders) {
                openAnyValidRoute()
            }
        } else if (!init && appPreferences.currentRoute == CurrentRoute.SERVICE_REQUESTS) {
            view?.closeStartDrawer()
        } else {
            appPreferences.currentRoute = CurrentRoute.SERVICE_REQUESTS
            view?.openServiceRequestsScreen()
        }
    }

    /**
     * At startup, an invalid branch falls back to requests with init=false. If the branch is
     * invalid for requests as well, the two methods cannot bounce back and forth.
     */
    override fun onSwitchToServiceOrders(init: Boolean) {
        if (!SessionService.currentBranch().isValidForOrder) {
            view?.showInvalidForOrder()
            if (init && canUseRequests) {
                onSwitchToServiceRequests(false)
            }
        } else if (!init && appPreferences.currentRoute == CurrentRoute.SERVICE_ORDERS) {
            view?.closeStartDrawer()
        } else {
            appPreferences.currentRoute = CurrentRoute.SERVICE_ORDERS
            view?.openServiceOrdersScreen()
        }
    }

    override fun onSwitchToCounters(init: Boolean) {
        view?.openCountersScreen()
    }

    override fun onTerms() {
        view?.openTerms()
    }

    override fun onRemoveErrorSync(order: String, plan: String) {
        orderRepository.deleteOrder(order, plan)
    }

    /**
     * Requests made during an active run are ignored. While an order is playing, sync is refused
     * and any loader or progress display is cleared.
     */
    override fun onSynchronize(requireProgressFeedback: Boolean) {
        if (Synchronizer.isRunning) {
            return
        }
        if (appPreferences.playingOrderCode != null) {
            view?.removeSyncLoader()
            view?.hideSynchronizing()
            view?.showCannotSyncWhilePlaying()
            return
        }

        if (requireProgressFeedback) {
            view?.showSynchronizing()
        }
        // The flag is kept on the shared listener so its callbacks know whether a progress display
        // needs hiding.
        synchronizerView.requireProgressFeedback = requireProgressFeedback
        Synchronizer.run()
    }

    override fun onAbout() {
        view?.showAbout()
    }

    override fun onTourRequest() {
        view?.showTourRequest()
    }

    override fun onIntegrateRequest() {
        view?.showIntegratePage(ExternalLinks.INTEGRATE)
    }

    /**
     * Counts pending local work from the four fetcher lists plus the Wendy task queue. Only
     * whether the total is above zero reaches the view. For example, sizes 0, 2, 0, 0 and 1 give
     * 3, so the view is told there is pending work.
     */
    override fun onDisconnect() {

        // we need to check if there is pending offline tasks
        val fetcher = DataFetcher()
        val listToCreate = fetcher.toCreate()
        val listToUpdate = fetcher.toUpdate()
        val listToCancel = fetcher.toCancel()
        val listToFinish = fetcher.toFinish()

        val offlineTasks = Wendy.shared.allTasks

        val numberOfAllOfflineTasks = listOf(listToCreate.size, listToUpdate.size, listToCancel.size, listToFinish.size, offlineTasks.size).sum()

        view?.showDisconnectConfirmation(numberOfAllOfflineTasks > 0)

    }

    override fun onDisconnectConfirmation(context: Context) {

        // The listener is detached before cancelling, so callbacks from the cancelled run do not
        // reach the view.
        if (Synchronizer.isRunning) {
            Synchronizer.detachView(synchronizerView)
            Synchronizer.cancel()
        }
        FilesUtil.shared().deleteAllFiles(context)
        clearDBAndRegisterDetach()

        view?.openLoginScreen()
    }

    /**
     * The detach request is built from the current user before the local database and session are
     * cleared. It is sent only for users who log in through the portal.
     */
    private fun clearDBAndRegisterDetach() {

        val user = SessionService.currentUser()
        if (user != null && user.usePortalToLogin) {
            val model = ExcludeDeviceModel(user.enterpriseEmail, user.token, user.userEmail, null, deviceInfo.deviceId)
            LoginService.shared().detachDevice(model)
        }

        Util.clearRealm()
        SessionService.clearSession()
    }

    override fun onProfilePicture() {
        view?.takeProfilePicture()
    }

    override fun onVideoTour() {
        view?.showVideoTour()
    }

    override fun onSliderTour() {
        view?.showSliderTour()
    }

    override fun onSettings() {
        view?.openSettings()
    }

    /**
     * Reads wsVersion from the shared preferences instance, not the injected one. If the value is
     * null, the `!!` throws after Intercom has already been updated. That exception is logged and
     * sent to Sentry instead of propagating.
     */
    private fun registerWebServiceVersion() {
        val appPreferences = AppPreferences.shared()
        try {
            val wsVersion = appPreferences.wsVersion

            Intercom.client()
                .updateUser(UserAttributes.Builder().withCustomAttribute("wsVersion", wsVersion).build())

            Sentry.setExtra("wsVersion", wsVersion!!)
        } catch (e: Exception) {
            Timber.d(e, "Exception at registerWebServiceVersion")
            Sentry.captureException(e)
        }
    }

    /**
     * Credentials are saved first. The same pending-task check as a plain disconnect then drives
     * the confirmation.
     */
    override fun onChangeBranch() {
        setChangeLogin()
        onDisconnect()
    }

    private fun setChangeLogin() {
        val user = SessionService.currentUser()
        user?.let {
            emailToBranch = it.userEmail
            passwordToBranch = it.password
        }
    }

    /**
     * Returns true unless a branch change has stored an email.
     */
    override fun isToDisconnect(): Boolean {
        return emailToBranch == null
    }

    override fun onDestroy() {
        disposables.clear()
    }

    override fun getEmailToChangeBranch(): String? {
        return emailToBranch
    }

    override fun getPasswordToChangeBranch(): String? {
        return passwordToBranch
    }

    override fun clearEmailAndPassword() {
        emailToBranch = null
        passwordToBranch = null
    }

    /**
     * One listener instance is reused across views. Each callback uses whichever view is currently
     * set, and does nothing to a view when `view` is null.
     */
    private val synchronizerView = object : Synchronizer.View {

        var requireProgressFeedback = false

        override fun failedOnOrder(errors: List<MntConflictException>) {
            if (requireProgressFeedback) {
                view?.hideSynchronizing()
            }
            for (error in errors) {
                // Shows one message per conflict, passing the order and plan pair that
                // onRemoveErrorSync accepts.
                view?.showConflictErrorSync(error.code, error.orderCode!!, error.orderPlan!!)
            }
            view?.removeSyncLoader()
        }

        override fun didFailAll(reason: String?) {
            if (requireProgressFeedback) {
                view?.hideSynchronizing()
            }
            view?.showSynchronizeFailed(reason)
            view?.removeSyncLoader()
        }

        // Progress is forwarded only when the run was started with feedback requested.
        override fun updateProgress(progress: SyncProgress) {
            if (requireProgressFeedback) {
                view?.updateSyncProgress(progress)
            }
        }

        override fun didSyncAll() {
            if (requireProgressFeedback) {
                view?.hideSynchronizing()
            }
            view?.showSynchronizeSuccess()
            view?.removeSyncLoader()
        }
    }

    /**
     * These permission getters query SessionService on every access, so they reflect the current
     * session rather than a cached value.
     */
    private val canUseRequests
        get() = SessionService.hasAnyRequestPermission()

    private val canUseOrders
        get() = SessionService.hasAnyOrderPermission()

    private val canUseCounters
        get() = SessionService.hasPermission(PortalTreePermission.COUNTERS_APPOINTMENT)

}
