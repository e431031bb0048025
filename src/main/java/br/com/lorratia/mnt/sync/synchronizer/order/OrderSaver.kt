/*
 * Posts an in-memory service order as JSON through Sender and, when the server replies, reconciles
 * local data with that reply before handing it on. The reply's data object drives updateAnswers,
 * which in one Realm transaction deletes answers the server rejected, moves local answers to the
 * server's order code and plan, and links the service orders or requests they generated. For
 * method "create" it also moves pictures, request orders and documents from the local code to the
 * new one and uploads them. withMemory and withMethod must both be called first, since json,
 * buildRequestUrl and resolve read memory with !! and the lateinit method.
 */
package br.com.lorratia.mnt.sync.synchronizer.order

import android.content.Context
import android.util.Pair
import br.com.lorratia.mnt.business.interactor.OrderInteractor
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.ServiceOrderInMemoryJSONEncoder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.repositories.request.order.specifications.RequestOrderByCode
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.model.Answer
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.synchronizer.photos.OrderPictureService
import br.com.lorratia.mnt.sync.synchronizer.photos.ServicePictureView
import br.com.lorratia.mnt.sync.synchronizer.sender.base.Sender
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.HashMap

class OrderSaver(context: Context) : Sender<String>(context) {
    lateinit private var method: String
    private var memory: ServiceOrderInMemoryVO? = null

    /**
     * Throws if withMemory was not called; a null encoding is sent as an empty object.
     */
    override fun json(): String {
        return ServiceOrderInMemoryJSONEncoder.encode(memory!!) ?: "{}"
    }

    /**
     * For method "create" and address base, the URL is base/create.
     */
    override fun buildRequestUrl(wsAddress: String): String {
        return "$wsAddress/" + method
    }

    override fun convertResponse(response: String): String {
        return response
    }

    override fun resolve(resolve: (String) -> Unit): Sender<String> {
        // The caller's callback always runs afterwards with the raw response; a JSONException is
        // only logged, so steps finished before it stay done.
        return super.resolve { response ->
            try {
                val data = (JSONObject(response)).getJSONObject("data")
                this.updateAnswers(memory!!.code!!, memory!!.plan!!, data)
                // Pictures are renamed to the new code before uploadPictures is given that code.
                if (method == "create") {
                    val newCode = data.getString("code")
                    val oldCode = memory!!.code!!
                    OrderInteractor.updateOrderCodeForPictures(oldCode, newCode)
                    this.updateCodeForRequestOrder(oldCode = oldCode, newCode = newCode)
                    this.uploadPictures(newCode)
                    // Documents are looked up under "LOCAL." plus the old code, e.g. LOCAL.123 for
                    // order 123.
                    FilesUtil.shared().updateCodeForDocs(newCode, "LOCAL.$oldCode", newCode)
                    FilesUtil.shared().uploadDocs(newCode, newCode, "order", context)
                }
            } catch (e: JSONException) {
                Timber.d(e)
            }

            resolve(response)
        }
    }

    /**
     * Does nothing when no request order has the old code.
     */
    private fun updateCodeForRequestOrder(oldCode: String, newCode: String) {
        val query = RequestOrderByCode(orderCode = oldCode)
        val repository = RequestOrderRepository()
        val requestOrder = repository.query(query) as RequestOrder?
        if (requestOrder != null) {
            repository.updateLocalCode(newCode, requestOrder)
        }
    }

    private fun uploadPictures(orderCode: String) {
        val preferences = AppPreferences.shared()
        // Only the two service codes carry data, both set to the new code; the display callbacks
        // do nothing.
        val service = OrderPictureService(preferences, object : ServicePictureView {
            override fun onPictureLoaded(picture: ServicePictureHolder) {}
            override fun onOpenPicture(picture: ServicePictureHolder) {}
            override fun showMessage(message: Int) {}
            override fun onSyncStarted() {}
            override fun onSyncFinished() {}
            override val serviceCode: String get() = orderCode
            override val localServiceCode: String get() = orderCode
            override fun onPictureDeleted(path: String) {}
            override fun onPicturesLoaded(pictures: List<ServicePictureHolder>) {}
        })

        service.loadAllPicturesSync(context)
    }

