package br.com.lorratia.mnt.api.webservice.model.response

/**
 * serviceRequest is the code the server gave to the new request.
 */
data class RequestIncludeResponse(val serviceRequest: String)
