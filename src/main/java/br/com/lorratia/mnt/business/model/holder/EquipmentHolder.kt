/*
 * Carries one equipment record with its counters between Android components by writing it into a
 * Parcel and rebuilding it from one. fromEquipment turns a sync-layer Equipment into this holder,
 * copying each Counter into a CounterHolder. writeToParcel and Creator.createFromParcel must
 * handle fields in the same order, and each nullable value is preceded by a presence flag.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.sync.model.Counter
import br.com.lorratia.mnt.sync.model.Equipment

data class EquipmentHolder(
        var code: String,
        var name: String,
        var counters: List<CounterHolder>,
        var costCenter: String? = null,
        var costCenterName: String? = null,
        var localization: String? = null,
        var familyCode: String? = null,
        var hasImage: Boolean,
        var location: Boolean? = null,
        var finishOrderCounters: Int? = null
) : Parcelable {
    /**
     * Builds an empty placeholder with blank code and name, no counters, empty strings rather than
     * null for the four text fields, no image, and null location and finishOrderCounters;
     * hasNoData returns true for it.
     */
    constructor() : this("", "", listOf(), "", "", "", "", false, null)

    /**
     * Only code, name and counters are checked, so a holder with a cost center or an image but
     * blank code and name and no counters still counts as empty; whitespace-only strings count as
     * blank.
     */
    fun hasNoData(): Boolean = code.isBlank() && name.isBlank() && counters.isEmpty()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        // The count goes first so the reader knows how many counter records follow.
        parcel.writeInt(counters.size)
        counters.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(costCenter)
        parcel.writeString(costCenterName)
        parcel.writeString(localization)
        parcel.writeString(familyCode)
        parcel.writeInt(if (hasImage) 1 else 0)
        // Nullable values take a presence flag, then the value: null writes 0, true writes 1 then
        // 1, and false writes 1 then 0.
        if (location == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (location!!) 1 else 0)
        }
        // Same scheme as location, so 5 is written as 1 then 5 and null as a single 0.
        if (finishOrderCounters == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(finishOrderCounters!!)
        }
    }

    override fun describeContents() = 0

    class Creator : Parcelable.Creator<EquipmentHolder> {
        override fun createFromParcel(parcel: Parcel): EquipmentHolder {
            // Reads must mirror writeToParcel exactly; code and name are asserted non-null, so a
            // null string in either place throws.
            return EquipmentHolder(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (0 until parcel.readInt()).map { CounterHolder.CREATOR.createFromParcel(parcel) }.toList(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<EquipmentHolder?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EquipmentHolder> = Creator()

        /**
         * location is not passed, so it stays null; the later arguments are named because
         * fromPlainCounters places location between familyCode and hasImage.
         */
        fun fromEquipment(equipment: Equipment): EquipmentHolder = equipment.run {
            fromPlainCounters(
                    code,
                    name,
                    counters,
                    costCenter,
                    costCenterName,
                    localization,
                    familyCode,
                    hasImage = hasImage,
                    finishOrderCounters = finishOrderCounters
            )
        }

        /**
         * Each Counter is copied into a CounterHolder by value, date, name and limit, and the list
         * keeps its order.
         */
        private fun fromPlainCounters(
                code: String,
                name: String,
                counters: List<Counter>,
                costCenter: String? = null,
                costCenterName: String? = null,
                localization: String? = null,
                familyCode: String? = null,
                location: Boolean? = null,
                hasImage: Boolean,
                finishOrderCounters: Int? = null
        ): EquipmentHolder {
            return EquipmentHolder(
                    code,
                    name,
                    counters.map { CounterHolder(it.value, it.date, it.name, it.limit) },
                    costCenter,
                    costCenterName,
                    localization,
                    familyCode,
                    hasImage,
                    location,
                    finishOrderCounters
            )
        }
    }
}
