/*
 * Maps JSON onto WorkCenter entirely through the Gson-based mapper, with workCenter as the
 * primary-key field and no added logic.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class WorkCenterMap : ProtheusGsonEntityMapper<WorkCenter>(WorkCenter::class.java) {
    override val matchesFile = "workCenter"
    override val pkFieldName = "workCenter"
    override val prettyDescription = "centro de trabalho"
}
