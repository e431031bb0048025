/*
 * Maps "exceptionFamily" records to ExceptionFamily objects keyed by occurrence and family.
 * afterCreate copies both values from the JSON, and missing keys become empty strings.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.ExceptionFamily
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ExceptionFamilyMap : ProtheusEntityMapper<ExceptionFamily>(ExceptionFamily::class.java) {

    override fun compositePK(): List<String> = listOf("occurrence", "family")

    override val matchesFile: String
        get() = "exceptionFamily"

    override val prettyDescription: String
        get() = "Exceções"

    override fun afterCreate(json: JSONObject, instance: ExceptionFamily) {
        instance.occurrence = json.optString("occurrence")
        instance.family = json.optString("family")
    }

}
