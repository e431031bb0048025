/*
 * Wraps a picture file and its @PictureTypeDef type as a Parcelable so it can move between Android
 * components; fields are written as int then File, and createFromParcel reads them back in that
 * order.
 */
package br.com.lorratia.mnt.ui.service.request.view

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.business.model.PictureTypeDef
import java.io.File

data class ServicePictureModel(@PictureTypeDef val type: Int, val file: File) : Parcelable {
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(type)
    parcel.writeSerializable(file)
  }

  class Creator : Parcelable.Creator<ServicePictureModel> {
    override fun createFromParcel(parcel: Parcel): ServicePictureModel {
      return ServicePictureModel(parcel.readInt(), parcel.readSerializable() as File)
    }

    override fun newArray(size: Int): Array<ServicePictureModel?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ServicePictureModel> = Creator()
  }
}