    private fun updateAnswers(oldOrderCode: String, oldOrderPlan: String, data: JSONObject) {
        // Read before the Realm opens, so a reply without them leaves no transaction open.
        val newOrderCode = data.getString("code")
        val newOrderPlan = data.getString("plan")

        val realm = Realm.getDefaultInstance()

        realm.beginTransaction()

        // Rejected answers go first, so getOldAnswers and the loop below never see them.
        this.removeFaltySteps(realm, oldOrderCode, oldOrderPlan, data)

        val oldAnswers = getOldAnswers(oldOrderCode, oldOrderPlan, realm)
        val generatedActions = getGeneratedActions(data)

        // Every local answer of the old order and plan, which are the ones being synced now.
        val localAnswers = realm.where(Answer::class.java)
                .equalTo("order", oldOrderCode)
                .equalTo("plan", oldOrderPlan)
                .equalTo("isLocal", true)
                .findAll()

        // Each pass clears isLocal and changes order and plan on the first result, so it stops
        // matching the query and drops out of these live results; the loop ends when none is left.
        while (!localAnswers.isEmpty()) {
            val localAnswer = localAnswers[0]!!

            // Aponta a nova answer para a ordem/plano
            localAnswer.apply {
                val answerKey = listOf(task, checklist, code)
                val existingAnswer = oldAnswers[answerKey]

                // A synced answer with the same task, checklist and code is deleted so the local
                // one replaces it instead of duplicating it.
                existingAnswer?.deleteFromRealm()

                setIsLocal(false)
                order = newOrderCode
                plan = newOrderPlan

                // An answer keyed [T1, C1, A1] with action ("serviceRequest", "99") gets
                // serviceRequest 99; only serviceOrder and serviceRequest ids are ever stored, so
                // the else branch means serviceRequest.
                generatedActions[answerKey]?.let {
                    if (it.first == "serviceOrder") {
                        serviceOrder = it.second
                    } else {
                        serviceRequest = it.second
                    }
                }
            }
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * Each item of a "checklist" section in message names a rejected answer by task, checklist and
     * answer code: the matching step in memory is reset to undone with no worker, and the matching
     * answers of the old order and plan, local or not, are deleted. A missing message or a
     * malformed item throws JSONException, which ends the scan silently and keeps what was already
     * removed.
     */
    private fun removeFaltySteps(realm: Realm, code: String, plan: String, data: JSONObject) {
        try {
            val messages = data.getJSONArray("message")

            for (i in 0 until messages.length()) {
                val section = messages.getJSONObject(i)

                if (section.getString("id") == "checklist") {
                    val items = section.getJSONArray("items")

                    for (j in 0 until items.length()) {
                        val item = items.getJSONObject(j)
                        val task = item.getString("task")
                        val checklist = item.getString("checklist")
                        val answer = item.getString("answer")

                        // Reseta o case na ordem de serviço
                        memory!!.checklist!!.forEach {
                            if (task == it.task.code && checklist == it.step.code) {
                                it.worker = null
                                it.isDone = false
                            }
                        }

                        // Remove a answer
                        realm.where(Answer::class.java)
                                .equalTo("order", code)
                                .equalTo("plan", plan)
                                .equalTo("task", task)
                                .equalTo("checklist", checklist)
                                .equalTo("code", answer)
                                .findAll()
                                .deleteAllFromRealm()
                    }
                }
            }
        } catch (ignore: JSONException) {}
    }

    /**
     * Mapeia as actions geradas pela execução das answers. Uma action é uma ordem de serviço ou
     * solicitacao de serviço relacionada a uma das respostas.
     */
    private fun getGeneratedActions(data: JSONObject): Map<List<String>, Pair<String, String>> {
        val result = HashMap<List<String>, Pair<String, String>>()

        try {
            val messages = data.getJSONArray("message")

            for (i in 0 until messages.length()) {
                val section = messages.getJSONObject(i)

                val id = section.getString("id")

                if (id == "serviceOrder" || id == "serviceRequest") {
                    val items = section.getJSONArray("items")

                    // Later items with the same task, checklist and answer overwrite earlier ones;
                    // a parse error returns the pairs read so far.
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)

                        val task = item.getString("task")
                        val checklist = item.getString("checklist")
                        val answer = item.getString("answer")
                        val actionCode = item.getString("code")

                        // E.g. item task T1, checklist C1, answer A1, code 99 in a serviceOrder
                        // section maps [T1, C1, A1] to (serviceOrder, 99).
                        result[listOf(task, checklist, answer)] = Pair(id, actionCode)
                    }
                }
            }
        } catch (ignore: JSONException) {}

        return result
    }

    /**
     * Keys the synced answers of the order and plan by [task, checklist, code], the same shape as
     * the keys built for local answers; if two share a key the later one in the results wins.
     */
    private fun getOldAnswers(order: String, plan: String, realm: Realm): Map<List<String>, Answer> {
        val answers = realm.where(Answer::class.java)
            .equalTo("order", order)
            .equalTo("plan", plan)
            .equalTo("isLocal", false)
            .findAll()

        val result = HashMap<List<String>, Answer>()

        for (i in 0 until answers.size) {
            val answer = answers[i]!!
            val code = answer.code
            val checklist = answer.checklist
            val task = answer.task
            result[listOf(task, checklist, code)] = answer
        }

        return result
    }

    fun withMemory(memory: ServiceOrderInMemoryVO): OrderSaver {
        Transformer.addAnswers(memory)
        this.memory = memory
        return this
    }

    fun withMethod(method: String): OrderSaver {
        this.method = method
        return this
    }
}
