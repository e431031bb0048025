/*
 * Identifies the signed-in user and their company to Intercom, and logs search events. The display
 * name is the first non-null of the worker, executor and requester names. The company gets its
 * name and creation time only when those values are present. The user is registered with their
 * email as both id and email, so later events from this Intercom client are tied to that identity.
 */
package br.com.lorratia.mnt.services.extensions.trackers

import br.com.lorratia.mnt.services.extensions.libs.applyWhen
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.User

import io.intercom.android.sdk.Company
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

/**
 * The item is interpolated into the event name, so "part" logs "Searched for a part" and each
 * distinct item becomes its own event name.
 */
fun Intercom.logSearchEvent(item: String) {
    logEvent("Searched for a $item")
}

fun Intercom.registerUserModel(
        branch: CurrentBranch,
        user: User) {
    val userAttributes = UserAttributes.Builder()
            .withName(branch.workerName ?: branch.executorName ?: branch.requesterName)
            .withCustomAttribute("speciality", branch.speciality)
            .withCustomAttribute("branchName", branch.branchName)
            .withCompany(
                    Company.Builder()
                            .applyWhen({ branch.enterpriseFantasyName != null }, {
                                it.withName(branch.enterpriseFantasyName)
                            })
                            .applyWhen({ branch.enterpriseCreatedAt != null }, {
                                it.withCustomAttribute("remote_created_at", branch.enterpriseCreatedAt)
                            })
                            .withCompanyId(user.enterpriseCnpj)
                            .withCustomAttribute("email", user.enterpriseEmail)
                            .build()
            )
            .build()
    registerIdentifiedUser(
            Registration.create()
                    .withUserId(user.userEmail)
                    .withEmail(user.userEmail)
                    .withUserAttributes(userAttributes)
    )
}
