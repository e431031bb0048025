/*
 * Carries a counter reading, which is an integer value with a date string plus an optional name
 * and limit, and writes and reads its fields in one fixed order so Android can pass it between
 * components.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class CounterHolder(
    var value: Int,
    var date: String,
    var name: String? = null,
    var limit: Int? = null
) : Parcelable {
    /**
     * Takes the date before the value; name and limit stay null.
     */
    constructor(date: String, value: Int) : this(value, date, null, null)

    companion object CREATOR : Parcelable.Creator<CounterHolder> {
        // Reads fields in the order writeToParcel writes them. The limit is read only when the
        // flag before it is non-zero, and date must not be null.
        override fun createFromParcel(parcel: Parcel): CounterHolder {
            return CounterHolder(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() }
            )
        }

        override fun newArray(size: Int): Array<CounterHolder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
        parcel.writeString(date)
        parcel.writeString(name)
        val limit = limit
        // A flag of 0 stands for null, and a flag of 1 is followed by the value.
        if (limit == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(limit)
        }
    }
}
