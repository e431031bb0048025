/*
 * Saved state for the cause picker: the base view's state wrapped together with the optional
 * family code. createFromParcel reads the fields in the order writeToParcel writes them, the base
 * state first and then the family code, and the two must keep that order.
 */
package br.com.lorratia.mnt.ui.components.pickers.ocurrence

import android.os.Parcel
import android.os.Parcelable

data class OccurrenceTypePickerState(
    val superState: Parcelable?,
    val familyCode: String?
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(superState, flags)
        parcel.writeString(familyCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OccurrenceTypePickerState> {
        override fun createFromParcel(parcel: Parcel): OccurrenceTypePickerState {
            return OccurrenceTypePickerState(
                parcel.readParcelable(OccurrenceTypePickerState::class.java.classLoader),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<OccurrenceTypePickerState?> {
            return arrayOfNulls(size)
        }
    }

}
