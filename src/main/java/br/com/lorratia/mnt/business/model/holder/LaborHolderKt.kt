@file:JvmName("LaborHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * sequence becomes Input.operation and operation becomes workCenter. plan and order come from the
 * caller, and cancelled is always "M".
 */
fun LaborHolder.toInput(plan: String, order: String): Input {
    return Input(
        operation = sequence, keyTask = keyTask, keyCode = keyCode, taskSequence = taskSequence,
        workCenter = operation, order = order, plan = plan, mechanic = item.code,
        maintenanceType = task.code, cancelled = "M", observation = note,
        elapsedTime = amount, done = isDone,
        startDate = Transformer.toProtheusDateTimeHolder(startDate),
        endDate = Transformer.toProtheusDateTimeHolder(endDate),
        completed = percent, useCalendar = useCalendar,
    )
}
