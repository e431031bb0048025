/*
 * Shows a list of documents and lets the user add, open, delete and refresh them, acting as the
 * view for a presenter that subclasses supply through baseDocsPresenter. Neither configureViews
 * nor bindAllListeners is called here, and until configureViews runs the adapter stays null. Each
 * file action first subscribes to FilesUtil's permission request and goes on only when it emits
 * true. Presenter callbacks are posted to the UI thread, update the adapter, and then show or hide
 * the empty-list message.
 */
package br.com.lorratia.mnt.docs

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.core.MntFragment
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import timber.log.Timber

abstract class BaseDocsFragment : MntFragment(), DocView {

    /**
     * Every use here is null-safe, so callbacks that arrive before configureViews leave the list
     * unchanged.
     */
    protected var adapter: DocsAdapter? = null

    protected val disposables = CompositeDisposable()
    abstract var baseDocsPresenter: BaseDocsPresenter

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; selectFile launches it.
     */
    private val getContent =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            try {
                // The picker gives null when the user backs out, which ends the flow without a
                // message.
                if (uri != null) {
                    disposables.add(
                        FilesUtil.shared()
                            .requestPermissions(this)
                            .subscribe { granted ->
                                if (granted) createConfirmation(uri)
                            }
                    )
                }
            } catch (ex: Exception) {
                // Only exceptions thrown synchronously while subscribing reach this block.
                Toast.makeText(context, "Não foi possível gravar a imagem!", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_docs, container, false)
    }

    /**
     * Each call builds a new adapter around the presenter, replacing any items the old one held.
     */
    protected open fun configureViews(root: View?) {
        root?.let {
            adapter = DocsAdapter(baseDocsPresenter)
            val rv = it.findViewById<RecyclerView>(R.id.docs_recycler)
            rv.adapter = adapter
        }

    }

    /**
     * When the fragment has no activity, the action is dropped without running.
     */
    private fun runOnActivity(action: () -> Unit) {
        activity?.runOnUiThread { action() }
    }

    override fun onDocDeleted(docHolder: DocHolder) {
        runOnActivity { adapter?.remove(docHolder) }
    }

    override fun showMessage(message: Int) {
        runOnActivity {
            Toast.makeText(
                context,
                message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onSyncStarted() {
        runOnActivity { view?.findViewById<SwipeRefreshLayout>(R.id.docs_refresh)?.isRefreshing = true }
    }

    override fun onSyncFinished() {
        runOnActivity { view?.findViewById<SwipeRefreshLayout>(R.id.docs_refresh)?.isRefreshing = false }
    }

    /**
     * The adapter is cleared first, so a null or empty result leaves the list empty and setViews
     * shows the no-result layout.
     */
    override fun onDocsLoaded(listHolders: List<DocHolder>?) {
        runOnActivity {
            adapter?.clear()

            if (!listHolders.isNullOrEmpty()) adapter?.addAll(listHolders)

            setViews()
        }
    }

    override fun onDocLoaded(holder: DocHolder) {
        runOnActivity {
            adapter?.add(holder)
            setViews()
        }
    }

    /**
     * Only the positive button goes on to deletDoc; true is returned as soon as the dialog is
     * shown, whatever the user picks.
     */
    override fun openDeletDialog(docHolder: DocHolder): Boolean {
        AlertDialog.Builder(activity)
            .setIcon(R.drawable.delete)
            .setTitle(R.string.delete_doc)
            .setMessage(R.string.are_you_sure)
            .setPositiveButton(R.string.yes) { _, _ ->

                deletDoc(docHolder)
            }
            .setNegativeButton(R.string.no, null)
            .show()

        return true
    }

    override fun openFile(path: String) {
        // Below Lollipop nothing opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        disposables.add(
            FilesUtil.shared()
                .requestPermissions(this)
                .subscribe { b ->

                    if (b) openUriFromPath(path)
                }
        )
    }

    /**
     * Shows the no-result layout when there is no adapter or it holds zero items, and hides it
     * otherwise; requireView throws if the view is gone.
     */
    private fun setViews() {
        if (adapter == null || adapter!!.size() == 0) {
            val messageView = requireView().findViewById<LinearLayout>(R.id.docs_no_result)
            messageView?.let { it.visible() }
        } else {
            val messageView = requireView().findViewById<LinearLayout>(R.id.docs_no_result)
            messageView?.let { it.gone() }
        }
    }

    /**
     * Also triggered by pull-to-refresh; the presenter gets the current connectivity result, and a
     * denied permission shows a message instead.
     */
    fun refreshDocs() {
        try {
            disposables.add(
                FilesUtil.shared()
                    .requestPermissions(this)
                    .subscribe { b ->

                        if (b) baseDocsPresenter.loadAllDocs(requireContext().hasInternet())
                        else showMessage(R.string.the_app_needs_permission_to_save_docs)
                    }
            )
        } catch (e: Exception) {
            Timber.i(e)
        }
    }


    /**
     * A null root wires nothing.
     */
    protected open fun bindAllListeners(root: View?) {
        root?.let {
            val addBtn = it.findViewById<FloatingActionButton>(R.id.add_docs_fab)
            addBtn.setOnClickListener { selectFile() }

            bindPullToRefreshListener(it)
        }
    }

    private fun bindPullToRefreshListener(root: View) {
        val layout = root.findViewById<SwipeRefreshLayout>(R.id.docs_refresh)
        layout?.let {
            it.setOnRefreshListener { refreshDocs() }
        }
    }

    /**
     * Runs only after the user confirms in openDeletDialog, and deletes only when permission is
     * granted.
     */
    private fun deletDoc(doc: DocHolder) {
        disposables.add(
            FilesUtil.shared()
                .requestPermissions(this)
                .subscribe { b ->

                    if (b) baseDocsPresenter.deleteDoc(requireContext(), doc)
                    else Toast.makeText(
                        requireContext(),
                        "Sem permissão para deletar documentos!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
        )
    }

    /**
     * Second step of adding a document: after the picker returns a URI and permission is granted,
     * the user must confirm before the presenter creates it.
     */
    internal fun createConfirmation(uri: Uri) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_doc)
            .setPositiveButton(R.string.yes) { _, _ -> baseDocsPresenter.createDoc(uri) }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    private fun openUriFromPath(path: String) {
        val context = requireContext()
        val intent = Intent(Intent.ACTION_VIEW)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Responsável por acessar a pasta física do cellphone

            val uri: Uri = FilesUtil.shared().createUriWithProvider(context, File(path))
            intent.setDataAndType(uri, context.contentResolver.getType(uri))
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            val file = File(path)
            // Older versions take a plain file URI with the MIME type taken from the extension, so
            // report.pdf gives application/pdf.
            intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension))
        }

        try {
            // When no installed app can view the type, startActivity throws, and the catch shows a
            // toast instead.
            startActivity(intent)
        } catch (e: Exception) {
            System.out.println(e.stackTrace)
            val urlToast = Toast.makeText(
                context,
                "Não foi possivel abrir o arquivo pois não há um aplicativo instalado para a visualização.",
                Toast.LENGTH_LONG
            )
            urlToast.show()
        }

    }

    private fun selectFile() {
        // Limits the picker to Word .doc, PDF, Word .docx and plain text files.
        getContent.launch(
            arrayOf(
                "application/msword",
                "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "text/plain"
            )
        )
    }
}
