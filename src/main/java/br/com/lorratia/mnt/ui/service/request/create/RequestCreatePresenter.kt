/*
 * Drives the service request creation form. It keeps the chosen equipment or location, cost center
 * and service type, and hands counter checks to a CounterFieldsValidator. On save it builds a
 * RequestCreateModel, copies it into a ServiceRequest, stores that through the repository and
 * schedules a pending task to sync it. Equipment and location exclude each other, so picking one
 * clears the other, and either pick may preload a matching cost center from the local Realm
 * database. Results reach the screen only while view is set, and the setter gives the validator
 * the same view.
 */
package br.com.lorratia.mnt.ui.service.request.create

import br.com.lorratia.mnt.api.webservice.model.request.RequestCreateModel
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.repositories.cost.center.specifications.AllCostCenters
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestCreatePendingTask
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidator

import io.realm.Realm
import io.realm.RealmResults

import java.lang.reflect.InvocationTargetException
import java.util.Calendar

import timber.log.Timber

class RequestCreatePresenter(
    private val requestsRepository: ServiceRequestsRepository
) : RequestCreateContract.Presenter {
    override var view: RequestCreateContract.View? = null
        set(value) {
            field = value
            counterValidator.view = value
        }

    private val counterValidator = CounterFieldsValidator()

    private var alreadyStarted = false
    private var costCenter: CostCenter? = null
    private var serviceType: ServiceType? = null
    private var equipment: EquipmentHolder? = null

    private var location: LocationHolder? = null


    override fun onSave(description: String?, telephoneExtension: String?) {
        try {
            // A true result means the form is not saved; menu clicks are re-enabled so the user
            // can fix the fields and try again.
            if(invalidateRequiredFields(description)) {
                view?.allowNewMenuClicks()
                return
            }
            // The description!! cannot fail here, because a null or blank description makes the
            // check above return. Counters are sent only with an equipment. For example, with only
            // a location picked, the location code goes into equipment, both counters are null and
            // location is true.
            val createdModel = RequestCreateModel(
                // the equipment code, or the location code when no equipment is selected
                equipment = equipment?.code ?: location?.code,
                dateTime = Calendar.getInstance().time,
                description = description!!,
                serviceType = serviceType?.serviceType,
                counter = equipment?.let { counterValidator.firstCounterValue },
                secondCounter = equipment?.let { counterValidator.secondCounterValue },
                costCenter = costCenter?.code,
                telephoneExtension = telephoneExtension,
                location = equipment == null
            )

            val toPersist = createPersistableModel(createdModel)
            // The request is stored before the task is scheduled, so the task can look it up by
            // the localId assigned in createPersistableModel.
            requestsRepository.insertOrUpdate(toPersist)

            // store the informed counter values on the selected equipment
            if (equipment != null) {
                // The !! is needed because equipment is a mutable property and cannot be
                // smart-cast after the null check.
                updateCounterValue(equipment!!)
            }

            RequestCreatePendingTask(toPersist.localId).schedule()

            view?.registerTrackerEvent(TrackerEvent.CREATED_SERVICE_REQUEST)
            view?.openRequestViewScreen(toPersist)
        } catch (t: Throwable) {
            Timber.e(t, "Error saving service request")
            view?.showSaveErrorMessage()
        }
    }

    /**
     * Updates the equipment counters with the values informed in the form
     */
    private fun updateCounterValue(equipment: EquipmentHolder) {
        location = null
        val repository = EquipmentRepository()

        // listOfNotNull drops counters left empty, and each value present is paired with the date
        // of the validator's matching counter.
        repository.updateCounters(
            equipment.code,
            listOfNotNull(
                counterValidator.firstCounterValue?.let { CounterHolder(counterValidator.firstCounter!!.date, it) },
                counterValidator.secondCounterValue?.let { CounterHolder(counterValidator.secondCounter!!.date, it) }
            )
        )
    }

    /**
     * Returns false only when a current counter exists and the new value is missing or lower. For
     * a counter at 100, 99 fails while 100 and 101 pass; with no counter, even null passes.
     */
    fun isCounterValid(counterHolder: CounterHolder?, value: Int?): Boolean {
        // without a counter to compare against, any value is valid
        if (counterHolder != null) {
            // if value is null or lower than current counter value
            if (value == null || value < counterHolder.value) {
                return false
            }
        }
        return true
    }

    /**
     * Returns true when the form must not be saved. The counters are checked whenever an equipment
     * is set, even if the description is blank. Example: description "Leak" and no equipment gives
     * false; a blank description always gives true.
     */
    private fun invalidateRequiredFields(description: String?): Boolean {
        // initial state as true
        var invalidated = true

        // The local copy lets the compiler smart-cast the equipment to non-null for
        // invalidateCounters.
        val equipment = this.equipment
        val countersInvalidated = equipment != null && counterValidator.invalidateCounters(equipment)

        // a blank description always invalidates the form
        if (description.isNullOrBlank()) {
            view?.showRequiredDescription(true)
        } else {
            invalidated = countersInvalidated
        }
        return invalidated
    }

    /**
     * Create a persistent storage model mapping each property of the given model
     */
    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun createPersistableModel(model: RequestCreateModel): ServiceRequest {
        // The requester code and name come from the current branch; if either is null, the !!
        // throws and onSave reports the error.
        val branch = SessionService.currentBranch()


        val request = ServiceRequest().apply {
            // The request is flagged as awaiting creation sync and given a local id, since no
            // server id exists yet.
            isAwaitingCreationSync = true
            assignLocalId()
            equipment = model.equipment
            dateTime = model.dateTime
            description = model.description
            requesterCode = branch.requesterCode!!
            requesterName = branch.requesterName!!
            situation = "A"
            costCenter = model.costCenter
            telephoneExtension = model.telephoneExtension
            serviceType = model.serviceType
            counter = model.counter
            secondCounter = model.secondCounter
            location = model.location
        }


        return request
    }

    override fun onDescriptionValueChange(text: CharSequence?) {
        // Only blank text shows the required notice, and with no focus grab; typing non-blank text
        // does not hide it here.
        if (text?.isBlank() == true) {
            view?.showRequiredDescription(false)
        }
    }

    override fun onServiceTypeInputClick() {
        view?.showServiceTypeDialog()
    }

    override fun onServiceTypeSelected(type: ServiceType?) {
        serviceType = type
        view?.setServiceTypeField(type)
    }

    /**
     * The holder is marked as not a location, and the counter validator is told about the new
     * equipment before the location is cleared.
     */
    override fun onEquipmentSelected(equipment: EquipmentHolder) {
        this.equipment = equipment
        // a selected equipment is not a location
        this.equipment?.location = false
        counterValidator.handleEquipmentChange(this.equipment)
        // cleanup location from arguments
        this.location = null
        /**
         * Sync the current equipment cost center with the one from the Quick Launch form when possible
         */
        val equipmentCostCenter = this.equipment?.costCenter
        if (equipmentCostCenter != null) {

            // Takes the first cost center found by the code-and-name search and applies it just as
            // a manual pick would, so the view shows it too.
            queryCostCentersByCode(equipmentCostCenter).apply {
                if (this?.size != 0) {
                    val center = this!!.first()!!
                    this@RequestCreatePresenter.costCenter = center
                    onRequestCostCenterPicked(costCenter = center)
                }
            }
        }
    }

    override fun onLocationSelected(location: LocationHolder) {
        // Counters apply only to equipment, so they are hidden when a location is picked.
        view?.hideBothCounters()

        this.location = location
        this.equipment = null
        val costCenterCode = location.costCenterCode
        if (costCenterCode != null) {

            queryCostCentersByCode(costCenterCode).apply {
                if (this?.size != 0) {
                    val center = this!!.first()!!
                    this@RequestCreatePresenter.costCenter = center
                    onRequestCostCenterPicked(costCenter = center)
                }
            }
        }
    }

    /**
     * Loads the cost centers matching the given code
     */
    private fun queryCostCentersByCode(costCenterCode: String): List<CostCenter>? {
        // The results are copied out of Realm so they stay usable after the instance is closed.
        val realm = Realm.getDefaultInstance()
        val costCenters = AllCostCenters(true).makeQuery(realm)
        val data = realm.copyFromRealm(CostCenterRepository.applySearchByCodeAndName(costCenters, costCenterCode).findAll())
        realm.close()
        return data
    }

    override fun onRequestCostCenterPicked(costCenter: CostCenter) {
        this.costCenter = costCenter
        view?.showCostCenter(costCenter)
    }

    /**
     * Counter edits go to the validator, which keeps the values that onSave later reads.
     */
    override fun onSecondCounterValueChange(newValue: Int) {
        counterValidator.onSecondCounterValueChange(newValue)
    }

    override fun onFirstCounterValueChange(newValue: Int) {
        counterValidator.onFirstCounterValueChange(newValue)
    }

}
