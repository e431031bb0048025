/*
 * Reads service orders from the default Realm and sorts them by pending sync action: updates,
 * creations, cancellations and finishes. Each method opens an instance and refreshes it so the
 * latest committed writes are seen. It then queries, maps every match into a model while the
 * instance is open, and closes it before returning the list.
 */
package br.com.lorratia.mnt.datasource

import br.com.lorratia.mnt.business.OrderLoader
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.datasource.model.CancelModel
import br.com.lorratia.mnt.datasource.model.FinishModel
import br.com.lorratia.mnt.sync.model.ServiceOrder

import io.realm.Realm

import java.util.Calendar

class DataFetcher {

    fun toUpdate(): List<ServiceOrderInMemoryVO> {
        val instance = Realm.getDefaultInstance()
        instance.refresh()

        // Local changes to orders whose plan is not LOCAL, skipping finished (F) and canceled (C)
        // ones, which toFinish and toCancel collect.
        val data = instance.where(ServiceOrder::class.java)
            .equalTo("isLocal", true)
            .notEqualTo("plan", "LOCAL")
            .notEqualTo("localState", "F")
            .notEqualTo("localState", "C")
            .findAll()

        val list = mutableListOf<ServiceOrderInMemoryVO>()

        // OrderLoader builds the full in-memory snapshot of each order from its code and plan.
        data.forEach { order ->
            list.add(OrderLoader(order.code, order.plan).load())
        }

        // Closed only after mapping, because the query results cannot be read once the instance is
        // closed.
        instance.close()

        return list
    }

    fun toCreate(): List<ServiceOrderInMemoryVO> {
        val instance = Realm.getDefaultInstance()
        instance.refresh()

        // Plan LOCAL is excluded from toUpdate, so no order lands in both toUpdate and toCreate.
        val data =
            instance.where(ServiceOrder::class.java).equalTo("plan", "LOCAL")
                .findAll()

        val list = mutableListOf<ServiceOrderInMemoryVO>()

        data.forEach { order ->
            list.add(OrderLoader(order.code, order.plan).load())
        }

        instance.close()
        return list
    }

    fun toCancel(): List<CancelModel> {
        val instance = Realm.getDefaultInstance()
        instance.refresh()

        val data =
            instance.where(ServiceOrder::class.java).equalTo("localState", "C")
                .findAll()

        val list = mutableListOf<CancelModel>()

        data.forEach { order ->
            list.add(
                CancelModel(
                    order.plan,
                    order.code,
                    order.cancellationReason
                )
            )
        }

        instance.close()
        return list
    }

    fun toFinish(): List<FinishModel> {
        val instance = Realm.getDefaultInstance()
        instance.refresh()
        
        val calendar = Calendar.getInstance()

        // Read once per call, so every finished order in this batch gets the same counter time.
        val hour_ = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes_ = calendar.get(Calendar.MINUTE)

        // Pads to two digits: 9 and 5 give "09" and "05", so counterHour becomes "09:05".
        val hour = if (hour_ < 10) "0$hour_" else "" + hour_
        val minutes = if (minutes_ < 10) "0$minutes_" else "" + minutes_

        val data =
            instance.where(ServiceOrder::class.java).equalTo("localState", "F")
                .findAll()

        val list = mutableListOf<FinishModel>()

        data.forEach { order ->
            val model = FinishModel(order.plan, order.code, order.counters)


            model.observation = order.finalizationObservation
            model.startDate = order.realInitialDate
            model.endDate = order.realFinalDate
            model.fault = order.fault
            order.location
            model.isLocation = order.location
            model.counterHour = "$hour:$minutes"
            // Carries the loaded order snapshot along with the finish fields.
            model.json = OrderLoader(order.code, order.plan).load()

            list.add(model)
        }

        instance.close()
        return list
    }
}
