/*
 * Shows the service request list as a tabbed, searchable screen and hands all decisions to an
 * injected RequestsContract presenter. The presenter gets this view in onViewCreated and onStart,
 * and loses it in onDestroy, which also closes the Koin scope opened in onCreateView. Request
 * lists and filter data coming back from the presenter are posted on the default EventBus as
 * RequestsBySituationLoad and RequestFilterLoaded. This fragment also shows or hides the feedback
 * tab, and opens the create, view, equipment picker and filter screens when the presenter asks for
 * them.
 */
package br.com.lorratia.mnt.ui.main.service.requests

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.fragment.picker.EquipmentPickerDialogFragment
import br.com.lorratia.mnt.ui.main.service.BaseServiceScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestsBySituationLoad
import br.com.lorratia.mnt.ui.main.service.requests.filters.MainRequestFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.RequestCostCenterFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.RequestEquipmentFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.RequestLocationFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.RequestServiceTypeFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.orderby.RequestOrderByFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.situation.RequestSituationFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.time.RequestTimeFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.filters.type.RequestByTypeFilterFragment
import br.com.lorratia.mnt.ui.service.request.create.RequestCreateActivity
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.InitialValueObservable
import com.ogaclejapan.smarttablayout.SmartTabLayout

import io.reactivex.disposables.CompositeDisposable

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class RequestsScreenFragment : BaseServiceScreenFragment(), RequestsContract.View {

    companion object {

        private const val ALL_REQUESTS_TAB_INDEX = 0
        /**
         * Page that showFeedbackRequiredForInclusion jumps to. It must equal the feedback tab's
         * position in RequestsTabsAdapter, because that method uses this constant and does not
         * call indexOf.
         */
        private const val FEEDBACK_TAB_INDEX = 3

    }

    /**
     * Resolved lazily by Koin on first use, which is in onViewCreated, after onCreateView has
     * opened the REQUEST_LIST_SCREEN scope.
     */
    override val presenter: RequestsContract.Presenter by inject()

    /**
     * Besides search focus, showRequests also uses this page as the fallback when it hides the
     * feedback tab while that tab is selected.
     */
    override val onSearchFocusPage = ALL_REQUESTS_TAB_INDEX
    override val toolbarName: Int = R.string.service_requests
    override val searchHint: Int = R.string.search_service_request

    override val intercomTrackerName: String = "service request"

    /**
     * Holds only the add button click subscription. It is cleared in onStart and onDestroy.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Opens the scope by name. onDestroy closes it with the same string, so the two literals
        // must stay identical.
        getOrCreateScope("REQUEST_LIST_SCREEN")

        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hands this view to the presenter once the view hierarchy exists.
        presenter.onStart(this)
    }

    override fun onRegisterSearchObserver(changes: InitialValueObservable<CharSequence>) {
        // Gives the presenter the whole stream of search text changes, starting with the current
        // value, instead of single queries.
        presenter.search(changes)
    }

    override fun makeTabsAdapter(): FragmentPagerAdapter {
        // Uses childFragmentManager so the tab pages are nested under this fragment's lifecycle.
        return RequestsTabsAdapter(childFragmentManager, requireContext())
    }

    override fun onStart() {
        super.onStart()

        // Reattaches the view on each start. The old subscriptions are cleared first so the add
        // button never triggers onCreateRequest twice after a stop and start.
        presenter.view = this
        disposables.clear()

        view?.let {
            bindEvents(it)
        }

    }

    /**
     * Order matters: drop the click subscription, detach the view, let the presenter tear down,
     * then close the Koin scope before the fragment itself is destroyed.
     */
    override fun onDestroy() {

        disposables.clear()

        presenter.view = null
        presenter.onDestroy()

        getScope("REQUEST_LIST_SCREEN").close()

        super.onDestroy()
    }

    private fun bindEvents(root: View) {
        // Each add button click goes to the presenter, which decides whether to open a create
        // screen or show a feedback prompt.
        val disposable = root.findViewById<FloatingActionButton>(R.id.addItemFab).observeClicks().subscribe {
            presenter.onCreateRequest()
        }
        disposables.add(disposable)
    }

    override fun showRequests(
        isInSearchMode: Boolean,
        situation: ServiceRequestSituation,
        requests: List<ServiceRequestVO>
    ) {

        // The feedback tab is shown only while it has requests. Search results do not change tab
        // visibility, and other situations skip this block.
        if (!isInSearchMode && situation == ServiceRequestSituation.FEEDBACK) {

            val tabIndex = RequestsTabsAdapter.indexOf(situation)

            view?.let {

                val viewPager = it.findViewById<ViewPager>(R.id.viewPager)
                val tabsLayout = it.findViewById<SmartTabLayout>(R.id.viewPagerTab)

                val tabsAdapter = viewPager.adapter as RequestsTabsAdapter

                // Example: if the feedback list becomes empty while the user is on that tab, the
                // pager first moves to page 0 and only then hides the tab and removes it from the
                // adapter.
                if (requests.isEmpty()) {

                    if (viewPager.currentItem == tabIndex) {
                        viewPager.setCurrentItem(onSearchFocusPage, true)
                    }

                    tabsLayout.getTabAt(tabIndex).gone()
                    tabsAdapter.removeSituation(ServiceRequestSituation.FEEDBACK)

                } else {

                    // A non-empty result undoes a previous hide by making the tab visible again
                    // and restoring the situation in the adapter.
                    tabsLayout.getTabAt(tabIndex).visible()
                    tabsAdapter.restoreSituation(ServiceRequestSituation.FEEDBACK)

                }

            }

        }

        // Every call is broadcast, in search mode too and with empty lists, so subscribers always
        // receive the latest list for that situation.
        EventBus.getDefault()
            .post(
                RequestsBySituationLoad(
                    situation,
                    requests
                )
            )

    }

    override fun showPickEquipment() {
        // If fragmentManager is null, no picker is shown. The LOCATION_SS permission only sets the
        // picker's constructor flag; both branches wire the same two presenter callbacks.
        fragmentManager?.let { it ->
            if (SessionService.hasPermission(PortalTreePermission.LOCATION_SS)) {
                val dialog = EquipmentPickerDialogFragment(true).apply {
                    setOnSelectListener(presenter::onEquipmentPicked)
                    setOnSelectListenerLocation(presenter::onLocationPicked)
                }
                dialog.show(it, "DialogEquipment")
            } else {
                val dialog = EquipmentPickerDialogFragment(false).apply {
                    setOnSelectListener(presenter::onEquipmentPicked)
                    setOnSelectListenerLocation(presenter::onLocationPicked)
                }
                dialog.show(it, "DialogEquipment")
            }
        }
    }

    override fun hideAddRequestButton() {
        view?.let { root ->
            val fabAddRequest = root.findViewById<FloatingActionButton>(R.id.addItemFab) ?: return
            fabAddRequest.gone()
        }
    }

    override fun openCreateRequestScreen() {
        val intent = Intent(requireContext(), RequestCreateActivity::class.java)
        startActivity(intent)
    }

    override fun openCreateRequestLocationScreen(location: LocationHolder) {
        //TODO: find a way to send the location via intent
        val intent = Intent(requireContext(), RequestCreateActivity::class.java)
        startActivity(intent)
    }

    /**
     * Runs only while a view exists. After the message, the pager moves to the feedback tab so the
     * user can give the missing feedback.
     */
    override fun showFeedbackRequiredForInclusion() {
        view?.let { root ->

            Snackbar
                .make(root, getString(R.string.feedback_required_for_inclusion), Snackbar.LENGTH_LONG)
                .show()

            view?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(FEEDBACK_TAB_INDEX, true)
        }
    }

    override fun openRequest(listItemModel: ServiceRequestVO) {

        requireContext().run {
            val intent = Intent(requireContext(), RequestViewActivity::class.java)
            // The view screen gets only the local id under "localRequestId", not the whole object.
            intent.putExtra("localRequestId", listItemModel.request.localId)
            startActivity(intent)
        }
    }

    override fun showFilterData(filter: RequestFilter) {

        EventBus.getDefault()
            .post(
                RequestFilterLoaded(
                    filter
                )
            )

        // Counts active filter groups, not selected values. Example: 2 service types, 1 situation
        // and an opening type of ALL count as 2. valueOf throws if openingDateType is not an exact
        // RequestOpeningType constant name.
        updateFilterCount(
            listOfNotNull(
                filter.serviceTypes.takeIf { it.isNotEmpty() },
                filter.equipments.takeIf { it.isNotEmpty() },
                filter.locations.takeIf { it.isNotEmpty() },
                filter.costCenters.takeIf { it.isNotEmpty() },
                filter.types.takeIf { it.isNotEmpty() },
                filter.situations.takeIf { it.isNotEmpty() },
                filter.openingDateType.takeIf {
                    RequestOpeningType.valueOf(it) != RequestOpeningType.ALL
                }
            ).size
        )


    }

    override fun showMainFilters() {
        // The main filter screen is navigated with false and no back stack name, unlike the
        // sub-filter screens below. The lambda checks whether a fragment is of the type being
        // shown.
        requireMain().navigateOnFilters(MainRequestFilterFragment(), false, null) {
            it is MainRequestFilterFragment
        }
    }

    override fun showFilterOrderBy() {
        // Each sub-filter screen is navigated with true under the shared "FILTERS_BACK_STACK"
        // name, with a type check that matches its own fragment class.
        requireMain().navigateOnFilters(RequestOrderByFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestOrderByFilterFragment
        }
    }

    override fun showFilterBySituation() {
        requireMain().navigateOnFilters(RequestSituationFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestSituationFilterFragment
        }
    }

    override fun showFilterByTime() {
        requireMain().navigateOnFilters(RequestTimeFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestTimeFilterFragment
        }
    }

    override fun showFilterByCostCenter() {
        requireMain().navigateOnFilters(RequestCostCenterFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestCostCenterFilterFragment
        }
    }

    override fun showFilterByEquipment() {
        requireMain().navigateOnFilters(RequestEquipmentFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestEquipmentFilterFragment
        }
    }

    override fun showFilterByLocation() {
        requireMain().navigateOnFilters(RequestLocationFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestLocationFilterFragment
        }
    }

    override fun showFilterByService() {
        requireMain().navigateOnFilters(RequestServiceTypeFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestServiceTypeFilterFragment
        }
    }

    override fun showFilterByType() {
        requireMain().navigateOnFilters(RequestByTypeFilterFragment(), true, "FILTERS_BACK_STACK") {
            it is RequestByTypeFilterFragment
        }
    }

}
