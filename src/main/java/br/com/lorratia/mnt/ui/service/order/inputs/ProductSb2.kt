/*
 * Holds a quantity, defaulting to zero, together with a warehouse.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

data class ProductSb2(val quantity: Double = 0.0, val warehouse: String)
