/*
 * Decides where the app goes after the splash, based on the stored session, the user's
 * keepConnection flag, the configured webservice address and connectivity. Anything other than a
 * kept session with an endpoint clears the session and opens login. Offline users with a kept
 * session go straight to the main screen, and online users also register tracking, with a sync
 * started unless a playing order code is stored.
 */
package br.com.lorratia.mnt.ui.splash

import android.content.Context
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer

class SplashScreenPresenter(private val context: Context, private val preferences: AppPreferences)
    : SplashScreenContract.Presenter {

    /**
     * True when no webservice address is configured; without one, a kept session is dropped.
     */
    private val hasNoEndpoint: Boolean
        get() = preferences.webserviceAddress == null

    override var view: SplashScreenContract.View? = null

    //region Presenter contract
    //<editor-fold desc="Presenter contract">
    override fun onStart(view: SplashScreenContract.View) {
        this.view = view
    }

    override fun onReadyForNetworkCalls(hasInternet: Boolean) {
        if (SessionService.hasSession()) {

            val user = SessionService.currentUser()
            val branch = SessionService.currentBranch()

            if (user != null) {
                // Example: with keepConnection set, an endpoint configured and no internet, the
                // main screen opens without syncing or tracking.
                if (user.keepConnection && !hasNoEndpoint) {
                    if (hasInternet) {
                        authDevice(branch, user)
                    } else {
                        view?.openMainScreen()
                    }
                } else {
                    dropSessionAndGoToLogin()
                }
            }
        } else  {
            dropSessionAndGoToLogin()
        }
    }
    //</editor-fold>
    //endregion

    private fun dropSessionAndGoToLogin() {
        SessionService.clearSession()
        view?.openLoginScreen()
    }

    private fun initSyncAndOpen(branch: CurrentBranch, user: User) {
        Synchronizer.run()
        view?.registerLoginForTrackers(branch, user)
        view?.openMainScreen()
    }

    private fun authDevice(branch: CurrentBranch, user: User) {
        // A stored playing order code skips Synchronizer.run but still registers tracking and
        // opens the main screen.
        if (preferences.playingOrderCode != null) {
            view?.registerLoginForTrackers(branch, user)
            view?.openMainScreen()
            return
        }

        initSyncAndOpen(branch, user)
    }
}
