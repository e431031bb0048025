/*
 * Lets callers open a checklist step for editing, or replace or add one.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.model.holder.ChecklistHolder

interface ChecklistContract {
    fun openStepForEdition(step: ChecklistHolder)
    fun replaceOrAddStep(step: ChecklistHolder)
}
