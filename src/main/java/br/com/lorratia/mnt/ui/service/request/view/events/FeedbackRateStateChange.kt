/*
 * Event with optional flags saying whether need and time rates are required.
 */
package br.com.lorratia.mnt.ui.service.request.view.events

data class FeedbackRateStateChange(
    val isNeedRateRequired: Boolean? = null,
    val isTimeRateRequired: Boolean? = null)
