/*
 * Sort choices for requests; RECENT matches the default text in RequestFilter.orderBy.
 */
package br.com.lorratia.mnt.business.model.filters

enum class RequestFilterOrderBy {
    RECENT, OLDEST, PRIORITY_LOW, PRIORITY_HIGH
}
