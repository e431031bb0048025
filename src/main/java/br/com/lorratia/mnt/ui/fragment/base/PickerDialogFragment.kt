/*
 * Base dialog for picking items by search: it inflates a shared picker layout, waits until typing
 * pauses, and passes the trimmed text to subclasses as either a search or a clear. onViewCreated
 * runs the subclass's configureUI first, then sets the hint, then wires the search field, so
 * subclass views exist before any search callback fires. The text subscriber, the touch handler on
 * the trailing icon and the saved-state bundle all share isSearching and currentSearch. The
 * subscription starts in onViewCreated and ends in onDestroyView.
 */
package br.com.lorratia.mnt.ui.fragment.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.trackers.logSearchEvent
import br.com.lorratia.mnt.ui.contract.composer.PickerContract
import com.jakewharton.rxbinding2.widget.textChanges
import io.intercom.android.sdk.Intercom
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_picker.view.*
import java.util.concurrent.TimeUnit

abstract class PickerDialogFragment : DialogFragment(), PickerContract {

    /**
     * True only while a non-blank query is active; the text subscriber sets it, and a tap on the
     * close icon resets it.
     */
    protected var isSearching = false
    /**
     * Null after the text stream sees blank input, empty after the close-icon tap, otherwise the
     * trimmed query.
     */
    protected var currentSearch: String? = null

    /**
     * Kept so onDestroyView can stop the text-change subscription.
     */
    private var searchDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureUI(view)
        configureHint()
        configureSearch(view)
    }

    private fun configureHint() {
        view?.search_view?.apply {
            hint = getSearchPlaceholder()
        }
    }

    private fun configureSearch(root: View) {
        with (root.search_view) {

            requestFocus()

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) Intercom.client().logSearchEvent(getIntercomTrackerName())
            }

            // RxBinding's textChanges also emits the current text on subscribe, so even an
            // untouched field reaches the subscriber. throttleWithTimeout emits only after 400 ms
            // with no newer change on the main thread: typing "a", "ab", then pausing gives one
            // value, "ab". After trimming, "ab " following "ab" is dropped by
            // distinctUntilChanged.
            searchDisposable = root.search_view.textChanges()
                    .throttleWithTimeout(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .map { it.trim().toString() }
                    .distinctUntilChanged()
                    .subscribe {

                        // Runs for every value that passes the filter, blank ones included, before
                        // the branch below.
                        onStartSearch()

                        // The trailing icon tracks the state: search icon when idle, close icon
                        // while searching. The touch listener relies on this to treat the close
                        // icon as a clear button.
                        if (it.isBlank()) {

                            currentSearch = null
                            isSearching = false

                            onClearSearch()

                            view?.search_view?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)

                        } else {

                            currentSearch = it
                            isSearching = true

                            onSearch(it)

                            view?.search_view?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close, 0)
                        }
                    }

            // a tap on the trailing drawable clears the current search
            root.search_view.setOnTouchListener { _, event ->
                when(event.action) {
                    // A tap counts as hitting the trailing drawable when it lifts within that
                    // drawable's width of the right edge (index 2 is the end drawable). For
                    // example, with a width of 300 and a 48-pixel icon, any x of 252 or more hits.
                    MotionEvent.ACTION_UP -> if (event.x >= (root.search_view.width - root.search_view.compoundDrawables[2].bounds.width())) {
                        // The tap is consumed only while searching. Otherwise false is returned,
                        // and the field handles the touch as usual.
                        if (isSearching) {

                            currentSearch = ""
                            isSearching = false

                            root.search_view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)
                            // setText also feeds the text stream, so 400 ms later the subscriber
                            // can see "" and run onStartSearch and onClearSearch again.
                            root.search_view.setText("")

                            onClearSearch()

                            return@setOnTouchListener true
                        }
                    }
                }
                return@setOnTouchListener false
            }
        }
    }

    override fun onDestroyView() {
        // Disposed before super so no delayed emission reaches a view that is being torn down.
        searchDisposable?.dispose()
        searchDisposable = null
        super.onDestroyView()
    }

    override fun onActivityCreated(instance: Bundle?) {
        super.onActivityCreated(instance)

        instance?.apply {

            // Keys must match those written in onSaveInstanceState.
            isSearching = getBoolean("isSearching")
            currentSearch = getString("currentSearch")
        }
        // Asks for the soft keyboard to open with the dialog, pairing with requestFocus on the
        // search field.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onSaveInstanceState(instance: Bundle) {
        super.onSaveInstanceState(instance)

        instance.apply {
            putBoolean("isSearching", isSearching)
            putString("currentSearch", currentSearch)
        }
    }

    override fun onCreateDialog(instance: Bundle?): Dialog {
        return super.onCreateDialog(instance).apply {
            // Removes the dialog's title bar. This is done here, before DialogFragment sets the
            // dialog's content.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    /**
     * Optional hook, empty by default, called on each debounced search value.
     */
    protected open fun onStartSearch() {
    }

    protected abstract fun configureUI(view: View)
    protected abstract fun onSearch(query: String)
    protected abstract fun onClearSearch()

    protected abstract fun getSearchPlaceholder(): String
    protected abstract fun getIntercomTrackerName(): String

    override fun showProgress() {
        // Both progress methods do nothing once the view is gone, because view is then null.
        view?.progress_circle?.visible()
    }

    override fun hideProgress() {
        view?.progress_circle?.gone()
    }
}
