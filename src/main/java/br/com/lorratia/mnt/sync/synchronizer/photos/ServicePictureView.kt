package br.com.lorratia.mnt.sync.synchronizer.photos

import br.com.lorratia.mnt.business.model.ServicePictureHolder

interface ServicePictureView {

    /**
     * serviceCode may be null. RequestPictureService forces it non-null and throws when it is
     * missing.
     */
    val serviceCode: String?
    val localServiceCode: String

    fun onPictureLoaded(picture: ServicePictureHolder)

    fun onPictureDeleted(path: String)

    fun onPicturesLoaded(pictures: List<ServicePictureHolder>)

    fun onOpenPicture(picture: ServicePictureHolder)

    fun showMessage(message: Int)

    fun onSyncStarted()

    fun onSyncFinished()
}
