/*
 * Gives views default alert and toast methods built on viewContext; each one quietly does nothing
 * while viewContext is null.
 */
package br.com.lorratia.mnt.core

import android.content.Context
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import br.com.lorratia.mnt.R

interface MntViewInterface {

    val viewContext: Context?

    fun showAlert(message: String) {
        // Error-titled dialog whose only OK button just dismisses it.
        viewContext?.let { context ->
            AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton("OK") { dialog, which -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Takes a string resource id rather than text.
     */
    fun toast(message: Int) {
        viewContext?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }
    }

    fun toast(message: String) {
        viewContext?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }
    }
}
