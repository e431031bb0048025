@file:JvmName("ProductHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * Sets opType to "P" for every product; plan and order come from the caller, and lot, serial
 * number, location, tracking, quotation and occurrences are not carried over.
 */
fun ProductHolder.toInput(plan: String, order: String): Input{
    return Input(
        sublotSequence = this.sequence,
        keyTransaction = this.keyTask,
        keyControl = this.keyCode,
        keyIdentifier = this.taskSequence,
        typeMovement = this.operation,
        order = order,
        plan = plan,
        item = this.item.code,
        task = this.task.code,
        opType = "P",
        note = this.note,
        quantity = this.amount,
        done = isDone,
        dateTime = Transformer.toProtheusDateTimeHolder(date),
        warehouse = this.warehouse,
        warehouseLocation = this.warehouseItem,
        warehouseRequest = this.warehouseRequest,
        unity = this.unity,
        destiny = this.destiny,
        saNumber = this.saNum,
        saItem = this.saItem,
        scNumber = this.scNum,
        scItem = this.scItem
    )
}
