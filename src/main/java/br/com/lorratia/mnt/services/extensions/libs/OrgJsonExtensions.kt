/*
 * Converts between org.json arrays and Kotlin lists, keeping index order.
 */
package br.com.lorratia.mnt.services.extensions.libs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Throws JSONException for any element that is not an object, so a single bad entry fails the
 * whole mapping.
 */
inline fun <T> JSONArray.mapObject(mapper: (JSONObject) -> T): List<T> {
    val result = mutableListOf<T>()
    (0 until length()).forEach {
        result.add(mapper.invoke(getJSONObject(it)))
    }
    return result
}

@Throws(JSONException::class)
fun JSONArray.toStringList(): MutableList<String> {
    val result = mutableListOf<String>()
    (0 until length()).forEach {
        result.add(getString(it))
    }
    return result
}

/**
 * Each mapped object is appended in list order, and an empty list gives an empty array.
 */
fun <T> List<T>.mapToJSONArray(mapper: (T) -> JSONObject): JSONArray {
    val jsonArray = JSONArray()
    forEach {
        jsonArray.put(mapper.invoke(it))
    }
    return jsonArray
}
