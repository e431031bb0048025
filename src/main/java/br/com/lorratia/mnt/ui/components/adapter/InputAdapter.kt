/*
 * Shows a list of VisibleInput entries in a RecyclerView, each row with an amount and unit, item
 * code and name, a type icon, a date range and a done marker. Rows are bound from an internal list
 * that starts as a copy of the constructor list and grows only through add. Rows for finished
 * inputs are dimmed and cannot be clicked unless the session holds the matching type permission.
 * Any other row passes its input to the contract for editing.
 */
package br.com.lorratia.mnt.ui.components.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.VisibleInput
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.ui.contract.composer.InputContract

import butterknife.BindView
import butterknife.ButterKnife

import java.math.BigDecimal

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView

class InputAdapter(private val contract: InputContract, inputs: List<VisibleInput> = mutableListOf()) : RecyclerView.Adapter<InputAdapter.ViewHolder>() {

    /**
     * Holds its own copy of the inputs, so later changes to the list passed to the constructor do
     * not reach the adapter.
     */
    private val items = mutableListOf<VisibleInput>()

    init {
        items.addAll(inputs)
    }

    fun add(input: VisibleInput, pos: Int) {
        // -1 means append: with 3 items, add(x, -1) inserts at index 3. Any other pos must lie in
        // 0..itemCount or List.add throws.
        val insertPos = if (pos == -1) itemCount else pos
        items.add(insertPos, input)
        notifyItemInserted(insertPos)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_input_list_item, parent, false)
        val viewHolder = ViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A failure while binding one row is printed and skipped, so that row keeps whatever it
        // showed before instead of crashing the list.
        try {
            val input = items[position]
            val date = input.startDate?.let { Transformer.toBrazilianDate(it.toCalendar().time) } ?: ""
            // Inputs with no unit are shown with "H".
            val unity = input.unity ?: "H"
            // amount % 1 is 0.0 for whole values, so 3.0 is shown as "3" and 2.5 as 2.50 with two
            // decimals, giving texts such as "3H 10 - name".
            val wholeNumber = (input.amount % 1) == 0.0
            val amount = if (wholeNumber) "${input.amount.toInt()}" else "%.2f".format(BigDecimal.valueOf(input.amount))
            holder.inputText!!.text = "$amount$unity ${input.item.code} - ${input.item.name}"
            holder.inputImage!!.setIcon(getImageFor(input))
            // Type 'P', and any input without an endDate, shows only the start date. Every other
            // type shows "start · end".
            holder.inputDate!!.text = input.endDate?.takeIf { input.type != 'P' }?.let { String.format("%s · %s", date, Transformer.toBrazilianDate(it.toCalendar().time)) } ?: date

            // Visibility, colors and alpha are set on every bind because holders are recycled, and
            // a skipped property would keep the previous row's value.
            holder.doneIcon!!.visibility = if (input.isDone) View.VISIBLE else View.GONE
            holder.inputImage!!.setColorFilter(if (input.isDone) Color.parseColor("#009C41") else Color.BLACK)
            holder.inputDate!!.setTextColor(Color.parseColor("#999999"))
            holder.inputText!!.setTextColor(Color.BLACK)

            managePermissions(holder, input)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    private fun managePermissions(holder: ViewHolder, input: VisibleInput) {
        // The else branch also resets alpha and restores the click listener, which a recycled
        // holder may have lost while showing a locked row.
        if (input.isDone && !hasPermissionToDone(input)) {
            holder.layout!!.alpha = 0.5F
            holder.layout!!.setOnClickListener(null)
        } else {
            holder.layout!!.alpha = 1F
            holder.layout!!.setOnClickListener { contract.openInputForEdition(input) }
        }
    }

    /**
     * Only M, F, P and T map to a permission. Any other type returns false, so finished inputs of
     * those types are always locked.
     */
    private fun hasPermissionToDone(input: VisibleInput) = when (input.type) {
        'M' -> SessionService.hasPermission(PortalTreePermission.DONE_INPUT_LABOR)
        'F' -> SessionService.hasPermission(PortalTreePermission.DONE_INPUT_TOOL)
        'P' -> SessionService.hasPermission(PortalTreePermission.DONE_INPUT_PRODUCT)
        'T' -> SessionService.hasPermission(PortalTreePermission.DONE_INPUT_THIRDPART)
        else -> false
    }

    override fun getItemCount() = items.size

    /**
     * Types without a case, including 'P', get the SETTINGS icon.
     */
    private fun getImageFor(input: VisibleInput) = when (input.type) {
        'M' -> MaterialDrawableBuilder.IconValue.ACCOUNT
        'T' -> MaterialDrawableBuilder.IconValue.CALL_SPLIT
        'F' -> MaterialDrawableBuilder.IconValue.WRENCH
        'E' -> MaterialDrawableBuilder.IconValue.STAR
        else -> MaterialDrawableBuilder.IconValue.SETTINGS
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        @JvmField
        @BindView(R.id.input_image)
        var inputImage: MaterialIconView? = null

        @JvmField
        @BindView(R.id.input_text)
        var inputText: TextView? = null

        @JvmField
        @BindView(R.id.input_date)
        var inputDate: TextView? = null

        @JvmField
        @BindView(R.id.input)
        var layout: RelativeLayout? = null

        @JvmField
        @BindView(R.id.done_icon)
        var doneIcon: MaterialIconView? = null

        init {
            ButterKnife.bind(this, view)
            // The done tint never changes, so it is set once when the holder is created rather
            // than on each bind.
            doneIcon!!.setColorFilter(Color.parseColor("#009C41"))
        }
    }
}
