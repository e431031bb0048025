/*
 * Holds six mutable Boolean flags, each false by default, that are named for related data to fetch
 * alongside a request.
 */
package br.com.lorratia.mnt.repositories.service.request

data class Filters(
        var fetchEquipment: Boolean = false,
        var fetchLocation: Boolean = false,
        var fetchCostCenter: Boolean = false,
        var fetchServiceType: Boolean = false,
        var fetchExecutor: Boolean = false,
        var fetchRequestOrders: Boolean = false
)
