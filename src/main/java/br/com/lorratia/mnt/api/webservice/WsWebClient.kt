/*
 * Fetches product stock lines from the web service and turns each HTTP result into either a
 * non-empty list or a thrown Exception. Each public suspend method calls the matching
 * WebServiceAPI endpoint and passes the Response to a checker. The two checkers apply identical
 * rules for success, empty results and errors. Every failure, including a product with no balance,
 * reaches the caller as an Exception whose message is meant for display.
 */
package br.com.lorratia.mnt.api.webservice

import br.com.lorratia.mnt.ui.service.order.inputs.ProductSb2
import br.com.lorratia.mnt.ui.service.order.inputs.ProductSb2Response
import br.com.lorratia.mnt.ui.service.order.inputs.ProductSbf
import br.com.lorratia.mnt.ui.service.order.inputs.ProductSbfResponse
import org.json.JSONObject
import retrofit2.Response

class WsWebClient {

    /**
     * Created along with the client, so constructing WsWebClient fails if no web service address
     * is stored.
     */
    private val serviceWs: WebServiceAPI = RetrofitInit().service()

    suspend fun getProductsSb2(
        productCode: String
    ): List<ProductSb2> {
        return checkResponseSb2(serviceWs.getProductSb2(productCode))
    }

    suspend fun getProductsSbf(
        productId: String,
        warehouseId: String
    ): List<ProductSbf> {
        return checkResponseSbf(serviceWs.getProductSbf(productId, warehouseId))
    }

    private fun checkResponseSb2(response: Response<ProductSb2Response>): List<ProductSb2> {
        if (response.isSuccessful) {
            // A 2xx response with no body counts as a failure rather than an empty list.
            val body = response.body() ?: throw Exception("body = null")
            val items = body.items
            // An empty items list means the product has no balance, and it is raised as an error.
            if (items.isEmpty()) {
                throw Exception("O produto não possui saldo!")
            }
            return items
        } else {
            var errorMessage = ""
            // Prefer the server's "errorMessage"; fall back to HTTP code and message
            try {
                // Reads a JSON error body such as {"errorMessage":"x"}. A null body or invalid
                // JSON throws into the empty catch, and an absent key yields "", so the message
                // stays empty either way.
                errorMessage = JSONObject(response.errorBody()!!.string()).optString("errorMessage", "")
            } catch (ex: Exception) {
            }
            if (errorMessage.isEmpty()) {
                // This default survives only if building the code/message text throws. For
                // example, a 404 without JSON gives "Code: 404 Message: " followed by the reason
                // phrase.
                errorMessage = "Erro desconhecido!"
                try {
                    errorMessage = "Code: ${response.code()} Message: ${response.message()}"
                } catch (ex: Exception) {
                }
            }
            throw Exception(errorMessage)
        }
    }

    /**
     * Applies the same rules as checkResponseSb2 to the warehouse-scoped product lookup.
     */
    private fun checkResponseSbf(response: Response<ProductSbfResponse>): List<ProductSbf> {
        if (response.isSuccessful) {
            val body = response.body() ?: throw Exception("body = null")
            val items = body.items
            if (items.isEmpty()) {
                throw Exception("O produto não possui saldo!")
            }
            return items
        } else {
            var errorMessage = ""
            // Prefer the server's "errorMessage"; fall back to HTTP code and message
            try {
                errorMessage = JSONObject(response.errorBody()!!.string()).optString("errorMessage", "")
            } catch (ex: Exception) {
            }
            if (errorMessage.isEmpty()) {
                errorMessage = "Erro desconhecido!"
                try {
                    errorMessage = "Code: ${response.code()} Message: ${response.message()}"
                } catch (ex: Exception) {
                }
            }
            throw Exception(errorMessage)
        }
    }

}
