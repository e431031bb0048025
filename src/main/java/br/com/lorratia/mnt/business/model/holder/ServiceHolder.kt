package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

/**
 * Model encapsulating a service.
 *
 * @property code The code of the service.
 * @property name The name of the service.
 * @property type The type of the service.
 */
data class ServiceHolder(
        var code: String,
        var name: String,
        var type: String
) : Parcelable {

    /**
     * Fields are written in declaration order, and createFromParcel reads them back in that same
     * order, so any reordered or added field must change both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(code)
        out.writeString(name)
        out.writeString(type)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ServiceHolder> {
            override fun createFromParcel(parcel: Parcel): ServiceHolder {
                return ServiceHolder(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<ServiceHolder?> = arrayOfNulls(size)
        }
    }
}
