/*
 * Handles pictures that belong to a service request. It supplies the upload, list and deletion
 * addresses and requests, and turns an upload response into a ServicePictureHolder through Gson.
 * The subject counts as local unless the repository finds request data that carries a server
 * service request.
 */
package br.com.lorratia.mnt.sync.synchronizer.photos

import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.services.android.AppPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.Request
import okhttp3.RequestBody
import timber.log.Timber

class RequestPictureService(private val gson: Gson,
                            private val requestsRepository: ServiceRequestsRepository,
                            appPreferences: AppPreferences,
                            view: ServicePictureView) :
        BasePictureService(appPreferences, view) {

    /**
     * Gson fills these fields from the uppercase keys DATE, FILENAME, ID and PATH. A response
     * without one of them leaves that field null despite its non-null type.
     */
    private data class PictureUploadResponse(
            @SerializedName("DATE") val date: String,
            @SerializedName("FILENAME") val fileName: String,
            @SerializedName("ID") val id: String,
            @SerializedName("PATH") val path: String
    )

    override fun extractPictureInfo(response: String) : ServicePictureHolder {
        val pictureInfo = gson.fromJson(response, PictureUploadResponse::class.java)
        val holder = ServicePictureHolder(localServiceId = view.localServiceCode)

        /**
         * The `!!` throws a NullPointerException when the view has no server service code yet.
         */
        holder.serviceId = view.serviceCode!!
        holder.id = pictureInfo.id
        /**
         * The URL is built from the file name, not from PATH. For example, the file name "a.jpg"
         * gives webserviceAddress + "/picture/a.jpg".
         */
        holder.url = webserviceAddress + "/picture/" + pictureInfo.fileName

        return holder
    }

    /**
     * Sends a DELETE with an empty body to a path that holds both the service code and the picture
     * id.
     */
    override fun newDeletionRequest(pictureId: String): Request {
        return buildBaseRequest().delete(RequestBody.create(null, ""))
        .url("$webserviceAddress/ac9/request/${view.serviceCode}/$pictureId").build();
    }

    /**
     * Uses POST instead of DELETE, and the path names only the picture id and no service code.
     */
    override fun oldDeletionRequest(pictureId: String): Request {
        return buildBaseRequest().post(RequestBody.create(null, ""))
                .url("$webserviceAddress/service-request/$pictureId/image/").build()
    }

    /**
     * For service code "42", the address is ".../service-request/42/" followed by the name that
     * typeToString gives for the type and a trailing slash.
     */
    override fun buildUploadPictureEndpoint(type: Int) =
            "$webserviceAddress/service-request/${view.serviceCode!!}/${ServicePictureHolder.typeToString(type)}/"

    override fun buildAllPicturesEndpoint() = "$webserviceAddress/service-request/${view.serviceCode!!}/list/"

    /**
     * This class overrides BasePictureService#isSubjectPictureEntityLocal.
     * The request counts as local while it has no service request from the server,
     * or when its data can't be found.
     */
    override fun isSubjectPictureEntityLocal(): Boolean {
        try {
            val requestData = requestsRepository.findRequestDataByLocalId(view.localServiceCode)
            return requestData.request.serviceRequest == null
        } catch (e: EntityNotFoundException) {
            // A missing record is logged at debug level and counted as local instead of failing.
            Timber.d(e)
            return true
        }
    }
}
