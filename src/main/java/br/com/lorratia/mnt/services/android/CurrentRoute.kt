/*
 * Lists the routes the app can restore. AppPreferences stores them by ordinal, so the declaration
 * order matters.
 */
package br.com.lorratia.mnt.services.android

enum class CurrentRoute {
    SERVICE_REQUESTS,
    SERVICE_ORDERS,
    COUNTERS
}
