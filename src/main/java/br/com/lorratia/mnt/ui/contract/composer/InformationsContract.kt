/*
 * Declares no members of its own, so an implementer only receives results from the library's date
 * and time picker dialogs.
 */
package br.com.lorratia.mnt.ui.contract.composer

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

interface InformationsContract:
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener
