/*
 * Base screen that sets up Firebase Analytics in onCreate, reports each resume as navigation under
 * the local class name, and sends events to both Intercom and Firebase. firebaseAnalytics is only
 * assigned in onCreate, so trackEvent must not run before it.
 */
package br.com.lorratia.mnt.base

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.trackers.trackNavigationTo

import com.google.firebase.analytics.FirebaseAnalytics

import io.intercom.android.sdk.Intercom

import timber.log.Timber

abstract class BaseActivity : AppCompatActivity() {

    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    fun trackEvent(event: TrackerEvent) {
        Intercom.client().logEvent(event.description)
        firebaseAnalytics.logEvent(event.id, null)
    }

    override fun onResume() {
        super.onResume()
        trackNavigationTo(localClassName)
    }

    /**
     * Returns true when a result is unusable, either because it is not RESULT_OK or because it
     * carries no Intent.
     */
    protected fun shouldIgnoreResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode != RESULT_OK) {
            Timber.d("Result code expected to be $RESULT_OK but was $resultCode")
            return true
        }
        if (data == null) {
            Timber.d("No data received for code $requestCode")
            return true
        }
        return false
    }

}
