package br.com.lorratia.mnt.api.webservice.model.response

/**
 * data holds the code and plan of the created order; it is null when nothing was created.
 */
data class RequestOrderIncludeResponse(val data: Data?) {

    data class Data(val orderCode: String, val orderPlan: String)
}
