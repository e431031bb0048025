/*
 * Callback that receives the ThirdPart chosen in an input form.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.input.ThirdPart

interface InputThirdPartFormContract {
    fun onSelectThirdPart(thirdPart: ThirdPart)

}
