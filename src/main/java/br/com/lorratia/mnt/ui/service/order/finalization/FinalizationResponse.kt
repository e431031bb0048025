package br.com.lorratia.mnt.ui.service.order.finalization

import android.os.Parcelable
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import kotlinx.android.parcel.Parcelize

/**
 * Returned under the "FINALIZATION_RESULT" extra. realStartDate and realEndDate are the order's
 * real start and end; a counter slot is null when that counter was not filled.
 */
@Parcelize
data class FinalizationResponse(
    val realStartDate: DateTimeHolder,
    val realEndDate: DateTimeHolder,
    val realInitialStopDate: DateTimeHolder?,
    val realFinalStopDate: DateTimeHolder?,
    val observation: String,
    val fault: String?,
    val counters: ArrayList<OrderCounterHolder?>
) : Parcelable
