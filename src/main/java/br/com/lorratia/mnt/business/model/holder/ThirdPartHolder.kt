/*
 * Holds one third-party part entry tied to an item and a task, and lets it travel between Android
 * components as a Parcelable. The Parcel constructor reads values in exactly the order
 * writeToParcel writes them, so any field added, removed or reordered must change in both places
 * at once. Nullable dates are preceded by an int presence flag, while strings, doubles and the
 * done flag are written directly. CREATOR rebuilds instances through that constructor.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class ThirdPartHolder(
    override val item: PairHolder,
    override val task: PairHolder,
    override val guid: String?,
    override val operation: String,
    override val sequence: String?,
    override val keyTask: String?,
    override val keyCode: String?,
    override val taskSequence: String?,
    val amount: Double = 0.0,
    val startDate: DateTimeHolder? = null,
    val endDate: DateTimeHolder? = null,
    val isDone: Boolean = false,
    val note: String? = null,
    val warehouseRequest: String? = null,
    val warehouseItem: String? = null,
    val quotation: Double = 0.0,
    val saNum: String? = null,
    val saItem: String? = null,
    val scNum: String? = null,
    val scItem: String? = null,
    val store: String? = null
): InputHolder, Parcelable {
    /**
     * Reads in write order: two PairHolders, six strings, amount, two flagged dates, done flag,
     * then the remaining fields; operation is asserted non-null, so a parcel holding null there
     * throws.
     */
    constructor(parcel: Parcel) : this(
        PairHolder.CREATOR.createFromParcel(parcel),
        PairHolder.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        if(parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
        if(parcel.readInt() != 0) DateTimeHolder.CREATOR.createFromParcel(parcel) else null,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Item and task go first so the reader can rebuild them with PairHolder.CREATOR before any
     * string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        item.writeToParcel(parcel, flags)
        task.writeToParcel(parcel, flags)

        parcel.writeString(guid)
        parcel.writeString(operation)
        parcel.writeString(sequence)
        parcel.writeString(keyTask)
        parcel.writeString(keyCode)
        parcel.writeString(taskSequence)
        parcel.writeDouble(amount)

        // A null startDate writes only 0 and no date data; the reader sees 0 and returns null
        // without consuming more bytes.
        if(startDate == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            startDate.writeToParcel(parcel, flags)
        }

        if(endDate == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            endDate.writeToParcel(parcel, flags)
        }


        // Written as 1 or 0; the reader treats any non-zero value as true.
        parcel.writeInt(if(isDone) 1 else 0)

        parcel.writeString(note)
        parcel.writeString(warehouseRequest)
        parcel.writeString(warehouseItem)
        parcel.writeDouble(quotation)
        parcel.writeString(saNum)
        parcel.writeString(saItem)
        parcel.writeString(scNum)
        parcel.writeString(scItem)
        parcel.writeString(store)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThirdPartHolder> {
        override fun createFromParcel(parcel: Parcel): ThirdPartHolder {
            return ThirdPartHolder(parcel)
        }

        /**
         * Slots start as null and are filled by the framework.
         */
        override fun newArray(size: Int): Array<ThirdPartHolder?> {
            return arrayOfNulls(size)
        }
    }
}
