/*
 * Opening-date ranges for requests; ALL matches the default openingDateType text in RequestFilter.
 */
package br.com.lorratia.mnt.business.model.filters

enum class RequestOpeningType {
    ALL, TODAY, SEVEN_DAYS, FIFTEEN_DAYS, THIRTY_DAYS, CUSTOM
}
