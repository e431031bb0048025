/*
 * Hosts a tabbed screen: a ViewPager filled by a subclass's pager adapter and linked to a
 * SmartTabLayout, under a toolbar with search and filter menu items. Expanding search jumps to the
 * subclass's chosen page, hides the filter item, opens the keyboard and logs a search event.
 * Collapsing clears the text, restores the filter item and hides the keyboard. Each
 * onPrepareOptionsMenu builds a text-change observable over the search field and passes it to the
 * subclass. The filter icon shows filterCount, which updateFilterCount changes; the icon updates
 * at once only after onCreateOptionsMenu has stored the item, otherwise on the next menu
 * preparation.
 */
package br.com.lorratia.mnt.ui.main.service

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.extensions.android.sdk.hideSoftKeyboard
import br.com.lorratia.mnt.services.extensions.android.sdk.setIconWithCount
import br.com.lorratia.mnt.services.extensions.android.sdk.showSoftKeyboard
import br.com.lorratia.mnt.services.extensions.trackers.logSearchEvent
import br.com.lorratia.mnt.services.extensions.trackers.recordNavigation
import br.com.lorratia.mnt.ui.main.MainActivity

import com.jakewharton.rxbinding2.InitialValueObservable
import com.jakewharton.rxbinding2.widget.RxTextView
import com.ogaclejapan.smarttablayout.SmartTabLayout

import io.intercom.android.sdk.Intercom

import net.steamcrafted.materialiconlib.MaterialMenuInflater

abstract class BaseServiceScreenFragment : BaseFragment() {

    companion object {
        const val FILTERS_BACK_STACK = "FILTERS_BACK_STACK"
    }

    /**
     * The cast fails if the fragment is attached to any other activity or is detached.
     */
    protected fun requireMain(): MainActivity = activity as MainActivity

    abstract val toolbarName: Int

    abstract fun makeTabsAdapter(): FragmentPagerAdapter

    @get:StringRes
    abstract val searchHint: Int

    abstract val onSearchFocusPage: Int

    abstract fun onRegisterSearchObserver(changes: InitialValueObservable<CharSequence>)

    abstract val intercomTrackerName: String

    /**
     * Kept apart from the menu item, so a count set before the menu exists is still drawn by
     * onPrepareOptionsMenu.
     */
    private var filterCount = 0
    private var filterMenuItem: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val intercomName = javaClass.simpleName
        recordNavigation(intercomName)

        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_mnt_tabs_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainActivity = activity as MainActivity

        val toolbar = view.findViewById<Toolbar>(R.id.mainToolbar)
        mainActivity.setupActionBar(toolbar, toolbarName)

        initializeTabs(view)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        MaterialMenuInflater.with(activity)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_search, menu)

        // Stored so that the expand and collapse listeners and updateFilterCount can reach the
        // item after inflation.
        filterMenuItem = menu.findItem(R.id.actionFilter).apply {
            setOnMenuItemClickListener {
                    requireMain().toggleEndDrawer()

                true
            }
        }

        val searchItem = menu.findItem(R.id.actionSearch)
        // The cast assumes the search item's action view in menu_search is an EditText.
        val searchView = searchItem.actionView as EditText

        searchView.hint = getString(searchHint)

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Switches to the page given by onSearchFocusPage while searching.
                view?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(onSearchFocusPage, true)

                filterMenuItem?.isVisible = false
                // Posting runs the keyboard call on a later main-thread pass, after the expansion
                // has been applied to the field.
                searchView.post {
                    requireMain().showSoftKeyboard(searchView)
                }

                val intercom = Intercom.client()
                val intercomName = intercomTrackerName
                intercom.logSearchEvent(intercomName)

                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // If the field held text, clearing it emits an empty string through the
                // observable, so the subclass's search sees the reset.
                searchView.setText("")

                filterMenuItem?.isVisible = true
                searchView.post {
                    requireMain().hideSoftKeyboard()
                }

                return true
            }
        })
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val filterItem = menu.findItem(R.id.actionFilter)
        val searchItem = menu.findItem(R.id.actionSearch)
        val searchView = searchItem.actionView as EditText

        filterItem.setIconWithCount(requireContext(), R.drawable.ic_funnel_white_24dp, filterCount)

        // A new observable is made on every menu preparation, and each one goes to
        // onRegisterSearchObserver; an InitialValueObservable emits the current text first when
        // subscribed.
        val observable = RxTextView.textChanges(searchView)
        onRegisterSearchObserver(observable)
    }

    /**
     * The predicate it is T can test the run-time type only because T is reified in this inline
     * function.
     */
    protected inline fun <reified T : BaseFragment> navigateOnFilters(
        fragment: T,
        animated: Boolean = true,
        backStackTag: String = FILTERS_BACK_STACK
    ) = requireMain().navigateOnFilters(fragment, animated, backStackTag) { it is T }

    fun updateFilterCount(count: Int) {
        filterCount = count
        filterMenuItem?.setIconWithCount(requireContext(), R.drawable.ic_funnel_white_24dp, filterCount)
    }

    protected fun initializeTabs(root: View) {
        val viewPager = root.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = makeTabsAdapter()
        // This keeps three pages on each side of the current one alive. With four or fewer tabs,
        // no page is destroyed when switching.
        viewPager.offscreenPageLimit = 3

        val viewPagerTab = root.findViewById<SmartTabLayout>(R.id.viewPagerTab)
        // The tab strip takes its titles from the pager adapter and follows the pager's scrolling.
        viewPagerTab.setViewPager(root.findViewById(R.id.viewPager))
    }

}
