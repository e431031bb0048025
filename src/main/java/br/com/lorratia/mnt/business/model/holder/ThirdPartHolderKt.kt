/*
 * Turns a ThirdPartHolder into the sync Input model, adding the plan and order the holder lacks
 * and converting both dates through Transformer.
 */
@file:JvmName("ThirdPartHolderKt")

package br.com.lorratia.mnt.business.model.holder

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input

/**
 * Arguments before warehouseItem are positional and must follow Input's constructor order; the
 * literal "T" is passed for every holder.
 */
fun ThirdPartHolder.toInput(plan: String, order: String) = Input(
    sequence,
    keyTask,
    keyCode,
    taskSequence,
    operation,
    order,
    plan,
    item.code,
    task.code,
    "T",
    note,
    amount,
    isDone,
    Transformer.toProtheusDateTimeHolder(startDate),
    Transformer.toProtheusDateTimeHolder(endDate),
    warehouseItem = warehouseItem,
    warehouseRequest = warehouseRequest,
    saNum = saNum,
    saItem = saItem,
    scNum = scNum,
    scItem = scItem,
    store = store
)
