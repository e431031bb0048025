/*
 * Drives a screen that turns a stored service request into a maintenance order, keeping the form
 * state in the presenter so it survives view recreation. onStart loads the request by local id;
 * the first time it fills equipment, location, cost and work centers, description and dates from
 * it, and later times only re-push filters and counters to the new view. User picks go through
 * private setters that cascade resets: a new location or equipment clears the service type, which
 * clears the sequence, and a cost center with a different code clears the work center. onSave
 * validates everything, sends the include model on an io thread and, on success or network
 * failure, stores the order in both order repositories; an HTTP error only shows the recovered
 * message.
 */
package br.com.lorratia.mnt.ui.service.request.order

import android.text.format.DateUtils

import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestOrderIncludeModel
import br.com.lorratia.mnt.api.webservice.model.response.RequestOrderIncludeResponse
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.repositories.equipment.LocationRepository
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.repositories.service.order.ServiceOrdersRepository
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.business.recoverHttpError
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.asServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.helpers.OrderHelper
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidator
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidatorView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.util.Calendar
import java.util.Date

import retrofit2.Response

import timber.log.Timber

class RequestOrderPresenter(
        private var gson: Gson,
        private var webServiceAPI: WebServiceAPI,
        private val requestRepository: ServiceRequestsRepository,
        private val requestOrdersRepository: RequestOrderRepository,
        private val ordersRepository: ServiceOrdersRepository,
        private val equipmentRepository: EquipmentRepository,
        private val locationRepository: LocationRepository
) : RequestOrderContract.Presenter {

  /**
   * Set on the first successful model load so a later onStart with a recreated view keeps the
   * user's edits instead of refilling them from the stored request.
   */
  private var alreadyStarted: Boolean = false
  /**
   * Assigned in onStart and read again by onSave and saveModelUpdates through model.request, so
   * onStart must have loaded it before any save.
   */
  private lateinit var model: ServiceRequestVO

  override var view: RequestOrderContract.View? = null
    set(value) {
      field = value
      // The cast needs every non-null view to also implement CounterFieldsValidatorView, otherwise
      // assigning it throws ClassCastException; the validator shares the same view for counter
      // prompts.
      counterValidator.view = value as CounterFieldsValidatorView?
    }

  /**
   * Form state read by invalidateRequiredFields, onSave and saveModelUpdates; equipment and
   * location are kept exclusive by the pick handlers, which null one when setting the other.
   */
  private var location: LocationHolder? = null
  private var equipment: EquipmentHolder? = null
  private var serviceType: ServiceHolder? = null
  private var sequence: MaintenanceSequencePair? = null
  private var costCenter: CostCenter? = null
  private var workCenter: WorkCenter? = null
  private var originDate: Calendar? = null
  private var estimateHour: Calendar? = null
  private var firstCounterHour: Calendar? = null
  private var secondCounterHour: Calendar? = null
  private var serviceDescription: String? = null
  private val counterValidator = CounterFieldsValidator()
  private val disposables = CompositeDisposable()

  /**
   * The service picker is filtered by asset, so any location change drops the chosen service type
   * and, through it, the sequence.
   */
  private fun setLocation(value: LocationHolder?) {
    location = value
    counterValidator.handleLocationChange()
    view?.updateServicePickerFilterLocation(location)
    setServiceType(null)
  }

  private fun setEquipment(value: EquipmentHolder?) {
    equipment = value
    counterValidator.handleEquipmentChange(value)
    view?.updateServicePickerFilter(equipment)
    setServiceType(null)
  }

  /**
   * Always clears the sequence; only a null type also empties the service picker and hides the
   * sequence picker, while onOrderServicePicked decides sequence visibility for a real type.
   */
  private fun setServiceType(value: ServiceHolder?) {
    serviceType = value
    setSequence(null)

    if (serviceType == null) {
      view?.clearServicePicker()
      view?.hideSequencePicker()
    }
  }

  private fun setSequence(value: MaintenanceSequencePair?) {
    sequence = value
    if (value == null) {
      view?.clearSequencePicker()
    }

  }

  /**
   * Compares codes, not instances: moving from code A to code B, or from null to A, removes the
   * work center, while re-picking another object with code A keeps it.
   */
  private fun setCostCenter(value: CostCenter?) {
    if (costCenter?.code != value?.code) {
      workCenter = null
      view?.removeWorkCenter()
    }

    costCenter = value
  }

  /**
   * Cost center is not fetched with the request because it is derived from the equipment or
   * location data; any failure in loading or filling is logged and reported as a load error,
   * skipping the branch permission check.
   */
  override fun onStart(view: RequestOrderContract.View, requestLocalId: String) {
    this.view = view

    try {
      model = requestRepository.findRequestDataByLocalId(requestLocalId) {
        fetchEquipment = true
        fetchLocation = true
        fetchCostCenter = false
      }

      if (!alreadyStarted) {
        alreadyStarted = true
        fullfillValuesFromModel(model)
      } else {
        restoreViewFields()
      }

      applyBranchPermissions()
    } catch (error: Throwable) {
      Timber.wtf(error, "Woa dude, something went wrong")
      view.showRequestDataLoadError()
    }
  }

  /**
   * Only pushes state the recreated view cannot hold itself: picker filters, counters shown by the
   * validator, and the sequence picker when a sequence was already chosen.
   */
  private fun restoreViewFields() {
    if (equipment != null) {
      view?.updateServicePickerFilter(equipment)
    }

    if (location != null) {
      view?.updateServicePickerFilterLocation(location)
    }

    counterValidator.firstCounter?.let {
      view?.showFirstCounter(it)
    }

    counterValidator.secondCounter?.let {
      view?.showSecondCounter(it)
    }

    if (sequence != null) {
      view?.showSequencePicker()
    }
  }

  /**
   * Branches whose preventiveForRequest flag is off cannot pick the Preventive service type on
   * this screen.
   */
  private fun applyBranchPermissions() {
    if (SessionService.currentBranch().preventiveForRequest.not()) {
      view?.disallowServiceType(ServiceType.Preventive)
    }
  }

  /**
   * Equipment is applied first; if a location exists and location orders are permitted and
   * supported, onLocationPicked then clears that equipment, so the location's cost and work
   * centers are the ones that stay.
   */
  private fun fullfillValuesFromModel(model: ServiceRequestVO) {
    val (request, equipment, location) = model

    if (equipment != null) {
      onEquipmentPicked(EquipmentHolder.fromEquipment(equipment))
      view?.showEquipment(this.equipment)

      val equipmentData = equipmentRepository.findEquipmentData(equipment) {
        fetchCostCenter = true
        fetchWorkCenter = true
      }

      val (_, costCenter, workCenter) = equipmentData

      setCostCenter(costCenter)
      this.workCenter = workCenter

      view?.showWorkCenter(workCenter)
      view?.showCostCenter(costCenter)
    }

    if (SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER)
            && FeatureSupportService.hasSupportForLocation()) {
      if (location != null) {
        onLocationPicked(LocationHolder.fromLocation(location))
        view?.showLocation(this.location)

        val locationData = locationRepository.findLocationData(location) {
          fetchCostCenter = true
          fetchWorkCenter = true
        }

        val (_, costCenter, workCenter) = locationData

        setCostCenter(costCenter)
        this.workCenter = workCenter

        view?.showWorkCenter(workCenter)
        view?.showCostCenter(costCenter)
      }
    }

    serviceDescription = request.description
    view?.showDescription(request.description)

    // One Calendar instance serves as both default dates; makeStartDate later takes only the day
    // from originDate and only HH:mm from estimateHour.
    val now = Calendar.getInstance()
    originDate = now
    estimateHour = now

    view?.showOriginDate(now)
    view?.showEstimateHour(now)
  }

  override fun onOrderServicePicked(serviceType: ServiceHolder) {
    setServiceType(serviceType)

    // Type "P" needs a maintenance sequence, which invalidateRequiredFields enforces; the picker
    // is keyed by the location code when set, else the equipment code, and throws if neither has
    // been picked.
    if (serviceType.type == "P") {
      view?.showSequencePickerAndPick(location?.code ?: equipment!!.code, serviceType.code)
    } else {
      view?.hideSequencePicker()
    }
  }

  override fun onSequencePicked(newSequence: MaintenanceSequencePair) {
    setSequence(newSequence)
  }

  override fun onOrderCostCenterPicked(costCenter: CostCenter) {
    setCostCenter(costCenter)
    view?.showCostCenter(costCenter)
  }

  override fun onOrderWorkCenterPicked(workCenter: WorkCenter) {
    this.workCenter = workCenter
  }

  /**
   * Resets location and service type, reloads counter hours from the equipment's counters, then
   * derives cost and work center from the stored equipment record.
   */
  override fun onEquipmentPicked(equipment: EquipmentHolder) {
    // The location is cleared first: clearing it hides the counters, which the equipment then shows.
    setLocation(null)
    setEquipment(equipment)

    // A counter's stored date becomes the default reading hour; when the equipment has no such
    // counter or date, the hour becomes null, discarding any hour typed for the previous asset.
    firstCounterHour = counterValidator.firstCounter?.date
        ?.let { Transformer.fromProtheusDateToCalendar(it) }
        ?.also { view?.showFirstCounterHour(it) }

    secondCounterHour = counterValidator.secondCounter?.date
        ?.let { Transformer.fromProtheusDateToCalendar(it) }
        ?.also { view?.showSecondCounterHour(it) }

    // Fetch equipment from realm
    val realm = Realm.getDefaultInstance()
    // Looks the equipment up by code in the default Realm and throws if it is not stored;
    // copyFromRealm detaches the object so it stays readable after the Realm is closed.
    val storedInstance = realm.where(Equipment::class.java)
        .equalTo("code", equipment.code)
        .findFirst()!!.let(realm::copyFromRealm)

    realm.close()

    // Update data
    val equipmentData = equipmentRepository.findEquipmentData(storedInstance) {
      fetchCostCenter = true
      fetchWorkCenter = true
    }

    val (_, costCenter, workCenter) = equipmentData

    setCostCenter(costCenter)
    this.workCenter = workCenter

    view?.showWorkCenter(workCenter)
    view?.showCostCenter(costCenter)
  }

  /**
   * Mirrors onEquipmentPicked for a location: location set, equipment cleared, counter hours
   * reloaded, then centers taken from the stored location record.
   */
  override fun onLocationPicked(location: LocationHolder) {
    setLocation(location)
    setEquipment(null)

    firstCounterHour = counterValidator.firstCounter?.date
        ?.let { Transformer.fromProtheusDateToCalendar(it) }
        ?.also { view?.showFirstCounterHour(it) }

    secondCounterHour = counterValidator.secondCounter?.date
        ?.let { Transformer.fromProtheusDateToCalendar(it) }
        ?.also { view?.showSecondCounterHour(it) }

    view?.showWorkCenter(workCenter)
    view?.showCostCenter(costCenter)

    // Fetch location from realm
    val realm = Realm.getDefaultInstance()
    // Same detached lookup as for equipment, by location code; a missing record throws.
    val storedInstance = realm.where(Location::class.java)
        .equalTo("code", location.code)
        .findFirst()!!.let(realm::copyFromRealm)
    realm.close()

    // Update location data
    val locationData = locationRepository.findLocationData(storedInstance) {
      fetchCostCenter = true
      fetchWorkCenter = true
    }

    val (_, costCenter, workCenter) = locationData

    setCostCenter(costCenter)
    this.workCenter = workCenter

    view?.showWorkCenter(workCenter)
    view?.showCostCenter(costCenter)
  }

  /**
   * Counter values live in the validator, not here; makeCountersModel reads them back from it.
   */
  override fun onSecondCounterValueChange(newValue: Int) {
    counterValidator.onSecondCounterValueChange(newValue)
  }

  override fun onFirstCounterValueChange(newValue: Int) {
    counterValidator.onFirstCounterValueChange(newValue)
  }

  override fun onOriginDateChange(newDate: Calendar) {
    originDate = newDate
  }

  override fun onEstimateHourChange(newHour: Calendar) {
    estimateHour = newHour
  }

  override fun onFirstCounterHourChange(newHour: Calendar) {
    firstCounterHour = newHour
  }

  override fun onSecondCounterHourChange(newHour: Calendar) {
    secondCounterHour = newHour
  }

  override fun onServiceDescriptionChange(newDescription: String) {
    serviceDescription = newDescription
  }

  override fun onSave() {
    try {
      // A true result means at least one field failed and the view has already flagged it, so
      // nothing is sent.
      if (invalidateRequiredFields(equipment)) return

      // takeIf yields true when a location is chosen and null otherwise, never false.
      val labor = ( location != null ).takeIf { it }
      val serviceRequest = model.request.serviceRequest!!
      // Location code wins over equipment code, matching the sequence picker's key.
      val code = location?.code ?: equipment?.code!!
      val observation = serviceDescription
      val serviceTypeCode = serviceType!!.code
      val sequenceCode = sequence?.code
      val costCenterCode = costCenter!!.code
      val workCenterCode = workCenter?.workCenter
      // The non-null assertions here rely on invalidateRequiredFields having rejected null dates,
      // service type and cost center.
      val startDate = makeStartDate(originDate!!.time, estimateHour!!.time)
      val counters = makeCountersModel(counterValidator.firstCounter, counterValidator.secondCounter)
      val modelToSend = RequestOrderIncludeModel(
          serviceRequest,
          code,
          startDate,
          observation,
          serviceTypeCode,
          costCenterCode,
          workCenterCode,
          "L",
          counters,
          sequenceCode,
          labor)

      view?.showSendingLoader()
      // Runs the call on the io scheduler and handles results on the main thread; doFinally hides
      // the loader after success, HTTP error or network error alike, and the subscription is kept
      // in disposables.
      webServiceAPI.includeServiceRequestOrder(modelToSend)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doFinally {
            view?.hideCurrentLoader()
          }.subscribe({ response ->
            if (response.isSuccessful) {
              // A successful response must carry a body; its data supplies the server order code
              // and plan.
              handleSaveSuccess(modelToSend, response.body()!!)
            } else {
              // Non-2xx replies show the server message and keep the screen open without storing
              // anything.
              handleSaveError(response)
            }
          }, { error ->
            handleSaveHttpError(modelToSend, error)
          })
          .also { disposables.add(it) }
    } catch (exception: Throwable) {
      Timber.e(exception, "Error trying to send request order")
      view?.hideCurrentLoader()
      view?.showSaveError()
    }
  }

  /**
   * Joins the two parts into dd/MM/yyyy HH:mm text and parses it back: origin on some day with an
   * estimate of 14:30:45 gives that day at 14:30, seconds dropped.
   */
  private fun makeStartDate(originDate: Date, estimateHour: Date): Date {
    val time = Transformer.format("HH:mm", estimateHour)
    val date = Transformer.format("dd/MM/yyyy", originDate)
    return Transformer.fromBrazilianDate("$date $time")
  }

  /**
   * Reads the typed counter values and the presenter's counter hour fields, not parameters;
   * invalidateRequiredFields ensures each is set when its counter exists. Returns an empty list
   * when neither counter exists, otherwise first counter before second.
   */
  private fun makeCountersModel(firstCounter: CounterHolder?,
                                secondCounter: CounterHolder?
  ): List<RequestOrderIncludeModel.Counter> {
    val counters = mutableListOf<RequestOrderIncludeModel.Counter>()

    if (firstCounter != null) {
      val firstCounterValue = counterValidator.firstCounterValue!!
      val firstCounterHour = Transformer.convertToSimpleTime(firstCounterHour!!.time)
      counters.add(RequestOrderIncludeModel.Counter(firstCounterValue, firstCounterHour))
    }

    if (secondCounter != null) {
      val secondCounterValue = counterValidator.secondCounterValue!!
      val secondCounterHour = Transformer.convertToSimpleTime(secondCounterHour!!.time)
      counters.add(RequestOrderIncludeModel.Counter(secondCounterValue, secondCounterHour))
    }

    return counters
  }

  /**
   * Builds the local order from presenter state plus the sent include model; start and end times
   * are the same instant, a missing sequence is stored as "0", and code and name fall back to the
   * location when no equipment is set.
   */
  private fun saveModelUpdates(orderCode: String, orderPlan: String, include: RequestOrderIncludeModel) {
    val order = RequestOrder()
    order.orderCode = orderCode
    order.serviceRequest = model.request.serviceRequest!!
    order.serviceCode = serviceType!!.code
    order.serviceName = serviceType!!.name
    order.equipmentCode = equipment?.code ?: location!!.code
    order.equipmentName = equipment?.name ?: location!!.name
    order.startDateTime = include.startDate
    order.endDateTime = include.startDate
    order.costCenterCode = costCenter!!.code
    order.costCenterName = costCenter!!.name
    order.workCenterCode = workCenter?.workCenter
    order.plan = orderPlan
    order.type = serviceType!!.type
    order.sequence = sequence?.code ?: "0"
    order.situation = "L"
    order.observation = include.observation
    order.location = include.location

    // Written as a service order first, then as a request order; if the first insert throws, the
    // second never runs and the caller shows a save error.
    ordersRepository.insertOrUpdate(order.asServiceOrder())
    requestOrdersRepository.insertOrUpdate(order)
  }

  /**
   * Persists with the server's order code and plan, then reports success and closes the screen;
   * any failure while storing shows a save error instead.
   */
  private fun handleSaveSuccess(include: RequestOrderIncludeModel, response: RequestOrderIncludeResponse) {
    try {
      val (orderCode, orderPlan) = response.data!!
      saveModelUpdates(orderCode, orderPlan, include)

      view?.showSaveSuccess()
      view?.closeScreen()
    } catch (exception: Throwable) {
      Timber.e(exception, "Save error saving request order")
      view?.showSaveError()
    }
  }

  private fun handleSaveError(response: Response<*>) {
    // recoverHttpError reads the error response with gson to build the message shown.
    view?.showSaveError(gson.recoverHttpError(response))
  }

  private fun handleSaveHttpError(model: RequestOrderIncludeModel, error: Throwable) {
    Timber.e(error, "Network error saving request order")
    try {

      // Uses a locally generated order code and the "LOCAL" plan so the order exists offline until
      // synced.
      saveModelUpdates(OrderHelper.nextLocalCode(), "LOCAL", model)

      view?.showSaveOffline()
      view?.closeScreen()
    } catch (exception: Throwable) {
      Timber.e(exception, "Save error saving request order")
      view?.showSaveError()
    }
  }

  /**
   * Runs every check without stopping, so the view flags all invalid fields in one pass; returns
   * true if any failed.
   */
  fun invalidateRequiredFields(equipment: EquipmentHolder?): Boolean {
    var hasErrors: Boolean = counterValidator.invalidateCounters(equipment)


    if (counterValidator.firstCounter != null && firstCounterHour == null) {
      view?.showFirstCounterHourRequired()
      hasErrors = true
    }

    if (counterValidator.secondCounter != null && secondCounterHour == null) {
      view?.showSecondCounterHourRequired()
      hasErrors = true
    }

    if (originDate == null) {
      view?.showOriginDateRequired()
      hasErrors = true
    } else {
      val originDate = originDate!!
      val estimateHour = estimateHour

      // The future-hour check runs only when the origin date is today: at 10:15, an estimate of
      // 11:00 fails on the hour, 10:20 fails on the minutes, and 10:15 passes.
      if (estimateHour != null && DateUtils.isToday(originDate!!.timeInMillis)) {
        val now = Calendar.getInstance()
        val currentHour = now[Calendar.HOUR_OF_DAY]
        val currentMinute = now[Calendar.MINUTE]
        val estimateTimeValue = estimateHour[Calendar.HOUR_OF_DAY]
        val estimateMinuteValue = estimateHour[Calendar.MINUTE]

        val isFutureHour = estimateTimeValue > currentHour
        val isFutureMinutes = estimateTimeValue == currentHour && estimateMinuteValue > currentMinute

        if (isFutureHour || isFutureMinutes) {
          view?.showFutureHourError()
          hasErrors = true
        }
      }
    }

    // Checked separately because the future-hour test above silently skips a null estimate.
    if (estimateHour == null) {
      view?.showEstimateHourRequired()
      hasErrors = true
    }

    if (equipment == null && location == null) {
      view?.showEquipmentRequired()
      hasErrors = true
    }

    if (serviceType == null) {
      view?.showServiceTypeRequired()
      hasErrors = true
    } else if (serviceType!!.type == "P" && sequence == null) {
      view?.showSequenceRequired()
      hasErrors = true
    }

    if (costCenter == null) {
      view?.showCostCenterRequired()
      hasErrors = true
    } else if (workCenter != null && workCenter!!.costCenter != costCenter!!.code) {
      view?.showInvalidWorkCenter(workCenter!!.costCenter.orEmpty(), costCenter!!.code)
      hasErrors = true
    }

    return hasErrors
  }
}
