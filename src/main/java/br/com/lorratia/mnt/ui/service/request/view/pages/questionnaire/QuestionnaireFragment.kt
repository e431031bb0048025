/*
 * Shows the service request questionnaire page and relays its input to the shared request-view
 * presenter. While started, the fragment listens on the event bus. A DataReadyEvent wires both
 * mood selectors and both description fields to presenter callbacks. A FeedbackRateStateChange
 * shows or hides the two "rating required" labels. Picking a rating also hides its label right
 * away, without waiting for a new state event.
 */
package br.com.lorratia.mnt.ui.service.request.view.pages.questionnaire

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.components.fields.MoodInput
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract
import br.com.lorratia.mnt.ui.service.request.view.events.FeedbackRateStateChange

import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.widget.RxTextView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope

class QuestionnaireFragment : BaseFragment() {

    /**
     * Lazy Koin injection, so the presenter is first resolved when onStart calls it, after the
     * scope below exists.
     */
    val presenter: RequestViewContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Gets the Koin scope with this id, or creates it, before the layout is inflated.
        getOrCreateScope("REQUEST_VIEW_SCREEN")
        return inflater.inflate(R.layout.fragment_request_questionnaire, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Registration comes before the ready call, so events posted in reply to it are not missed
        // while unregistered.
        registerEventBus()
        presenter.onQuestionnairePageReady()
    }

    /**
     * Unregistering before super.onStop means no bus events reach a stopped fragment.
     */
    override fun onStop() {
        unregisterEventBus()
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedbackStateChange(event: FeedbackRateStateChange) {
        // Events that arrive with no view are dropped; a null flag leaves its label unchanged.
        view?.let {view ->
            event.isNeedRateRequired?.let {
                if (it) view.findViewById<TextView>(R.id.needFulfillError).visible()
                else view.findViewById<TextView>(R.id.needFulfillError).gone()
            }
            event.isTimeRateRequired?.let {
                if (it) view.findViewById<TextView>(R.id.needTimeError).visible()
                else view.findViewById<TextView>(R.id.needTimeError).gone()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataAvailable(event: DataReadyEvent) {
        view?.apply {
            findViewById<MoodInput>(R.id.feedbackRateTimeInput).setOnSelectListener { rate ->
                findViewById<TextView>(R.id.needTimeError).gone()
                presenter.onFeedbackTimeRateChange(rate)
            }
            findViewById<MoodInput>(R.id.feedbackNeedFulfillRateInput).setOnSelectListener {rate ->
                findViewById<TextView>(R.id.needFulfillError).gone()
                presenter.onFeedbackNeedRateChange(rate)
            }

            val timeInput = findViewById<TextInputEditText>(R.id.feedbackTimeDescriptionInput)
            // RxTextView emits the current text as soon as it subscribes, so the presenter gets
            // the initial value, such as "", and then every edit.
            RxTextView.textChanges(timeInput)
                    .map { it.toString() }
                    .subscribe{presenter.onFeedbackTimeDescriptionChanges(it)}

            val needInput = findViewById<TextInputEditText>(R.id.feedbackNeedDescriptionInput)
            RxTextView.textChanges(needInput)
                    .map { it.toString() }
                    .subscribe{presenter.onFeedbackNeedDescriptionChanges(it)}
        }
    }

    /**
     * The handler reads no field of model; the event only signals that the inputs can be wired.
     */
    data class DataReadyEvent(val model: ServiceRequestVO)
}
