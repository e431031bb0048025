/*
 * Receives date and time picker results plus task selection; onSelectTask is redeclared from
 * WithTaskPicker with the same signature, so one implementation satisfies both.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.model.holder.PairHolder

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

interface InputFormContract: DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, WithTaskPicker {
    override fun onSelectTask(task: PairHolder)
}
