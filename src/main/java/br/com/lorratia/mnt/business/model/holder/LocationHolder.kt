package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.sync.model.Location

/**
 * A functional location, detached from Realm; the counterpart of EquipmentHolder.
 */
data class LocationHolder(
        var code: String,
        var name: String,
        var costCenterCode: String? = null,
        var costCenterName: String? = null,
        var path: String? = null
) : Parcelable {

    /**
     * createFromParcel reads in exactly this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(costCenterCode)
        parcel.writeString(costCenterName)
        parcel.writeString(path)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<LocationHolder> {
        override fun createFromParcel(parcel: Parcel): LocationHolder {
            return LocationHolder(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<LocationHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationHolder> = Creator()

        fun fromLocation(location: Location) = location.run {
            LocationHolder(code, name, costCenterCode, costCenterName, path)
        }
    }
}
