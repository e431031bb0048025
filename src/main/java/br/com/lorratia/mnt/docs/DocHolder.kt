/*
 * Carries one document's fields between screens as a Parcelable and converts them to and from the
 * Realm model DocRealm. A parcel holds the eleven fields in a fixed order that createFromParcel
 * reads back. The companion copies each stored field across, while isOwner stays outside storage.
 */
package br.com.lorratia.mnt.docs

import android.os.Parcel
import android.os.Parcelable

data class DocHolder(
    var fileName: String = "",
    var extension: String = "",
    var baseType: String = "",
    var baseCode: String? = null,
    var baseCodeLocal: String? = null,
    var keyProtheus: String = "",
    var urlProtheus: String? = null,
    var isOffline: Boolean = false,
    var isDeleted: Boolean = false,
    var isOwner: Boolean = true,
    var pathLocal: String = ""

) : Parcelable {
    override fun describeContents(): Int = 0
    /**
     * The write order must match the read order in createFromParcel exactly, because moving one
     * line shifts every later field. Booleans are written as 1 or 0 since they are read back with
     * readInt() != 0.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(fileName)
        parcel.writeString(extension)
        parcel.writeString(baseType)
        parcel.writeString(baseCode)
        parcel.writeString(baseCodeLocal)
        parcel.writeString(keyProtheus)
        parcel.writeString(urlProtheus)
        parcel.writeInt(if (isOffline) 1 else 0)
        parcel.writeInt(if (isDeleted) 1 else 0)
        parcel.writeInt(if (isOwner) 1 else 0)
        parcel.writeString(pathLocal)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DocHolder> = object : Parcelable.Creator<DocHolder> {
            override fun createFromParcel(parcel: Parcel): DocHolder {
                // The non-null String fields are read with !!, which holds because writeToParcel
                // always wrote a non-null value for them. The three nullable fields may come back
                // null.
                return DocHolder(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<DocHolder?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Copies every field except isOwner, which DocRealm has no field for.
         */
        fun toRealm(doc: DocHolder): DocRealm {
            val docRealm = DocRealm()
            with(docRealm) {
                baseType = doc.baseType
                pathLocal = doc.pathLocal
                urlProtheus = doc.urlProtheus
                fileName = doc.fileName
                baseCode = doc.baseCode
                baseCodeLocal = doc.baseCodeLocal
                isDeleted = doc.isDeleted
                isOffline = doc.isOffline
                keyProtheus = doc.keyProtheus.toString()
                extension = doc.extension
            }
            return docRealm
        }

        /**
         * isOwner is not passed, so each holder built here gets the default true. pathLocal is
         * named because it comes after that skipped parameter.
         */
        private fun fromRealm(doc: DocRealm): DocHolder {
            with(doc) {
                return DocHolder(
                    fileName,
                    extension,
                    baseType,
                    baseCode,
                    baseCodeLocal,
                    keyProtheus,
                    urlProtheus,
                    isOffline,
                    isDeleted,
                    pathLocal = pathLocal
                )
            }
        }


        fun fromRealm(docs: Collection<DocRealm>): List<DocHolder> {
            // Capacity is preset to docs.size, and the result keeps the collection's iteration
            // order.
            val list = ArrayList<DocHolder>(docs.size)
            for (d in docs) {
                list.add(fromRealm(d))
            }
            return list
        }
    }


}
