/*
 * Realm repository for Tool records, adding nothing to RealmRepository.
 */
package br.com.lorratia.mnt.repositories.tool

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.input.Tool

class ToolRepository : RealmRepository<Tool>() {

}
