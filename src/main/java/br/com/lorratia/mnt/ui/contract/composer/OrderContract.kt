/*
 * Screen side of an order workflow, supplying a Context and hooks for progress, dialogs and
 * errors. Cancel, finish and save each have a retry hook and an after hook that takes an online
 * flag, and save also takes an update flag. maybeKeep takes a conflict exception, and the finish
 * question gets the related request's local id and the order finish date.
 */
package br.com.lorratia.mnt.ui.contract.composer

import android.content.Context

import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder

interface OrderContract {
    val context: Context

    fun maybeKeep(err: MntConflictException)
    fun maybeRetryCancel()
    fun maybeRetryFinish()
    fun maybeRetrySave()

    fun cancel(reason: String)

    fun afterCancel(didCancelOnline: Boolean)
    fun afterFinish(didFinishOnline: Boolean)
    fun afterSave(didSaveOnline: Boolean, isUpdate: Boolean)

    fun showProgress()
    fun hideProgress()

    fun showDialog(title: String, message: String, after: () -> Unit)

    fun showFinishRelatedRequestQuestion(didFinishOnline: Boolean, requestLocalId: String, orderFinishDate: DateTimeHolder)

    fun error(error: String?)
}
