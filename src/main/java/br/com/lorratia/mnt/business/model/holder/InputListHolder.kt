/*
 * Groups five string-keyed maps of input holders and moves them through an Android Parcel.
 * writeToParcel emits each map as its size followed by key and value pairs, in the order products,
 * labors, thirdParts, specialities, tools. The CREATOR companion reads them back in that same
 * order into new HashMaps, so any change to one side must be matched on the other.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable

data class InputListHolder(
        var products: HashMap<String, ProductHolder> = hashMapOf(),
        var labors: HashMap<String, LaborHolder> = hashMapOf(),
        var thirdParts: HashMap<String, ThirdPartHolder> = hashMapOf(),
        var specialities: HashMap<String, SpecialityHolder> = hashMapOf(),
        var tools: HashMap<String, ToolHolder> = hashMapOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For two products this writes 2, then a key and its product data, then the second key and
        // its product data; HashMap iteration order is arbitrary but harmless because each value
        // travels with its key.
        parcel.writeInt(products.size)
        products.forEach { entry ->
            parcel.writeString(entry.key)
            entry.value.writeToParcel(parcel, flags)
        }
        parcel.writeInt(labors.size)
        labors.forEach { entry ->
            parcel.writeString(entry.key)
            entry.value.writeToParcel(parcel, flags)
        }
        parcel.writeInt(thirdParts.size)
        thirdParts.forEach { entry ->
            parcel.writeString(entry.key)
            entry.value.writeToParcel(parcel, flags)
        }
        parcel.writeInt(specialities.size)
        specialities.forEach { entry ->
            parcel.writeString(entry.key)
            entry.value.writeToParcel(parcel, flags)
        }
        parcel.writeInt(tools.size)
        tools.forEach { entry ->
            parcel.writeString(entry.key)
            entry.value.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<InputListHolder> {
        override fun createFromParcel(parcel: Parcel): InputListHolder {
            return InputListHolder(
                    (0 until parcel.readInt()).map {
                        parcel.readString()!! to ProductHolder.CREATOR.createFromParcel(parcel)
                    }.toMap(hashMapOf()),
                    (0 until parcel.readInt()).map {
                        parcel.readString()!! to LaborHolder.CREATOR.createFromParcel(parcel)
                    }.toMap(hashMapOf()),
                    (0 until parcel.readInt()).map {
                        parcel.readString()!! to ThirdPartHolder.CREATOR.createFromParcel(parcel)
                    }.toMap(hashMapOf()),
                    (0 until parcel.readInt()).map {
                        parcel.readString()!! to SpecialityHolder.CREATOR.createFromParcel(parcel)
                    }.toMap(hashMapOf()),
                    (0 until parcel.readInt()).map {
                        parcel.readString()!! to ToolHolder.CREATOR.createFromParcel(parcel)
                    }.toMap(hashMapOf())
            )
        }

        override fun newArray(size: Int): Array<InputListHolder?> {
            return arrayOfNulls(size)
        }
    }
}
