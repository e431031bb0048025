/*
 * Holds a service choice that can be parcelled with an optional ServiceType. The type is written
 * as a presence flag followed by the enum name, and createFromParcel reads back in the same order.
 */
package br.com.lorratia.mnt.business.model

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.business.enumerator.ServiceType

data class ServiceListItem (
        var type: ServiceType? = null,
        var code: String,
        var name: String
) : Parcelable {

    /**
     * A null type writes only 0. Otherwise it writes 1 and then the enum name, so a parcel holds
     * either [0, code, name] or [1, typeName, code, name].
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(type!!.name)
        }

        parcel.writeString(code)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion named CREATOR gives the static CREATOR field that Parcelable lookup expects.
     */
    companion object CREATOR : Parcelable.Creator<ServiceListItem> {
        override fun createFromParcel(parcel: Parcel): ServiceListItem {
            return ServiceListItem(
                    if (parcel.readInt() != 0) { ServiceType.valueOf(parcel.readString()!!) } else { null },
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ServiceListItem?> {
            return arrayOfNulls(size)
        }
    }
}
