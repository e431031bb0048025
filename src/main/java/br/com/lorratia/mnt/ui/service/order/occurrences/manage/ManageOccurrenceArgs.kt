package br.com.lorratia.mnt.ui.service.order.occurrences.manage

import android.os.Parcelable
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import kotlinx.android.parcel.Parcelize

/**
 * Read from the "argsKey" extra. occurrence is the one being edited, and null when creating.
 */
@Parcelize
data class ManageOccurrenceArgs(
    val mode: ViewMode,
    val familyCode: String,
    val occurrence: OccurrenceHolder?
) : Parcelable
