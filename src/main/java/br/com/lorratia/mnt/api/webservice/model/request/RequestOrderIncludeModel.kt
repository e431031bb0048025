package br.com.lorratia.mnt.api.webservice.model.request

import java.util.Date

/**
 * An order generated from a service request. code is the equipment code, or the location code
 * when location is true.
 */
data class RequestOrderIncludeModel(val serviceRequest: String,
                                    val code: String,
                                    val startDate: Date,
                                    val observation: String?,
                                    val serviceType: String,
                                    val costCenter: String,
                                    val workCenter: String?,
                                    val situation: String,
                                    val counters: List<Counter>,
                                    val sequence: String?,
                                    val location: Boolean?) {

    /**
     * A counter reading and the time it was taken.
     */
    data class Counter(val value: Int, val hour: String)
}
