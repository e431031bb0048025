/*
 * Maps JSON records onto Speciality through the base mapper, then sets the blocked flag, which
 * defaults to false when the key is absent.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.input.Speciality
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class SpecialtyMap : ProtheusEntityMapper<Speciality>(Speciality::class.java){
    override val matchesFile = "speciality"
    override val prettyDescription = "especialidades"
    override fun afterCreate(json: JSONObject, instance: Speciality) {
        instance.blocked = json.optBoolean("blocked",false)
    }
}
