/*
 * Storage contract over a manager type M and an item type T, where reads go through a
 * Specification.
 */
package br.com.lorratia.mnt.base.data

interface Repository<M, T> {

    fun <R> query(specification: Specification<M, R>): R

    fun insertOrUpdateAll(items: Collection<T>)

    fun insertOrUpdate(item: T)

    fun delete(item: T)

}
