/*
 * Carries one product line of a task as a Parcelable value, so it can be passed between Android
 * components. writeToParcel writes every field in a fixed order, and the Parcel constructor reads
 * them back in that same order. A nullable date is preceded by a 0/1 presence flag, and the
 * occurrence list is preceded by its count. The companion CREATOR lets the platform rebuild
 * instances and arrays from a Parcel.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

/**
 * The first eight properties implement InputHolder; every other property has a default, so callers
 * pass only what they know.
 */
data class ProductHolder(
    override val item: PairHolder,
    override val task: PairHolder,
    override val guid: String?,
    override val operation: String,
    override val sequence: String?,
    override val keyTask: String?,
    override val keyCode: String?,
    override val taskSequence: String?,
    val amount: Double = 0.0,
    val date: DateTimeHolder? = null,
    val destiny: String? = null,
    val warehouse: String? = null,
    val isDone: Boolean = false,
    val unity: String? = null,
    val note: String? = null,
    val tracking: String? = null,
    val addressing: Boolean = false,
    val lot: String? = null,
    val sublot: String? = null,
    val location: String? = null,
    val serialNumber: String? = null,
    val warehouseRequest: String? = null,
    val warehouseItem: String? = null,
    val quotation: Double = 0.0,
    val occurrences: List<OccurrenceHolder> = emptyList(),
    val saNum: String? = null,
    val saItem: String? = null,
    val scNum: String? = null,
    val scItem: String? = null
): InputHolder, Parcelable {

    /**
     * The reads must match writeToParcel position for position, or every later field shifts. The
     * !! on operation throws if a null string was stored there.
     */
    constructor(parcel: Parcel) : this(
        item = PairHolder.CREATOR.createFromParcel(parcel),
        task = PairHolder.CREATOR.createFromParcel(parcel),
        guid = parcel.readString(),
        operation = parcel.readString()!!,
        sequence = parcel.readString(),
        keyTask = parcel.readString(),
        keyCode = parcel.readString(),
        taskSequence = parcel.readString(),
        amount = parcel.readDouble(),
        date = if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
        destiny = parcel.readString(),
        warehouse = parcel.readString(),
        isDone = parcel.readInt() != 0,
        unity = parcel.readString(),
        note = parcel.readString(),
        tracking = parcel.readString(),
        addressing = parcel.readInt() != 0,
        lot = parcel.readString(),
        sublot = parcel.readString(),
        location = parcel.readString(),
        serialNumber = parcel.readString(),
        warehouseRequest = parcel.readString(),
        warehouseItem = parcel.readString(),
        quotation = parcel.readDouble(),
        // count followed by each occurrence
        occurrences = List(parcel.readInt()) { OccurrenceHolder.CREATOR.createFromParcel(parcel) },
        saNum = parcel.readString(),
        saItem = parcel.readString(),
        scNum = parcel.readString(),
        scItem = parcel.readString()
    )

    /**
     * Any new field must be written here and read in the constructor at the same position.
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
        // A flag of 0 means no date follows, and the reader then skips
        // DateTimeHolder.createFromParcel entirely.
        if (date == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            date.writeToParcel(parcel, flags)
        }
        parcel.writeString(destiny)
        parcel.writeString(warehouse)
        // The Boolean is stored as 1 or 0, and the constructor reads any nonzero value as true.
        parcel.writeInt(if (isDone) 1 else 0)
        parcel.writeString(unity)
        parcel.writeString(note)
        parcel.writeString(tracking)
        parcel.writeInt(if (addressing) 1 else 0)
        parcel.writeString(lot)
        parcel.writeString(sublot)
        parcel.writeString(location)
        parcel.writeString(serialNumber)
        parcel.writeString(warehouseRequest)
        parcel.writeString(warehouseItem)
        parcel.writeDouble(quotation)
        // The count comes first so the reader knows how many entries to read; for two occurrences,
        // this writes 2 and then each entry.
        parcel.writeInt(occurrences.size)
        for (occurrence in occurrences) {
            occurrence.writeToParcel(parcel, flags)
        }
        parcel.writeString(saNum)
        parcel.writeString(saItem)
        parcel.writeString(scNum)
        parcel.writeString(scItem)
    }

    /**
     * Returning 0 declares no special objects, such as file descriptors, in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<ProductHolder> {
        override fun createFromParcel(parcel: Parcel): ProductHolder {
            return ProductHolder(parcel)
        }

        override fun newArray(size: Int): Array<ProductHolder?> {
            return arrayOfNulls(size)
        }
    }
}
