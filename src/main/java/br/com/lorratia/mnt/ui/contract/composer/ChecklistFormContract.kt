/*
 * Adds step selection to the inherited task-picking and labor-selecting callbacks.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.Stage

interface ChecklistFormContract: WithTaskPicker, InputLaborFormContract {
    fun onSelectStep(step: Stage)
}
