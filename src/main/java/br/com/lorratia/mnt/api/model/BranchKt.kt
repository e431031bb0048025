/*
 * Copies a Branch into a new CurrentBranch field by field. Most values pass through unchanged;
 * customTimeOut and the speciality, worker, executor and requester strings are cleaned so
 * placeholder text ends up as null.
 */
@file:JvmName("BranchKt")

package br.com.lorratia.mnt.api.model

import br.com.lorratia.mnt.sync.model.CurrentBranch

fun Branch.asCurrentBranch() = CurrentBranch().also { newBranch ->
    newBranch.branchCode = code
    newBranch.branchName = name
    newBranch.localization = localization
    newBranch.enterpriseCode = enterpriseCode
    newBranch.multipleOrders = multipleOrders
    newBranch.facilities = facilities
    newBranch.surveyRequest = surveyRequest
    newBranch.preventiveForRequest = preventiveForRequest
    newBranch.enterpriseFantasyName = enterpriseFantasyName
    newBranch.enterpriseCreatedAt = enterpriseCreatedAt
    // The literal text "null" is treated as no value
    customTimeOut?.run {
        // Because customTimeOut is a var on Branch, this also sets the source Branch's own value
        // to null, not just the copy.
        if (this == "null")
            customTimeOut = null
    }
    newBranch.customTimeOut = customTimeOut
    newBranch.isValidForRequest = this.isValidForRequest
    newBranch.isValidForOrder = this.isValidForOrder
    newBranch.failureControl = this.failureControl
    newBranch.useTask = this.useTask

    // Blank values and the literal text "null" are stored as null
    newBranch.executorCode = this.executorCode?.takeIf { it.isNotBlank() && it != "null" }
    newBranch.executorName = this.executorName?.takeIf { it.isNotBlank() && it != "null" }

    // These three are non-null in Branch, so their default empty string turns into null here, e.g.
    // workerCode "  " gives null.
    newBranch.speciality = this.speciality.takeIf { it.isNotBlank() && it != "null" }
    newBranch.workerCode = this.workerCode.takeIf { it.isNotBlank() && it != "null" }
    newBranch.workerName = this.workerName.takeIf { it.isNotBlank() && it != "null" }

    newBranch.requesterCode = this.requesterCode?.takeIf { it.isNotBlank() && it != "null" }
    newBranch.requesterName = this.requesterName?.takeIf { it.isNotBlank() && it != "null" }
}
