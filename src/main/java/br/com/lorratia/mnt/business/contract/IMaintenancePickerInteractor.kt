/*
 * Loads maintenance sequences for an equipment and service pair on behalf of the given domain.
 */
package br.com.lorratia.mnt.business.contract

internal interface IMaintenancePickerInteractor {
	fun load(domain: IMaintenancePickerDomain, equipment: String, service: String)
}
