/*
 * Maps JSON records onto Tool through the base mapper and sets only the blocked flag, which is
 * false when the key is absent.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.input.Tool
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ToolMap : ProtheusEntityMapper<Tool>(Tool::class.java){
    override val matchesFile = "tool"
    override val prettyDescription = "ferramentas"
    override fun afterCreate(json: JSONObject, instance: Tool) {
        instance.blocked = json.optBoolean("blocked",false)
    }
}
