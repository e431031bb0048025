package br.com.lorratia.mnt.api.model

import br.com.lorratia.mnt.sync.model.PortalPermission

/**
 * State of one login attempt. Only the credentials are given up front; every other field is
 * filled step by step while the login flow runs.
 */
class LoginModel(
    var enterprise: LoginEnterpriseModel,

    var password: String,

    var userLogin: String,

    var nickname: String = ""
) {
    var usePortalToLogin: Boolean = false
    var aliasMingle: String = ""
    var token: String = ""
    var userAuth: String = ""
    var lastAccess: String = ""
    var groupId: Int = 0
    var groupName: String = ""
    var email: String = ""
    var release: String = ""
    var versionWs: String = ""
    var permissionsList: List<PortalPermission> = emptyList()

    /**
     * Items collected over every page of the branch search, turned into enterpriseBranches at the
     * end.
     */
    var tempTotvs: MutableList<ApiTotvs.Item> = mutableListOf()
    var enterpriseBranches: List<FilialProtheus> = emptyList()
    var branches: List<Branch> = emptyList()

    // Copied from the branch picked with selectBranch; position is its index in branches.
    var position: Int = 0
    var branch: String? = null
    var localization: String? = null
    var speciality: String? = null
    var specialties: List<String> = emptyList()
    var workerName: String? = null
    var workerCode: String? = null
    var protheusEnterprise: String = ""
}
