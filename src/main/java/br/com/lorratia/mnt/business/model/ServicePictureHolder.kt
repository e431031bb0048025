/*
 * Carries one service picture between Android components and the ServicePicture storage model.
 * writeToParcel and CREATOR serialize the same nine fields in the same order. fromRealm and
 * toRealm copy those fields one by one to and from ServicePicture. The companion also converts the
 * integer type to and from text.
 */
package br.com.lorratia.mnt.business.model

import android.os.Parcel
import android.os.Parcelable

data class ServicePictureHolder(
        @PictureTypeDef
        var type: Int = 0,
        var fsPath: String? = null,
        var url: String? = null,
        var id: String? = null,
        var serviceId: String? = null,
        var localServiceId: String,
        var isOffline: Boolean = false,
        var isDeleted: Boolean = false,
        var isOwner: Boolean = true
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel exactly. Booleans are written
     * as 1 or 0 ints because they are read back with != 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(fsPath)
        dest.writeString(url)
        dest.writeString(id)
        dest.writeString(serviceId)
        dest.writeString(localServiceId)
        dest.writeInt(if (isOffline) 1 else 0)
        dest.writeInt(if (isDeleted) 1 else 0)
        dest.writeInt(if (isOwner) 1 else 0)
    }

    companion object {
        /**
         * Matching ignores case. Any other text, including an empty one, yields 3, so "Photo"
         * becomes 3, which typeToString then turns into "signature".
         */
        @PictureTypeDef
        fun stringToType(type: String): Int {
            return when {
                type.equals("problem", true) -> 1
                type.equals("solution", true) -> 2
                else -> 3
            }
        }

        /**
         * Every value other than 1 or 2 yields "signature", including 0 and 3.
         */
        fun typeToString(@PictureTypeDef type: Int): String {
            return when (type) {
                1 -> "problem"
                2 -> "solution"
                else -> "signature"
            }
        }

        /**
         * Builds an offline placeholder with url and id set to non-null values. type stays 0,
         * which typeToString renders as "signature".
         */
        fun empty(localServiceId: String): ServicePictureHolder {
            return ServicePictureHolder(localServiceId = localServiceId).apply {
                url = ""
                id = ""
                isOffline = true
            }
        }

        /**
         * Throws if the stored picture has no localServiceId, since the holder requires one. The
         * three flags are set afterwards because the positional arguments stop at localServiceId.
         */
        private fun fromRealm(picture: ServicePicture): ServicePictureHolder {
            return ServicePictureHolder(
                    picture.type,
                    picture.fsPath,
                    picture.url,
                    picture.id,
                    picture.serviceId,
                    picture.localServiceId!!
            ).apply {
                isDeleted = picture.isDeleted
                isOffline = picture.isOffline
                isOwner = picture.isOwner
            }
        }

        fun fromRealm(pictures: Collection<ServicePicture>): List<ServicePictureHolder> {
            return pictures.map { fromRealm(it) }
        }

        /**
         * Reverses fromRealm by copying every field into a new ServicePicture.
         */
        fun toRealm(holder: ServicePictureHolder): ServicePicture {
            return ServicePicture().apply {
                id = holder.id
                fsPath = holder.fsPath
                serviceId = holder.serviceId
                localServiceId = holder.localServiceId
                type = holder.type
                url = holder.url
                isDeleted = holder.isDeleted
                isOffline = holder.isOffline
                isOwner = holder.isOwner
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ServicePictureHolder> {
            override fun createFromParcel(source: Parcel): ServicePictureHolder {
                // Reads in the same order as writeToParcel. A null localServiceId in the parcel
                // throws here.
                return ServicePictureHolder(source.readInt(), source.readString(),
                        source.readString(), source.readString(), source.readString(),
                        source.readString()!!, source.readInt() != 0, source.readInt() != 0,
                        source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<ServicePictureHolder?> {
                return arrayOfNulls(size)
            }
        }
    }
}
