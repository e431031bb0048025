/*
 * Shows a page of request orders, fed by a DataReadyEvent that arrives over the event bus on the
 * main thread. onStart registers for the bus and tells the presenter the page is ready. The
 * event's observable then sets whether the list or the empty message shows, whether the add button
 * shows, and the contents of a new RequestOrdersAdapter. Taps on an order go to the presenter
 * unless a pending operation for that order code exists in the default Realm. All subscriptions
 * share one CompositeDisposable, which is cleared when the view or the fragment is destroyed.
 */
package br.com.lorratia.mnt.ui.service.request.view.pages.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.sync.model.OrderPendingOperation
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

/**
 * Displays Request Orders page contents.
 *
 * The request order might be empty.
 *
 * In order to feed this class the callers must send a {@link DataReadyEvent }.
 */
class RequestOrdersFragment : BaseFragment() {

    /**
     * clear() disposes the subscriptions but keeps the container usable, so a recreated view can
     * add new ones.
     */
    private val disposables = CompositeDisposable()
    private val presenter: RequestViewContract.Presenter by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_request_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareViews()
    }

    override fun onStart() {
        super.onStart()
        // Registering before the presenter call lets an event posted in response to
        // onRequestOrdersPageReady reach onDataAvailable.
        registerEventBus()
        presenter.onRequestOrdersPageReady()
    }

    override fun onStop() {
        // Events posted while the fragment is stopped are not delivered to this fragment.
        unregisterEventBus()
        super.onStop()
    }

    override fun onDestroyView() {
        // The subscriptions reach views through requireView, so they are disposed as soon as the
        // view is gone.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun prepareViews() {
        requireView().findViewById<RecyclerView>(R.id.requestOrdersRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    private fun updateScreenForCollection(collection: List<RequestOrder>?) {
        if (collection == null || collection.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.emptyListMessageContainer).visible()
            requireView().findViewById<RecyclerView>(R.id.requestOrdersRecyclerView).gone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.emptyListMessageContainer).gone()
            requireView().findViewById<RecyclerView>(R.id.requestOrdersRecyclerView).visible()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataAvailable(event: DataReadyEvent) {
        val orderListObservable = event.ordersSource
        // The empty message shows until the first list arrives, and it stays if ordersSource is
        // null.
        updateScreenForCollection(null)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.requestOrdersRecyclerView)
        // Each event builds a fresh adapter, and subscriptions from earlier events stay in
        // disposables until onDestroyView or onDestroy clears them.
        val ordersAdapter = RequestOrdersAdapter()

        orderListObservable?.let {
            // An error from the source falls back to the empty-list state.
            disposables.add(orderListObservable.subscribe({ collection ->
                updateScreenForCollection(collection)

                // && binds tighter than ||, so the button hides when inclusion is not allowed, or
                // when there is exactly one order and multiple orders are not allowed. Example:
                // one order, allowMultipleOrders false, allowOrderInclusion true hides it; two
                // orders with the same flags show it.
                if (collection.size == 1 && !event.allowMultipleOrders || !event.allowOrderInclusion) {
                    requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.addOrderFab
                    ).gone()
                } else {
                    requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(
                        R.id.addOrderFab
                    ).visible()
                }
            }, { updateScreenForCollection(null) }))
            // The adapter subscribes to the same observable on its own, so each event subscribes
            // the source twice.
            disposables.add(ordersAdapter.registerCollectionSource(
                orderListObservable
            ))
        }

        //handling clicks
        disposables.add(ordersAdapter.observeClicks()
            .subscribe { order: RequestOrder ->
                if (isOSHasPendingUpdateFinishOperation(order.orderCode)) activity?.getString(R.string.attention)?.let {
                    // The alert appears only while an activity is attached; otherwise a tap on a
                    // pending order does nothing.
                    activity?.showErrorAlert(
                        it,
                        resources.getString(R.string.pending_operation_with_o_s)
                    )
                }
                else presenter.onOrderClick(
                    order
                )
            })
        recyclerView.adapter = ordersAdapter

        // When inclusion is allowed, the button's visibility is left to the collection subscriber
        // above, and only its clicks are wired here.
        if (event.allowOrderInclusion) {
            disposables.add(
                requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.addOrderFab)
                    .observeClicks()
                    .subscribe {
                        presenter.onCreateOrderClick()
                    })
        } else {
            requireView().findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.addOrderFab)
                .gone()
        }
    }

    private fun isOSHasPendingUpdateFinishOperation(orderCode: String): Boolean {
        // Each tap opens a Realm instance on the main thread. The emptiness of the results is read
        // before close(), because the results are not usable once the instance is closed.
        val mRealmOrderOffline = Realm.getDefaultInstance()
        val results = mRealmOrderOffline
            .where(OrderPendingOperation::class.java)
            .equalTo("orderCode", orderCode)
            .findAll()
        val hasPending = results.isNotEmpty()
        mRealmOrderOffline.close()

        return hasPending

    }

    /**
     * With a null ordersSource, order clicks and the add button are still wired up, but the list
     * stays empty.
     */
    data class DataReadyEvent(
        val ordersSource: Observable<List<RequestOrder>>?,
        val allowMultipleOrders: Boolean,
        val allowOrderInclusion: Boolean
    )
}
