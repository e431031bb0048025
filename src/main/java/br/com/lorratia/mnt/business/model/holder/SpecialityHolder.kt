package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

/**
 * Model that encapsulates the items and tasks used in the operation.
 *
 * @property item The used item.
 * @property task The used task.
 * @property amount The amount of the used item or task.
 * @property resourceAmount The resource count.
 * @property startDate The start date of this input.
 * @property endDate The end date of this input.
 * @property isDone Whether the input is closed.
 * @property note The note of this input.
 */
data class SpecialityHolder(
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
        val note: String? = null
) : InputHolder, Parcelable {

    /**
     * createFromParcel mirrors this write order exactly, and changing one without the other shifts
     * every value that follows.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // The pairs are written inline without a class name, so the reader must call
        // PairHolder.CREATOR directly at this same position.
        item.writeToParcel(out, flags)
        task.writeToParcel(out, flags)
        out.writeString(guid)
        out.writeString(operation)
        out.writeString(sequence)
        out.writeString(keyTask)
        out.writeString(keyCode)
        out.writeString(taskSequence)
        out.writeDouble(amount)
        out.writeInt(resourceAmount)
        // A presence flag precedes each optional date
        if (startDate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            startDate.writeToParcel(out, flags)
        }
        if (endDate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            endDate.writeToParcel(out, flags)
        }
        // Booleans go out as 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(if (isDone) 1 else 0)
        out.writeString(note)
    }


    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpecialityHolder> {
            // Values are read by position in the write order; the named arguments only choose
            // which constructor parameter each one fills.
            override fun createFromParcel(parcel: Parcel): SpecialityHolder {
                return SpecialityHolder(
                        PairHolder.CREATOR.createFromParcel(parcel),
                        PairHolder.CREATOR.createFromParcel(parcel),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readDouble(),
                        parcel.readInt(),
                        startDate = if (parcel.readInt() == 0) {
                            // A 0 flag means no date was written, so nothing more is read for this
                            // field.
                            null
                        } else {
                            DateTimeHolder.CREATOR.createFromParcel(parcel)
                        },
                        endDate = if (parcel.readInt() != 0) {
                            // Any nonzero flag means a date follows, and the writer only ever
                            // emits 1 here.
                            DateTimeHolder.CREATOR.createFromParcel(parcel)
                        } else {
                            null
                        },
                        isDone = parcel.readInt() != 0,
                        note = parcel.readString()
                )
            }
            override fun newArray(size: Int): Array<SpecialityHolder?> = arrayOfNulls(size)
        }
    }

}
