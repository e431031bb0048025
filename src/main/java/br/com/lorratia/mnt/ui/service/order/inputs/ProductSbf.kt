/*
 * Holds a mutable address text and a quantity that defaults to zero.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

class ProductSbf(
        var address:String,
        var quantity:Double = .0
)
