/*
 * Builds a lambda that turns one branch JSON object into a Branch and, along the way, changes the
 * LoginService it extends. It writes LASTACCESS into the caller's ObjectRef and, unless portal
 * login is used, copies company name, CNPJ, email and release into model. Branch then takes its
 * fantasy name and CNPJ from model, so with portal login they keep whatever model already held.
 * Required keys such as BRANCHCODE or SPECIALTIES throw JSONException when absent, and a missing
 * or 0 ENTERPRISECREATEDAT becomes null.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.api.model.Branch
import br.com.lorratia.mnt.services.extensions.libs.toStringList
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * accessUser is overwritten on each call, so across several branches it keeps the last one's
 * LASTACCESS, or the text null.
 */
internal fun LoginService.branchMapper(accessUser: Ref.ObjectRef<String>) = { branchJson: JSONObject ->
    val permissions = try {
        // Underscores become hyphens, so location_order becomes location-order; a missing or
        // malformed PERMISSIONS array gives an empty list.
        branchJson.getJSONArray("PERMISSIONS")
            .toStringList()
            .map { permission -> permission.replace('_', '-') }
            .toMutableList()
    } catch (e: Exception) {
        mutableListOf()
    }

    accessUser.element = branchJson.optString("LASTACCESS", "null")

    if (!model.usePortalToLogin) {
        model.enterprise.fantasyName = branchJson.optString("COMPANYNAME", "")
        model.enterprise.cnpj = branchJson.optString("CNPJ", "")
        model.email = branchJson.optString("EMAIL", "")
        model.release = branchJson.optString("RELEASE", "")
    }
    val enterpriseCreatedAt = branchJson.optLong("ENTERPRISECREATEDAT", 0).let { value ->
        if (value == 0L) null
        else value
    }

    Branch(
        code = branchJson.getString("BRANCHCODE").trim { it <= ' ' },
        name = branchJson.getString("BRANCHNAME"),
        localization = branchJson.getString("LOCALIZATION"),
        speciality = branchJson.getString("SPECIALITY"),
        workerCode = branchJson.getString("WORKERCODE").trim { it <= ' ' },
        workerName = branchJson.getString("WORKERNAME"),
        enterpriseCode = branchJson.getString("ENTERPRISECODE").trim { it <= ' ' },
        specialties = branchJson.getJSONArray("SPECIALTIES").toStringList(),
        multipleOrders = branchJson.optBoolean("MULTIPLEORDERS"),
        facilities = branchJson.optBoolean("FACILITIES"),
        surveyRequest = branchJson.optBoolean("SURVEYREQUEST"),
        preventiveForRequest = branchJson.optBoolean("PREVENTIVEFORREQUEST"),
        executorCode = branchJson.optString("EXECUTORCODE", "null"),
        executorName = branchJson.optString("EXECUTORNAME", "null"),
        requesterCode = branchJson.optString("REQUESTERCODE", "null"),
        requesterName = branchJson.optString("REQUESTERNAME", "null"),
        isValidForRequest = branchJson.optBoolean("ISVALIDFORREQUEST", true),
        isValidForOrder = branchJson.optBoolean("ISVALIDFORORDER", true),
        failureControl = branchJson.optBoolean("FAILURECONTROL", true),
        useTask = branchJson.optBoolean("USETASK", true),
        enterpriseFantasyName = model.enterprise.fantasyName,
        enterpriseCreatedAt = enterpriseCreatedAt,
        customTimeOut = branchJson.optString("CUSTOMTIMEOUT", ""),
        permissions = permissions,
        cnpj = model.enterprise.cnpj
    )
}
