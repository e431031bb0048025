/*
 * Feeds a fragment pager with one orders page per time range, each titled for that range. A single
 * ordered map from TimeRange to title drives the page count, the fragments and the titles, so
 * index i always pairs the i-th range's page with its title.
 */
package br.com.lorratia.mnt.ui.main.service.orders

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.ui.main.service.orders.page.OrdersPageFragment

import java.util.Calendar

/**
 * Adapter de view pager de tabs
 *
 * @param manager Gerenciador de views
 */
class OrderTabsAdapter(manager: FragmentManager, val context: Context)
    : FragmentPagerAdapter(manager) {

    /**
     * The month name is read once from the current calendar when the adapter is built, so it stays
     * fixed while the adapter lives.
     */
    private val currentMonth: String = context.getString(
            R.string.month_with_label,
            Util.getMonthName(context, Calendar.getInstance().get(Calendar.MONTH)))
    private val currentWeek: String= context
            .getString(R.string.week_with_count, Calendar.getInstance().get(Calendar.WEEK_OF_YEAR))

    // Mapeamento de TimeRanges para os títulos das tabs
    private val typesMap = mapOf(
            TimeRange.DAY to context.getString(R.string.day),
            TimeRange.WEEK to currentWeek,
            TimeRange.MONTH to currentMonth,
            TimeRange.ALL to context.getString(R.string.male_all)
    )

    /**
     * Pages are built eagerly in map order (DAY, WEEK, MONTH, ALL), and getItem hands out these
     * same instances.
     */
    val pages = typesMap.keys.map {
        OrdersPageFragment().apply {
            arguments = Bundle().apply {
                putParcelable("timeRangeKey", it)
            }
        }
    }

    override fun getCount(): Int = typesMap.size

    override fun getItem(position: Int): Fragment = pages[position]

    /**
     * Position 2 gives the MONTH title, matching pages[2].
     */
    override fun getPageTitle(position: Int): CharSequence? = typesMap.values.elementAt(position)
}
