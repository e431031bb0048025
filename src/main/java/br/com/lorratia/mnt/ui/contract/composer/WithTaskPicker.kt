/*
 * Single callback for a task chosen as a PairHolder, shared by the checklist and input form
 * contracts.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.model.holder.PairHolder

interface WithTaskPicker {
    fun onSelectTask(task: PairHolder)
}
