/*
 * Moves a list of occurrence holders through an Android Parcel. writeToParcel writes the list size
 * and then each holder in order. CREATOR reads that count back and rebuilds the same number of
 * holders, so both sides must keep this count-then-items layout.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import android.os.Parcel
import android.os.Parcelable

import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder

data class OccurrencesResponse(
    val data: ArrayList<OccurrenceHolder>
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<OccurrencesResponse> = object : Parcelable.Creator<OccurrencesResponse> {

            override fun createFromParcel(parcel: Parcel): OccurrencesResponse {
                // The leading count says how many holder records follow. A count of zero gives an
                // empty list, with no holder reads.
                val size = parcel.readInt()
                val occurrences: ArrayList<OccurrenceHolder> = ArrayList(size)
                repeat(size) {
                    occurrences.add(OccurrenceHolder.CREATOR.createFromParcel(parcel))
                }

                return OccurrencesResponse(occurrences)
            }

            override fun newArray(size: Int): Array<OccurrencesResponse?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(data.size)
        data.forEach { it.writeToParcel(parcel, flags) }
    }
}
