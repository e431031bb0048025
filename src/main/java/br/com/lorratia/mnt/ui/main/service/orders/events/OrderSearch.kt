/*
 * Event data class carrying one search query text.
 */
package br.com.lorratia.mnt.ui.main.service.orders.events

data class OrderSearch (val query: CharSequence)
