@file:JvmName("ServiceRequestKt")

package br.com.lorratia.mnt.sync.model.service.request

/**
 * True while any local change of the request is waiting to be sent.
 */
fun ServiceRequest.isAwaitingStatusSync() = isAwaitingCreationSync || isAwaitingCreationEditSync ||
        isAwaitingDistributeSync || isAwaitingDistributeEditSync || isAwaitingFinishSync ||
        isAwaitingDeleteSync || isAwaitingFeedbackSync
