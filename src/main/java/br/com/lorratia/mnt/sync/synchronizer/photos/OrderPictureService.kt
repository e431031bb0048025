package br.com.lorratia.mnt.sync.synchronizer.photos

import br.com.lorratia.mnt.business.model.ServicePicture
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.services.android.AppPreferences
import io.realm.RealmQuery
import org.json.JSONException
import org.json.JSONObject

/**
 * This api version of the service returns two properties IN UPPERCASE compared to the older api.
 * So here we override the JSON processing so that we can read the different API versions properly.
 */
open class OrderPictureService(appPreferences: AppPreferences, view: ServicePictureView) :
        BasePictureService(appPreferences,  view) {

    /**
     * Local pictures belong to this order when their serviceId equals view.serviceCode.
     */
    override fun queryById(query: RealmQuery<ServicePicture>):
            RealmQuery<ServicePicture> = query.equalTo("serviceId", view.serviceCode)

    override fun buildAllPicturesEndpoint() = webserviceAddress + "/pictures/" + view.serviceCode

    override fun buildUploadPictureEndpoint(type: Int) =
            "$webserviceAddress/upload/${ServicePictureHolder.typeToString(type)}/${view.serviceCode}"

    /**
     * Accepts two response shapes. The first has the picture under "data" with lowercase keys
     * "path" and "id".
     */
    override fun extractPictureInfo(response: String): ServicePictureHolder {
        var newApiJsonObject: JSONObject;
        var propertyPath: String = "path"
        var propertyId: String = "id"

        // If "data" is missing or not an object, the top-level object is read with the uppercase
        // keys "PATH" and "ID". A response that is not JSON at all still throws here.
        try {
            newApiJsonObject = JSONObject(response).getJSONObject("data")
        } catch (e: JSONException) {
            newApiJsonObject = JSONObject(response)

            // new api returns pictures properties as uppercase.
            propertyPath = "path".toUpperCase()
            propertyId = "id".toUpperCase()
        }

        val holder = ServicePictureHolder(localServiceId = view.localServiceCode)
        holder.serviceId = view.serviceCode
        // The stored url is webserviceAddress followed by the returned path, joined without adding
        // a separator.
        holder.url = webserviceAddress + newApiJsonObject.getString(propertyPath)
        holder.id = newApiJsonObject.getString(propertyId)

        return holder
    }

    override fun isSubjectPictureEntityLocal() = false
}
