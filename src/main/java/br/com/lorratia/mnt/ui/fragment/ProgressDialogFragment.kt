/*
 * Asks the user for a completion percentage with a seek bar inside an AlertDialog and hands the
 * chosen value to a callback on confirm. The title and the enabled state of the confirm button
 * follow the seek bar: zero disables confirming, 1 to 99 offers pausing and 100 offers finishing.
 * The inflated view and the dialog are kept in fields so the seek bar listener, onResume and the
 * confirm handler can all reach them.
 */
package br.com.lorratia.mnt.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.Input

class ProgressDialogFragment : DialogFragment(){
    private var root: View? = null
    private var dialog: AlertDialog? = null

    private var input: Input? = null

    companion object {
        /**
         * Held in the companion, so one callback is shared by every instance and stays set after
         * the fragment is recreated.
         */
        private var onConfirm: ((percent: Float) -> Unit)? = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        root = inflateView()
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.pause_task)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(R.string.confirm) { dialogfaces, _ -> onConfirm(dialogfaces) }
        builder.setView(root)
        return builder.create().also { dialog = it }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the current progress on resume so the title and confirm button match the bar;
        // a starting value of 0 leaves confirming disabled.
        root?.findViewById<SeekBar>(R.id.seek_percent)?.let { updateDialog(it.progress) }
    }

    private fun inflateView(): View {
        val inflater = requireActivity().layoutInflater
        return inflater.inflate(R.layout.view_progress_dialog, null).also {
            it.findViewById<SeekBar>(R.id.seek_percent).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    updateDialog(progress)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // NOTHING!
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // NOTHING!
                }
            })
        }
    }

    private fun updateDialog(seekBarProgress: Int) {
        root?.findViewById<TextView>(R.id.text_percent)?.let {
            // For progress 40 the label reads "40%"; the doubled percent sign is the format escape
            // for a literal percent.
            it.text = String.format("%s%%", seekBarProgress)
        }
        if(seekBarProgress == 100){
            dialog?.setTitle(R.string.finish_task)
            dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
        }else{
            if(seekBarProgress > 0){
                dialog?.setTitle(R.string.pause_task)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
            }else{
                dialog?.setTitle(R.string.pause_task)
                dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            }
        }
    }

    /**
     * Reports the bar's progress as a float, so 75 becomes 75.0f, or 0f if the view is gone;
     * nothing is called when no callback was set.
     */
    private fun onConfirm(dialog: DialogInterface): DialogInterface {
        onConfirm?.let { callback ->
            callback.invoke(root?.findViewById<SeekBar>(R.id.seek_percent)?.progress?.toFloat() ?: 0f)
        }
        return dialog
    }

    fun setOnConfirm(callback: ((percent: Float) -> Unit)) {
        onConfirm = callback
    }

    fun setInput(input: Input) {
        this.input = input
    }

}
