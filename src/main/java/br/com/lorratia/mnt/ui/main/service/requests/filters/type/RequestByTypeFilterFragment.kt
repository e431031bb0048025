/*
 * Shows two checkable request filters, by equipment and by location, and keeps them in step with
 * the presenter. Once the view exists, the fragment subscribes to the event bus and wires the
 * click handlers. onStart then asks the presenter for the current filters, which arrive as a
 * RequestFilterLoaded event and tick the matching boxes. Each click flips one box, sends its new
 * state to the presenter under its type key and logs a tracking event through the hosting
 * activity.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters.type

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.components.filters.FilterToolbarBack
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestByTypeFilterFragment : BaseFragment() {
    val presenter by inject<RequestsContract.Presenter>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_request_filter_by_type, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here, before onStart, means a sticky RequestFilterLoaded event that was
        // already posted is delivered as soon as the fragment subscribes.
        registerEventBus()
        bindEvents()
    }

    override fun onStart() {
        super.onStart()
        presenter.onReadyForFilters()
    }

    override fun onDestroyView() {
        // Unsubscribing before the view is torn down stops onFilterReceived from running at a
        // point where requireView() would throw.
        unregisterEventBus()
        super.onDestroyView()
    }

    /**
     * Because the subscription is sticky, the last posted event is delivered on registration.
     * MAIN_ORDERED queues it on the main thread, so view lookups are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    fun onFilterReceived(event: RequestFilterLoaded) {
        event.filter.types.forEach {
            // Only the EQUIPMENT and LOCATION values are matched and any other value is ignored;
            // this handler only ever sets boxes to checked and never clears them.
            when (it.value) {
                "EQUIPMENT" -> requireView()
                    .findViewById<FilterCheckableItem>(R.id.filterTypeEquipment)
                    .isChecked = true
                "LOCATION" -> requireView()
                    .findViewById<FilterCheckableItem>(R.id.filterTypeLocation)
                    .isChecked = true
            }
        }
    }

    private fun registerTrack(event: TrackerEvent, isChecked: Boolean) =
        (activity as MainActivity).trackOrderFilter(event, Bundle().apply { putBoolean("is_active", isChecked) })

    private fun bindEvents() {
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).setOnCloseListener {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<FilterCheckableItem>(R.id.filterTypeEquipment).setOnClickListener {
            requireView().findViewById<FilterCheckableItem>(R.id.filterTypeEquipment).toggleCheck()

            // The state is read after toggleCheck, so the presenter and the tracker both get the
            // value as it stands after the click; for example, an unchecked box reports true.
            val isChecked = requireView().findViewById<FilterCheckableItem>(R.id.filterTypeEquipment).isChecked
            presenter.onFilterByTypeChange("EQUIPMENT", isChecked)
            registerTrack(TrackerEvent.REQUEST_FILTER_BY_TYPE_EQUIPMENT, isChecked)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.filterTypeLocation).setOnClickListener {
            requireView().findViewById<FilterCheckableItem>(R.id.filterTypeLocation).toggleCheck()

            val isChecked = requireView().findViewById<FilterCheckableItem>(R.id.filterTypeLocation).isChecked
            presenter.onFilterByTypeChange("LOCATION", requireView().findViewById<FilterCheckableItem>(R.id.filterTypeLocation).isChecked)
            registerTrack(TrackerEvent.REQUEST_FILTER_BY_TYPE_LOCATION, isChecked)
        }
    }
}
