/*
 * Holds the in-progress fields of a service order and flattens them into an Android Parcel so it
 * can pass between components, with the nested Creator rebuilding it. writeToParcel writes the
 * fields in a fixed order. It puts an int flag of 1 or 0 before each nullable holder and a size
 * before each list. createFromParcel reads the fields back in exactly that order, so the two
 * methods must always change together. cloneFrom builds a second instance that shares most holders
 * with the source but gets fresh input maps and rebuilt checklist items.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class ServiceOrderInMemoryVO(
    var plan: String? = null,
    var code: String? = null,
    var type: String? = null,
    var equipmentHolder: EquipmentHolder? = null,
    var locationHolder: LocationHolder? = null,
    var service: ServiceHolder? = null,
    var counters: List<OrderCounterHolder?> = listOf(),
    var observation: String? = null,
    var initialDate: DateTimeHolder? = null,
    var finalDate: DateTimeHolder? = null,
    var maintenance: PairHolder? = null,
    var inputs: InputListHolder? = null,
    var checklist: MutableList<ChecklistHolder>? = null,
    var serviceRequest: String? = null,
    var costCenter: String? = null,
    var costCenterName: String? = null,
    var workCenter: String? = null,
    var estimatedStopInitialDate: DateTimeHolder? = null,
    var estimatedStopFinalDate: DateTimeHolder? = null,
    var realStopInitialDate: DateTimeHolder? = null,
    var realStopFinalDate: DateTimeHolder? = null,
    var location: Boolean = false
) : Parcelable {

    /**
     * Each nullable holder is written as a flag, 1 when present and 0 when null, followed by the
     * holder's own fields only when present. Strings rely on writeString's own null handling
     * instead of a flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(plan)
        parcel.writeString(code)
        parcel.writeString(type)
        equipmentHolder?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        locationHolder?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        service?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        // Counters are written as their count, then a 1 or 0 flag per entry followed by the entry
        // when present. For example, the list [a, null] becomes 2, 1, a's fields, 0.
        parcel.writeInt(counters.size)
        counters.forEach { counter ->
            counter?.let {
                parcel.writeInt(1)
                it.writeToParcel(parcel, flags)
            } ?: parcel.writeInt(0)
        }
        parcel.writeString(observation)
        initialDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        finalDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        maintenance?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        inputs?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        // The checklist gets a presence flag and then a size. An empty list writes 1, 0, which
        // reads back as an empty list rather than null.
        checklist?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            // Checklist items go through writeParcelable, unlike the other holders. It records the
            // item's class name, which readParcelable needs when reading.
            list.forEach { parcel.writeParcelable(it, flags) }
        } ?: parcel.writeInt(0)
        parcel.writeString(serviceRequest)
        parcel.writeString(costCenter)
        parcel.writeString(costCenterName)
        parcel.writeString(workCenter)
        estimatedStopInitialDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        estimatedStopFinalDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        realStopInitialDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        realStopFinalDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        // The boolean is stored as an int, 1 for true. The reader treats any non-zero value as
        // true.
        parcel.writeInt(if (location) 1 else 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<ServiceOrderInMemoryVO> {
        /**
         * Constructor arguments are evaluated left to right, so they mirror the write order one
         * for one. A flag read out of step shifts every later field. A count of 0 makes 1..0 an
         * empty range, giving an empty list, and null counter entries come back as null elements.
         */
        override fun createFromParcel(parcel: Parcel): ServiceOrderInMemoryVO {
            return ServiceOrderInMemoryVO(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else EquipmentHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else LocationHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else ServiceHolder.CREATOR.createFromParcel(parcel),
                (1..parcel.readInt()).map { if (parcel.readInt() == 0) null else OrderCounterHolder.CREATOR.createFromParcel(parcel) }
                    .toList() as List<OrderCounterHolder>,
                parcel.readString(),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else PairHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else InputListHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else (1..parcel.readInt()).map {
                    // This class's class loader is passed so ChecklistHolder can be resolved while
                    // unmarshalling.
                    parcel.readParcelable<ChecklistHolder>(ServiceOrderInMemoryVO::class.java.classLoader)
                }.toMutableList() as MutableList<ChecklistHolder>,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else DateTimeHolder.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
            )
        }

        /**
         * The framework calls this to allocate arrays of this type, with every slot starting as
         * null.
         */
        override fun newArray(size: Int): Array<ServiceOrderInMemoryVO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceOrderInMemoryVO> = Creator()

        /**
         * Builds a new order in which inputs gets new HashMaps, so adding or removing map entries
         * on the copy leaves the source's maps alone, though the map values are shared. Each
         * checklist item is rebuilt through ChecklistHolder(it). The other holders, the dates and
         * the counters list are shared by reference. The checklist must be non-null, because the
         * !! throws NullPointerException otherwise, while a null inputs stays null.
         */
        fun cloneFrom(memory: ServiceOrderInMemoryVO) = ServiceOrderInMemoryVO(
            memory.plan,
            memory.code,
            memory.type,
            memory.equipmentHolder,
            memory.locationHolder,
            memory.service,
            memory.counters,
            memory.observation,
            memory.initialDate,
            memory.finalDate,
            memory.maintenance,
            memory.inputs?.let { InputListHolder().apply { products = HashMap(it.products); labors = HashMap(it.labors); thirdParts = HashMap(it.thirdParts); specialities = HashMap(it.specialities); tools = HashMap(it.tools) } },
            memory.checklist!!.map { ChecklistHolder(it) }.toMutableList(),
            memory.serviceRequest,
            memory.costCenter,
            memory.costCenterName,
            memory.workCenter,
            memory.estimatedStopInitialDate,
            memory.estimatedStopFinalDate,
            memory.realStopInitialDate,
            memory.realStopFinalDate,
            memory.location
        )
    }
}
