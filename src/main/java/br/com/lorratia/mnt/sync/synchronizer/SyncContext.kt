/*
 * Applies one batch of server records to the Realm database according to the batch's action.
 * persistChanges sends "update" to one of three paths: the input path, the service order path that
 * keeps the stored bookmark, or a generic create-then-store path. It sends "delete" to a table
 * wipe or to removal by key, and any other action does nothing. The mapper supplies the Realm
 * class, the primary key name and an optional composite key, which decides whether rows are
 * matched on several fields or on one. Realm requires copyToRealm and deleteFromRealm to run
 * inside a write transaction that the caller holds.
 */
package br.com.lorratia.mnt.sync.synchronizer

import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.services.extensions.libs.mapObject
import br.com.lorratia.mnt.services.extensions.libs.toStringList
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import br.com.lorratia.mnt.sync.synchronizer.entities.DeleteHandler
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import br.com.lorratia.mnt.sync.synchronizer.entities.ReturnEntities
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.InputMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ServiceOrderMap
import io.realm.Realm
import io.realm.RealmObject
import org.json.JSONObject
import timber.log.Timber

class SyncContext<T : RealmObject>(json: ReturnEntities,
                                   private val realm: Realm,
                                   private val entityMapper: ProtheusEntityMapper<T>,
                                   private val isFirstSync: Boolean) {
    private val data = json.data
    private val action = json.action
    private var multiIndex = false

    private val compositeKey = entityMapper.compositePK()
    private val pkFieldName = entityMapper.pkFieldName

    companion object {
        private const val INCORRECT_JSON = "Dados incorretos ao sincronizar %s."
    }

    fun persistChanges() {
        // multiIndex is only set here, so calling the public delete() directly leaves it false and
        // rows are matched on a single key.
        if (compositeKey != null) multiIndex = true
        Timber.v("Current sync action: $action")
        if ("update" == action) {
            if (entityMapper is InputMap) {
                updateInputs(entityMapper)
            } else {
                update()
            }
        } else if ("delete" == action) {
            delete()
        }
    }

    /**
     * Builds every input first, then removes stored rows keyed "order+plan" (order "10", plan "2"
     * gives "10+2"), then inserts all of them, so re-sent inputs replace the old rows instead of
     * duplicating them.
     */
    private fun updateInputs(inputMapper: InputMap) {
        val toUpdate = data.mapObject { json: JSONObject ->
            val input = inputMapper.create(json)
            inputMapper.afterCreate(json, input)
            input
        }
        val toDelete = toUpdate.map { it.order + "+" + it.plan }
        inputMapper.handleDelete(realm, toDelete)
        realm.copyToRealm(toUpdate)
    }

    /**
     * Chains one equality filter per map entry and deletes only the first match; no match deletes
     * nothing, and a value that is not a String throws on the cast.
     */
    private fun remove(map: HashMap<String, Any>) {
        var query = realm.where(entityMapper.realmClass)
        for (key in map.keys) {
            query = query.equalTo(key, map[key] as String)
        }
        val obj = query.findFirst()
        obj?.deleteFromRealm()
    }

    /**
     * Fills the order through afterCreate only, never create. A record without both code and plan
     * is skipped silently, and the old bookmark is copied before the old row is deleted.
     */
    private fun preserveBookmark(serviceOrder: JSONObject, entityMapper: ProtheusEntityMapper<ServiceOrder>) {
        val order = ServiceOrder()
        entityMapper.afterCreate(serviceOrder, order)
        if (order.code != null && order.plan != null) { // Must contain composite PK (Code, Plan)
            val oldOrder: ServiceOrder? = realm.where(ServiceOrder::class.java)
                    .equalTo("code", serviceOrder.getString("code"))
                    .equalTo("plan", serviceOrder.getString("plan"))
                    .findFirst()
            if (oldOrder != null) {
                order.bookmark = oldOrder.bookmark
                oldOrder.deleteFromRealm()
            }
            realm.copyToRealm(order)
        }
    }

    private fun update() {
        // Stops at the first failing record, and rows already written stay written. The inner
        // catch replaces the cause with the record's JSON, which ends up in the
        // MntBusinessException message together with the whole data array.
        val exception: Exception? = try {
            for (i in 0 until data.length()) {
                val jsonObject = data.getJSONObject(i)

                if (entityMapper is ServiceOrderMap) {
                    val serviceOrderMapper = entityMapper as ProtheusEntityMapper<ServiceOrder>
                    preserveBookmark(jsonObject, serviceOrderMapper)
                    continue
                }
                try {
                    val obj = entityMapper.create(jsonObject)
                    // getString throws when "code" or "name" is missing, which aborts the batch.
                    if (obj is ICodeNamePair) {
                        obj.code = jsonObject.getString("code")
                        obj.name = jsonObject.getString("name")
                    }
                    entityMapper.afterCreate(jsonObject, obj)
                    // Outside the first sync, the stored row matching every composite key field is
                    // removed before the insert. Single-key entities go through createOrMerge
                    // instead.
                    if (multiIndex) {
                        if (!isFirstSync) {
                            val map = HashMap<String, Any>()
                            for (key in compositeKey!!) {
                                map[key] = jsonObject[key]
                            }
                            remove(map)
                        }
                        realm.copyToRealm(obj)
                    } else {
                        entityMapper.createOrMerge(realm, obj)
                    }
                } catch (e: Exception) {
                    throw Exception("\n$jsonObject\n\n")
                }
            }
            null
        } catch (e: Exception) {
            e
        }
        if (exception == null) return

        val exceptionMessage = exception.message
        Timber.e(exception, "Error synchronizing entity " + entityMapper.matchesFile)
        throw MntBusinessException(String.format(INCORRECT_JSON, entityMapper.prettyDescription + " " + exceptionMessage + "  " + data))
    }

    fun delete() {
        // On the first sync the whole table is cleared and the received keys are ignored.
        if (isFirstSync) {
            realm.where(entityMapper.realmClass).findAll().deleteAllFromRealm()
            return
        }
        try {
            if (entityMapper is DeleteHandler) {
                entityMapper.handleDelete(realm, data.toStringList())
            } else {
                val toDelete = data.toStringList()
                for (code in toDelete) {
                    val map = HashMap<String, Any>()
                    if (multiIndex) {
                        // Composite codes are joined with "+": with key [order, plan], "10+2" sets
                        // order=10 and plan=2. Fewer parts than key fields throws an index error,
                        // which the catch below turns into MntBusinessException.
                        val splitCode = code.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (i in compositeKey!!.indices) {
                            map[compositeKey[i]] = splitCode[i]
                        }
                    } else {
                        // Falls back to "code" when the mapper gives no primary key field name.
                        map[pkFieldName ?: "code"] = code
                    }
                    remove(map)
                }
            }
        } catch (t: Throwable) {
            Timber.e(t, "Error at sync")
            throw MntBusinessException(String.format(INCORRECT_JSON, entityMapper.prettyDescription))
        }
    }
}
