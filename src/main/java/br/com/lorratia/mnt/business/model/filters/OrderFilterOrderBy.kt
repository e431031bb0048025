/*
 * Sort choices for orders; RECENT matches the default text in OrderFilter.orderBy.
 */
package br.com.lorratia.mnt.business.model.filters

enum class OrderFilterOrderBy {
    RECENT, OLDEST
}
