/*
 * Contract giving each implementing model a mutable string code and name.
 */
package br.com.lorratia.mnt.sync.model.base

interface ICodeNamePair {
    var code: String
    var name: String
}
