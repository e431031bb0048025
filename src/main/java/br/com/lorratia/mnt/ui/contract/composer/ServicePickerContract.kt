/*
 * Service picker view: exposes its domain, shows ServiceListItem rows and takes the adapter's
 * pick, while the selectBy callback takes a ServiceHolder instead; it also takes a cancel action
 * and toggles progress.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.contract.IServicePickerDomain
import br.com.lorratia.mnt.business.model.ServiceListItem
import br.com.lorratia.mnt.business.model.holder.ServiceHolder

interface ServicePickerContract {

    val domain: IServicePickerDomain

    fun setItems(items: List<ServiceListItem>)
    fun selectServiceFromAdapter(service: ServiceListItem)
    fun cancelBy(action: () -> Unit)
    fun selectBy(service: (ServiceHolder) -> Unit)

    fun showProgress()
    fun hideProgress()
}
