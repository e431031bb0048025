/*
 * A screen that creates, edits or deletes one occurrence for a given family code. It passes user
 * events to an injected presenter, and the presenter pushes picked problem, cause and solution
 * types and note text back through the View methods. Choosing a problem narrows the cause picker,
 * and choosing a cause narrows the solution picker. Saving or deleting ends the screen with
 * RESULT_OK and a ManageOccurrenceResponse. Callers read that response with extractResult.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.manage

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.enumerator.toPendingOperation
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.OccurrenceType

import com.jakewharton.rxbinding2.widget.textChanges

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_create_occurrence.*

import net.steamcrafted.materialiconlib.MaterialMenuInflater

import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class ManageOccurrenceActivity : BaseActivity(), ManageOccurrenceContract.View {

    override val presenter: ManageOccurrenceContract.Presenter by inject()

    private val disposables = CompositeDisposable()

    lateinit var args: ManageOccurrenceArgs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The named Koin scope is closed in onDestroy only when the activity is finishing. A
        // recreation caused by a configuration change keeps the scope.
        getOrCreateScope("CREATE_OCCURRENCE_SCREEN")
        setContentView(R.layout.activity_create_occurrence)

        // The launching intent must carry ManageOccurrenceArgs under "argsKey". Otherwise the
        // lateinit args is never set, and reading args.mode on the next line throws.
        intent.getParcelableExtra<ManageOccurrenceArgs>("argsKey")?.let { intentArgs -> args = intentArgs }

        supportActionBar?.subtitle = when (args.mode) {
            ViewMode.Create -> getString(R.string.occurrence_inclusion)
            ViewMode.Edit -> getString(R.string.occurrence_edit)
        }

        bindEvents()

        // In Create mode, args.occurrence may be null, and then every field passed here after the
        // family code is null.
        presenter.onStart(
            this,
            args.familyCode,
            args.occurrence?.problem,
            args.occurrence?.cause,
            args.occurrence?.solution,
            args.occurrence?.note,
            args.occurrence?.recno
        )
        // All three pickers search only within the family, and later problem or cause choices
        // narrow them further.
        problem_picker.limitSearchByFamily(args.familyCode)
        cause_picker.limitSearchByFamily(args.familyCode)
        solution_picker.limitSearchByFamily(args.familyCode)
    }

    override fun onResume() {
        super.onResume()
        // The presenter gets its view on every resume, and onDestroy sets it back to null. This
        // keeps the presenter from holding a destroyed activity.
        presenter.view = this
    }

    override fun onDestroy() {
        presenter.view = null
        disposables.dispose()

        // The scope is closed only when leaving the screen for good.
        if (isFinishing) {
            getScope("CREATE_OCCURRENCE_SCREEN").close()
        }

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater
            .with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(
                when (args.mode) {
                    ViewMode.Create -> R.menu.menu_save
                    ViewMode.Edit -> R.menu.menu_edit_save
                },
                menu
            )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // In both modes the save item calls presenter.onSave. Only menu_edit_save is inflated
            // for Edit mode, so delete is expected there.
            R.id.menu_save -> presenter.onSave()
            R.id.menu_delete -> presenter.onDelete()
        }

        return true
    }

    private fun bindEvents() {
        disposables.add(
            note.textChanges()
                .subscribe { text ->
                    presenter.onNoteChange(text.toString())
                }
        )

        problem_picker.setOnSelectListener(supportFragmentManager) { problem -> presenter.onProblemPicked(problem) }
        cause_picker.setOnSelectListener(supportFragmentManager) { cause -> presenter.onCausePicked(cause) }
        solution_picker.setOnSelectListener(supportFragmentManager) { solution -> presenter.onSolutionPicked(solution) }
        clear_cause.setOnClickListener { presenter.onClearCause() }
        clear_solution.setOnClickListener { presenter.onClearSolution() }
    }

    override fun setProblem(occurrenceType: OccurrenceType) {
        problem_picker.setProblem(occurrenceType)
        // The cause picker is limited to types associated with the chosen problem's code.
        cause_picker.limitSearchByAssociated(occurrenceType.code)
    }

    override fun setCause(occurrenceType: OccurrenceType?) {
        cause_picker.setCause(occurrenceType)
        // When the cause is cleared (null), an empty code is passed as the solution picker's
        // association limit.
        solution_picker.limitSearchByAssociated(occurrenceType?.code ?: "")
    }

    override fun setSolution(occurrenceType: OccurrenceType?) {
        solution_picker.setSolution(occurrenceType)
    }

    override fun showClearCause() {
        clear_cause.visible()
    }

    override fun hideClearCause() {
        clear_cause.gone()
    }

    override fun showClearSolution() {
        clear_solution.visible()
    }

    override fun hideClearSolution() {
        clear_solution.gone()
    }

    override fun setNote(text: String) {
        note.setText(text)
    }

    override fun showProblemRequired() {
        problem_picker.setError(getString(R.string.field_is_required))
    }

    override fun finishSavingWith(
        problem: OccurrenceTypeHolder,
        cause: OccurrenceTypeHolder?,
        solution: OccurrenceTypeHolder?,
        note: String?,
        recno: Int?
    ) {
        val data = Intent()
        // The pending operation comes from the view mode. The cause key, solution key and sequence
        // are copied from the original occurrence, so an edited holder keeps them. Without an
        // original occurrence they are null.
        val operation = args.mode.toPendingOperation()
        val occurrenceHolder = OccurrenceHolder(
            operation,
            problem,
            cause,
            args.occurrence?.keyCause,
            solution,
            args.occurrence?.keySolution,
            note,
            recno,
            args.occurrence?.sequence
        )
        val response = when (args.mode) {
            ViewMode.Create -> ManageOccurrenceResponse.Created(occurrenceHolder)
            // Edit mode requires args.occurrence, and the !! throws without it. Edited carries
            // both the original and the new holder, so the caller can find which entry to replace.
            ViewMode.Edit -> ManageOccurrenceResponse.Edited(args.occurrence!!, occurrenceHolder)
        }

        data.putExtra(RESULT_KEY, response)
        setResult(Activity.RESULT_OK, data)

        finish()
    }

    override fun finishWithDelete() {
        val data = Intent()
        // Delete has the same rule: an original occurrence must be present in args.
        data.putExtra(RESULT_KEY, ManageOccurrenceResponse.Deleted(args.occurrence!!))
        setResult(Activity.RESULT_OK, data)

        finish()
    }

    companion object {
        private const val RESULT_KEY = "result"

        /**
         * Callers use this on the result intent. It returns null when the intent is null or has no
         * response under RESULT_KEY.
         */
        fun extractResult(intent: Intent?): ManageOccurrenceResponse? =
            intent?.getParcelableExtra<ManageOccurrenceResponse?>(RESULT_KEY)
    }
}
