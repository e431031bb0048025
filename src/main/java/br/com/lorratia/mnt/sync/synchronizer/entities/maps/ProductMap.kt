/*
 * Maps "product" sync records to Product objects. afterCreate copies the unit and warehouse, then
 * sets tracking and the two flags with defaults.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.input.Product
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ProductMap : ProtheusEntityMapper<Product>(Product::class.java) {

    override val matchesFile: String
        get() = "product"

    override val prettyDescription: String
        get() = "produtos"

    override fun afterCreate(json: JSONObject, instance: Product) {
        instance.unity = json.optString("unity")
        instance.warehouse = json.optString("warehouse")
        // A missing tracking key defaults to "N", and missing addressing or blocked keys default
        // to false.
        instance.tracking = json.optString("tracking", "N")
        instance.addressing = json.optBoolean("addressing", false)
        instance.blocked = json.optBoolean("blocked", false)
    }

}
