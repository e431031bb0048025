/*
 * Lists the order's inputs grouped by task and lets the user add, edit or delete them through one
 * form activity per input type. renderList merges the five maps of memory.inputs, converts each
 * holder to a VisibleInput and wraps an InputAdapter in a SectionedRecyclerViewAdapter with one
 * title row per task. Adding and editing both go through openForm and startActivityForResult.
 * onActivityResult writes the returned holder into its map by guid, or marks it deleted, then
 * renders again. memory must be taken from the hosting activity in onCreate before any view work
 * runs.
 */
package br.com.lorratia.mnt.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.VisibleInput
import br.com.lorratia.mnt.business.model.holder.InputHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.model.holder.SpecialityHolder
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.core.MntFragment
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.adapter.NoItemFoundAdapter
import br.com.lorratia.mnt.ui.components.adapter.InputAdapter
import br.com.lorratia.mnt.ui.components.adapter.SectionedRecyclerViewAdapter
import br.com.lorratia.mnt.ui.contract.composer.InputContract
import br.com.lorratia.mnt.ui.decorator.SimpleDividerItemDecoration
import br.com.lorratia.mnt.ui.service.order.inputs.InputLaborFormActivity
import br.com.lorratia.mnt.ui.service.order.inputs.InputProductFormActivity
import br.com.lorratia.mnt.ui.service.order.inputs.InputSpecialityFormActivity
import br.com.lorratia.mnt.ui.service.order.inputs.InputThirdPartFormActivity
import br.com.lorratia.mnt.ui.service.order.inputs.InputToolFormActivity

/**
 * Inputs tab of the order. It edits memory.inputs of the order screen; the order is saved there.
 */
class InputFragment : MntFragment(), InputContract {

    private lateinit var recyclerView: RecyclerView
    private lateinit var memory: ServiceOrderInMemoryVO
    /**
     * Created with each view and removed at the start of every render, so repeated renders never
     * stack dividers.
     */
    private lateinit var decorator: SimpleDividerItemDecoration

    /**
     * Input types the user may include: a title, the form and whether a permission allows it.
     */
    private val includableTypes
        get() = listOf(
            Triple(R.string.labor, InputLaborFormActivity::class.java,
                hasAny(PortalTreePermission.PREV_INPUT_LABOR, PortalTreePermission.DONE_INPUT_LABOR)),
            Triple(R.string.product, InputProductFormActivity::class.java,
                hasAny(PortalTreePermission.PREV_INPUT_PRODUCT, PortalTreePermission.DONE_INPUT_PRODUCT)),
            Triple(R.string.third_part, InputThirdPartFormActivity::class.java,
                hasAny(PortalTreePermission.PREV_INPUT_THIRDPART, PortalTreePermission.DONE_INPUT_THIRDPART)),
            Triple(R.string.tools, InputToolFormActivity::class.java,
                hasAny(PortalTreePermission.PREV_INPUT_TOOL, PortalTreePermission.DONE_INPUT_TOOL)),
            Triple(R.string.specialities, InputSpecialityFormActivity::class.java,
                hasAny(PortalTreePermission.PREV_INPUT_SPECIALIT))
        ).filter { it.third }

