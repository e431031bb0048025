/*
 * Gson-based mapper for occurrence types from the "occurrences" sync file. It overrides
 * pkFieldName, so records are keyed by their "code" field.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.OccurrenceType
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class OccurrenceTypeMap : ProtheusGsonEntityMapper<OccurrenceType>(OccurrenceType::class.java) {

    override val matchesFile: String
        get() = "occurrences"

    override val prettyDescription: String
        get() = "ocorrências"

    override val pkFieldName: String
        get() = "code"

}
