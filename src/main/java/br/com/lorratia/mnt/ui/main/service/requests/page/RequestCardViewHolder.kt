/*
 * Binds one service request card in the list and forwards taps on it to the presenter. The click
 * subscription is created once in the constructor and reads whichever model was bound last, so a
 * recycled holder opens its current request. Each bindData call sets the card's texts, status
 * colour and visibilities, resetting values a previous item could have left behind.
 */
package br.com.lorratia.mnt.ui.main.service.requests.page

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.setColorBackground
import br.com.lorratia.mnt.sync.model.service.request.isAwaitingStatusSync
import br.com.lorratia.mnt.ui.helpers.RequestHelper
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract

import io.reactivex.disposables.CompositeDisposable

import java.text.DateFormat

import net.steamcrafted.materialiconlib.MaterialIconView

class RequestCardViewHolder(private val view: View, private val presenter: RequestsContract.Presenter) :
    RecyclerView.ViewHolder(view) {
    /**
     * This stays null until bindData runs, so taps that arrive before then are ignored.
     */
    private var model: ServiceRequestVO? = null
    private var disposables = CompositeDisposable()

    init {
        bindEvents()
    }

    private fun bindEvents() {
        disposables.add(view.observeClicks()
            .subscribe {
                this.model?.let { presenter.onOpenRequest(it) }
            })
    }

    fun bindData(model: ServiceRequestVO) {
        this.model = model

        // Takes the first four components of the value object: the request and its optional
        // equipment, location and building.
        val (request, equipment, location, building) = model
        view.apply {
            // Starting from the unknown placeholder keeps a recycled card from showing the
            // previous request's place. With equipment, the order is non-blank localization, then
            // building name, then cost center name, then the placeholder; a location, when
            // present, then overrides this with its path. For example, blank localization, no
            // building and a set cost center name give that name unless a location exists.
            findViewById<TextView>(R.id.requestCostCenter).text = context.getString(R.string.unknown_two)
            if (equipment != null) {
                findViewById<TextView>(R.id.requestCostCenter).text =
                    if(!equipment.localization.isNullOrBlank()) equipment.localization
                    else building?.name ?: equipment.costCenterName ?: context.getString(R.string.unknown_two)
            }

            location?.let {
                findViewById<TextView>(R.id.requestCostCenter).text =
                    it.path ?: context.getString(R.string.unknown_two)
            }

            findViewById<TextView>(R.id.requestCode).text = request.serviceRequest ?: request.localId
            findViewById<TextView>(R.id.equipmentCode).text = request.equipment
            findViewById<TextView>(R.id.requestDescriptionInput).text = request.description

            // Code and name prefer the equipment, fall back to the location, and then to the
            // placeholder.
            findViewById<TextView>(R.id.equipmentCode).text = equipment?.code ?: location?.code ?: context.getString(R.string.unknown_two)
            findViewById<TextView>(R.id.equipmentName).text = equipment?.name ?: location?.name ?: context.getString(R.string.unknown_two)

            findViewById<TextView>(R.id.requestSituation).text = context.getString(
                RequestHelper.getSituationString(request.situation))

            // Time and date are both formatted from the same dateTime, using the default locale's
            // short styles.
            findViewById<TextView>(R.id.requestHour).text = DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(request.dateTime)

            findViewById<TextView>(R.id.requestDate).text = DateFormat
                .getDateInstance(DateFormat.SHORT)
                .format(request.dateTime)

            findViewById<ConstraintLayout>(R.id.requestStatus)
                .setColorBackground(RequestHelper.getStatusColor(request.situation, request.priority))

            // Priority is shown only for situation D; visibility is set in both branches because
            // recycled views keep their last state.
            if (request.situation == "D") {
                findViewById<TextView>(R.id.requestPriority).visibility = View.VISIBLE

                findViewById<TextView>(R.id.requestPriority).setResText(
                    RequestHelper.getPriorityString(request.priority))
            } else {
                findViewById<TextView>(R.id.requestPriority).visibility = View.GONE
            }

            findViewById<MaterialIconView>(R.id.requestSyncStatus).visibility =
                if (request.isAwaitingStatusSync()) View.VISIBLE else View.GONE
        }
    }

    private fun TextView.setResText(value: Int) {
        text = view.context.getString(value)
    }
}
