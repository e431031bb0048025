/*
 * Shows the splash layout, makes sure the Google Play security provider is installed, and then
 * lets the presenter choose between the login and main screens. onCreate creates the SPLASH_SCREEN
 * scope, starts the asynchronous provider install and binds the presenter. The installed,
 * unavailable and cancelled-dialog outcomes all end in presenter.onReadyForNetworkCalls with the
 * current connectivity. The presenter answers through openLoginScreen, openMainScreen or
 * registerLoginForTrackers. A user-resolvable failure shows a Play services dialog, and its result
 * sets a flag that triggers one more install attempt on the next resume.
 */
package br.com.lorratia.mnt.ui.splash

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.services.extensions.trackers.trackAppAccess
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import io.sentry.Sentry
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import timber.log.Timber

class SplashScreenActivity : BaseActivity(), SplashScreenContract.View, ProviderInstaller.ProviderInstallListener {

    companion object {
        /**
         * Passed to the Play services error dialog and matched in onActivityResult to recognise
         * that dialog's result.
         */
        private const val ERROR_DIALOG_REQUEST_CODE = 1
    }

    /**
     * Set when the error dialog returns, then read and cleared in onPostResume, so each dialog
     * result causes at most one new install attempt.
     */
    private var retryProviderInstall: Boolean = false

    override val presenter: SplashScreenContract.Presenter by inject()

    //region View controller callbacks
    //<editor-fold desc="View controller callbacks">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The scope is created here and closed in onDestroy only when the activity is finishing,
        // so it outlives configuration changes.
        getOrCreateScope("SPLASH_SCREEN")

        setContentView(R.layout.activity_splash_screen)

        checkSecurityProvider()
        // Only binds the view; the routing decision waits for a provider callback to call
        // onReadyForNetworkCalls.
        presenter.onStart(this)
    }

    override fun onStart() {
        super.onStart()
        // Reattaches the view on each start, because onDestroy sets it to null.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null

        if (isFinishing) {
            try {
                // getScope can throw if the scope is already gone; the error is logged so that
                // super.onDestroy still runs.
                getScope("SPLASH_SCREEN").close()
            } catch (e: Throwable) {
                Timber.e(e, "Error finishing scope")
            }
        }

        super.onDestroy()
    }
    //</editor-fold>
    //endregion

    private fun animateTransition() = overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

    //region View contract
    //<editor-fold desc="View contract">
    override fun openLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        animateTransition()
        // Finishing removes the splash from the back stack, so Back from login does not return
        // here.
        finish()
    }

    override fun openMainScreen() {
        val intent = Intent(this, MainActivity::class.java)
        // Tells MainActivity it was entered from the splash with an existing session rather than
        // from a fresh login.
        intent.putExtra("cameFromLogin", false)
        startActivity(intent)
        animateTransition()
        finish()
    }

    override fun registerLoginForTrackers(branch: CurrentBranch, user: User) {
        // Tracking is skipped entirely on an offline launch.
        if (hasInternet(this)) {
            trackAppAccess(branch, user)
        }
    }
    //</editor-fold>
    //endregion

    //region Security provider
    //<editor-fold desc="Security provider">
    private fun checkSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, this)
    }

    private fun warnAboutProbableNetworkIssues() {
        Toast.makeText(this, R.string.google_services_not_installed_warn, Toast.LENGTH_LONG).show()
    }

    private fun onProviderInstallerNotAvailable() {
        Timber.i("Security Provider not installed!")
        Sentry.setExtra("GoogleApiAvailability", "not available")
        warnAboutProbableNetworkIssues()
        // The flow continues without the provider after the warning, so the app still opens.
        presenter.onReadyForNetworkCalls(hasInternet(this))
    }

    override fun onProviderInstalled() {
        Timber.i("Security Provider installed!")
        Sentry.setExtra("GoogleApiAvailability", "installed")
        presenter.onReadyForNetworkCalls(hasInternet(this))
    }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // For a resolvable error the lambda is the dialog's cancel listener, so dismissing the
        // dialog falls back to the not-available path.
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            googleApiAvailability.showErrorDialogFragment(
                this,
                errorCode,
                ERROR_DIALOG_REQUEST_CODE) {
                onProviderInstallerNotAvailable()
            }
        } else {
            onProviderInstallerNotAvailable()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Only sets the flag; the retry runs in onPostResume, once the activity is fully
            // resumed.
            retryProviderInstall = true
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // Cleared whether or not a retry ran, so a later resume does not retry again.
        retryProviderInstall = false
    }
    //</editor-fold>
    //endregion


}
