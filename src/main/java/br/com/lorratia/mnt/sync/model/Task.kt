package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Task : RealmObject(), ICodeNamePair {
    @PrimaryKey
    override lateinit var code: String
    override lateinit var name: String
    var blocked: Boolean = false
}
