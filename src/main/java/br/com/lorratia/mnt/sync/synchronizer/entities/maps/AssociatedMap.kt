/*
 * Maps "associated" sync records into Associated objects keyed by the pair of occurrence and
 * associated codes, which afterCreate copies from the JSON.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Associated
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class AssociatedMap : ProtheusEntityMapper<Associated>(Associated::class.java) {

    override fun compositePK(): List<String> = listOf("occurrence", "associated")

    override val matchesFile: String
        get() = "associated"

    override val prettyDescription: String
        get() = "associações"

    override fun afterCreate(json: JSONObject, instance: Associated) {
        // optString gives an empty string for a missing key, so a record that lacks a key still
        // produces an object.
        instance.occurrence = json.optString("occurrence")
        instance.associated = json.optString("associated")
    }

}
