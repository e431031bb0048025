/*
 * Shows the multi-select situation filter for the requests list, where any mix of the three
 * situations can be on at once. The fragment subscribes to the event bus while it creates its
 * view. It asks the presenter for stored filters once the view exists, then ticks the items named
 * in the RequestFilterLoaded event. Each click flips one item, sends that item's code and new
 * state to the presenter, and logs a tracking event through MainActivity.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters.situation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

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

class RequestSituationFilterFragment : BaseFragment() {
    private val presenter: RequestsContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registering here is still earlier than onReadyForFilters in onViewCreated, so any
        // RequestFilterLoaded posted during that call reaches onFilterReceived.
        registerEventBus()
        return inflater.inflate(R.layout.fragment_request_filter_by_situation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.onReadyForFilters()
        bindEvents()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        // Situation codes: A = in analysis, D = distributed, E = feedback
        for (filterValue in event.filter.situations) {
            // Each code can only set its item to checked. Items whose code is absent are left as
            // they are, and values other than these three are ignored. For situations [A, E], the
            // in-analysis and feedback items get checked.
            when (filterValue.value) {
                "A" -> requireView().findViewById<FilterCheckableItem>(R.id.filterSituationInAnalysis).isChecked = true
                "D" -> requireView().findViewById<FilterCheckableItem>(R.id.filterSituationDistributed).isChecked = true
                "E" -> requireView().findViewById<FilterCheckableItem>(R.id.filterSituationFeedback).isChecked = true
            }
        }
    }

    /**
     * The bundle holds only the new checked state under "is_active"; the event value says which
     * situation changed. Requires MainActivity as host, or the cast throws.
     */
    private fun registerTrack(event: TrackerEvent, isChecked: Boolean){
        (activity as MainActivity).trackOrderFilter(event, bundleOf("is_active" to isChecked))
    }

    private fun bindEvents() {
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).setOnCloseListener { requireActivity().onBackPressed() }
        requireView().findViewById<FilterCheckableItem>(R.id.filterSituationInAnalysis).setOnClickListener {
            // The state is flipped first and read back afterwards, so the presenter and tracker
            // get the new value: clicking an unchecked item sends ("A", true).
            requireView().findViewById<FilterCheckableItem>(R.id.filterSituationInAnalysis).toggleCheck()
            val checked = requireView().findViewById<FilterCheckableItem>(R.id.filterSituationInAnalysis).isChecked
            presenter.onFilterSituationChange("A", checked)
            registerTrack(TrackerEvent.REQUEST_FILTER_BY_SITUATION_IN_ANALYSIS, checked)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.filterSituationDistributed).setOnClickListener {
            requireView().findViewById<FilterCheckableItem>(R.id.filterSituationDistributed).toggleCheck()
            val checked = requireView().findViewById<FilterCheckableItem>(R.id.filterSituationDistributed).isChecked
            presenter.onFilterSituationChange("D", checked)
            registerTrack(TrackerEvent.REQUEST_FILTER_BY_SITUATION_DISTRIBUTED, checked)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.filterSituationFeedback).setOnClickListener {
            requireView().findViewById<FilterCheckableItem>(R.id.filterSituationFeedback).toggleCheck()
            val checked = requireView().findViewById<FilterCheckableItem>(R.id.filterSituationFeedback).isChecked
            presenter.onFilterSituationChange("E", checked)
            registerTrack(TrackerEvent.REQUEST_FILTER_BY_SITUATION_FEEDBACK, checked)
        }
    }
}
