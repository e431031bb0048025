/*
 * Event carrying the service type the user picked, which may be null.
 */
package br.com.lorratia.mnt.ui.service.request.view.events

import br.com.lorratia.mnt.sync.model.service.request.ServiceType

data class ServiceTypePicked(val serviceType: ServiceType?)
