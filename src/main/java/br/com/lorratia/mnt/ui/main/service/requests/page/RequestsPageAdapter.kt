/*
 * Feeds service request value objects into RequestCardViewHolder rows and gives each holder the
 * presenter so that taps reach it.
 */
package br.com.lorratia.mnt.ui.main.service.requests.page

import android.view.LayoutInflater
import android.view.ViewGroup

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.ui.main.service.BaseServicePageAdapter
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract

import timber.log.Timber

class RequestsPageAdapter(val presenter: RequestsContract.Presenter) : BaseServicePageAdapter<RequestCardViewHolder, ServiceRequestVO>() {
    override var data = listOf<ServiceRequestVO>()
    init {
        // Stable ids come from getItemId, which hashes the request's localId and lets the list
        // match rows across updateData calls.
        setHasStableIds(true)
    }

    override fun updateData(newList: List<ServiceRequestVO>) {
        data = newList
        // The whole list is replaced and every row is rebound; no diffing is done.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return data[position].request.localId.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_request_list_item, parent, false)

        return RequestCardViewHolder(view, presenter)
    }

    override fun onBindViewHolder(holder: RequestCardViewHolder, position: Int) {
        try {
            holder.bindData(data[position])
        } catch (e: Throwable) {
            Timber.e(e, "Error binding request data")
        }
    }
}
