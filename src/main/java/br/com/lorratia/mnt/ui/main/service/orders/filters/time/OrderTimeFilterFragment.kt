/*
 * Shows the order opening-date filter (today, week, month or a custom start/end range) and reports
 * every choice to the presenter through onFilterByTimeChange and to MainActivity for tracking. The
 * saved filter comes back over the event bus as OrderFilterLoaded, which re-checks the matching
 * option and restores the custom dates. The bus is registered in onViewCreated, before onStart
 * asks the presenter for filters, and is unregistered in onDestroy. customStart and customEnd hold
 * the custom range shared by the event handler, the picker listeners and customDateChange.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters.time

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.libs.endOfTheDay
import br.com.lorratia.mnt.services.extensions.libs.startOfTheDay
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.components.filters.mixin.RadioBehaviorCheckMixin
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import kotlinx.android.synthetic.main.fragment_order_filter_by_time.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import java.util.Calendar

/**
 * A simple [Fragment] subclass.
 */
class OrderTimeFilterFragment : BaseFragment(), RadioBehaviorCheckMixin {

    /**
     * Resolved lazily by Koin on first access.
     */
    val presenter: OrdersContract.Presenter by inject()

    /**
     * Supplies the four date options to RadioBehaviorCheckMixin.
     */
    override fun getRadioBehaviorViews(): List<FilterCheckableItem> =
            listOf(filterToday, filterByWeek, filterByMonth, filterByCustomTime)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_filter_by_time, container, false)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        registerEventBus()
        configureViews()
        bindEvents()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start; onFilterReceived is the bus handler that applies an
        // OrderFilterLoaded event to these views.
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    /**
     * Bounds of the custom range, null until a picker or a loaded filter sets them;
     * customDateChange sends them as they are, nulls included.
     */
    private var customStart: Calendar? = null
    private var customEnd: Calendar? = null

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the poster is not blocked and
     * events arrive in posting order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: OrderFilterLoaded) {
        val filter = event.filter
        // Enum valueOf throws IllegalArgumentException when openingDateType names no
        // OrderOpeningDateType constant.
        when (OrderOpeningDateType.valueOf(filter.openingDateType)) {
            OrderOpeningDateType.TODAY -> filterToday.isChecked = true
            OrderOpeningDateType.WEEK -> filterByWeek.isChecked = true
            OrderOpeningDateType.MONTH -> filterByMonth.isChecked = true
            OrderOpeningDateType.CUSTOM -> {
                filterByCustomTime.isChecked = true
                val openingDateStart = filter.openingDateStart
                if (openingDateStart != null) {
                    // A date that does not convert (null calendar) leaves the start picker, the
                    // end minimum and customStart unchanged.
                    val calendar = Transformer.fromProtheusDateToCalendar(openingDateStart)
                    if (calendar != null) {
                        customTimePickerStart.setCurrentDate(calendar)
                        // The loaded start becomes the end picker's minimum, as it does when the
                        // start is picked by hand.
                        customTimePickerEnd.setMinDate(calendar)
                        customStart = calendar
                    }
                }

                val openingDateEnd = filter.openingDateEnd
                if (openingDateEnd != null) {
                    val calendar = Transformer.fromProtheusDateToCalendar(openingDateEnd)
                    if (calendar != null) {
                        customTimePickerEnd.setCurrentDate(calendar)
                        customEnd = calendar
                    }
                }
            }
            else -> {
            }

        }

    }

    private fun configureViews() {
        customTimePickerStart.setAllowAfterDates(true)
        customTimePickerEnd.setAllowAfterDates(true)

        val calendar = Calendar.getInstance()

        // Week number of today in the default locale; if today falls in week 12, the title is
        // built with 12.
        val weekString = calendar.get(Calendar.WEEK_OF_YEAR)
        // Calendar.MONTH is zero-based (January is 0) and is passed to getMonthName unchanged.
        val monthString = Util.getMonthName(context, calendar.get(Calendar.MONTH))

        filterByWeek.setTitle(getString(R.string.week_with_count, weekString))
        filterByMonth.setTitle(getString(R.string.month_with_label, monthString))
    }

    /**
     * Reports the option and whether it is now checked, under the keys is_active and date_filter.
     */
    private fun registerTrack(type: OrderOpeningDateType, isChecked: Boolean) {
        (activity as MainActivity).trackOrderFilter(TrackerEvent.ORDER_FILTER_BY_DATE,
                Bundle().apply {
                    putBoolean("is_active", isChecked)
                    putString("date_filter", type.name)
                })
    }

    private fun bindEvents() {
        filtersToolbarBack.setOnCloseListener { requireActivity().onBackPressed() }

        // Each preset option follows the same steps: clear the others, toggle itself, then send
        // and track the new state. Clicking an option that is already checked turns it off, so
        // checked is false.
        filterToday.setOnClickListener {
            uncheckAll(filterToday)
            filterToday.toggleCheck()
            val checked = filterToday.isChecked
            val type = OrderOpeningDateType.TODAY
            presenter.onFilterByTimeChange(type, checked)
            registerTrack(type, checked)
        }

        filterByWeek.setOnClickListener {
            uncheckAll(filterByWeek)
            filterByWeek.toggleCheck()
            val checked = filterByWeek.isChecked
            val type = OrderOpeningDateType.WEEK
            presenter.onFilterByTimeChange(type, checked)
            registerTrack(type, checked)
        }

        filterByMonth.setOnClickListener {
            uncheckAll(filterByMonth)
            filterByMonth.toggleCheck()
            val checked = filterByMonth.isChecked
            val type = OrderOpeningDateType.MONTH
            presenter.onFilterByTimeChange(type, checked)
            registerTrack(type, checked)
        }

        // Does not call the presenter itself; customDateChange sends the check state together with
        // the current bounds.
        filterByCustomTime.setOnClickListener {
            uncheckAll(filterByCustomTime)
            filterByCustomTime.toggleCheck()
            customDateChange()
            registerTrack(OrderOpeningDateType.CUSTOM, filterByCustomTime.isChecked)
        }

        // Picked start: startOfTheDay is applied, the date becomes the end picker's minimum and
        // the stored start, and then the range is sent again.
        customTimePickerStart.setClickListener(childFragmentManager) {
            it.startOfTheDay()
            customTimePickerEnd.setMinDate(it)
            customStart = it
            customDateChange()
        }
        customTimePickerEnd.setClickListener(childFragmentManager) {
            // Picked end: endOfTheDay is applied before it is stored and sent.
            it.endOfTheDay()
            customEnd = it
            customDateChange()
        }

        // The picker group is shown only while the custom option is checked.
        filterByCustomTime.setOnToggleChangeListener { checked ->
            if (checked) {
                customTimePickersGroup.visible()
            } else {
                customTimePickersGroup.gone()
            }
        }
    }

    private fun customDateChange() {
        // Either bound may still be null; for example, picking only a start sends customEnd as
        // null.
        presenter.onFilterByTimeChange(OrderOpeningDateType.CUSTOM, filterByCustomTime.isChecked,
                customStart, customEnd)
    }


}
