/*
 * Wraps a list of ProductSb2 entries in one response object.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

data class ProductSb2Response(

    val items:List<ProductSb2>
)
