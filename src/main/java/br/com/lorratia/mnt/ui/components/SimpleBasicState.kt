/*
 * Parcelable holder for a view's own saved state plus child-view states keyed by int id.
 * writeToParcel writes the super state, the count and then each key/value pair, and Creator reads
 * them back in exactly that order, so both sides must change together.
 */
package br.com.lorratia.mnt.ui.components

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray

data class SimpleBasicState(val superState: Parcelable?, val childrenStates: SparseArray<Parcelable>) : Parcelable {

    override fun describeContents(): Int {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(this.superState, flags)
        val size = this.childrenStates.size()
        out.writeInt(size)
        for (i in 0 until size) {
            out.writeInt(this.childrenStates.keyAt(i))
            out.writeParcelable(this.childrenStates.valueAt(i), flags)
        }
    }

    class Creator : Parcelable.Creator<SimpleBasicState> {
        override fun createFromParcel(parcel: Parcel): SimpleBasicState {
            val superState: Parcelable? =
                parcel.readParcelable(SimpleBasicState::class.java.classLoader)

            val size: Int = parcel.readInt()
            val childState = SparseArray<Parcelable>(size)

            for (i in 0 until size) {
                val key: Int = parcel.readInt()
                val value: Parcelable? =
                    parcel.readParcelable(SimpleBasicState::class.java.classLoader)

                // A null child state is stored under its key as it is.
                childState.put(key, value)
            }

            return SimpleBasicState(superState, childState)
        }

        override fun newArray(size: Int): Array<SimpleBasicState?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SimpleBasicState> = Creator()
    }
}
