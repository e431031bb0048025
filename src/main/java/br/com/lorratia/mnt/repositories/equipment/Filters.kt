/*
 * Flags read by EquipmentRepository to decide which related records to fetch.
 */
package br.com.lorratia.mnt.repositories.equipment

data class Filters(
    var fetchCostCenter: Boolean = false,
    var fetchWorkCenter: Boolean = false
)
