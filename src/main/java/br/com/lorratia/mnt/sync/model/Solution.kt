/*
 * Realm model of a code and name pair keyed by a unique code, carrying a list of exception family
 * strings.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Solution : RealmObject(), ICodeNamePair {

    @PrimaryKey
    override lateinit var code: String
    override lateinit var name: String
    var exceptionFamily = RealmList<String>()

    /**
     * A null list yields an empty RealmList, so earlier exceptions are cleared rather than kept.
     */
    fun setExceptionsFamily(exceptions: List<String>?) {
        RealmList<String>().apply {
            exceptions?.let {
                addAll(it)
            }
        }.also {
            exceptionFamily = it
        }
    }

}
