/*
 * Holds the logged-in user, current branch and permission keys in memory, loading them lazily from
 * Realm the first time an accessor runs and keeping them until clearSession. Accessors go through
 * requireSession, which copies the objects out of Realm so they stay usable after the instance is
 * closed. clearSession resets the fields and wipes stored data, so the next accessor reloads from
 * an empty store and reports no session.
 */
package br.com.lorratia.mnt.services.business

import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.business.util.clearPreferences
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.PortalPermission
import br.com.lorratia.mnt.sync.model.User
import io.realm.Realm

object SessionService {

    /**
     * Once true, Realm is not read again until clearSession; while false, every accessor call
     * queries Realm anew.
     */
    private var hasSession = false
    private var loggedUser: User? = null
    private var permissionKeys: Set<String>? = null
    private var currentBranch: CurrentBranch? = null
    private var authorization: String? = null

    // Loads the session from Realm; it is valid only when user, branch and permissions all exist
    @Synchronized
    private fun requireSession() {
        if (!hasSession) {
            val realm = Realm.getDefaultInstance()
            fetchLoggedUser(realm)
            fetchPermissions(realm)
            fetchCurrentBranch(realm)
            // permissionKeys is never null after fetchPermissions, since no rows yield an empty
            // set, so in effect a session needs only a user and a branch.
            hasSession = listOf(loggedUser, currentBranch, permissionKeys)
                .all { it != null }
            realm.close()
        }
    }

    fun hasSession(): Boolean {
        requireSession()
        return hasSession
    }

    fun currentUser(): User? {
        requireSession()
        return loggedUser
    }

    fun currentBranch(): CurrentBranch {
        requireSession()
        // Throws a NullPointerException when no branch is stored; currentBranchNull returns null
        // instead.
        return currentBranch!!
    }

    fun currentBranchNull(): CurrentBranch? {
        requireSession()
        return currentBranch
    }

    fun hasPermission(permission: PortalTreePermission): Boolean {
        requireSession()
        return permissionKeys?.contains(permission.identifier) ?: false
    }

    /**
     * Unlike the other accessors this does not call requireSession, so it returns null until some
     * other accessor has loaded the session.
     */
    fun getPermissions(): Set<String>? = permissionKeys

    fun clearSession() {
        hasSession = false
        loggedUser = null
        permissionKeys = null
        currentBranch = null
        authorization = null
        Util.clearRealm()
        clearPreferences()
    }

    private fun fetchLoggedUser(realmInstance: Realm) {
        val user = realmInstance.where(User::class.java).findFirst()
        // With no user row the previous value is kept, which after clearSession is null.
        if (user != null) {
            loggedUser = realmInstance.copyFromRealm(user)
        }
    }

    private fun fetchPermissions(realmInstance: Realm) {
        permissionKeys = realmInstance.where(PortalPermission::class.java).findAll()
            .map { item -> item.key }
            .toHashSet()
    }

    private fun fetchCurrentBranch(realm: Realm) {
        val branch = realm.where(CurrentBranch::class.java).findFirst()
        if (branch != null) {
            currentBranch = realm.copyFromRealm(branch)
        }
    }

    /**
     * any stops at the first granted permission; each check runs requireSession, which does
     * nothing once a session is loaded.
     */
    fun hasAnyRequestPermission() = listOf(
        PortalTreePermission.CREATE_SS,
        PortalTreePermission.EDIT_SERVICE_REQUEST,
        PortalTreePermission.DISTRIBUTE_SS,
        PortalTreePermission.FINISH_SS,
        PortalTreePermission.GENERATE_SS_OS
    ).any { hasPermission(it) }

    fun hasAnyOrderPermission() = listOf(
        PortalTreePermission.CREATE_ORDER_CORR,
        PortalTreePermission.CREATE_ORDER_PREV,
        PortalTreePermission.EDIT_ORDER_CORR,
        PortalTreePermission.EDIT_ORDER_PREV,
        PortalTreePermission.CANCEL_ORDER,
        PortalTreePermission.FINISH_ORDER,
        PortalTreePermission.PREV_INPUT_PRODUCT,
        PortalTreePermission.PREV_INPUT_THIRDPART,
        PortalTreePermission.PREV_INPUT_TOOL,
        PortalTreePermission.PREV_INPUT_LABOR,
        PortalTreePermission.PREV_INPUT_SPECIALIT,
        PortalTreePermission.PREV_CHECKLIST,
        PortalTreePermission.DONE_INPUT_PRODUCT,
        PortalTreePermission.DONE_INPUT_THIRDPART,
        PortalTreePermission.DONE_INPUT_TOOL,
        PortalTreePermission.DONE_INPUT_LABOR,
        PortalTreePermission.DONE_CHECKLIST,
        PortalTreePermission.OCCURRENCES
    ).any { hasPermission(it) }
}
