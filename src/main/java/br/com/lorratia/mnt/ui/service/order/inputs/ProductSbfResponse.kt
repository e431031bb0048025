/*
 * Wraps a list of ProductSbf entries; as a plain class it gets no generated equals or copy.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

class ProductSbfResponse(

    val items: List<ProductSbf>
)
