/*
 * Declares the splash screen's view and presenter pair: the presenter decides the route once the
 * network is ready, and the view opens screens and records tracking.
 */
package br.com.lorratia.mnt.ui.splash

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User

interface SplashScreenContract {

    interface View : BaseView<Presenter> {

        fun openLoginScreen()

        fun openMainScreen()

        fun registerLoginForTrackers(branch: CurrentBranch, user: User)
    }

    interface Presenter : BasePresenter<View> {

        fun onStart(view: View)

        /**
         * Called by the view after the security provider step finishes, with the connectivity
         * state at that moment.
         */
        fun onReadyForNetworkCalls(hasInternet: Boolean)
    }
}
