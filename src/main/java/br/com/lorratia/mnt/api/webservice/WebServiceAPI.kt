/*
 * Declares the HTTP endpoints that Retrofit turns into calls against the base address set in
 * RetrofitInit. The service-request endpoints create, distribute, finish, give feedback on, update
 * and delete a request identified by its id in the path. These return Single<Response<...>>, so
 * nothing is sent until the caller subscribes, and the caller must check the status itself. The
 * two product lookups are suspend functions that return Response directly, and WsWebClient calls
 * them from coroutines.
 */
package br.com.lorratia.mnt.api.webservice

import br.com.lorratia.mnt.api.webservice.model.request.RequestCreateModel
import br.com.lorratia.mnt.api.webservice.model.request.RequestDistributeModel
import br.com.lorratia.mnt.api.webservice.model.request.RequestFeedbackModel
import br.com.lorratia.mnt.api.webservice.model.request.RequestFinishModel
import br.com.lorratia.mnt.api.webservice.model.request.RequestOrderIncludeModel
import br.com.lorratia.mnt.api.webservice.model.request.RequestUpdateModel
import br.com.lorratia.mnt.api.webservice.model.response.RequestIncludeResponse
import br.com.lorratia.mnt.api.webservice.model.response.RequestOrderIncludeResponse
import br.com.lorratia.mnt.api.webservice.model.response.WsVersionResponse
import br.com.lorratia.mnt.ui.service.order.inputs.ProductSb2Response
import br.com.lorratia.mnt.ui.service.order.inputs.ProductSbfResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface WebServiceAPI {

    /**
     * Relative paths like this one resolve under the base URL's trailing slash.
     */
    @GET("version")
    fun getWebServiceVersion(): Single<Response<WsVersionResponse>>

    @POST("service-request/")
    fun includeServiceRequest(
        @Body model: RequestCreateModel
    ): Single<Response<RequestIncludeResponse>>

    /**
     * requestId is substituted into the path. Response<Unit> carries no parsed body, so callers
     * only read the status.
     */
    @PUT("service-request/{requestId}/distribute/")
    fun distributeServiceRequest(
        @Path("requestId") requestId: String,
        @Body model: RequestDistributeModel,
    ): Single<Response<Unit>>

    @PUT("service-request/{requestId}/finish/")
    fun finishServiceRequest(
        @Path("requestId") requestId: String,
        @Body model: RequestFinishModel,
    ): Single<Response<Unit>>

    @PUT("service-request/{requestId}/feedback/")
    fun feedbackServiceRequest(
        @Path("requestId") requestId: String,
        @Body model: RequestFeedbackModel,
    ): Single<Response<Unit>>

    @PUT("service-request/{requestId}")
    fun updateServiceRequest(
        @Path("requestId") requestId: String,
        @Body model: RequestUpdateModel,
    ): Single<Response<Unit>>

    @DELETE("service-request/{requestId}")
    fun deleteServiceRequest(
        @Path("requestId") requestId: String,
    ): Single<Response<Unit>>


    /**
     * Posts to create directly under the base address, not under service-request/.
     */
    @POST("create")
    fun includeServiceRequestOrder(@Body model: RequestOrderIncludeModel): Single<Response<RequestOrderIncludeResponse>>

    /**
     * Being a suspend function, this call runs when awaited rather than on subscription.
     */
    @GET("product-sb2/{productId}")
    suspend fun getProductSb2(@Path("productId") productId: String): Response<ProductSb2Response>

    /**
     * The ids fill the path in order: product first, then warehouse.
     */
    @GET("product-sbf/{productId}/{warehouseId}")
    suspend fun getProductSbf(
        @Path("productId") productId: String,
        @Path("warehouseId") warehouseId: String
    ): Response<ProductSbfResponse>
}
