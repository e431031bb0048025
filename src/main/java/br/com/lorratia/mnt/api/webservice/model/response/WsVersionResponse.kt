package br.com.lorratia.mnt.api.webservice.model.response

/**
 * Version of the web service, found in data.ws.
 */
data class WsVersionResponse(val hasError: Boolean, val message: String?, val data: Data?) {

    data class Data(val ws: String)
}
