/*
 * Maintenance picker view: exposes its domain, shows MaintenanceSequencePair items and takes the
 * adapter's selection; cancelBy receives the cancel action, selectBy receives a callback given the
 * chosen pair, and progress can be toggled.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.contract.IMaintenancePickerDomain
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair

interface MaintenancePickerContract {

    val domain: IMaintenancePickerDomain

    fun setItems(items: List<MaintenanceSequencePair>)
    fun selectMaintenanceFromAdapter(maintenance:MaintenanceSequencePair)
    fun cancelBy(action: () -> Unit)
    fun selectBy(maintenance: (MaintenanceSequencePair) -> Unit)

    fun showProgress()
    fun hideProgress()
}
