/*
 * Hands out temporary ids of the form prefix-NNNN, keeping the last number used per prefix in an
 * in-memory cache that is seeded once from the highest matching id already stored in Realm.
 */
package br.com.lorratia.mnt.services.business

import io.realm.Realm
import io.realm.RealmObject

object LocalIdGenerator {
    private val cache = mutableMapOf<String, Int>()

    private fun takeAndIncrement(prefix: String): String {
        val lastUsedTemporaryId = cache[prefix] ?: -1
        val temporaryId = lastUsedTemporaryId + 1
        cache[prefix] = temporaryId

        val formattedId = temporaryId.toString().padStart(4, '0')
        return "$prefix-$formattedId"
    }

    /**
     * Returns the number after the prefix plus one, e.g. ("LOCAL", "LOCAL-0007") gives 8;
     * generateId subtracts the one again so the next id taken is LOCAL-0008.
     */
    fun extractSequenceFromId(prefix: String, id: String) =
        id.removePrefix("$prefix-").toInt() + 1

    private fun <T : RealmObject> findLast(clazz: Class<T>, idField: String, prefix: String): T? {
        val realm = Realm.getDefaultInstance()
        // Sorting is by the id string, so the last match is the highest number only while all
        // stored numbers share the four-digit padded width; contains matches the prefix anywhere
        // in the id.
        val lastId = realm.where(clazz).contains(idField, prefix).sort(idField).findAll().lastOrNull()
        val copyLastId = lastId?.let { realm.copyFromRealm(it) }
        realm.close()
        return copyLastId
    }

    fun <T : RealmObject> generateId(instance: T, idField: String, prefix: String = "LOCAL"): String {
        // On first use of a prefix, seed the cache from the last stored id via its getter
        if (cache[prefix] == null) {
            val findObj = findLast(instance.javaClass, idField, prefix)
            if (findObj != null) {
                val fieldValue = findObj.javaClass.getDeclaredMethod("get${idField.capitalize()}")
                    .invoke(findObj) as String?
                if (fieldValue != null) {
                    cache[prefix] = extractSequenceFromId(prefix, fieldValue) - 1
                }
            }
        }

        return takeAndIncrement(prefix)
    }
}
