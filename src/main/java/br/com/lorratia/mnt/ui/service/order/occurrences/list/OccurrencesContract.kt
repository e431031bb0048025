/*
 * Pairs the occurrences screen with its presenter. The view forwards start, save and the manage
 * screen's create, delete and edit results. The presenter answers with the visible list, a
 * duplicate warning or the final list to return.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder

interface OccurrencesContract {

    interface Presenter : BasePresenter<View> {

        fun onStart(view: View, occurrencesProvider: () -> MutableList<OccurrenceHolder>)

        fun onOccurrenceCreated(data: OccurrenceHolder)

        fun onSave()

        fun onDeleted(data: OccurrenceHolder)

        fun onEdited(original: OccurrenceHolder, edited: OccurrenceHolder)
    }

    interface View : BaseView<Presenter> {

        fun showOccurrenceList(occurrences: List<OccurrenceHolder>)

        fun showOccurrenceAlreadyExists()

        fun finishWithResult(occurrences: List<OccurrenceHolder>)
    }
}
