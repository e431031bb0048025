/*
 * Reads the maintenances stored for one equipment and service from the default Realm, turns each
 * into a sequence and name pair, and passes the finished list to the domain's onFinishLoad.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.business.contract.IMaintenancePickerDomain
import br.com.lorratia.mnt.business.contract.IMaintenancePickerInteractor
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.sync.model.Maintenance
import io.realm.Realm

class MaintenancePickerInteractor: IMaintenancePickerInteractor {

    override fun load(domain: IMaintenancePickerDomain, equipment: String, service: String) {
        val r = Realm.getDefaultInstance()
        // copyFromRealm detaches the results, so the mapping below still works and the pairs hold
        // plain strings after the Realm closes.
        val maintenances = r.copyFromRealm(r.where(Maintenance::class.java)
                .equalTo("equipment", equipment)
                .equalTo("service", service)
                .findAll())

        val list = maintenances.map { MaintenanceSequencePair(it.sequence, it.name) }
        // The Realm is closed before the callback, so the domain never gets live Realm objects.
        r.close()
        domain.onFinishLoad(list)
    }

}
