/*
 * Gson-based mapper for locations from the "location" sync file. It sets only the file key and the
 * description text.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class LocationMap : ProtheusGsonEntityMapper<Location>(Location::class.java) {

    override val matchesFile: String
        get() = "location"

    override val prettyDescription: String
        get() = "localização"

}
