/*
 * Holds the answers to a request's feedback questions; both descriptions may be null.
 */
package br.com.lorratia.mnt.api.webservice.model.request

data class RequestFeedbackModel(val needFeedback: String,
                                val needDescription: String?,
                                val onTimeService: String,
                                val onTimeDescription: String?)
