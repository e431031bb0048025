/*
 * Lets the user filter requests by opening date, using four fixed ranges (today, 7, 15 and 30
 * days) or a custom start/end range, and forwards each choice to the injected presenter. After the
 * view is created it asks the presenter for the current filter. That filter arrives later as a
 * RequestFilterLoaded event on the main thread and restores the checked option and the custom
 * dates. Each click runs the radio mixin's uncheckAll on the clicked item, toggles it, notifies
 * the presenter and logs a tracking event through MainActivity. customStart and customEnd keep the
 * custom range between picker callbacks and are sent with every custom change.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters.time

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.libs.endOfTheDay
import br.com.lorratia.mnt.services.extensions.libs.startOfTheDay
import br.com.lorratia.mnt.ui.components.filters.FilterToolbarBack
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.components.filters.mixin.RadioBehaviorCheckMixin
import br.com.lorratia.mnt.ui.components.pickers.DateTimePicker
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import java.util.Calendar

class RequestTimeFilterFragment : BaseFragment(), RadioBehaviorCheckMixin {

    /**
     * Custom range bounds. They stay null until a loaded CUSTOM filter restores them or the user
     * picks a date. customDateChange passes them as they are, so either one may reach the
     * presenter as null.
     */
    private var customStart: Calendar? = null
    private var customEnd: Calendar? = null

    val presenter: RequestsContract.Presenter by inject()

    /**
     * These are the five items the mixin treats as one group. The list is rebuilt through
     * requireView on each call, so it can only be used while the view exists.
     */
    override fun getRadioBehaviorViews(): List<FilterCheckableItem> = listOf<FilterCheckableItem>(
        requireView().findViewById(R.id.filterToday),
        requireView().findViewById(R.id.filterSevenDays),
        requireView().findViewById(R.id.filterFifteenDays),
        requireView().findViewById(R.id.thirtyDays),
        requireView().findViewById(R.id.filterByCustomTime)
    )

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Registering here, before onViewCreated calls presenter.onReadyForFilters, means the
        // subscriber is already listening when the filter is published. The matching unregister is
        // in onDestroy.
        registerEventBus()
        return inflater.inflate(R.layout.fragment_request_filter_by_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This call returns nothing to the fragment. The current filter comes back through
        // onFilterReceived instead.
        presenter.onReadyForFilters()
        bindEvents()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    /**
     * With MAIN_ORDERED, EventBus delivers the event on the main thread through a queue. Even if
     * it is posted from the main thread, this runs only after the posting call has returned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        val filter: RequestFilter = event.filter
        // Enum valueOf throws IllegalArgumentException if openingDateType is not exactly the name
        // of a RequestOpeningType constant.
        val requestOpeningType: RequestOpeningType = RequestOpeningType.valueOf(filter.openingDateType)
        // Each branch only checks the matching item and does not clear the others. Any type not
        // listed falls through to the empty else.
        when (requestOpeningType) {
            RequestOpeningType.TODAY -> run {
                requireView().findViewById<FilterCheckableItem>(R.id.filterToday).isChecked = true
            }
            RequestOpeningType.SEVEN_DAYS -> run {
                requireView().findViewById<FilterCheckableItem>(R.id.filterSevenDays).isChecked = true
            }
            RequestOpeningType.FIFTEEN_DAYS -> run {
                requireView().findViewById<FilterCheckableItem>(R.id.filterFifteenDays).isChecked = true
            }
            RequestOpeningType.THIRTY_DAYS -> run {
                requireView().findViewById<FilterCheckableItem>(R.id.thirtyDays).isChecked = true
            }
            RequestOpeningType.CUSTOM -> run {
                requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).isChecked = true
                // A start date that is null or fails to convert leaves both pickers and
                // customStart as they were. A converted start also becomes the end picker's
                // minimum date, matching what the start picker's click listener does.
                filter.openingDateStart?.let { safeData ->
                    val data:Calendar? = Transformer.fromProtheusDateToCalendar(safeData)
                    data?.let { safeData ->
                        requireView().findViewById<DateTimePicker>(R.id.customTimePickerStart).setCurrentDate(safeData)
                        requireView().findViewById<DateTimePicker>(R.id.customTimePickerEnd).setMinDate(safeData)
                        customStart = safeData
                    }
                }
                // The end date is restored the same way, but it sets no limit on the start picker.
                filter.openingDateEnd?.let { safeData ->
                    val data:Calendar? = Transformer.fromProtheusDateToCalendar(safeData)
                    data?.let { safeData ->
                        requireView().findViewById<DateTimePicker>(R.id.customTimePickerEnd).setCurrentDate(safeData)
                        customEnd = safeData
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * This requires the host activity to be MainActivity, because the cast throws otherwise. For
     * example, checking SEVEN_DAYS sends is_active=true and date_filter="SEVEN_DAYS".
     */
    private fun registerTrack(type: RequestOpeningType, enabled: Boolean) {
        (activity as MainActivity).trackOrderFilter(TrackerEvent.ORDER_FILTER_BY_DATE, Bundle().apply {
            putBoolean("is_active", enabled)
            putString("date_filter", type.name)
        })
    }

    private fun bindEvents() {
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).setOnCloseListener {
            requireActivity().onBackPressed()
        }
        // All four fixed-range listeners follow the same order: clear the other items, toggle the
        // clicked one, then read its new state. Clicking an item that is already checked turns it
        // off, so the presenter gets enabled=false for that type.
        requireView().findViewById<FilterCheckableItem>(R.id.filterToday).setOnClickListener {
            uncheckAll(requireView().findViewById<FilterCheckableItem>(R.id.filterToday))
            requireView().findViewById<FilterCheckableItem>(R.id.filterToday).toggleCheck()
            val type = RequestOpeningType.TODAY
            val enabled = requireView().findViewById<FilterCheckableItem>(R.id.filterToday).isChecked
            presenter.onFilterByTimeChange(type, enabled)
            registerTrack(type, enabled)
        }
        requireView().findViewById<FilterCheckableItem>(R.id.filterSevenDays).setOnClickListener {
            uncheckAll(requireView().findViewById<FilterCheckableItem>(R.id.filterSevenDays))
            requireView().findViewById<FilterCheckableItem>(R.id.filterSevenDays).toggleCheck()
            val type = RequestOpeningType.SEVEN_DAYS
            val enabled = requireView().findViewById<FilterCheckableItem>(R.id.filterSevenDays).isChecked
            presenter.onFilterByTimeChange(type, enabled)
            registerTrack(type, enabled)
        }
        requireView().findViewById<FilterCheckableItem>(R.id.filterFifteenDays).setOnClickListener {
            uncheckAll(requireView().findViewById<FilterCheckableItem>(R.id.filterFifteenDays))
            requireView().findViewById<FilterCheckableItem>(R.id.filterFifteenDays).toggleCheck()
            val type = RequestOpeningType.FIFTEEN_DAYS
            val enabled = requireView().findViewById<FilterCheckableItem>(R.id.filterFifteenDays).isChecked
            presenter.onFilterByTimeChange(type, enabled)
            registerTrack(type, enabled)
        }
        requireView().findViewById<FilterCheckableItem>(R.id.thirtyDays).setOnClickListener {
            uncheckAll(requireView().findViewById<FilterCheckableItem>(R.id.thirtyDays))
            requireView().findViewById<FilterCheckableItem>(R.id.thirtyDays).toggleCheck()
            val type = RequestOpeningType.THIRTY_DAYS
            val enabled = requireView().findViewById<FilterCheckableItem>(R.id.thirtyDays).isChecked
            presenter.onFilterByTimeChange(type, enabled)
            registerTrack(type, enabled)
        }
        // Unlike the fixed ranges, this listener does not call the presenter directly.
        // customDateChange sends CUSTOM together with the stored start and end dates, and the
        // tracked flag is the item's state after the toggle.
        requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).setOnClickListener {
            uncheckAll(requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime))
            requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).toggleCheck()
            customDateChange()
            registerTrack(RequestOpeningType.CUSTOM, requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).isChecked)
        }
        // A picked start date becomes the end picker's minimum, so the end date cannot be set
        // before it. The date is then stored and pushed to the presenter right away.
        requireView().findViewById<DateTimePicker>(R.id.customTimePickerStart).setClickListener(childFragmentManager) {
            it.startOfTheDay()
            requireView().findViewById<DateTimePicker>(R.id.customTimePickerEnd).setMinDate(it)
            customStart = it
            customDateChange()
        }
        // A picked end date is stored and pushed right away. The start picker is not limited by
        // it.
        requireView().findViewById<DateTimePicker>(R.id.customTimePickerEnd).setClickListener(childFragmentManager) {
            it.endOfTheDay()
            customEnd = it
            customDateChange()
        }
        // The picker group's visibility follows the toggle state rather than the clicks. So it
        // hides whenever the custom item is turned off for any reason, including by another
        // option's click.
        requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).setOnToggleChangeListener { isOn ->
            if (isOn) {
                requireView().findViewById<LinearLayout>(R.id.customTimePickersGroup).visible()
            } else {
                requireView().findViewById<LinearLayout>(R.id.customTimePickersGroup).gone()
            }
        }
    }

    /**
     * enabled is the custom item's current checked state. Picking a date while the custom item is
     * unchecked still reports CUSTOM, with enabled=false and the stored dates.
     */
    private fun customDateChange() {
        presenter.onFilterByTimeChange(
            RequestOpeningType.CUSTOM,
            requireView().findViewById<FilterCheckableItem>(R.id.filterByCustomTime).isChecked,
            customStart,
            customEnd
        )
    }
}
