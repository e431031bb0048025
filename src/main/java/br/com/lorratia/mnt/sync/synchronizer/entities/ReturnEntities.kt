/*
 * Mutable holder pairing a name and an action string with a JSON array.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities

import org.json.JSONArray

data class ReturnEntities(
    var name:String,
    var action:String,
    var data: JSONArray
) {

}
