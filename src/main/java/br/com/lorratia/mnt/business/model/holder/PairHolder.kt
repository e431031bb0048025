/*
 * Parcels a nullable code and name pair, writing code then name and reading them back in that
 * order, so nulls survive the round trip.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class PairHolder(var code: String?, var name: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<PairHolder> {
        override fun createFromParcel(parcel: Parcel): PairHolder {
            // Argument order matches read order, so the first string read becomes code.
            return PairHolder(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<PairHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PairHolder> = Creator()
    }
}
