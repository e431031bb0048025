package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.api.model.LoginModel
import io.realm.RealmList
import io.realm.RealmObject

/**
 * The logged-in user; only one row is stored.
 */
open class User : RealmObject() {
    lateinit var enterpriseEmail: String
    lateinit var enterpriseCnpj: String
    var localization: String? = null
    lateinit var token: String
    lateinit var branch: String
    var workerCode: String? = null
    var workerName: String? = null
    /**
     * The login the user entered.
     */
    lateinit var userEmail: String
    var keepConnection: Boolean = false
    var usePortalToLogin: Boolean = false
    var lastAccess: String? = null
    var speciality: String? = null
    var specialties: RealmList<String> = RealmList()
    lateinit var userAuth: String
    var groupId: Int = 0
    var groupName: String? = null
    lateinit var protheusEnterprise: String
    lateinit var password: String

    /**
     * Copies the login and the selected branch into this user and returns it.
     */
    fun fromModel(model: LoginModel, keepConnection: Boolean): User {
        enterpriseEmail = model.enterprise.email
        enterpriseCnpj = model.enterprise.cnpj
        localization = model.localization
        token = model.token
        branch = model.branch.orEmpty()
        workerCode = model.workerCode
        workerName = model.workerName
        userEmail = model.userLogin
        this.keepConnection = keepConnection
        usePortalToLogin = model.usePortalToLogin
        lastAccess = model.lastAccess
        speciality = model.speciality
        specialties = RealmList<String>().apply { addAll(model.specialties) }
        userAuth = model.userAuth
        groupId = model.groupId
        groupName = model.groupName
        protheusEnterprise = model.protheusEnterprise
        password = model.password
        return this
    }
}
