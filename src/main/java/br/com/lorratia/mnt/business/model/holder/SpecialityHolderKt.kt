@file:JvmName("SpecialityHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * Transform a [SpecialityHolder] in [Input].
 *
 * @param plan The plan number.
 * @param order The order.
 */
fun SpecialityHolder.toInput(plan: String, order: String) = Input(
        sequence = sequence,
        keyTask = keyTask,
        taskSequence = taskSequence,
        keyCode = keyCode,
        operation = operation,
        order = order,
        plan = plan,
        code = item.code,
        task = task.code,
        type = "E",
        note = note,
        amount = amount,
        isDone = isDone,
        startDate = Transformer.toProtheusDateTimeHolder(startDate),
        endDate = Transformer.toProtheusDateTimeHolder(endDate),
        resourceAmount = resourceAmount
)
