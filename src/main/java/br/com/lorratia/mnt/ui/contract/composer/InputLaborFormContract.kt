/*
 * Callback that receives the Worker chosen as labor in an input form.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.input.Worker

interface InputLaborFormContract {
    fun onSelectLabor(labor: Worker)
}
