/*
 * Holds a work-center picker's saved state in a Parcel: the parent view state, then a nullable
 * cost-center code string. createFromParcel reads them in the same order writeToParcel writes
 * them, since a Parcel is consumed by position.
 */
package br.com.lorratia.mnt.ui.components.pickers.states

import android.os.Parcel
import android.os.Parcelable

data class WorkCenterPickerState(
        val superState: Parcelable?,
        val costCenterCode: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(superState, flags)
        dest.writeString(costCenterCode)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkCenterPickerState> = object : Parcelable.Creator<WorkCenterPickerState> {
            override fun createFromParcel(source: Parcel): WorkCenterPickerState {
                // The parent state is read with this class's class loader so its concrete
                // Parcelable type can be resolved.
                return WorkCenterPickerState(
                        source.readParcelable<Parcelable>(WorkCenterPickerState::class.java.classLoader),
                        source.readString()
                )
            }

            override fun newArray(size: Int): Array<WorkCenterPickerState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
