/*
 * Immutable bundle of an Equipment with its cost center and work center, either of which may be
 * null.
 */
package br.com.lorratia.mnt.repositories.equipment.composed.models

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter

data class EquipmentVO(val equipment: Equipment, val costCenter: CostCenter?, val workCenter: WorkCenter?)
