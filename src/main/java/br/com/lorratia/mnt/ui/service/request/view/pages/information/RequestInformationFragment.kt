/*
 * Shows one service request as a set of cards and lets the user edit some of its fields, depending
 * on the request's situation code. onStart registers on the event bus and calls the presenter, and
 * the view is only filled when a DataReadyEvent arrives. onDataAvailable then fills the
 * description, equipment and optional-field cards, chooses cards and bindings by situation ("A",
 * "D", "E" or other), and sends user input back to the presenter. Presenter-side events
 * (ServiceTypePicked, DescriptionStateChange) update single fields. Every Rx subscription lives in
 * one CompositeDisposable that is cleared on each new event and in onStop, and disposed in
 * onDestroy.
 */
package br.com.lorratia.mnt.ui.service.request.view.pages.information

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.extensions.android.sdk.behaveAsTextView
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.setColorBackground
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.sync.synchronizer.EquipmentPictureService
import br.com.lorratia.mnt.ui.components.pickers.ExecutorPicker
import br.com.lorratia.mnt.ui.components.spinner.PrioritySpinner
import br.com.lorratia.mnt.ui.helpers.RequestHelper
import br.com.lorratia.mnt.ui.service.request.view.ActionPermissions
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract
import br.com.lorratia.mnt.ui.service.request.view.events.DescriptionStateChange
import br.com.lorratia.mnt.ui.service.request.view.events.ServiceTypePicked

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmResults

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestInformationFragment : BaseFragment() {

    /**
     * Lazy because getString needs the fragment to be attached; the string is resolved on first
     * use inside a card method, not at construction.
     */
    private val unknownString by lazy { getString(R.string.unknown) }
    private val unknownTwoString by lazy { getString(R.string.unknown_two) }

    /**
     * Shared by all bind methods. Clearing it before rebinding stops repeated DataReadyEvents from
     * stacking duplicate click and text handlers, which would call the presenter several times per
     * action.
     */
    private val disposables = CompositeDisposable()
    private val presenter by inject<RequestViewContract.Presenter>()
    private val appPreferences by inject<AppPreferences>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container. The widgets stay at their layout defaults
        // until onDataAvailable fills them.
        val view = inflater.inflate(R.layout.fragment_request_information_view, container, false)

        return view
    }

    /**
     * MAIN thread mode is needed because every step below touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataAvailable(event: DataReadyEvent) {
        // Drops the previous bindings first, since the when blocks below subscribe again on every
        // event.
        disposables.clear()

        // Positional destructuring follows the DataReadyEvent constructor order, so reordering its
        // properties silently swaps these values.
        val (model, permissions, telephoneExtension, serviceDescription) = event

        // Positional components of ServiceRequestVO; the fourth and fifth are read elsewhere as
        // costCenter and type through their own destructuring.
        val (request, equipment, location, _, _, executor, orderList) = model

        val situation = request.situation

        showDescriptionCard(request, serviceDescription)
        showEquipmentCard(model)
        showOptionalFieldsCard(model, telephoneExtension)

        // A null equipment or a null hasImage flag both count as "no image", and then the picture
        // view is left as the layout defines it.
        if (equipment?.hasImage == true) {
            showEquipmentPicture(equipment.code)
        }

        // The four when blocks combine per situation. "A": distribute text or hidden button,
        // in-analysis bindings, button bound. "D": distributed card, finish text or hidden button,
        // picker listeners, button bound. "E": distributed card, hidden button, feedback cards.
        // Any other code: distributed card and hidden button.
        when (situation) {
            "A" -> {
                if (permissions.canDistribute) {
                    view?.findViewById<Button>(R.id.requestMainActionButton)?.text = getString(R.string.distribute)
                } else {
                    view?.findViewById<Button>(R.id.requestMainActionButton)?.gone()
                }
                bindInAnalysisEvents()
            }
            else -> {
                setupDistributedCard(request, executor, orderList)
            }
        }

        when (situation) {
            "D" -> {
                if (permissions.canFinish) {
                    view?.findViewById<Button>(R.id.requestMainActionButton)?.text = getString(R.string.finish)
                } else {
                    view?.findViewById<Button>(R.id.requestMainActionButton)?.gone()
                }
                bindDistributedEvents()
            }
        }

        when (situation) {
            "D", "A" -> bindMainActionButton()
            else -> view?.findViewById<Button>(R.id.requestMainActionButton)?.gone()
        }

        when (situation) {
            "E" -> showFeedbackCards(model)
        }

    }

    /**
     * Registering before calling the presenter means a DataReadyEvent posted in reply is not
     * missed.
     */
    override fun onStart() {
        super.onStart()
        registerEventBus()

        presenter.onInformationPageReady()
    }

    override fun onStop() {
        // Unregistering before clearing means no event can rebind views while the fragment is
        // stopping.
        unregisterEventBus()
        // Clear keeps the composite reusable; the bindings come back with the DataReadyEvent that
        // onStart asks for.
        disposables.clear()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike clear, dispose leaves the composite unusable, so it is only done when the
        // fragment is finished for good.
        disposables.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceTypePicked(event: ServiceTypePicked) {
        // Only the displayed text changes here; the choice itself is sent to the presenter
        // elsewhere.
        setServiceType(event.serviceType)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDescriptionStateChange(event: DescriptionStateChange) {
        view?.let {

            // A valid state removes the error text. An invalid state shows the required-field
            // message and moves focus to the description input.
            if (!event.isInvalid) {
                it.findViewById<TextInputLayout>(R.id.requestDescriptionLayout).error = null
            } else {
                it.findViewById<TextInputLayout>(R.id.requestDescriptionLayout).error =
                    getString(R.string.field_is_required)
                it.findViewById<TextInputEditText>(R.id.requestDescriptionInput).requestFocus()
            }

        }
    }

    /**
     * Only bound for situation "A", the only case where these inputs keep their editable look.
     */
    private fun bindInAnalysisEvents() {
        view?.let {

            it.findViewById<TextInputEditText>(R.id.serviceTypeInput)
                .observeClicks()
                .subscribe {
                    // The service type input acts as a button: clicks go to the presenter instead
                    // of typing.
                    presenter.onServiceTypeInputClick()
                }
                .also { disposables.add(it) }

            //Input edition events
            RxTextView.textChanges(it.findViewById(R.id.requestDescriptionInput))
                .skipInitialValue()
                .map { text -> text.toString() }
                .subscribe(presenter::onServiceDescriptionChanged)
                .also { disposables.add(it) }

            // skipInitialValue keeps the text placed by showOptionalFieldsCard, which runs before
            // this, from being reported back as a user change. The description binding above does
            // the same for showDescriptionCard.
            RxTextView.textChanges(it.findViewById(R.id.requestTelephoneExtensionInput))
                .skipInitialValue()
                .map { text -> text.toString() }
                .subscribe(presenter::onTelephoneExtensionChanged)
                .also { disposables.add(it) }

        }
    }

    private fun bindMainActionButton() {
        view?.findViewById<Button>(R.id.requestMainActionButton)?.observeClicks()
            ?.subscribe { presenter.onExecuteMainAction() }
            ?.also { disposables.add(it) }
    }

    /**
     * These listeners are set directly on the widgets and are not held in disposables, so clearing
     * the composite does not remove them.
     */
    private fun bindDistributedEvents() {
        view?.let {
            it.findViewById<PrioritySpinner>(R.id.prioritySpinner)
                .setOnSelectListener { priority -> presenter.onPriorityPicked(priority) }

            it.findViewById<ExecutorPicker>(R.id.executorPicker)
                .setOnSelectListener(requireFragmentManager()) { executor ->
                    presenter.onExecutorPicked(
                        executor
                    )
                }
        }
    }

    private fun setEquipmentPicturePlaceholder() {
        // requireView throws if the view is already destroyed; the placeholder is scaled with
        // CENTER_CROP to fill the frame.
        val equipmentPicture = requireView().findViewById<ImageView>(R.id.equipmentPicture)

        equipmentPicture?.let {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            it.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.equipment
                )
            )
        }
    }

    private fun showEquipmentPicture(code: String?) {
        // A missing code or no connectivity falls back to the bundled equipment drawable instead
        // of loading.
        if (code == null || !hasInternet(requireContext())) {
            setEquipmentPicturePlaceholder()
            return
        }

        // Loading is delegated together with the image view and the progress view, so showing
        // progress and setting the picture happen inside the service.
        EquipmentPictureService.loadImageFromBase64(
            code,
            requireContext(),
            requireView().findViewById(R.id.equipmentPicture),
            requireView().findViewById(
                R.id.progress_request_detail_content
            )
        )
    }

    private fun showEquipmentCard(model: ServiceRequestVO) {
        view?.let { view ->
            val (request, equipment, location, costCenter) = model

            // Card code | name | localization
            view.findViewById<TextView>(R.id.equipmentCode).text =
                equipment?.code ?: location?.code ?: unknownString
            // Each field falls back from equipment to location to the unknown text. For example,
            // with no equipment and a location named "Boiler room", the name shows "Boiler room".
            view.findViewById<TextView>(R.id.equipmentName).text =
                equipment?.name ?: location?.name ?: unknownString

            equipment?.let {
                // Chain: a non-blank localization, else the costCenter name if costCenter exists,
                // else the equipment's costCenterName, else unknown. A blank localization such as
                // "  " counts as missing.
                view.findViewById<TextView>(R.id.localization).text =
                    if (!it.localization.isNullOrBlank()) it.localization else {
                        if (costCenter != null) costCenter.name else
                            equipment.costCenterName ?: unknownString
                    }
            }

            location?.let {
                // Runs after the equipment block, so when both equipment and location exist the
                // location path overwrites the localization.
                view.findViewById<TextView>(R.id.localization).text = it.path ?: unknownString
            }

            // Card creator data
            view.findViewById<TextView>(R.id.requestStartDate)
                .text = Transformer.toBrazilianDate(request.dateTime)
            view.findViewById<TextView>(R.id.requestRequester)
                .text = request.requesterName

            //Counter data
            val firstCounter = equipment?.counters?.getOrNull(0)
            // Only the first two counters are shown. A list with one counter gives null here, so
            // the second counter view is hidden while the container stays visible.
            val secondCounter = equipment?.counters?.getOrNull(1)

            if (firstCounter != null || secondCounter != null) {
                view.findViewById<LinearLayout>(R.id.countersContainer).visible()

                view.findViewById<TextView>(R.id.firstCounter)
                    .showValueWhenPresent(firstCounter?.value)

                view.findViewById<TextView>(R.id.secondCounter)
                    .showValueWhenPresent(secondCounter?.value)

            } else {
                view.findViewById<LinearLayout>(R.id.countersContainer).gone()
            }
        }
    }

    /**
     * A null value hides the view. Otherwise the view is shown with the integer as text, e.g. 1520
     * becomes "1520".
     */
    private fun TextView.showValueWhenPresent(counter: Int?) {
        with(this) {
            counter?.let {
                visible()
                text = counter.toString()
            } ?: gone()
        }
    }

    private fun showDescriptionCard(
        request: ServiceRequest,
        description: String?
    ) {
        view?.let {
            // The description is always set, even when null, so a reused view does not keep stale
            // text.
            it.findViewById<TextInputEditText>(R.id.requestDescriptionInput).setText(description)

            // Any situation other than "A" makes the description look read-only by removing the
            // box background.
            if (request.situation != "A") {
                it.findViewById<TextInputLayout>(R.id.requestDescriptionLayout).boxBackgroundMode =
                    TextInputLayout.BOX_BACKGROUND_NONE
                it.findViewById<TextInputEditText>(R.id.requestDescriptionInput).behaveAsTextView(true)
            }

            it.findViewById<TextView>(R.id.requestStatusText).apply {
                // The badge color depends on both situation and priority, and its text is set by
                // setDescriptionTitle.
                setColorBackground(
                    RequestHelper.getStatusColor(
                        request.situation,
                        request.priority
                    )
                )
            }

            setDescriptionTitle(it, request)
        }
    }

    /**
     * Shown for every situation except "A". Example: "D" with a null or empty order list returns
     * right after filling, so both pickers stay editable. "D" with orders, or "E", disables both,
     * and a null executor then shows the request's executorName or the unknown-two text.
     */
    private fun setupDistributedCard(
        request: ServiceRequest,
        executor: Executor?,
        orderList: RealmResults<RequestOrder>?
    ) = view?.let { root ->
        root.findViewById<View>(R.id.distributeCard)?.let { distributeCard ->
            distributeCard.visible()

            distributeCard.findViewById<ExecutorPicker>(R.id.executorPicker)
                .setExecutor(executor, request.executorName)

            distributeCard.findViewById<PrioritySpinner>(R.id.prioritySpinner)
                .setCurrentValue(request.priority)

            // A distributed request without orders stays editable
            val isRequestDistributedWithoutOrders =
                request.situation == "D" && orderList.isNullOrEmpty()

            if (isRequestDistributedWithoutOrders) {
                return@let
            }

            distributeCard.findViewById<PrioritySpinner>(R.id.prioritySpinner).disableEdition()
            distributeCard.findViewById<ExecutorPicker>(R.id.executorPicker).disableEdition()

            if (executor != null) {
                return@let
            }

            distributeCard.findViewById<ExecutorPicker>(R.id.executorPicker)
                .setExecutorName(request.executorName ?: unknownTwoString)
        }
    }

    private fun showOptionalFieldsCard(model: ServiceRequestVO, telephoneExtension: String?) {
        view?.let {
            // The fifth component of ServiceRequestVO is the service type.
            val (request, _, _, _, type) = model

            it.findViewById<TextInputEditText>(R.id.requestTelephoneExtensionInput)
                .setText(telephoneExtension)

            setServiceType(type)

            if (request.situation != "A") {
                // The extension becomes read-only only when it has a value; a null extension keeps
                // its input field.
                if (telephoneExtension != null) {
                    it.findViewById<TextInputLayout>(R.id.requestTelephoneExtensionLayout).boxBackgroundMode =
                        TextInputLayout.BOX_BACKGROUND_NONE
                    it.findViewById<TextInputEditText>(R.id.requestTelephoneExtensionInput).behaveAsTextView()
                }

                when (type) {
                    // With no type, only the input is hidden and its layout stays.
                    null -> it.findViewById<TextInputEditText>(R.id.serviceTypeInput).gone()
                    else -> {
                        it.findViewById<TextInputLayout>(R.id.serviceTypeLayout).boxBackgroundMode =
                            TextInputLayout.BOX_BACKGROUND_NONE

                        it.findViewById<TextInputEditText>(R.id.serviceTypeInput).behaveAsTextView()

                        // Removing the compound drawables hides the picker's icon so the field
                        // reads as plain text.
                        it.findViewById<TextInputEditText>(R.id.serviceTypeInput)
                            .setCompoundDrawables(null, null, null, null)
                    }
                }

                when {
                    // The whole optional card is hidden only when both values are absent, and only
                    // for situations other than "A".
                    telephoneExtension == null && type == null -> {
                        it.findViewById<View>(R.id.requestOptionalCard).gone()
                    }
                }
            }
        }
    }

    private fun setServiceType(
        serviceType: ServiceType?
    ) {
        // A null type clears the text, so a type removed in a later event does not keep its old
        // name.
        serviceType?.let {
            view?.findViewById<TextInputEditText>(R.id.serviceTypeInput)?.let {
                it.setText(
                    serviceType.name
                )
            }
        } ?: view?.findViewById<TextInputEditText>(R.id.serviceTypeInput)?.let { it.setText("") }
    }

    /**
     * Called only for situation "E". It expects finish, duration and orderList to be non-null; any
     * null among them throws on the !! assertions.
     */
    private fun showFeedbackCards(model: ServiceRequestVO) = view?.apply {
        val (request, _, _, _, _, _, orderList) = model

        this.findViewById<View>(R.id.finishInfoCard).visible()

        this.findViewById<TextView>(R.id.finishDate)
            .text = Transformer.toBrazilianDate(request.finish!!)

        this.findViewById<TextView>(R.id.serviceTime).text = request.duration!!

        this.findViewById<TextView>(R.id.solutionDescription)
            .text = request.solution ?: context.getString(R.string.unknown)

        // The related-orders card shows only with at least one order, and the codes are joined
        // with ", ", e.g. "OS1, OS2".
        if (orderList!!.isNotEmpty()) {
            this.findViewById<View>(R.id.relatedOrdersCard).visible()

            this.findViewById<TextView>(R.id.relatedOrdersTextView).apply {
                text = orderList.joinToString(
                    ", "
                ) { it.orderCode }
            }
        }
    }

    private fun setDescriptionTitle(root: View, request: ServiceRequest) {
        // Outside "D", the title is the situation label. For "D", it is a formatted string that
        // embeds the priority label.
        if (request.situation != "D") {
            root.findViewById<TextView>(R.id.requestStatusText).text =
                getString(RequestHelper.getSituationString(request.situation))
        } else {
            root.findViewById<TextView>(R.id.requestStatusText).text = getString(
                R.string.request_distributed_with_priority, getString(
                    RequestHelper.getPriorityString(request.priority)
                )
            )
        }
    }

    /**
     * Payload for onDataAvailable. Its property order defines the destructuring in that method.
     */
    data class DataReadyEvent(
        val model: ServiceRequestVO,
        val permissions: ActionPermissions,
        val telephoneExtension: String?,
        val serviceDescription: String?
    )
}
