/*
 * Callback that receives the Speciality chosen in an input form.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.sync.model.input.Speciality

interface InputSpecialityFormContract {
    fun onSelectSpeciality(speciality: Speciality)
}
