/*
 * Holds one tool entry of a task as an Android Parcelable value and turns it into a sync Input.
 * writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads them back
 * in that same order, so any change on one side must be matched on the other. Nullable dates carry
 * a 0/1 presence flag, and the occurrence list is preceded by its size.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

data class ToolHolder(
    override val item: PairHolder,
    override val task: PairHolder,
    override val guid: String?,
    override val operation: String,
    override val sequence: String?,
    override val keyTask: String?,
    override val keyCode: String?,
    override val taskSequence: String?,
    val amount: Double = 0.0,
    val resourceAmount: Int = 0,
    val startDate: DateTimeHolder? = null,
    val endDate: DateTimeHolder? = null,
    val isDone: Boolean = false,
    val note: String? = null,
    val occurrences: List<OccurrenceHolder> = emptyList()
) : InputHolder, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // item and task delegate to their own writeToParcel and are read back with
        // PairHolder.CREATOR in the same two slots.
        item.writeToParcel(parcel, flags)
        task.writeToParcel(parcel, flags)
        parcel.writeString(guid)
        parcel.writeString(operation)
        parcel.writeString(sequence)
        parcel.writeString(keyTask)
        parcel.writeString(keyCode)
        parcel.writeString(taskSequence)
        parcel.writeDouble(amount)
        parcel.writeInt(resourceAmount)
        // Presence marker: 0 means null, 1 means a DateTimeHolder follows, and the reader checks
        // this int before reading a date.
        if (startDate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            startDate.writeToParcel(parcel, flags)
        }
        if (endDate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            endDate.writeToParcel(parcel, flags)
        }
        // Stored as an int because the reader turns any nonzero value into true.
        parcel.writeInt(if (isDone) 1 else 0)
        parcel.writeString(note)
        // The count comes first so the reader knows how many entries to read, e.g. two occurrences
        // write 2 and then both entries.
        parcel.writeInt(occurrences.size)
        for (occurrence in occurrences) {
            occurrence.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents() = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ToolHolder> = Creator()
    }

    class Creator : Parcelable.Creator<ToolHolder> {
        /**
         * Arguments are read in the write order, and operation uses !!, so a null string in that
         * slot throws.
         */
        override fun createFromParcel(parcel: Parcel) = ToolHolder(
            PairHolder.CREATOR.createFromParcel(parcel),
            PairHolder.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readDouble(),
            parcel.readInt(),
            if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
            parcel.readInt() != 0,
            parcel.readString(),
            mutableListOf<OccurrenceHolder>().apply { (0 until parcel.readInt()).forEach {_->
                OccurrenceHolder.CREATOR.createFromParcel(parcel).let(::add)
            }}
        )

        override fun newArray(size: Int) = arrayOfNulls<ToolHolder>(size)
    }
}

/**
 * Stores the tool as an input of type "F".
 */
fun ToolHolder.toInput(plan: String, order: String) = Input(
    sequence,
    keyTask,
    keyCode,
    taskSequence,
    operation,
    order,
    plan,
    item.code,
    task.code,
    "F",
    note,
    amount,
    isDone,
    Transformer.toProtheusDateTimeHolder(startDate),
    Transformer.toProtheusDateTimeHolder(endDate),
    resourceAmount = resourceAmount
)
