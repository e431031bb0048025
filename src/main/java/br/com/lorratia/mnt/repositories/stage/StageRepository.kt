/*
 * Realm repository for Stage records with no members beyond RealmRepository.
 */
package br.com.lorratia.mnt.repositories.stage

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.Stage

class StageRepository : RealmRepository<Stage>() {

}
