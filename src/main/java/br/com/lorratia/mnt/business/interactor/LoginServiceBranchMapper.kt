package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.api.model.Branch
import br.com.lorratia.mnt.services.extensions.libs.toStringList
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Builds a mapper from one branch JSON object to Branch. It also stores LASTACCESS in accessUser,
 * or the text "null" when absent. Keys read with getString are required and throw JSONException if
 * missing.
 */
internal fun LoginService.branchMapper(accessUser: Ref.ObjectRef<String>) = { branchJson: JSONObject ->
    val permissions = try {
        // A missing or malformed PERMISSIONS array gives an empty list instead of failing the
        // branch. Underscores become hyphens, e.g. location_ss becomes location-ss.
        branchJson.getJSONArray("PERMISSIONS")
            .toStringList()
            .map { permission -> permission.replace('_', '-') }
            .toMutableList()
    } catch (e: Exception) {
        mutableListOf()
    }

    accessUser.element = branchJson.optString("LASTACCESS", "null")

    if (!model.usePortalToLogin) {
        // Runs only without portal login. Each mapped branch overwrites these model fields, so the
        // last branch wins. An ENTERPRISECREATEDAT of 0 later becomes null.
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
        branchCode = branchJson.getString("BRANCHCODE").trim { it <= ' ' },
        branchName = branchJson.getString("BRANCHNAME"),
        branchLocalization = branchJson.getString("LOCALIZATION"),
        branchSpeciality = branchJson.getString("SPECIALITY"),
        executorCode = branchJson.getString("WORKERCODE").trim { it <= ' ' },
        executorName = branchJson.getString("WORKERNAME"),
        companyCode = branchJson.getString("ENTERPRISECODE").trim { it <= ' ' },
        specialties = branchJson.getJSONArray("SPECIALTIES").toStringList(),
        isMultipleOrders = branchJson.optBoolean("MULTIPLEORDERS"),
        hasFacilities = branchJson.optBoolean("FACILITIES"),
        useSurvey = branchJson.optBoolean("SURVEYREQUEST"),
        usePreventive = branchJson.optBoolean("PREVENTIVEFORREQUEST"),
        bossCode = branchJson.optString("EXECUTORCODE", "null"),
        bossName = branchJson.optString("EXECUTORNAME", "null"),
        functionBossCode = branchJson.optString("REQUESTERCODE", "null"),
        functionBossName = branchJson.optString("REQUESTERNAME", "null"),
        isValidForRequest = branchJson.optBoolean("ISVALIDFORREQUEST", true),
        isValidForOrder = branchJson.optBoolean("ISVALIDFORORDER", true),
        hasFailureControl = branchJson.optBoolean("FAILURECONTROL", true),
        useTask = branchJson.optBoolean("USETASK", true),
        fantasyName = model.enterprise.fantasyName,
        enterpriseCreatedAt = enterpriseCreatedAt,
        customTimeout = branchJson.optString("CUSTOMTIMEOUT", ""),
        permissions = permissions,
        enterpriseCnpj = model.enterprise.cnpj
    )
}
