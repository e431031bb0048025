package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Task : RealmObject() {
    @PrimaryKey
    lateinit var code: String
    lateinit var name: String
    var blocked: Boolean = false
}
