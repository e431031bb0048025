/*
 * Sends tracking calls out to Firebase Analytics, Intercom and Sentry from one place. Login logs
 * the Firebase login event and user properties, then identifies the user to Sentry and Intercom.
 * App access repeats only that identification. Logout logs an event before clearing the Intercom
 * identity.
 */
package br.com.lorratia.mnt.services.extensions.trackers

import android.os.Bundle

import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User

import com.google.firebase.analytics.FirebaseAnalytics

import io.intercom.android.sdk.Intercom

fun BaseFragment.trackPictureEvent(event: TrackerEvent, photoType: String) {
    Intercom.client().apply {
        logEvent(event.description, mapOf(Pair("type", photoType)))
    }
    (activity as BaseActivity?)?.apply {
        firebaseAnalytics.logEvent(event.id, Bundle().apply {
            putString("photo_type", photoType)
        })
    }
}

fun BaseActivity.trackLoginEvent(
        branch: CurrentBranch,
        user: User) {
    firebaseAnalytics.apply {
        logEvent(FirebaseAnalytics.Event.LOGIN, null)
        setUserProperty("specialty", user.speciality)
        // The enterprise property is set only when a fantasy name exists, so a missing name leaves
        // any earlier value in place.
        branch.enterpriseFantasyName?.let {
            setUserProperty("enterprise_fantasy", it)
        }
    }
    registerUserModel(branch, user)
    Intercom.client().registerUserModel(branch, user)
}

fun trackAppAccess(
        branch: CurrentBranch,
        user: User) {
    registerUserModel(branch, user)
    Intercom.client().registerUserModel(branch, user)
}

fun trackNavigationTo(name: String) {
    recordNavigation(name)
}

fun trackLogout() {
    Intercom.client().apply {
        logEvent(TrackerEvent.LOGGED_OUT.description)
        // The logout event is logged before logout so it is attributed to the user who is still
        // identified. registerUnidentifiedUser then lets Intercom continue with an anonymous user.
        logout()
        registerUnidentifiedUser()
    }
}
