/*
 * Base fragment whose trackEvent logs to Intercom and then to Firebase through the host activity;
 * that host must be a BaseActivity, or the cast throws.
 */
package br.com.lorratia.mnt.base

import androidx.fragment.app.Fragment

import br.com.lorratia.mnt.services.android.TrackerEvent

import io.intercom.android.sdk.Intercom

abstract class BaseFragment : Fragment() {

    protected fun trackEvent(event: TrackerEvent) {
        Intercom.client().logEvent(event.description)
        activity?.let { activity ->
            (activity as BaseActivity).firebaseAnalytics?.run {
                logEvent(event.id, null)
            }
        }
    }
}
