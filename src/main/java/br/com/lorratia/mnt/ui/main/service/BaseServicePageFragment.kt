/*
 * Shows a pull-to-refresh list of service items. A subclass supplies the adapter, which is built
 * on the first list update. Pulling down asks the shared main presenter to synchronize. EventBus
 * events on the main thread drive the refresh spinner: a sticky SetSyncLoader sets it to the
 * event's flag, and SynchronizationFinished clears it. The subscription starts once the view is
 * created and ends in onDestroy.
 */
package br.com.lorratia.mnt.ui.main.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.main.MainContract
import br.com.lorratia.mnt.ui.main.events.SetSyncLoader
import br.com.lorratia.mnt.ui.main.events.SynchronizationFinished

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

abstract class BaseServicePageFragment<T> : BaseFragment() {

    val mainPresenter: MainContract.Presenter by inject()
    protected var adapter: BaseServicePageAdapter<*, T>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View =
        inflater.inflate(R.layout.fragment_service_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registering after the view exists lets a pending sticky SetSyncLoader reach
        // onLoaderChange while the refresh layout can already be found.
        registerEventBus()

        configureSwipeLayout(view)
    }

    override fun onDestroy() {
        unregisterEventBus()

        super.onDestroy()
    }

    abstract fun makeAdapter(): BaseServicePageAdapter<*, T>

    private fun configureSwipeLayout(view: View) {
        view.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshRequests).apply {
            setOnRefreshListener {
                mainPresenter.onSynchronize()
            }
            setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
            )
        }
    }

    /**
     * INVISIBLE hides the message but keeps its layout space, unlike GONE.
     */
    protected fun showMessageIfEmpty(list: List<*>) {
        view?.findViewById<TextView>(R.id.emptyListMessage)?.visibility = if (list.isEmpty())
            View.VISIBLE else View.INVISIBLE
    }

    protected fun updateRequestList(data: List<T>) {
        // Only the first call builds and attaches the adapter; later calls just hand the new list
        // to it.
        if (adapter == null) {
            adapter = makeAdapter()
            view?.findViewById<RecyclerView>(R.id.serviceItemsList)?.apply {
                // The qualified this is needed because inside apply, adapter names the
                // RecyclerView's own property.
                adapter = this@BaseServicePageFragment.adapter
                layoutManager = LinearLayoutManager(requireContext())
            }
        }
        adapter?.updateData(data)
    }

    /**
     * Because the event is sticky, the last SetSyncLoader posted before registration still
     * applies, so a sync already running when the page opens shows as refreshing.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onLoaderChange(event: SetSyncLoader) {
        view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshRequests)?.isRefreshing =
            event.isShown
    }

    /**
     * This clears the spinner whatever value the last SetSyncLoader carried.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoveLoader(event: SynchronizationFinished) {
        view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshRequests)?.isRefreshing = false
    }
}
