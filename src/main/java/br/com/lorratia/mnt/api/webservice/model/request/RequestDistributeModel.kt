/*
 * Carries the priority, executor and service type needed to distribute a request; description and
 * extension may be null.
 */
package br.com.lorratia.mnt.api.webservice.model.request

data class RequestDistributeModel(val priority: String,
                                  val executor: String,
                                  val serviceType: String,
                                  val description: String?,
                                  val telephoneExtension: String?)
