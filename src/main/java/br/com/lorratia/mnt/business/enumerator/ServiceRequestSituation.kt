/*
 * Lists service request situations; ALL has a null fieldRepresentation. Each constant travels
 * through a Parcel by its name and is rebuilt with valueOf, so renaming a constant breaks parcels
 * written under the old name, since valueOf then throws.
 */
package br.com.lorratia.mnt.business.enumerator

import android.os.Parcel
import android.os.Parcelable

enum class ServiceRequestSituation(val fieldRepresentation: String? = null) : Parcelable {
    ALL,
    IN_ANALYSIS("A"),
    DISTRIBUTED("D"),
    FEEDBACK("E");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<ServiceRequestSituation> {
        override fun createFromParcel(parcel: Parcel): ServiceRequestSituation {
            return valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<ServiceRequestSituation?> {
            return arrayOfNulls(size)
        }
    }
}
