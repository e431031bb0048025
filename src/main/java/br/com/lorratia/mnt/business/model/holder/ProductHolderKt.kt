@file:JvmName("ProductHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * Sets type to "P" for every product; plan and order come from the caller, and lot, serial
 * number, location, tracking, quotation and occurrences are not carried over.
 */
fun ProductHolder.toInput(plan: String, order: String): Input{
    return Input(
        sequence = this.sequence,
        keyTask = this.keyTask,
        keyCode = this.keyCode,
        taskSequence = this.taskSequence,
        operation = this.operation,
        order = order,
        plan = plan,
        code = this.item.code,
        task = this.task.code,
        type = "P",
        note = this.note,
        amount = this.amount,
        isDone = isDone,
        startDate = Transformer.toProtheusDateTimeHolder(date),
        warehouse = this.warehouse,
        warehouseItem = this.warehouseItem,
        warehouseRequest = this.warehouseRequest,
        unity = this.unity,
        destiny = this.destiny,
        saNum = this.saNum,
        saItem = this.saItem,
        scNum = this.scNum,
        scItem = this.scItem
    )
}
