/*
 * Opening-date ranges for orders; ALL matches the default openingDateType text in OrderFilter.
 */
package br.com.lorratia.mnt.business.model.filters

enum class OrderOpeningDateType {
    ALL, TODAY, WEEK, MONTH, CUSTOM
}
