package br.com.lorratia.mnt.sync.synchronizer.entities

import io.realm.Realm
import io.realm.RealmObject
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

/**
 * This class maps between a realm model entity and the Protheus internal data that describes the entity.
 *
 * Subclasses must implement at minimum [matchesFile] and [prettyDescription].
 *
 * @property realmClass the class that will represent the entity in Realm.
 * @property pkFieldName the field that is used as the PK in the Realm model.
 * @constructor Creates a new entity mapper instance for a specific class.
 */
abstract class ProtheusEntityMapper<T: RealmObject>(
    val realmClass: Class<T>
) {
    /**
     * Returns the PK description, some unique identifier for the instance, not used in code but useful for the programmer.
     */
    abstract val prettyDescription: String

    /**
     * The name of the file with JSON that will be matched with this class.
     */
    abstract val matchesFile: String

    /**
     * For a missing key, optString returns an empty string. After trimming, blank or missing
     * values become null, so "   " reads as absent.
     */
    protected fun JSONObject.optProtheusString(key: String): String? =
        optString(key).trim().let { it.ifEmpty { null } }

    /**
     * Only blank or missing values give null. Non-numeric text throws NumberFormatException, while
     * surrounding spaces are trimmed first, so " 12 " gives 12.
     */
    protected fun JSONObject.optProtheusInt(key: String): Int? =
        optProtheusString(key)?.let { it.toInt() }

    protected fun JSONObject.optProtheusFloat(key: String): Float? =
        optProtheusString(key)?.let { it.toFloat() }

    protected fun JSONObject.optProtheusDouble(key: String): Double? =
        optProtheusString(key)?.let { it.toDouble() }


    /**
     * The default method that creates a model object from JSON will just return a new object.
     */
    open fun create(json: JSONObject): T {
        // This needs an accessible no-argument constructor on realmClass, otherwise reflection
        // throws.
        val obj = realmClass.newInstance()
        return obj
    }

    /**
     * Does nothing by default; specialized mappers can override it.
     */
    open fun afterCreate(json: JSONObject, instance: T) {}

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
     open fun createOrMerge(realm: Realm, instance: T) {
        // This must run inside a write transaction. The Realm class needs a primary key, and a row
        // with the same key is overwritten rather than duplicated.
        realm.copyToRealmOrUpdate(instance)
    }

    /**
     * by default the class expects just a field. Subclasses can override and try to return many fields.
     */
    open val pkFieldName: String? =null
    /**
     * This is null by default; mappers whose key spans several fields override it.
     */
    open fun compositePK(): List<String>? =null


}
