/*
 * Task picker view that adds its domain, a PairHolder list to display and the adapter's chosen
 * task to the inherited progress toggling.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.contract.ITaskPickerDomain
import br.com.lorratia.mnt.business.model.holder.PairHolder

interface TaskPickerContract: PickerContract {

    val domain: ITaskPickerDomain

    fun setItems(items: List<PairHolder>)
    fun selectTaskFromAdapter(task:PairHolder)
}
