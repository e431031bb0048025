/*
 * Maps a LaborHolder to a sync Input, keeping only the code of item and task.
 */
@file:JvmName("LaborHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * plan and order come from the caller, and the type is always "M".
 */
fun LaborHolder.toInput(plan: String, order: String): Input {
    // Both dates are passed through Transformer.toProtheusDateTimeHolder rather than copied as
    // they are.
    return Input(
        sequence = sequence, keyTask = keyTask, keyCode = keyCode, taskSequence = taskSequence,
        operation = operation, order = order, plan = plan, code = item.code,
        task = task.code, type = "M", note = note,
        amount = amount, isDone = isDone,
        startDate = Transformer.toProtheusDateTimeHolder(startDate),
        endDate = Transformer.toProtheusDateTimeHolder(endDate),
        percent = percent, useCalendar = useCalendar,
    )
}
