/*
 * Supplies one RequestsPageFragment per request situation to a tabbed pager, using a mutable copy
 * of a fixed map from situation to title resource. Tabs are hidden or shown again by editing that
 * copy and calling notifyDataSetChanged. After that, getItemPosition returns POSITION_NONE for
 * pages whose situation is gone. Positions follow the copy's iteration order.
 */
package br.com.lorratia.mnt.ui.main.service.requests

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.ui.main.service.requests.page.RequestsPageFragment

class RequestsTabsAdapter(manager: FragmentManager, val context: Context) : FragmentPagerAdapter(manager) {

    companion object {

        private val originalMap = mapOf(
                ServiceRequestSituation.ALL to R.string.male_all,
                ServiceRequestSituation.IN_ANALYSIS to R.string.in_analysis,
                ServiceRequestSituation.DISTRIBUTED to R.string.tab_distributed,
                ServiceRequestSituation.FEEDBACK to R.string.request_feedback
        )

        /**
         * Uses the full fixed map, not the current tabs, so FEEDBACK gives 3 even while
         * IN_ANALYSIS is removed.
         */
        fun indexOf(situation: ServiceRequestSituation): Int {
            return originalMap.keys.indexOf(situation)
        }
    }

    private var typesMap: MutableMap<ServiceRequestSituation, Int> = originalMap.toMutableMap()

    override fun getCount(): Int {
        return typesMap.size
    }


    override fun getItem(position: Int): Fragment {
        return RequestsPageFragment().apply {
            arguments = Bundle().apply {
                // The page reads its situation back under this key, and elementAt walks the keys
                // in map order.
                putParcelable("situation", typesMap.keys.elementAt(position))
            }
        }
    }

    override fun getItemPosition(fragment: Any): Int {
        var ret = typesMap.keys.indexOf((fragment as RequestsPageFragment).situation)
        if (ret == -1) ret = POSITION_NONE
        return ret
    }

    override fun getPageTitle(position: Int): CharSequence {
        return context.getString(typesMap.values.elementAt(position))
    }

    override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
        val requestsFragment = fragment as RequestsPageFragment
        // Removes the fragment from the tabs
        requestsFragment.fragmentManager?.beginTransaction()?.run {
            remove(requestsFragment)
            // Allows the removal to go through even after state is saved; nothing happens if the
            // fragment has no manager.
            commitAllowingStateLoss()
        }
    }

    fun removeSituation(situation: ServiceRequestSituation) {
        typesMap.remove(situation)
        notifyDataSetChanged()
    }

    fun restoreSituation(situation: ServiceRequestSituation) {
        // A restored key is appended, so removing then restoring IN_ANALYSIS gives ALL,
        // DISTRIBUTED, FEEDBACK, IN_ANALYSIS; unknown situations throw.
        typesMap[situation] = originalMap[situation] ?: throw IllegalStateException("Situation not found")
        notifyDataSetChanged()
    }
}
