/*
 * Loads warehouses for a product, which may be null, on behalf of the given domain.
 */
package br.com.lorratia.mnt.business.contract

internal interface IWarehousePickerInteractor {
	fun load(domain: IWarehousePickerDomain, product: String?)
}
