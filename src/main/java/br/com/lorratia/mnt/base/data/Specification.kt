/*
 * Query object that computes a result of type R from a manager M.
 */
package br.com.lorratia.mnt.base.data

interface Specification<M, R> {

    fun fetchResult(manager: M): R

}
