package br.com.lorratia.mnt.ui.service.request.view.pages.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.ui.components.ServiceOrderCard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.sentry.Sentry
import timber.log.Timber
import java.util.concurrent.TimeUnit

class RequestOrdersAdapter : RecyclerView.Adapter<RequestOrdersAdapter.VH>() {

    /**
     * Every view holder shares this subject and pushes its adapter position into it on click.
     */
    private val clickSubject = PublishSubject.create<Int>()

    /* Current collection data with request orders */
    private var itemList = listOf<RequestOrder>()

    /**
     * Create the view holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_request_order_item,
                parent,
                false
            ), clickSubject
        )
    }

    override fun getItemCount(): Int = itemList.size

    private fun getItem(idx: Int): RequestOrder = itemList[idx]

    /**
     * Register the observable that reads the screen request orders.
     */
    fun registerCollectionSource(observable: Observable<List<RequestOrder>>): Disposable {
        return observable
            .subscribe({ newList ->
                itemList = newList
                // The list is replaced wholesale with no diff, so every row is rebound.
                notifyDataSetChanged()
            }, { t ->
                Timber.e(t, "Error trying to register for requestOrders observer")
                // After an error the subscription ends and the last list stays shown.
                Sentry.captureException(t)
            })
    }

    /**
     * Observe clicks to notify the available elements inside view holder cards.
     */
    fun observeClicks(): Observable<RequestOrder> {
        // Debounce: a position is emitted only after 200 ms with no further click, so a rapid
        // double tap yields one order. The index is looked up in itemList at the moment it is
        // clicked.
        return clickSubject.map { idx -> getItem(idx) }
            .throttleWithTimeout(200L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    class VH(private val view: View, clickSubject: PublishSubject<Int>) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickSubject.onNext(position)
                }
            }
        }

        fun bind(requestOrder: RequestOrder) {
            view.findViewById<ServiceOrderCard>(R.id.requestOrderCard)
                .setRequestOrder(requestOrder)
        }
    }
}
