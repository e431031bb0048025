/*
 * Lets the user pick which task of a service order to start, then writes the chosen task code into
 * the order model and calls back with the view holder and model. newInstance packs the tasks as
 * code and name pairs into the arguments, and the caller must also set the view holder, item and
 * callback before the user confirms. With no tasks the dialog becomes a yes or no question and
 * starts task "0".
 */
package br.com.lorratia.mnt.ui.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.ui.main.service.orders.page.OrderPageAdapter

class TaskDialogFragment: DialogFragment() {

    private var taskArray: Array<String>? = null
    /**
     * -1 marks no choice; with exactly one task it becomes 0 so that row shows as checked.
     */
    private var selectedTask = -1
    private var callback: ((viewHolder: OrderPageAdapter.ViewHolder, model: ServiceOrderVO) -> Unit)? = null
    private var viewHolder: OrderPageAdapter.ViewHolder? = null
    private var model: ServiceOrderVO? = null

    fun setViewHolder(viewHolder: OrderPageAdapter.ViewHolder) {
        this.viewHolder = viewHolder
    }

    fun setItem(model: ServiceOrderVO) {
        this.model = model
    }

    fun setOnConfirm(callback: ((viewHolder: OrderPageAdapter.ViewHolder, model: ServiceOrderVO) -> Unit)) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)

        val parcelTasks = arguments?.getParcelableArrayList<PairHolder>(TASKS)

        builder.setTitle(getString(R.string.start_task))

        val cancelButtonText: String
        val confirmButtonText: String

        // A null or empty task list takes the message branch and leaves taskArray null, which
        // startTask relies on.
        if (parcelTasks != null && parcelTasks.size > 0) {
            if (parcelTasks.size == 1) selectedTask = 0
            taskArray = toArray(parcelTasks)
            builder.setSingleChoiceItems(taskArray, selectedTask) { dialog, which ->
                selectTask(dialog, which)
            }
            cancelButtonText = getString(R.string.cancel)
            confirmButtonText = getString(R.string.start)
        } else {
            builder.setMessage(getString(R.string.start_task_without_inputs))
            cancelButtonText = getString(R.string.no)
            confirmButtonText = getString(R.string.yes)
        }

        builder.setNegativeButton(cancelButtonText, null)

        builder.setPositiveButton(confirmButtonText) { dialog, which ->
            startTask(dialog, which)
        }

        val dialog = builder.create()
        // When tasks are listed the confirm button starts disabled and only selectTask enables it,
        // so startTask never indexes with -1 there.
        dialog.setOnShowListener { onShowDialog(it) }
        return dialog
    }

    private fun onShowDialog(dialog: DialogInterface): DialogInterface {
        if (taskArray?.isNotEmpty() == true){
            enablePositiveButton(dialog, false)
        }
        return dialog
    }

    private fun enablePositiveButton(dialog: DialogInterface, enable: Boolean){
        if (dialog is AlertDialog) {
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = enable
        }
    }

    private fun selectTask(dialog: DialogInterface, index: Int): DialogInterface {
        this.selectedTask = index
        enablePositiveButton(dialog, true)
        return dialog
    }

    private fun startTask(dialog: DialogInterface, index: Int): DialogInterface {
        if (taskArray == null) {
            model?.currentTask = "0"
        } else {
            // Rows read "code - name", so "12 - Pump check" yields the code "12".
            model?.currentTask = getTaskCode(taskArray!![selectedTask])
        }

        // Throws if setViewHolder or setItem was not called before confirming.
        callback?.invoke(viewHolder!!, model!!)

        return dialog
    }

    private fun getTaskCode(task: String): String {
        // Takes everything before the first space, which is the code as toArray formats each row.
        return task.substring(0, task.indexOf(' '))
    }

    private fun toArray(parcelTasks: List<PairHolder>): Array<String> {
        val tasks: MutableList<String> = ArrayList()
        for ((first, second) in parcelTasks) {
            tasks.add("$first - $second")
        }
        return tasks.toTypedArray()
    }

    companion object {
        private const val TASKS: String = "tasks"

        fun newInstance(tasks: List<Task>): TaskDialogFragment {
            val fragment = TaskDialogFragment()
            val parcelTasks: ArrayList<PairHolder> = ArrayList()
            for (task in tasks) {
                val holder = toPairHolder(task)
                parcelTasks.add(holder)
            }
            val args = Bundle()
            args.putParcelableArrayList(TASKS, parcelTasks)
            fragment.arguments = args
            // Retaining the instance keeps the callback, view holder and model set through the
            // setters across a configuration change, since they are not stored in the arguments.
            fragment.retainInstance = true
            return fragment
        }

        private fun toPairHolder(task: Task): PairHolder {
            return PairHolder(task.code, task.name)
        }
    }
}
