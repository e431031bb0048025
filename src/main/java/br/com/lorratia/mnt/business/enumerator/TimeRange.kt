/*
 * Time range choices that cross Parcel boundaries by name. writeToParcel stores the constant's
 * name and CREATOR restores it with valueOf, which throws on a name that no constant matches.
 */
package br.com.lorratia.mnt.business.enumerator

import android.os.Parcel
import android.os.Parcelable

enum class TimeRange : Parcelable {
    ALL,
    MONTH,
    WEEK,
    DAY;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<TimeRange> {
        override fun createFromParcel(parcel: Parcel): TimeRange {
            return valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<TimeRange?> {
            return arrayOfNulls(size)
        }
    }
}
