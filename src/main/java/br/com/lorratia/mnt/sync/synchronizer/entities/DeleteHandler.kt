/*
 * Declares one operation taking a Realm and string identifiers to delete.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities

import io.realm.Realm

interface DeleteHandler {
    fun handleDelete(realm: Realm, instancesToBeDeleted: List<String>)
}
