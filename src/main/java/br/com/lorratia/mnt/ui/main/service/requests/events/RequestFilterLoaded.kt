/*
 * Wraps a loaded RequestFilter so it travels as one event value.
 */
package br.com.lorratia.mnt.ui.main.service.requests.events

import br.com.lorratia.mnt.business.model.filters.RequestFilter

data class RequestFilterLoaded(val filter: RequestFilter)
