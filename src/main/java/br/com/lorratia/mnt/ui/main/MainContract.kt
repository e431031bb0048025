/*
 * Declares the MVP pair for the main screen. The Presenter receives lifecycle and user events such
 * as switching sections, syncing, disconnecting and opening tours. The View exposes what the
 * presenter can trigger: messages, section menus and screens, drawers, tours, sync loader,
 * progress and outcome, and confirmations. Most presenter events have a matching View action, such
 * as onSwitchToCounters and openCountersScreen.
 */
package br.com.lorratia.mnt.ui.main

import android.content.Context
import android.net.Uri
import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.sync.synchronizer.SyncProgress

interface MainContract {

    interface View : BaseView<Presenter> {
        fun showCannotSyncWhilePlaying()
        fun showInvalidForOrder()
        fun showInvalidForRequest()
        fun showInvalidPermissions()

        fun openLoginScreen()

        fun removeServiceOrderMenu()
        fun removeServiceRequestMenu()
        fun removeCountersMenu()

        fun openServiceOrdersScreen()
        fun openServiceRequestsScreen()
        fun openCountersScreen()

        fun showVideoTour()

        fun showTourRequest()

        fun showSliderTour()

        fun showSyncLoader()
        fun removeSyncLoader()
        fun showSynchronizing()
        fun hideSynchronizing()

        fun updateSyncProgress(progress: SyncProgress)
        /**
         * reason is nullable, so a failure can be shown without a message.
         */
        fun showSynchronizeFailed(reason: String?)
        fun showSynchronizeSuccess()

        fun actionPosLogin()

        fun closeStartDrawer()
        fun closeEndDrawer()

        fun takeProfilePicture()
        fun openSettings()
        fun openTerms()
        fun showAbout()

        /**
         * Lets the view vary its confirmation depending on whether operations are still pending.
         */
        fun showDisconnectConfirmation(hasPendingOperations: Boolean)

        /**
         * error is an integer code shown together with the order number and plan.
         * onRemoveErrorSync on the presenter takes the same order and plan pair.
         */
        fun showConflictErrorSync(
                error: Int,
                osNumber: String,
                osPlan: String
        )

        fun showIntegratePage(pageLink: Uri)
    }

    interface Presenter : BasePresenter<View> {
        fun onDestroy()

        /**
         * The view is passed in here together with the current connectivity state, so that state
         * is known from the start.
         */
        fun onStart(view: View, hasInternet: Boolean)

        /**
         * Callers may omit init. Kotlin does not let overriding implementations declare their own
         * default values, so false applies to every implementation.
         */
        fun onSwitchToServiceOrders(init: Boolean = false)
        fun onSwitchToServiceRequests(init: Boolean = false)
        fun onSwitchToCounters(init: Boolean = false)

        fun onVideoTour()
        fun onTourRequest()
        fun onSliderTour()

        fun onSynchronize(requireProgressFeedback: Boolean = false)

        fun onProfilePicture()

        fun onTerms()
        fun onSettings()
        fun onAbout()

        fun onChangeBranch()
        fun onDisconnect()
        fun isToDisconnect(): Boolean

        fun onDisconnectConfirmation(context: Context)

        /**
         * Both getters may return null, so callers must handle missing credentials.
         */
        fun getEmailToChangeBranch(): String?
        fun getPasswordToChangeBranch(): String?

        fun onRemoveErrorSync(
                order: String,
                plan: String
        )

        fun clearEmailAndPassword()

        fun onIntegrateRequest()
    }
}
