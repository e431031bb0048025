/*
 * Carries a picker view's saved state through an Android Parcel: the parent view state, a
 * SparseArray of child states and an enabled flag. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, because a Parcel has no field names and is read back by
 * position. Adding a field means changing both sides together.
 */
package br.com.lorratia.mnt.ui.components.pickers.states

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray

data class BasePickerViewState(
        val superState: Parcelable?,
        val childrenStates: SparseArray<Parcelable>,
        val isPickerEnabled: Boolean
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(superState, flags)
        // The entry count goes first so the reader knows how many key/state pairs follow; keys 5
        // and 9 write 2, 5, state5, 9, state9.
        writeInt(childrenStates.size())
        for (index in 0 until childrenStates.size()) {
            writeInt(childrenStates.keyAt(index))
            writeParcelable(childrenStates.valueAt(index), flags)
        }
        // The boolean is stored as the int 1 or 0, and the reader treats any non-zero value as
        // true.
        writeInt(if (isPickerEnabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BasePickerViewState> = object : Parcelable.Creator<BasePickerViewState> {
            override fun createFromParcel(source: Parcel): BasePickerViewState {
                val superState = source.readParcelable<Parcelable>(BasePickerViewState::class.java.classLoader)
                val sparseArraySize = source.readInt()
                val childrenStates = SparseArray<Parcelable>(sparseArraySize)

                (0 until sparseArraySize).forEach {
                    childrenStates.put(
                            source.readInt(),
                            source.readParcelable(BasePickerViewState::class.java.classLoader)
                    )
                }

                val isPickerEnabled = source.readInt() != 0

                return BasePickerViewState(
                        superState,
                        childrenStates,
                        isPickerEnabled
                )
            }

            override fun newArray(size: Int): Array<BasePickerViewState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
