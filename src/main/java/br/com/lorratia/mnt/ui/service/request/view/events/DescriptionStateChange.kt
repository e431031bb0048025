/*
 * Event carrying whether the service request description is currently invalid.
 */
package br.com.lorratia.mnt.ui.service.request.view.events

data class DescriptionStateChange(
    val isInvalid: Boolean)
