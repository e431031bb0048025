package br.com.lorratia.mnt.ui.service.order.occurrences.manage

import android.os.Parcelable
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import kotlinx.android.parcel.Parcelize

/**
 * Returned under the "result" extra of the manage screen.
 */
sealed class ManageOccurrenceResponse : Parcelable {

    @Parcelize
    data class Created(val data: OccurrenceHolder) : ManageOccurrenceResponse()

    /**
     * original locates the entry in the list, and edited replaces it.
     */
    @Parcelize
    data class Edited(val original: OccurrenceHolder, val edited: OccurrenceHolder) : ManageOccurrenceResponse()

    @Parcelize
    data class Deleted(val data: OccurrenceHolder) : ManageOccurrenceResponse()
}
