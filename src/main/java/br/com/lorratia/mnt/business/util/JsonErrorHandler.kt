package br.com.lorratia.mnt.business.util

import org.json.JSONException
import org.json.JSONObject

object JsonErrorHandler {

    /**
     * Returns the "errorMessage" of a server error body such as
     * {"errorCode": 1, "errorMessage": "..."}, or null when the body is not such a JSON object.
     */
    fun extracErrorJson(json: String): String? = try {
        JSONObject(json).optString("errorMessage").ifEmpty { null }
    } catch (e: JSONException) {
        null
    }
}
