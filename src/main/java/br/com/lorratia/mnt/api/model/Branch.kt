/*
 * Holds one branch's settings and its linked enterprise, worker, executor and requester;
 * asCurrentBranch copies most fields, but not specialties, permissions or cnpj.
 */
package br.com.lorratia.mnt.api.model

/**
 * Flags default to false for multipleOrders, facilities, surveyRequest and preventiveForRequest,
 * and true for both validity flags, failureControl and useTask.
 */
data class Branch(
    var code: String,

    var name: String,

    val localization: String,

    val speciality: String,

    val workerCode: String = "",

    val workerName: String = "",

    val enterpriseCode: String,

    val specialties: List<String> = emptyList(),

    val multipleOrders: Boolean = false,

    val facilities: Boolean = false,

    val surveyRequest: Boolean = false,

    val preventiveForRequest: Boolean = false,

    val executorCode: String?,

    val executorName: String?,

    val requesterCode: String?,

    val requesterName: String?,

    val isValidForRequest: Boolean = true,

    val isValidForOrder: Boolean = true,

    val failureControl: Boolean = true,

    val useTask: Boolean = true,

    val enterpriseFantasyName: String?,

    val enterpriseCreatedAt: Long?,

    var customTimeOut: String? = null,

    var permissions: List<String> = emptyList(),

    var cnpj: String = ""
)
