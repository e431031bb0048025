/*
 * Declares a Realm repository typed to Worker, adding nothing to RealmRepository.
 */
package br.com.lorratia.mnt.repositories.worker

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.input.Worker

class WorkerRepository : RealmRepository<Worker>()