    /**
     * Example: a user holding only DONE_INPUT_PRODUCT gets true for the product entry, so products
     * are offered. Specialities need PREV_INPUT_SPECIALIT alone.
     */
    private fun hasAny(vararg permissions: PortalTreePermission) = permissions.any { SessionService.hasPermission(it) }

    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        // The hosting activity must be an OrderActivity, or this cast throws.
        memory = (activity as OrderActivity).memory
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_inputs, container, false)
        decorator = SimpleDividerItemDecoration(activity)
        recyclerView = view.findViewById(R.id.inputs_list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val fab = view.findViewById<View>(R.id.inputs_fab)
        // Without a permission for any input type the user cannot include inputs.
        if (includableTypes.isEmpty()) fab.gone()
        // includableTypes is a getter, so each click recomputes the permitted types.
        fab.setOnClickListener { chooseInputType() }
        return view
    }

    override fun onViewCreated(view: View, instance: Bundle?) {
        super.onViewCreated(view, instance)
        // Also runs after refresh(), so inputs replaced in memory (e.g. preventive presets) show.
        renderList()
    }

    /**
     * Inputs marked "D" wait to be deleted on the server and are not shown. Sections follow
     * first-seen task order, as in the checklist tab.
     */
    private fun renderList() {
        // A null memory.inputs gives an empty list through orEmpty. Inputs without a startDate
        // sort last: dates 10:00, null and 08:00 come out as 08:00, 10:00, null.
        val inputs = memory.inputs?.run { products.values + labors.values + thirdParts.values + specialities.values + tools.values }
            ?.filter { it.operation != "D" }
            ?.map(::toVisible)
            ?.sortedWith(compareBy(nullsLast()) { it.startDate })
            .orEmpty()

        // Removed before either branch, so the empty placeholder gets no divider and the list gets
        // exactly one.
        recyclerView.removeItemDecoration(decorator)
        if (inputs.isEmpty()) {
            recyclerView.adapter = NoItemFoundAdapter(R.string.you_have_no_items, R.drawable.no_checklist)
            return
        }

        val sections = mutableListOf<SectionedRecyclerViewAdapter.Section>()
        val ordered = mutableListOf<VisibleInput>()
        // groupBy keeps first-seen key order over the date-sorted list, so a task's section sits
        // where its earliest input falls. Each section's first position is ordered.size before its
        // group is added. Example: groups of 2, 3 and 1 inputs give first positions 0, 2 and 5.
        inputs.groupBy { it.task.code }.values.forEach { group ->
            sections.add(SectionedRecyclerViewAdapter.Section(ordered.size, Util.combine(group[0].task.code, group[0].task.name)))
            ordered.addAll(group)
        }

        // InputAdapter receives this fragment and the regrouped list, whose positions match the
        // section first positions computed above.
        val adapter = SectionedRecyclerViewAdapter(activity, InputAdapter(this, ordered))
        adapter.setSections(sections.toTypedArray())
        recyclerView.addItemDecoration(decorator)
        recyclerView.adapter = adapter
    }

    /**
     * Each holder class maps to one type letter: 'P' product, 'M' labor, 'T' third party, 'E'
     * speciality, 'F' tool. openInputForEdition uses the same letters to find the map again.
     * Fields a type lacks are passed as null or an empty occurrence list, and any other holder
     * class throws.
     */
    private fun toVisible(holder: InputHolder): VisibleInput = when (holder) {
        is ProductHolder -> VisibleInput(holder.task, holder.item, 'P', holder.isDone, holder.unity, holder.amount,
            holder.date, null, holder.guid, holder.sequence, null, holder.occurrences.toMutableList(), null, null,
            holder.scNum, holder.scItem)
        is LaborHolder -> VisibleInput(holder.task, holder.item, 'M', holder.isDone, null, holder.amount,
            holder.startDate, holder.endDate, holder.guid, holder.sequence, holder.percent,
            holder.occurrences.toMutableList(), holder.useCalendar, null, null, null)
        is ThirdPartHolder -> VisibleInput(holder.task, holder.item, 'T', holder.isDone, null, holder.amount,
            holder.startDate, holder.endDate, holder.guid, holder.sequence, null, mutableListOf(), null,
            holder.store, holder.scNum, holder.scItem)
        is SpecialityHolder -> VisibleInput(holder.task, holder.item, 'E', holder.isDone, null, holder.amount,
            holder.startDate, holder.endDate, holder.guid, holder.sequence, null, mutableListOf(), null, null, null, null)
        is ToolHolder -> VisibleInput(holder.task, holder.item, 'F', holder.isDone, null, holder.amount,
            holder.startDate, holder.endDate, holder.guid, holder.sequence, null, holder.occurrences.toMutableList(),
            null, null, null, null)
        else -> throw IllegalArgumentException("Unknown input ${holder.javaClass}")
    }

    private fun chooseInputType() {
        // Captured once, so the index the dialog returns matches the titles it showed.
        val types = includableTypes
        AlertDialog.Builder(activity)
            .setTitle(R.string.include_input)
            .setItems(types.map { getString(it.first) }.toTypedArray()) { _, which -> openForm(types[which].second, null, null) }
            .show()
    }

    /**
     * The forms read the holder under their own key ("labor", "product", "thirdPart", "tool" or
     * "speciality"); without it they include a new input.
     */
    override fun openInputForEdition(input: VisibleInput) {
        // Nothing opens without an input list or a guid, and an unknown type letter does nothing.
        // A guid absent from its map passes a null holder.
        val inputs = memory.inputs ?: return
        val guid = input.guid ?: return
        when (input.type) {
            'P' -> openForm(InputProductFormActivity::class.java, "product", inputs.products[guid])
            'M' -> openForm(InputLaborFormActivity::class.java, "labor", inputs.labors[guid])
            'T' -> openForm(InputThirdPartFormActivity::class.java, "thirdPart", inputs.thirdParts[guid])
            'E' -> openForm(InputSpecialityFormActivity::class.java, "speciality", inputs.specialities[guid])
            'F' -> openForm(InputToolFormActivity::class.java, "tool", inputs.tools[guid])
        }
    }

    private fun openForm(form: Class<out Activity>, key: String?, holder: Parcelable?) {
        val intent = Intent(activity, form)
        // A null key, used when including a new input, adds no holder extra.
        key?.let { intent.putExtra(it, holder) }

        // As in the checklist tab, an order with a maintenance and no type counts as preventive.
        val type = memory.type ?: memory.maintenance?.code?.let { "P" } ?: "C"
        // Example: with no type and a maintenance code the form gets "P"; with neither it gets
        // "C"; a set type is sent as is.
        intent.putExtra("order_type", type)
        intent.putExtra("family_code", memory.equipmentHolder?.familyCode ?: "")
        // Only preventive orders send equipment, service and sequence, and sequence carries the
        // maintenance code.
        if (type == "P") {
            intent.putExtra("equipment", memory.equipmentHolder?.code)
            intent.putExtra("service", memory.service?.code)
            intent.putExtra("sequence", memory.maintenance?.code)
        }
        startActivityForResult(intent, RESULT_FROM_FORM)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled forms, other request codes and missing data leave memory untouched and skip
        // the re-render.
        if (requestCode != RESULT_FROM_FORM || resultCode != Activity.RESULT_OK || data == null) return

        // The first input saved on an order without a list creates one and stores it in memory.
        val inputs = memory.inputs ?: InputListHolder().also { memory.inputs = it }
        if (data.getBooleanExtra("delete", false)) {
            // A delete result without a guid is ignored.
            data.getStringExtra("guid")?.let { deleteInput(inputs, it) }
        } else {
            // The holder's guid is its key: a new guid adds the input, a known one replaces it.
            when (val holder = data.getParcelableExtra<Parcelable>("result")) {
                is ProductHolder -> inputs.products[holder.guid!!] = holder
                is LaborHolder -> inputs.labors[holder.guid!!] = holder
                is ThirdPartHolder -> inputs.thirdParts[holder.guid!!] = holder
                is SpecialityHolder -> inputs.specialities[holder.guid!!] = holder
                is ToolHolder -> inputs.tools[holder.guid!!] = holder
            }
        }
        // Runs after both delete and save. A result of any other class changes nothing but still
        // re-renders.
        renderList()
    }

    /**
     * An input still pending creation ("C") never reached the server and is dropped; any other is
     * kept and marked "D", so the order save can send its deletion.
     */
    private fun deleteInput(inputs: InputListHolder, guid: String) {
        // The guid is tried in every map, and remove returns null where it is absent, so only maps
        // holding it change. Re-putting a copy keeps the key while the removed holder instance
        // stays unmodified.
        inputs.products.remove(guid)?.let { if (it.operation != "C") inputs.products[guid] = it.copy(operation = "D") }
        inputs.labors.remove(guid)?.let { if (it.operation != "C") inputs.labors[guid] = it.copy(operation = "D") }
        inputs.thirdParts.remove(guid)?.let { if (it.operation != "C") inputs.thirdParts[guid] = it.copy(operation = "D") }
        inputs.specialities.remove(guid)?.let { if (it.operation != "C") inputs.specialities[guid] = it.copy(operation = "D") }
        inputs.tools.remove(guid)?.let { if (it.operation != "C") inputs.tools[guid] = it.copy(operation = "D") }
    }

    companion object {
        private const val RESULT_FROM_FORM = 1
    }
}
