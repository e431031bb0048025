/*
 * Carries one labor entry's input fields and lets Android pass them between components as a
 * Parcel. writeToParcel flattens the fields in a fixed order, and CREATOR.createFromParcel
 * rebuilds an instance by reading them back in that same order. Nullable nested values carry a 0/1
 * presence flag, and the occurrence list is prefixed with its size.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class LaborHolder(
    override val item: PairHolder,
    override val task: PairHolder,
    override val guid: String?,
    override val operation: String,
    override val sequence: String?,
    override val keyTask: String?,
    override val keyCode: String?,
    override val taskSequence: String?,
    var startDate: DateTimeHolder?,
    var endDate: DateTimeHolder?,
    var amount: Double = 0.0,
    val isDone: Boolean = false,
    val percent: Float = 0f,
    val note: String? = null,
    val occurrences: List<OccurrenceHolder> = listOf(),
    val useCalendar: Boolean? = null
): InputHolder, Parcelable {

    /**
     * This order is the wire format, and createFromParcel reads in exactly this order, so adding
     * or moving a field means changing both methods.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        item.writeToParcel(parcel, flags)
        task.writeToParcel(parcel, flags)
        parcel.writeString(guid)
        parcel.writeString(operation)
        parcel.writeString(sequence)
        parcel.writeString(keyTask)
        parcel.writeString(keyCode)
        parcel.writeString(taskSequence)
        // A nullable nested holder is written as a flag, then its fields only when the flag is 1,
        // so a null startDate costs a single int.
        startDate.let {
            if (it == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        endDate.let {
            if (it == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeDouble(amount)
        // The Boolean is stored as an int, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isDone) 1 else 0)
        parcel.writeFloat(percent)
        parcel.writeString(note)
        // The size goes first so the reader knows how many OccurrenceHolder records follow; an
        // empty list writes only 0.
        parcel.writeInt(occurrences.size)
        occurrences.forEach { it.writeToParcel(parcel, flags) }
        // Three states are encoded: null writes 0, false writes 1 then 0, and true writes 1 then
        // 1.
        useCalendar.let {
            if (it == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LaborHolder> {
        override fun createFromParcel(parcel: Parcel): LaborHolder {
            // Named arguments are evaluated in source order, which mirrors the write order;
            // operation is non-nullable on the writer side, so its string is always present.
            return LaborHolder(
                item = PairHolder.CREATOR.createFromParcel(parcel),
                task = PairHolder.CREATOR.createFromParcel(parcel),
                guid = parcel.readString(),
                operation = parcel.readString()!!,
                sequence = parcel.readString(),
                keyTask = parcel.readString(),
                keyCode = parcel.readString(),
                taskSequence = parcel.readString(),
                startDate = if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                endDate = if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                amount = parcel.readDouble(),
                isDone = parcel.readInt() != 0,
                percent = parcel.readFloat(),
                note = parcel.readString(),
                occurrences = listOf<OccurrenceHolder>().toMutableList().apply { repeat(parcel.readInt()) { add(OccurrenceHolder.CREATOR.createFromParcel(parcel)) } }.toList(),
                useCalendar = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<LaborHolder?> {
            return arrayOfNulls(size)
        }
    }
}
