/*
 * View side of a FilialProtheus picker: exposes its domain, takes the items to show, and toggles
 * progress.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.api.model.FilialProtheus
import br.com.lorratia.mnt.business.contract.IBranchPickerDomain

interface BranchPickerContract {
    val domain: IBranchPickerDomain

    fun setItems(items: List<FilialProtheus>)

    fun showProgress()
    fun hideProgress()
}
