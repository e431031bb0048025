/*
 * Drives a screen that assigns a stored service request to an executor, with a priority, service
 * type, description and telephone extension. onStart loads the request and any preset values, and
 * later starts only push the kept values back into the view. The pick and change callbacks store
 * the user's choices in the presenter's fields. onSave checks the required fields, writes the
 * choices onto the request in one repository transaction, schedules a sync task for it, then
 * records a tracker event and closes the screen.
 */
package br.com.lorratia.mnt.ui.service.request.distribute

import br.com.lorratia.mnt.api.webservice.model.request.RequestDistributeModel
import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.repositories.service.type.ServiceTypeRepository
import br.com.lorratia.mnt.repositories.service.type.specifications.ServiceTypeById
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestDistributePendingTask
import io.sentry.Sentry
import timber.log.Timber

class DistributePresenter(
    private val requestRepository: ServiceRequestsRepository,
    private val serviceTypeRepository: ServiceTypeRepository
) : DistributeContract.Presenter {

    /**
     * Set only by onPriorityPicked and turned into text when the distribute model is built.
     */
    var priority: Int? = null

    override var view: DistributeContract.View? = null

    /**
     * Makes the loading in doStart run once per presenter, so a later onStart does not overwrite
     * values the user has edited with the original arguments.
     */
    private var alreadyStarted = false

    private var executorModel: Executor? = null

    /**
     * Assigned in doStart; distributeRequest and persistModel read it, so they depend on a start
     * that found the request.
     */
    private lateinit var model: ServiceRequestVO

    private var serviceDescription: String? = null

    private var serviceType: ServiceType? = null

    private var telephoneExtension: String? = null

    override fun onStart(
        view: DistributeContract.View,
        requestLocalId: String,
        description: String?,
        serviceTypeId: String?,
        telephoneExtension: String?
    ) {
        // If the request is not found, the view shows a not-found message, and onRequestNotFoundOk
        // then closes the screen.
        try {
            doStart(
                view,
                requestLocalId,
                description,
                serviceTypeId,
                telephoneExtension
            )
        } catch (e: EntityNotFoundException) {
            Timber.d("Entity with id  " + requestLocalId + " not found, user came from notification?")
            view.showRequestNotFound()
        }
    }

    private fun doStart(
        view: DistributeContract.View,
        requestLocalId: String,
        description: String?,
        serviceTypeId: String?,
        telephoneExtension: String?
    ) {
        this.view = view
        if (!alreadyStarted) {
            alreadyStarted = true
            serviceDescription = description
            this.telephoneExtension = telephoneExtension

            if (serviceTypeId != null) {
                val serviceTypeResult =
                    serviceTypeRepository
                        .query(ServiceTypeById(serviceTypeId))
                // An id with no match leaves serviceType null, so the user must pick one before
                // saving.
                if (serviceTypeResult != null) {
                    serviceType = serviceTypeResult
                }
            }

            this.model = requestRepository
                .findRequestDataByLocalId(requestLocalId) { fetchEquipment = true; fetchLocation = true }
            val (request, equipment) = model

            // Falls back to the local id when the request has no serviceRequest value.
            val title = request.serviceRequest ?: request.localId
            view.setTitles(title, equipment?.name)
        }

        // Runs on every start, putting the kept values back into a newly attached view.
        serviceType?.name?.let {
            view.setServiceType(it)
        }

        serviceDescription?.let {
            view.setServiceDescription(it)
        }

        this.telephoneExtension?.let {
            view.setTelephoneExtension(it)
        }
    }

    override fun onExecutorPicked(executor: Executor) {
        this.executorModel = executor

        view?.setExecutor(executor)
    }

    override fun onPriorityPicked(priority: Int) {
        this.priority = priority
    }

    override fun onSave() {
        try {
            distributeRequest()
        } catch (e: Throwable) {
            Sentry.captureException(e)
            Timber.e(e,
                "Error trying to distribute"
            )
            view?.showSaveErrorMessage()
        }
    }

    override fun onServiceTypeSelected(serviceType: ServiceType) {
        this.serviceType = serviceType

        view?.setServiceType(serviceType.name)
        view?.showServiceTypeValid()
    }

    override fun onDescriptionChange(newDescription: String) {
        this.serviceDescription = newDescription

        // A blank description does not clear the valid mark here; it is only flagged as required
        // on save.
        if (newDescription.isNotBlank()) {
            view?.showDescriptionValid()
        }
    }

    override fun onTelephoneExtensionChange(newExtension: String) {
        this.telephoneExtension = newExtension

    }

    private fun distributeRequest() {
        val (request) = model

        // Stops before any view update or write; every missing field has already been flagged.
        if (invalidateRequiredFields()) {
            return
        }

        // The priority becomes text, for example 3 gives "3", and a null extension is sent as an
        // empty string.
        val distributeModel = RequestDistributeModel(
            "${priority!!}", executorModel!!.executor,
            serviceType!!.serviceType, serviceDescription!!, telephoneExtension ?: ""
        )

        view?.showDistributing()

        // The request is saved locally before the task is scheduled with its local id.
        persistModel(distributeModel)

        RequestDistributePendingTask(request.localId).schedule()

        view?.registerTrackerEvent(TrackerEvent.DISTRIBUTED_SERVICE_REQUEST)
        view?.closeScreen()
    }

    // Flags every missing required field on the view; returns true if any is missing
    private fun invalidateRequiredFields(): Boolean {
        var invalid = false

        // A picked executor whose executor value is null also counts as missing.
        if (executorModel?.executor == null) {
            invalid = true

            view?.showExecutorRequired()
        }

        if (serviceType == null) {
            invalid = true

            view?.showServiceTypeRequired()
        }

        if (serviceDescription.isNullOrBlank()) {
            invalid = true

            view?.showDescriptionRequired()
        }

        return invalid
    }

    private fun persistModel(distributeModel: RequestDistributeModel) {
        val (request) = model

        // All fields change in one transaction, and isAwaitingDistributeSync marks the request as
        // having distribute changes that still need syncing.
        requestRepository.executeTransaction {
            request.isAwaitingDistributeSync = true
            request.situation = "D"
            request.priority = priority
            request.executor = distributeModel.executor
            // The stored description is replaced only when the model carries a non-null one.
            distributeModel.description?.let {
                request.description = it
            }
            request.description.isBlank()
            request.telephoneExtension = distributeModel.telephoneExtension
            request.serviceType = distributeModel.serviceType
        }
    }

    override fun onRequestNotFoundOk() {
        view?.closeScreen()
    }
}
