/*
 * Single callback that opens an existing visible input for editing.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.model.VisibleInput

interface InputContract {
    fun openInputForEdition(input: VisibleInput)
}
