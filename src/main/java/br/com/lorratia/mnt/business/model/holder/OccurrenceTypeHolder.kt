package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.sync.model.OccurrenceType

/**
 * Problem, cause or solution of an occurrence, detached from Realm.
 */
data class OccurrenceTypeHolder(
        val code: String,
        val name: String,
        val type: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(type)
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<OccurrenceTypeHolder> {
        override fun createFromParcel(parcel: Parcel): OccurrenceTypeHolder {
            return OccurrenceTypeHolder(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<OccurrenceTypeHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OccurrenceTypeHolder> = Creator()

        fun from(type: OccurrenceType) = OccurrenceTypeHolder(type.code, type.name, type.type)
    }
}
