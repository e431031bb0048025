/*
 * Realm repository for ThirdPart records, with no members beyond the RealmRepository base.
 */
package br.com.lorratia.mnt.repositories.thirdpart

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.input.ThirdPart

class ThirdPartRepository : RealmRepository<ThirdPart>() {

}
