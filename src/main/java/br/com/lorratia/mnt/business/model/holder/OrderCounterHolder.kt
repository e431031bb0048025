/*
 * Lets an order counter's value, date and time travel between Android components as a Parcel.
 * writeToParcel writes them in that order and Creator reads them back in the same order; the
 * companion builds holders from a synced OrderCounter or with a zero value.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.sync.model.OrderCounter

data class OrderCounterHolder(
    var value: Int,
    var date: String,
    var time: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(value)
        parcel.writeString(date)
        parcel.writeString(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OrderCounterHolder> {
        override fun createFromParcel(parcel: Parcel): OrderCounterHolder {
            return OrderCounterHolder(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<OrderCounterHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderCounterHolder> = Creator()

        fun from(counter: OrderCounter): OrderCounterHolder {
            return OrderCounterHolder(counter.value, counter.date, counter.time)
        }

        fun empty(date: String, time: String): OrderCounterHolder {
            return OrderCounterHolder(0, date, time)
        }
    }
}
