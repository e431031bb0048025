/*
 * Realm repository for Speciality records, adding nothing to the RealmRepository base.
 */
package br.com.lorratia.mnt.repositories.speciality

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.input.Speciality

class SpecialityRepository : RealmRepository<Speciality>() {

}
