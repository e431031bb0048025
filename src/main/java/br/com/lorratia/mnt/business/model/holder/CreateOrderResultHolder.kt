/*
 * Bundles optional equipment and location, a required service, a list of counter entries, an
 * optional observation, a sequence, a stop start date and a location flag so they can be passed
 * between Android components. writeToParcel and CREATOR.createFromParcel must mirror each other
 * exactly. Each nullable nested holder is preceded by an int flag, 0 for null and 1 for present.
 * The list is preceded by its size, and each of its entries carries its own flag.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair

data class CreateOrderResultHolder(
    val equipment: EquipmentHolder?,
    val location: LocationHolder?,
    val service: ServiceHolder,
    val counters: List<OrderCounterHolder?>,
    val observation: String? = null,
    val sequence: MaintenanceSequencePair? = null,
    val realStopInitialDate: DateTimeHolder? = null,
    val isLocation: Boolean?
): Parcelable {
    companion object CREATOR: Parcelable.Creator<CreateOrderResultHolder> {
        override fun createFromParcel(parcel: Parcel): CreateOrderResultHolder {
            // For each optional field a flag is read first, and a 0 means null and nothing more is
            // read for that field.
            val equipment = if (parcel.readInt() == 0) null
                else EquipmentHolder.CREATOR.createFromParcel(parcel)
            val location = if (parcel.readInt() == 0) null
                else LocationHolder.CREATOR.createFromParcel(parcel)
            // Service is never null, so it has no flag and is read directly.
            val service = ServiceHolder.CREATOR.createFromParcel(parcel)
            val countersSize: Int = parcel.readInt()
            // Reads exactly countersSize entries, each behind its own presence flag. A size of 0
            // gives an empty list, and size 2 with flags 1 then 0 gives a list of one counter
            // followed by null.
            val counters: MutableList<OrderCounterHolder?> = arrayListOf(*Array(countersSize){
                if (parcel.readInt() == 0) null
                else OrderCounterHolder.CREATOR.createFromParcel(parcel)
            })
            // writeString stores null with its own marker, so observation needs no separate flag.
            val observation = parcel.readString()
            val sequence = if (parcel.readInt() == 0) null
                else MaintenanceSequencePair.CREATOR.createFromParcel(parcel)
            val realStopInitialDate = if (parcel.readInt() == 0) null
                else DateTimeHolder.CREATOR.createFromParcel(parcel)
            // Uses two ints, the presence flag and then the value. Any non-zero second int reads
            // as true.
            val isLocation = if (parcel.readInt() == 0) null
                else parcel.readInt() != 0
            return CreateOrderResultHolder(
                equipment,
                location,
                service,
                counters,
                observation,
                sequence,
                realStopInitialDate,
                isLocation
            )
        }

        override fun newArray(size: Int): Array<CreateOrderResultHolder?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (equipment == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            equipment.writeToParcel(parcel, flags)
        }
        if (location == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            location.writeToParcel(parcel, flags)
        }
        service.writeToParcel(parcel, flags)
        // The count goes first so the reader knows how many flag-and-item pairs follow.
        parcel.writeInt(counters.size)
        counters.forEach {
            if (it == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(observation)
        if (sequence == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            sequence.writeToParcel(parcel, flags)
        }
        if (realStopInitialDate == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            realStopInitialDate.writeToParcel(parcel, flags)
        }
        // Encodes null as (0), true as (1, 1) and false as (1, 0).
        if (isLocation == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if(isLocation) 1 else 0)
        }
    }
}
