/*
 * Realm record holding the chosen branch and enterprise, the requester, executor and worker codes
 * and names, and per-branch flags. The lateinit strings must be set before they are read, or
 * Kotlin throws, while nullable fields stay null until assigned.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject

open class CurrentBranch : RealmObject() {
    lateinit var branchCode: String
    lateinit var branchName: String
    lateinit var enterpriseCode: String
    var facilities: Boolean = false
    var multipleOrders: Boolean = false
    /**
     * Request and order validity both start true until something sets them otherwise.
     */
    var isValidForRequest: Boolean = true
    var isValidForOrder: Boolean = true
    // controlar falha em ordens
    var failureControl: Boolean = true
    var enterpriseCreatedAt: Long? = null
    var enterpriseFantasyName: String? = null

    var preventiveForRequest: Boolean = false

    var requesterCode: String? = null
    var requesterName: String? = null

    var executorCode: String? = null
    var executorName: String? = null

    var workerCode: String? = null
    var workerName: String? = null
    // especialidade
    var speciality: String? = null
    // utilizar a tarefa
    var useTask: Boolean = true
    // timeout customizado
    var customTimeOut: String? = null
    // localização
    lateinit var localization: String

    var surveyRequest: Boolean = false
}
