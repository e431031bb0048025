/*
 * Gives Sentry context for error reports: the current user and navigation breadcrumbs.
 */
package br.com.lorratia.mnt.services.extensions.trackers

import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User

import io.sentry.Sentry

import kotlin.reflect.KClass

fun registerUserModel(
        branch: CurrentBranch,
        user: User) {
    val sentryUser = io.sentry.protocol.User()
    // The username falls back from worker to executor to requester name, and the email is used as
    // both email and id.
    sentryUser.username = branch.workerName ?: branch.executorName ?: branch.requesterName
    sentryUser.email = user.userEmail
    sentryUser.id = user.userEmail
    Sentry.setUser(sentryUser)
}

fun recordNavigation(navigationTo: String) {
    Sentry.addBreadcrumb("Navigation", navigationTo)
}

/**
 * Only the simple class name is recorded, so same-named classes in different packages produce
 * identical breadcrumbs.
 */
fun <T : Any> recordNavigation(klass: KClass<T>) {
    recordNavigation(klass.java.simpleName)
}
