/*
 * Replaces the base mapper's reflective create with Gson: the JSONObject is rendered back to text
 * and deserialized into the mapped class.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.realm.RealmObject
import org.json.JSONObject

abstract class ProtheusGsonEntityMapper<T : RealmObject>(private val clazz: Class<T>) : ProtheusEntityMapper<T>(clazz) {
    override fun create(json: JSONObject): T {
        return jsonToEntity(json.toString())
    }

    private fun jsonToEntity(json: String): T = gson.fromJson(json, clazz)

    companion object {
        // Built on first access and shared by all subclasses; lenient mode also accepts loosely
        // formed JSON.
        val gson: Gson by lazy {
            GsonBuilder()
                .setDateFormat("yyyyMMdd HH:mm")
                .setLenient()
                .create()
        }

    }
}
