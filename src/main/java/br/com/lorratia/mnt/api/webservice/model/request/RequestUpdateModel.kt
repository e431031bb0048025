package br.com.lorratia.mnt.api.webservice.model.request

/**
 * Fields of a request edit. A null field is left unchanged.
 */
data class RequestUpdateModel(val description: String? = null,
                              val serviceType: String? = null,
                              val telephoneExtension: String? = null,
                              val executor: String? = null,
                              val priority: String? = null)
