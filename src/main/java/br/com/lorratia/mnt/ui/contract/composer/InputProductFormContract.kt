/*
 * Product input form callbacks for the chosen Product and Warehouse, plus the labelled spinner's
 * item-chosen events inherited from its listener.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.sync.model.input.Product

import com.farbod.labelledspinner.LabelledSpinner

interface InputProductFormContract: LabelledSpinner.OnItemChosenListener {
    fun onSelectProduct(product: Product)
    fun onSelectWarehouse(warehouse: Warehouse)
}
