/*
 * Builds and shows the app's modal dialogs as extensions on Context and BaseActivity: a blocking
 * spinner, an error alert, an error alert with a details action, and a yes/no prompt. Each helper
 * shows its dialog at once. Only the progress helper returns its dialog, and the caller must
 * dismiss it, because setCancelable(false) stops the back press from closing it. The other dialogs
 * report the user's choice only through the callbacks passed in.
 */
package br.com.lorratia.mnt.services.extensions.business

import android.app.ProgressDialog
import android.content.Context

import androidx.appcompat.app.AlertDialog

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity

private fun Context.createIndeterminateProgressDialog(
        title: String,
        message: String): ProgressDialog {
    val dialog = ProgressDialog(this)
    dialog.setTitle(title)
    dialog.setMessage(message)
    dialog.isIndeterminate = true
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    dialog.setCancelable(false)
    return dialog
}

fun BaseActivity.showIndeterminateProgress(
        title: String,
        message: String): ProgressDialog {
    val progress = createIndeterminateProgressDialog(title, message)
    progress.show()
    return progress
}

/**
 * onOk defaults to null, and then OK only closes the alert. The callback is bound to the button,
 * so it does not run when the alert is cancelled another way.
 */
fun Context.showErrorAlert(title: String, message: String, onOk: (() -> Unit)? = null) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> onOk?.invoke() }
            .show()
}

fun Context.showErroWithDetails(title: String, message: String, onShowLink: () -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setNeutralButton(R.string.details) { dialog, _ ->
                onShowLink.invoke()
                // The callback runs before dismiss, so it executes while the dialog is still on
                // screen.
                dialog.dismiss()
            }.create()
            .show()
}

/**
 * The title argument is shown as the message body. A back-press cancel calls onConfirm with
 * neither value.
 */
fun Context.showConfirmationDialog(title: String, onConfirm: (Boolean) -> Unit) {
    AlertDialog.Builder(this)
            .setMessage(title)
            .setNegativeButton(R.string.no) { _, _ -> onConfirm(false) }
            .setPositiveButton(R.string.yes) { _, _ -> onConfirm(true) }.create()
            .show()
}
