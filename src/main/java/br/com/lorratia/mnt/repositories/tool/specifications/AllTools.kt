/*
 * Builds a Realm query over Tool records sorted by code, optionally excluding blocked ones.
 * fetchResult reuses makeQuery and calls findAll, so both apply the same filter.
 */
package br.com.lorratia.mnt.repositories.tool.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.input.Tool
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllTools(private val exceptBlocked: Boolean = false) : RealmSpecification<Tool,RealmResults<Tool>>() {

    override fun fetchResult(manager: Realm): RealmResults<Tool> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Tool> {

        return realm.where(Tool::class.java)
            .let {
                if(exceptBlocked)
                    // This runs only when exceptBlocked is true; the default false returns blocked
                    // tools as well.
                    it.notEqualTo("blocked", true)
                else
                    it
            }
            .sort("code")

    }

}
