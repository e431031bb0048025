/*
 * Builds one lookup table from a lowercased JSON file name to the mapper for that file. Every
 * listed mapper is instantiated once, when the object is first accessed. The same instances then
 * serve all lookups, so any state a mapper holds is shared by every caller.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities

import br.com.lorratia.mnt.sync.synchronizer.entities.maps.AnswerMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.AssociatedMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ChecklistMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.CostCenterMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.EquipmentMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ExceptionFamilyMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ExecutorMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.FaultMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.InputMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.LocationMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.MaintenanceChecklistMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.MaintenanceInputMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.MaintenanceMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.OccurrenceTypeMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.PrevTaskMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ProductMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.QuestionMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.RequestOrdersMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ServiceMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ServiceOrderMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ServiceRequestMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ServiceTypeMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.SpecialtyMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.StageMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.TaskMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ThirdPartyMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.ToolMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.WareHouseMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.WorkCenterMap
import br.com.lorratia.mnt.sync.synchronizer.entities.maps.WorkerMap
import io.realm.RealmObject

/**
 * Holds no other state, and the map is read-only through its Map type.
 */
object SyncEntities {
    /**
     * Keys are each mapper's matchesFile, lowercased. For example, a mapper declaring "Equipment"
     * is stored under "equipment", so a caller must lowercase the file name before lookup. An
     * unknown name yields null from get. If two mappers lowercase to the same key, associateBy
     * keeps the later one in this list, so list order matters only then. The out projection lets
     * callers read each mapper's entity type, but they cannot pass entities into afterCreate or
     * createOrMerge without an unchecked cast.
     */
    val map: Map<String, ProtheusEntityMapper<out RealmObject>> =
        listOf(
            AnswerMap(),
            AssociatedMap(),
            ChecklistMap(),
            CostCenterMap(),
            EquipmentMap(),
            ExceptionFamilyMap(),
            ExecutorMap(),
            FaultMap(),
            InputMap(),
            LocationMap(),
            MaintenanceMap(),
            MaintenanceChecklistMap(),
            MaintenanceInputMap(),
            OccurrenceTypeMap(),
            RequestOrdersMap(),
            PrevTaskMap(),
            ProductMap(),
            QuestionMap(),
            ServiceMap(),
            ServiceOrderMap(),
            ServiceRequestMap(),
            ServiceTypeMap(),
            SpecialtyMap(),
            StageMap(),
            TaskMap(),
            ThirdPartyMap(),
            ToolMap(),
            WareHouseMap(),
            WorkCenterMap(),
            WorkerMap(),
        ).associateBy { it.matchesFile.lowercase() }
}
