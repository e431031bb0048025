/*
 * Shows the order's checklist steps as a list with one section header per task, and lets the user
 * add or edit steps through a form activity. The steps are kept in the host activity's shared
 * in-memory order object. onCreate takes that object from OrderActivity and creates its checklist
 * list if missing, so later code can use the list with !!. The form is opened for a result with
 * the order data packed into the intent. onActivityResult then deletes, replaces or appends the
 * returned step in that shared list and redraws the list.
 */
package br.com.lorratia.mnt.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.ChecklistHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.core.MntFragment
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.ui.activity.ChecklistFormActivity
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.adapter.NoItemFoundAdapter
import br.com.lorratia.mnt.ui.components.adapter.ChecklistAdapter
import br.com.lorratia.mnt.ui.components.adapter.SectionedRecyclerViewAdapter
import br.com.lorratia.mnt.ui.contract.composer.ChecklistContract
import br.com.lorratia.mnt.ui.decorator.SimpleDividerItemDecoration

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ChecklistFragment : MntFragment(), ChecklistContract {

    @BindView(R.id.checklist)
    lateinit var recyclerView: RecyclerView

    @BindView(R.id.checklist_fab)
    lateinit var fab: FloatingActionButton

    private lateinit var memory: ServiceOrderInMemoryVO
    private lateinit var decorator: SimpleDividerItemDecoration

    override fun onCreate(instance: Bundle?) {
        super.onCreate(instance)
        // This cast only succeeds when the fragment is attached to OrderActivity, and every later
        // member relies on memory being set here.
        memory = (activity as OrderActivity).memory
        if (memory.checklist == null)
            memory.checklist = ArrayList()
    }

    /**
     * Two tasks count as one here only when the PairHolder values are equal, not merely when their
     * codes match.
     */
    private val tasks: List<PairHolder>
        get() = memory.checklist!!.map { it.task }.distinct()

    @OnClick(R.id.checklist_fab)
    fun onClickAddChecklist() {
        // A NullPointerException raised while filling the intent, from the !! reads in feedIntent,
        // is shown as a database inconsistency message instead of crashing.
        try {
            openChecklistForm(null)
        } catch (e: NullPointerException) {
            alertDbInconsistency()
        }
    }

    private fun alertDbInconsistency() {
        Toast.makeText(
            context,
            "Erro de inconsistência de base: a ordem não possui manutenção cadastrada",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun feedIntent(intent: Intent) {
        var type = memory.type
        if (type == null) {
            // When no type is stored, an order whose maintenance has a code is treated as "P", and
            // any other order as "C".
            type = memory.maintenance?.code?.let { "P" } ?: "C"
        }
        intent.putExtra("memory", memory)
        intent.putExtra("order_type", type)
        if (type == "P") {
            // For type "P" these !! reads throw NullPointerException if equipment, service or
            // maintenance is missing, and both callers of openChecklistForm catch that.
            intent.putExtra("equipment", memory.equipmentHolder!!.code)
            intent.putExtra("service", memory.service!!.code)
            intent.putExtra("sequence", memory.maintenance!!.code)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_checklist, container, false)
        ButterKnife.bind(this, view)
        decorator = SimpleDividerItemDecoration(activity)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(decorator)

        // Users without the PREV_CHECKLIST permission get no add button, although existing steps
        // stay listed.
        if (!SessionService.hasPermission(PortalTreePermission.PREV_CHECKLIST)) {
            fab.visibility = View.GONE
        }
        return view
    }

    override fun onActivityCreated(instance: Bundle?) {
        super.onActivityCreated(instance)
        renderList()
    }

    private fun renderList() {
        // With no steps, an empty-state adapter is shown and the divider is removed; the branch
        // below adds the divider again when items exist.
        if (memory.checklist.isNullOrEmpty()) {
            val adapter = NoItemFoundAdapter(R.string.you_have_no_items, R.drawable.no_checklist)
            recyclerView.adapter = adapter
            recyclerView.removeItemDecoration(decorator)
            return
        }


        val sections = mutableListOf<SectionedRecyclerViewAdapter.Section>()
        val checklist = mutableListOf<ChecklistHolder>()
        var index = 0
        // Each section starts at the number of steps placed before it: with task A having 2 steps
        // and task B having 3, the sections begin at 0 and 2, and B's steps follow A's in the flat
        // list.
        LinkedHashSet(tasks).forEach { task ->
            sections.add(
                SectionedRecyclerViewAdapter.Section(
                    index,
                    Util.combine(task.code, task.name)
                )
            )
            // Steps are matched to a task by task code only, and they keep their order from
            // memory.checklist.
            val list = memory.checklist!!.filter { step -> step.task.code == task.code }.toList()
            checklist.addAll(list)
            index += list.size //somando a qtde ao índice dá a posição a partir da qual se insere a próxima seção
        }

        // distinct() drops any step equal to one already placed.
        val baseAdapter = ChecklistAdapter(this, checklist.distinct())
        val mAdapter = SectionedRecyclerViewAdapter(activity, baseAdapter)

        //mantém apenas a primeira seção de cada título
        val hash = HashSet<CharSequence>()
        val list = sections
            .filter { section -> hash.add(section.title) }
            .toList()

        mAdapter.setSections(list.toTypedArray())

        recyclerView.addItemDecoration(decorator)

        recyclerView.adapter = mAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK with data is ignored, and the list is not redrawn.
        if (resultCode == Activity.RESULT_OK && data != null) {

            // A "delete" result removes the step with the returned guid; any other result must
            // carry a "checklist" step, since it is read with !!.
            if (data.getBooleanExtra("delete", false)) {
                data.getStringExtra("guid")?.let { deleteStep(it) }
            } else {
                val step = data.getParcelableExtra<ChecklistHolder>("checklist")!!
                // A form step that matches another step's task and item codes is not saved: the
                // user is warned and, after OK, a new empty form opens without a "checklist"
                // extra.
                if (requestCode == RESULT_FROM_FORM && isDuplicated(step)) {
                    alertWithCallback(buildMessage(step.task.name, step.step.name)) {
                        val intent = Intent(activity, ChecklistFormActivity::class.java)
                        feedIntent(intent)
                        startActivityForResult(intent, RESULT_FROM_FORM)
                    }
                } else {
                    replaceOrAddStep(step)
                }
            }

            renderList()
        }
    }

    private fun buildMessage(taskName: String?, stepName: String?): String {
        return with(requireContext()) {
            val task = getString(R.string.task)
            val item = getString(R.string.item)
            val msg = getString(R.string.step_already_defined)
            "$msg. [$task: $taskName, $item: $stepName]"
        }
    }

    private fun isDuplicated(toInclude: ChecklistHolder): Boolean {
        // The step's own guid is excluded, so re-saving an edited step without changing its task
        // or item is not flagged.
        return memory.checklist!!.any { step ->
            (step.guid != toInclude.guid
                    && step.task.code == toInclude.task.code
                    && step.step.code == toInclude.step.code)
        }
    }

    override fun replaceOrAddStep(step: ChecklistHolder) {
        // A step whose guid is already present replaces that entry in place; otherwise it is
        // appended at the end.
        getIndex(step.guid)?.let { memory.checklist!![it] = step } ?: memory.checklist!!.add(step)
    }

    private fun deleteStep(guid: String) {
        getIndex(guid)?.let { memory.checklist!!.removeAt(it) }
    }

    private fun getIndex(guid: String): Int? {
        // Returns the first index whose guid matches, or null when none does, which makes
        // deleteStep do nothing.
        return (0 until memory.checklist!!.size).firstOrNull { index -> memory.checklist!![index].guid == guid }
    }

    private fun alertWithCallback(message: String, fn: () -> Unit) {
        val dialog = AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton("OK") { _, _ -> fn() }
            .setCancelable(false).create()
        dialog.show()
    }

    private fun openChecklistForm(step: ChecklistHolder?) {
        val intent = Intent(activity, ChecklistFormActivity::class.java)
        // A null step opens the form for a new entry, and a non-null step opens it for editing.
        intent.putExtra("checklist", step)
        feedIntent(intent)
        startActivityForResult(intent, RESULT_FROM_FORM)
    }

    override fun openStepForEdition(step: ChecklistHolder) {
        try {
            openChecklistForm(step)
        } catch (e: NullPointerException) {
            alertDbInconsistency()
        }
    }

    companion object {
        /**
         * Both form launches use this request code, and onActivityResult checks it before running
         * the duplicate test.
         */
        private const val RESULT_FROM_FORM = 1
    }

}
