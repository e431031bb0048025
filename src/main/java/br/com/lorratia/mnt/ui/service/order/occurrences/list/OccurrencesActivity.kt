/*
 * Shows an editable list of occurrences received through the intent and returns the edited list to
 * the caller. onCreate reads OccurrencesArgs, sets up the list and gives the presenter a provider
 * for the starting items. The presenter then pushes lists back through showOccurrenceList. Tapping
 * the button or a row opens ManageOccurrenceActivity in create or edit mode, and onActivityResult
 * routes that screen's result to the matching presenter call. The save menu item leads to
 * finishWithResult, which sets RESULT_OK with an OccurrencesResponse and closes the screen.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.ui.service.order.occurrences.manage.ManageOccurrenceActivity
import br.com.lorratia.mnt.ui.service.order.occurrences.manage.ManageOccurrenceArgs
import br.com.lorratia.mnt.ui.service.order.occurrences.manage.ManageOccurrenceResponse
import kotlinx.android.synthetic.main.activity_occurrences.*
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import timber.log.Timber

class OccurrencesActivity : BaseActivity(), OccurrencesContract.View {

    lateinit var args: OccurrencesArgs

    override val presenter by inject<OccurrencesContract.Presenter>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Opens or reuses the named Koin scope. onDestroy closes it only when the activity is
        // finishing, so the scope outlives a configuration change.
        getOrCreateScope("OCCURRENCES_SCREEN")

        setContentView(R.layout.activity_occurrences)
        // The listeners and the presenter's provider below both read args, so it is assigned
        // before them.
        intent.getParcelableExtra<OccurrencesArgs>("argsKey")?.let { args = it }
        occurrence_list.layoutManager = LinearLayoutManager(this)
        occurrence_list.adapter = OccurrenceAdapter()
        occurrence_list.setHasFixedSize(true)
        bindListeners()
        // The lambda is used only when the presenter's list is empty, so a presenter that already
        // holds edited items keeps them instead of reloading the originals.
        presenter.onStart(this) { args.occurrences.toMutableList() }
    }

    private fun bindListeners() {
        // Both paths start the manage screen with the same request code. The mode and the
        // occurrence (null for create, the pressed row for edit) tell that screen what to do.
        occurrence_fab.setOnClickListener {
            startActivityForResult(
                activityManageOccurrence(
                    ManageOccurrenceArgs(
                        mode = ViewMode.Create,
                        familyCode = args.familyCode,
                        occurrence = null
                    )
                ), RESULT_FROM_OCCURRENCE
            )
        }
        (occurrence_list.adapter as? OccurrenceAdapter)?.setOnPress {
            val intent = activityManageOccurrence(
                ManageOccurrenceArgs(
                    mode = ViewMode.Edit,
                    familyCode = args.familyCode,
                    occurrence = it
                )
            )
            startActivityForResult(intent, RESULT_FROM_OCCURRENCE)
        }
    }

    /**
     * Packs the arguments under argsKey, the same key this activity reads its own args from.
     */
    private fun activityManageOccurrence(args: ManageOccurrenceArgs): Intent {
        return Intent(this, ManageOccurrenceActivity::class.java).apply {
            putExtra("argsKey", args)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reattaches as the presenter's view each time the screen resumes, because onDestroy
        // clears it.
        presenter.view = this
    }

    override fun onDestroy() {
        // Detaches first so the presenter's view?. calls no longer reach a destroyed activity.
        presenter.view = null
        if (isFinishing) getScope("OCCURRENCES_SCREEN").close()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        MaterialMenuInflater
            .with(this)
            .setDefaultColor(Color.WHITE)
            .inflate(R.menu.menu_save, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The method returns true for every item, including ids not listed here, so every
            // selection counts as handled.
            android.R.id.home -> onBackPressed()
            R.id.menu_save -> presenter.onSave()
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (shouldIgnoreResult(requestCode, resultCode, data)) {
            return
        }

        if (requestCode == RESULT_FROM_OCCURRENCE) {

            // Reads the manage screen's response from the result intent. A missing response is
            // only logged and leaves the list unchanged.
            val result = ManageOccurrenceActivity.extractResult(data)

            if (result == null) {
                Timber.d("Response not received expected activity")
                return
            }

            // Each response kind maps to one presenter update. The presenter finds the affected
            // item by problem, cause and solution codes, not by object identity.
            if (result is ManageOccurrenceResponse.Deleted) {
                presenter.onDeleted(result.data)
            } else if (result is ManageOccurrenceResponse.Created) {
                presenter.onOccurrenceCreated(result.data)
            } else if (result is ManageOccurrenceResponse.Edited) {
                presenter.onEdited(result.original, result.edited)
            }
        }
    }

    override fun showOccurrenceList(occurrences: List<OccurrenceHolder>) {
        (occurrence_list.adapter as? OccurrenceAdapter)?.setOccurrences(occurrences)
    }

    override fun showOccurrenceAlreadyExists() {
        showErrorAlert(
            title = getString(R.string.warning),
            message = getString(R.string.occurrences_already_exists)
        )
    }

    /**
     * Receives the presenter's full list, including entries marked "D" that the screen hides, and
     * copies it into an ArrayList for the response.
     */
    override fun finishWithResult(occurrences: List<OccurrenceHolder>) {
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                putExtra(RESULT_KEY, OccurrencesResponse(data = ArrayList(occurrences)))
            }
        )
        finish()
    }

    companion object {

        private const val RESULT_KEY = "result"

        /**
         * Lets the caller read the response from the result intent. It returns null when the
         * intent or the extra is missing.
         */
        fun extractResult(intent: Intent?): OccurrencesResponse? {
            return intent?.getParcelableExtra(RESULT_KEY)
        }

        private const val RESULT_FROM_OCCURRENCE = 1
    }
}
