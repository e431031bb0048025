/*
 * Shows one page of requests for a single situation, taken from the fragment arguments. When a
 * RequestsBySituationLoad event arrives on the main thread, only one that matches this page's
 * situation is applied. The progress bar is hidden, and the list is handed to updateRequestList
 * and showMessageIfEmpty.
 */
package br.com.lorratia.mnt.ui.main.service.requests.page

import android.os.Bundle
import android.widget.ProgressBar

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.ui.main.service.BaseServicePageFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestsBySituationLoad

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO

class RequestsPageFragment : BaseServicePageFragment<ServiceRequestVO>() {
    private val presenter by inject<RequestsContract.Presenter>()

    lateinit var situation: ServiceRequestSituation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The situation must be passed under the situation key; without it the lateinit property
        // stays unset, and onListLoad throws on first access.
        arguments?.getParcelable<ServiceRequestSituation>("situation")?.let {
            situation = it
        }
    }

    override fun makeAdapter(): RequestsPageAdapter =
        RequestsPageAdapter(presenter)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListLoad(event: RequestsBySituationLoad) {
        if (event.orderSituation == situation) {
            view?.findViewById<ProgressBar>(R.id.pageLoadProgressBar)?.gone()

            updateRequestList(event.list)
            showMessageIfEmpty(event.list)
        }
    }
}
