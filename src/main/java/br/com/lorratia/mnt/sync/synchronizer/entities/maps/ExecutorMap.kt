/*
 * Gson-based mapper for service-request executors from the "executor" sync file. It overrides
 * pkFieldName, so the key field is "executor".
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class ExecutorMap : ProtheusGsonEntityMapper<Executor>(Executor::class.java) {

    override val matchesFile: String
        get() = "executor"

    override val pkFieldName: String
        get() = "executor"

    override val prettyDescription: String
        get() = "executante"

}
