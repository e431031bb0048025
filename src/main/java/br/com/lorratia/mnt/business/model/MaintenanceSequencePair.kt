/*
 * Holds a Parcelable code and name pair for a maintenance choice. writeToParcel and CREATOR must
 * read and write the two strings in the same order.
 */
package br.com.lorratia.mnt.business.model

import android.os.Parcel
import android.os.Parcelable

data class MaintenanceSequencePair(
    val code: String,
    val name: String
) : Parcelable {

    /**
     * Returns 0 because the parcel carries only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MaintenanceSequencePair> {
            override fun createFromParcel(parcel: Parcel): MaintenanceSequencePair {
                // Reads code then name, matching the write order. The !! throws if either string
                // comes back null.
                return MaintenanceSequencePair(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<MaintenanceSequencePair?> {
                return arrayOfNulls(size)
            }
        }
    }
}
