/*
 * Records when a request finished, its duration text and its solution.
 */
package br.com.lorratia.mnt.api.webservice.model.request

import java.util.Date

data class RequestFinishModel(val finish: Date, val duration: String, val solution: String)
