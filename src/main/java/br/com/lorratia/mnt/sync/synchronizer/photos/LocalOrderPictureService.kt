/*
 * Makes the order picture service refuse remote work: the upload, deletion and list requests each
 * throw MntBusinessException with "Order is local". Endpoint building and response parsing are
 * inherited unchanged from OrderPictureService.
 */
package br.com.lorratia.mnt.sync.synchronizer.photos

import br.com.lorratia.mnt.business.model.PictureTypeDef
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.services.android.AppPreferences
import java.io.File

class LocalOrderPictureService(preferences: AppPreferences, view: ServicePictureView) :
        OrderPictureService(preferences, view) {

    /**
     * The message id is dropped, so errors never reach the view from here.
     */
    override fun onError(message: Int) { }

    override fun requestUpload(pictureFile: File, @PictureTypeDef type: Int) : ServicePictureHolder
            = throw MntBusinessException("Order is local")

    override fun requestDeletion(pictureId: String): Unit = throw MntBusinessException("Order is local")

    override fun requestPicturesList(): Unit = throw MntBusinessException("Order is local")
}
