/*
 * Realm-backed repository for Fault objects, with all behavior inherited from RealmRepository.
 */
package br.com.lorratia.mnt.repositories.fault

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.Fault

class FaultRepository : RealmRepository<Fault>()
