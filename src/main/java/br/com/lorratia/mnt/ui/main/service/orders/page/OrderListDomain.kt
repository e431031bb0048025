/*
 * Forwards each order action to the interactor and passes itself along, so the interactor can
 * report results back through this same object. The two sync callbacks are the return path from an
 * asynchronous send. Both post their view updates to the main looper. On failure, the input is
 * first marked and stored locally through updateInput, and only then is an alert shown.
 */
package br.com.lorratia.mnt.ui.main.service.orders.page

import android.os.Handler
import android.os.Looper

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListInteractor
import br.com.lorratia.mnt.ui.main.service.orders.contracts.OrdersPageView

class OrderListDomain(private val view: OrdersPageView, private val interactor: IOrderListInteractor) : IOrderListDomain {
    /**
     * Not stored here: each read asks the view for its current range.
     */
    override val timeRange: TimeRange
        get() = view.timeRange

    override fun revertCancellation(model: ServiceOrderVO) {
        this.interactor.revertCancellation(this, model)
    }

    override fun revertFinalization(model: ServiceOrderVO) {
        this.interactor.revertFinalization(this, model)
    }

    override fun delete(model: ServiceOrderVO) {
        this.interactor.deleteOrder(this, model)
    }

    override fun startTask(model: ServiceOrderVO) {
        this.interactor.startTask(this, model)
    }

    override fun getUniqueTasks(model: ServiceOrderVO): List<Task> {
        return this.interactor.getTasks(this, model)
    }

    override fun getInputInProgress(model: ServiceOrderVO): Input {
        return this.interactor.getInputInProgress(this, model)
    }

    override fun updateInput(input: Input) {
        this.interactor.updateInput(this, input)
    }

    override fun syncInput(input: Input) {
        this.interactor.syncInput(this, input)
    }

    override fun onSyncInputSuccess(message: String, input: Input) {
        // The result arrives from InputSender's asynchronous send, so the view update is posted to
        // the main looper instead of running on the caller's thread.
        Handler(Looper.getMainLooper()).post {
            view.showSyncInputSuccess(R.string.order_progress_successfully_synchronized)
        }
    }

    override fun onSyncInputFailure(error: MntError, input: Input) {
        // The input is marked "C" and stored through updateInput. That call copies it into Realm
        // and flags its order as local, so the unsent entry stays on the device.
        input.operation = "C"
        updateInput(input)
        Handler(Looper.getMainLooper()).post {
            view.showAlert(error.message)
        }
    }
}
