/*
 * Runs the screen that closes a service request. onStart loads the request with its equipment and
 * location into the view, fills the finish date, service time and solution from stored values, and
 * falls back to the given order finish date or the current time. The view's change callbacks then
 * update three in-memory fields. onFinish validates those fields, saves them into the request
 * marked as awaiting finish sync, schedules a RequestFinishPendingTask and closes the screen.
 * onStart must run first, because onFinish reads the model it loads.
 */
package br.com.lorratia.mnt.ui.service.request.finish

import br.com.lorratia.mnt.api.webservice.model.request.RequestFinishModel
import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestFinishPendingTask
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class RequestFinishPresenter(
    private val requestsRepository: ServiceRequestsRepository
) : RequestFinishContract.Presenter {

    /**
     * Set in onStart; every later view call is null-safe, so callbacks after the view is cleared
     * do nothing.
     */
    override var view: RequestFinishContract.View? = null

    /**
     * Assigned only in doStart. If onFinish runs before a successful load, reading it throws, and
     * onFinish's catch turns that into showFinishError.
     */
    private lateinit var model: ServiceRequestVO
    private var finishDate: Calendar? = null
    /**
     * Held without the trailing ":00" that stored durations carry, e.g. "02:30:00" becomes
     * "02:30"; onFinish appends it again.
     */
    private var serviceTime: String? = null
    private var solution: String? = null

    override fun onStart(view: RequestFinishContract.View, requestLocalId: String, orderFinishDate: DateTimeHolder?) {
        this.view = view
        try {
            doStart(view, requestLocalId, orderFinishDate)
        } catch (exception: EntityNotFoundException) {
            // Only a missing entity is handled here; any other exception from the load passes to
            // the caller.
            Timber.d("Entity with id  $requestLocalId not found, user came from notification?")
            view.showRequestNotFound()
        }
    }

    private fun doStart(view: RequestFinishContract.View, requestLocalId: String, orderFinishDate: DateTimeHolder?) {
        // The flags make the lookup also load the equipment and location; equipment may still come
        // back null.
        model = requestsRepository.findRequestDataByLocalId(requestLocalId) {
            fetchEquipment = true
            fetchLocation = true
        }

        val (request, equipment) = model
        // Falls back to the local id when the request has no server number yet.
        view.showTitles(request.serviceRequest ?: request.localId, equipment?.name)
        view.showStartDate(Transformer.convertToCalendar(request.dateTime))

        request.finish?.let {
            val calendar = Transformer.convertToCalendar(it)
            finishDate = calendar
            view.showFinishDate(calendar)
        }

        request.duration?.let { time ->
            val duration = time.removeSuffix(":00")
            serviceTime = duration
            view.showServiceTime(duration)
        }

        request.solution?.let { description ->
            solution = description
            view.showSolution(description)
        }

        // Still null only when the stored request had no finish date.
        if (finishDate == null) {
            val orderFinishCalendar = orderFinishDate?.toCalendar() ?: Calendar.getInstance()
            finishDate = orderFinishCalendar
            view.showFinishDate(orderFinishCalendar)
        }
    }

    private fun persistModel(request: ServiceRequest, model: RequestFinishModel) {
        // The lambda changes the loaded request in place and returns that same instance for
        // saving.
        requestsRepository.insertOrUpdate {
            request.isAwaitingFinishSync = true
            request.situation = "F"
            request.duration = model.duration
            request.solution = model.solution
            request.finish = model.finish
            request
        }
    }

    override fun onFinish() {
        try {
            // All checks run before returning, so every invalid field shows its error at once.
            val invalid = invalidateRequiredFields(model)
            if (invalid) return

            val (request) = model
            val finishModel = RequestFinishModel(
                finishDate!!.time,
                serviceTime!! + ":00",
                solution!!
            )

            persistModel(request, finishModel)

            // Queue the finished request for synchronization
            val requestLocalId = request.localId
            // Scheduled only after the local save, keyed by the request's local id.
            RequestFinishPendingTask(requestLocalId).schedule()

            view?.registerTrackEvent(TrackerEvent.FINISHED_SERVICE_REQUEST)
            view?.showFinishing(request.serviceRequest!!)
            view?.closeScreen()
        } catch (exception: Throwable) {
            Timber.e(exception, "Error trying to send service request")
            view?.showFinishError()
        }
    }

    private fun invalidateRequiredFields(model: ServiceRequestVO): Boolean {
        val finishDate = finishDate?.time

        // The service time check is not skipped when the date fails, so both errors can show
        // together.
        var invalid = invalidateFinishDate(model.request.dateTime, finishDate)
        if (invalidateServiceTime(serviceTime)) invalid = true

        if (solution.isNullOrBlank()) {
            view?.showDescriptionInvalid()
            invalid = true
        }

        return invalid
    }

    /**
     * Returns true when the date is invalid. Cases are tried in order and only the first match is
     * shown: missing, then later than now, then before the start.
     */
    fun invalidateFinishDate(startTime: Date, finishTime: Date?): Boolean {
        var invalid = false
        when {
            finishTime == null -> {
                invalid = true
                view?.showFinishDateRequired()
            }
            finishTime > Calendar.getInstance().time -> {
                invalid = true
                view?.showFinishDateAfterCurrentTime()
            }
            startTime > finishTime -> {
                invalid = true
                view?.showFinishDateBeforeStart()
            }
        }

        return invalid
    }

    /**
     * Returns true when the time is invalid, showing one error. For "00:00", if the pattern
     * accepts it, the digits "0000" parse to 0 and hit the zero error. For "01:75", if it passes
     * the pattern, 175 is not below 1, so the minutes part 75 is checked and rejected as over 59.
     */
    fun invalidateServiceTime(serviceTime: String?): Boolean {
        var invalid = false

        when {
            serviceTime.isNullOrBlank() -> {
                invalid = true
                view?.showServiceTimeRequired()
            }
            !Transformer.PROTHEUS_DURATION_PATTERN.matches(serviceTime) -> {
                invalid = true
                view?.showServiceTimeFormatInvalid()
            }
            serviceTime.replace(":", "").toInt() < 1 -> {
                view?.showServiceTimeCannotBeZero()
                invalid = true
            }
            else -> {
                // Index 1 is the text after the first colon, read as minutes.
                val serviceTimeParts = serviceTime.split(":")
                val minutes = serviceTimeParts[1].toInt()
                if (minutes > 59) {
                    invalid = true
                    view?.showServiceTimeInvalidMinutes()
                }
            }
        }

        return invalid
    }

    override fun onRequestNotFoundOk() {
        view?.closeScreen()
    }

    override fun onServiceTimeChanges(newTime: String) {
        // Stored as typed; it is checked only when onFinish runs.
        serviceTime = newTime
    }

    override fun onFinishDateChange(newDate: Calendar) {
        // Clears the date error at once, though the date itself is checked only when onFinish
        // runs.
        view?.showValidFinishDate()
        finishDate = newDate
    }

    override fun onSolutionDescriptionChanged(newDescription: String) {
        solution = newDescription
        // Blank input does not bring back the error here; that happens on the next onFinish.
        if (newDescription.isNotBlank()) {
            view?.showDescriptionValid()
        }
    }

}
