package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

/**
 * An occurrence of an input, in the order of the Occurrence constructor. operation is the pending
 * operation ("C", "U", "D" or "NONE").
 */
data class OccurrenceHolder(
        val operation: String,
        val problem: OccurrenceTypeHolder,
        val cause: OccurrenceTypeHolder?,
        val keyCause: String?,
        val solution: OccurrenceTypeHolder?,
        val keySolution: String?,
        val note: String?,
        val recno: Int?,
        val sequence: String?
) : Parcelable {

    /**
     * createFromParcel reads in this order; each nullable holder and recno get a 0/1 presence flag
     * first.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(operation)
        problem.writeToParcel(parcel, flags)
        writeType(parcel, cause, flags)
        parcel.writeString(keyCause)
        writeType(parcel, solution, flags)
        parcel.writeString(keySolution)
        parcel.writeString(note)
        if (recno == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(recno)
        }
        parcel.writeString(sequence)
    }

    private fun writeType(parcel: Parcel, type: OccurrenceTypeHolder?, flags: Int) {
        if (type == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            type.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<OccurrenceHolder> {
        override fun createFromParcel(parcel: Parcel): OccurrenceHolder {
            return OccurrenceHolder(
                    parcel.readString()!!,
                    OccurrenceTypeHolder.CREATOR.createFromParcel(parcel),
                    readType(parcel),
                    parcel.readString(),
                    readType(parcel),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString()
            )
        }

        private fun readType(parcel: Parcel) =
                if (parcel.readInt() == 0) null else OccurrenceTypeHolder.CREATOR.createFromParcel(parcel)

        override fun newArray(size: Int): Array<OccurrenceHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OccurrenceHolder> = Creator()
    }
}
