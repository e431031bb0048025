/*
 * Builds the task choices for a picker from the default Realm and gives them to onFinishLoad. With
 * a map, it lists the PrevTask rows matching the equipment, service and sequence entries, after a
 * fixed placeholder with code "0". Without a map, it lists every non-blocked Task sorted by code.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.business.contract.ITaskPickerDomain
import br.com.lorratia.mnt.business.contract.ITaskPickerInteractor
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.sync.model.PrevTask
import br.com.lorratia.mnt.sync.model.Task
import io.realm.Realm
import java.util.HashMap

class TaskPickerInteractor: ITaskPickerInteractor {
    private val exceptBlocked: Boolean = true

    /**
     * Any map key that is missing yields null, and that null is passed into the equalTo filter.
     */
    override fun load(domain: ITaskPickerDomain, map: HashMap<String, String>?) {
        val r = Realm.getDefaultInstance()

        val list = mutableListOf<PairHolder>()
        if (map != null) {
            // The placeholder goes in first, so a PrevTask whose task is "0" is dropped by the
            // duplicate check below.
            list.add(PairHolder("0", "SEM ESPECIFICACAO DE TAREFA"))

            // only the first entry for each task code is kept
            r.where(PrevTask::class.java)
                .equalTo("equipment", map["equipment"])
                .equalTo("service", map["service"])
                .equalTo("sequence", map["sequence"])
                .findAll()
                .forEach {
                    // A linear scan of the list for each row, so duplicate removal grows
                    // quadratically with the number of rows.
                    if (!list.any { list -> list.component1() == it.task }) {
                        list.add(PairHolder(it.task, it.description))
                    }
                }
        } else {
            var query = r.where(Task::class.java)

            if (exceptBlocked) {
                query = query.notEqualTo("blocked", true)
            }

            // The sort is applied to the results after findAll, ascending by code.
            val tasks = query.findAll().sort("code")

            list.addAll(tasks.map { PairHolder(it.code, it.name) })
        }

        r.close()
        domain.onFinishLoad(list)
    }

}
