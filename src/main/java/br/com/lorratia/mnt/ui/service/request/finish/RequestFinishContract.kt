/*
 * Defines both sides of the finish-request screen. The presenter receives the start call and each
 * field change or user action from the view, as raw values such as a Calendar or a duration
 * String. The view exposes one method per visible outcome: a field error or its clearing, a
 * prefilled value, an alert, progress feedback or closing. Validation results come back as
 * separate show calls, not as return values.
 */
package br.com.lorratia.mnt.ui.service.request.finish

import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.services.android.TrackerEvent
import java.util.Calendar

interface RequestFinishContract {

    interface Presenter : BasePresenter<View> {
        /**
         * The view is passed here and also through the view property on resume. orderFinishDate is
         * null when the screen was opened without one.
         */
        fun onStart(view: RequestFinishContract.View, requestLocalId: String, orderFinishDate: DateTimeHolder?)

        fun onFinishDateChange(newDate: Calendar)

        /**
         * newTime is the unparsed text from the duration input; format, minute and zero errors are
         * reported back through the view.
         */
        fun onServiceTimeChanges(newTime: String)

        fun onSolutionDescriptionChanged(newDescription: String)

        /**
         * Sent when the confirm menu item is tapped.
         */
        fun onFinish()

        /**
         * Sent when the user dismisses the not-found alert.
         */
        fun onRequestNotFoundOk()
    }

    interface View : BaseView<Presenter> {

        /**
         * Clears the error left by any of the three finish-date methods that follow.
         */
        fun showValidFinishDate()
        fun showFinishDateRequired()
        fun showFinishDateBeforeStart()
        fun showFinishDateAfterCurrentTime()

        /**
         * Besides showing the start date, the activity uses it as the finish picker's minimum.
         */
        fun showStartDate(dateTime: Calendar)
        fun showFinishDate(dateTime: Calendar)
        fun showTitles(title: String, subtitle: String?)
        fun showSolution(solution: String)
        fun showServiceTimeRequired()
        fun showServiceTimeInvalidMinutes()

        fun showRequestNotFound()
        fun showServiceTimeCannotBeZero()

        fun showServiceTimeFormatInvalid()

        fun showDescriptionInvalid()

        fun showDescriptionValid()

        fun showServiceTime(serviceTime: String)

        fun showFinishing(requestId: String)

        fun closeScreen()

        /**
         * The default lets callers omit the model, and the activity then shows its generic error
         * message.
         */
        fun showFinishError(errorModel: ResponseError? = null)

        fun registerTrackEvent(event: TrackerEvent)
    }
}
