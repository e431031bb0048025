/*
 * Dialog with an optional title and a column of text buttons, built from string resource ids.
 * setTitle and addButton only store state, and show inflates the layout and then adds the title
 * text and the buttons to the dialog_container.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import br.com.lorratia.mnt.R

class CustomDialog(context: Context): Dialog(context) {

    private lateinit var txtButtons: Array<TextView>

    private var titleId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_custom)
    }

    override fun setTitle(title: Int) {
        titleId = title
    }

    /**
     * Each call replaces the earlier buttons. Every button uses its string resource id as its view
     * id, calls the shared listener, and then dismisses the dialog.
     */
    fun addButton(texts: IntArray, listener: View.OnClickListener) {
        txtButtons = Array(texts.size) { TextView(context) }

        texts.forEachIndexed { i, t ->
            txtButtons[i].id = t
            txtButtons[i].setText(t)

            txtButtons[i].setOnClickListener { v ->
                listener.onClick(v)
                dismiss()
            }
        }
    }

    override fun show() {
        super.show()

        if (titleId != null)
            findViewById<TextView>(R.id.dialog_title).setText(this.titleId!!)

        for (button in txtButtons) {
            // Skips buttons that already have a parent, so showing the dialog again does not add
            // them twice.
            if (button.parent != null) continue
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(20, 20, 20, 20)

            findViewById<LinearLayout>(R.id.dialog_container).addView(button, lp)
        }
    }
}
