/*
 * Event data class carrying a single order code.
 */
package br.com.lorratia.mnt.ui.main.service.orders.events

data class OrderPlayStop (val orderCode: String)
