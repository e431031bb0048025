/*
 * Builds RequestOrder records through the Gson-based base mapper and sets isSyncLocked on each
 * one. It then stores each record by replacing any row with the same orderCode.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper
import io.realm.Realm
import org.json.JSONObject

class RequestOrdersMap : ProtheusGsonEntityMapper<RequestOrder>(RequestOrder::class.java) {
    override val matchesFile = "requestorders"
    override val prettyDescription = "ordens de serviço da solicitação"
    override val pkFieldName = "orderCode"

    override fun create(json: JSONObject): RequestOrder {
        return super.create(json).apply {
            isSyncLocked = true
        }
    }

    /**
     * The old row is deleted before the copy, so the stored record is the incoming one as it
     * stands, with no fields merged from the previous row.
     */
    override fun createOrMerge(realm: Realm, instance: RequestOrder) {
        val old = realm.where(RequestOrder::class.java).equalTo("orderCode",instance.orderCode).findFirst()
        old?.deleteFromRealm()
        realm.copyToRealm(instance)
    }
}
