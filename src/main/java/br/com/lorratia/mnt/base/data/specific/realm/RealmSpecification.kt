/*
 * Realm specification whose subclasses build a RealmQuery over E in makeQuery and still implement
 * fetchResult to produce R.
 */
package br.com.lorratia.mnt.base.data.specific.realm

import br.com.lorratia.mnt.base.data.Specification

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

abstract class RealmSpecification<E : RealmObject, R> : Specification<Realm, R> {

    abstract fun makeQuery(realm: Realm): RealmQuery<E>

}
