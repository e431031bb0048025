/*
 * Stores an occurrence type in Realm, keyed by its code, which is unique. fromHolder copies code,
 * name and type from the holder.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OccurrenceType: RealmObject() {

    @PrimaryKey
    lateinit var code: String

    lateinit var name: String

    lateinit var type: String

    var blocked: Boolean = false

    companion object {

        fun fromHolder(occurrenceTypeHolder: OccurrenceTypeHolder): OccurrenceType {
            return OccurrenceType().apply {
                code = occurrenceTypeHolder.code
                name = occurrenceTypeHolder.name
                type = occurrenceTypeHolder.type
                // Every type built from a holder starts out unblocked.
                blocked = false
            }
        }

    }
}
