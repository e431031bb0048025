/*
 * Maps JSON onto Warehouse through the Gson-based mapper, declaring code plus product as the
 * composite key, with no custom field handling.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class WareHouseMap : ProtheusGsonEntityMapper<Warehouse>(Warehouse::class.java){
    override fun compositePK() =  listOf("code","product")
    override val matchesFile = "warehouse"
    override val prettyDescription = "almoxarifados"
}
