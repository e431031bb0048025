/*
 * Parcelable input for the occurrences screen: the family code passed on to each manage call, and
 * the starting list.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import android.os.Parcelable
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OccurrencesArgs(
    val familyCode: String,
    val occurrences: ArrayList<OccurrenceHolder>
) : Parcelable
