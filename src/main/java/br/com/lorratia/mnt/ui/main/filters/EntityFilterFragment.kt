/*
 * Base fragment for a searchable checklist of Realm objects, where the subclass supplies the
 * queries, adapter, title, search hint and clear action. When the view is created it fills the
 * list from makeDefaultFetch and shows either the list or the empty placeholder. It then wires
 * search text changes so the adapter's results are replaced by makeSearchQuery once typing pauses.
 * One Realm instance, opened at construction, backs both queries and is closed in onDestroy.
 * Checked codes live in the adapter and are seeded through registerCheckedItems.
 */
package br.com.lorratia.mnt.ui.main.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.FilterValue
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.hideSoftKeyboard
import br.com.lorratia.mnt.services.extensions.android.sdk.invisible
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.components.filters.FilterToolbarBack
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding2.support.v7.widget.RxSearchView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import java.util.concurrent.TimeUnit

abstract class EntityFilterFragment<T : RealmObject> : BaseFragment() {
    /**
     * Opened with the fragment and closed only in onDestroy, so results given to the adapter stay
     * usable across view recreation.
     */
    private val realm = Realm.getDefaultInstance()
    private val disposables = CompositeDisposable()
    /**
     * One adapter per fragment, built on first access, so its checked set outlives a destroyed
     * view.
     */
    private val adapter: ObservableEntityAdapter<T> by lazy { makeAdapterInstance() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_filter_by_entity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureViews(view)
        bindEvents(view)
    }

    protected open fun bindEvents(view: View) {
        // Closing the toolbar runs the activity's back handling, then hides the keyboard; the host
        // must be a MainActivity.
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack)
                .setOnCloseListener {
                    (requireActivity() as MainActivity).apply {
                        onBackPressed()
                        hideSoftKeyboard()
                    }
                }

        // The adapter's checked set is emptied and redrawn before the subclass hook runs.
        requireView().findViewById<MaterialButton>(R.id.clearButton).setOnClickListener {
            adapter.clearChecked()
            onAllCleared()
        }
    }

    override fun onDestroyView() {
        // Clear rather than dispose, so the container can accept a new search subscription if the
        // view is created again.
        disposables.clear()

        super.onDestroyView()
    }

    override fun onDestroy() {
        // After this, results bound to the adapter can no longer be read.
        realm.close()
        disposables.dispose()

        super.onDestroy()
    }

    protected fun registerTrack(event: TrackerEvent, code: String, marked: Boolean) {
        (activity as MainActivity).apply {
            trackOrderFilter(
                event, Bundle().apply {
                    putString("entity_code", code)
                    putBoolean("is_active", marked)
                }
            )
        }
    }

    protected fun registerCheckedItems(list: List<FilterValue>) {
        // Only the value strings are kept, and duplicates collapse in the set. The set replaces
        // the adapter's own without a redraw request.
        val items = list.map { it.value }.toHashSet()
        adapter.apply {
            setCheckedItems(items)
        }
    }

    private fun configureViews(view: View) {
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).title =
            makeToolbarTitle()

        val entities = view.findViewById<RecyclerView>(R.id.entityList)

        // Unfiltered results used for the first display.
        val cities = makeDefaultFetch(realm)

        // Assigning items passes the results to updateData before the adapter is attached to the
        // list.
        adapter
            .apply { items = cities }
            .also(entities::setAdapter)
        entities.layoutManager = LinearLayoutManager(requireContext())

        // The placeholder is chosen once, from the default fetch; later search results do not
        // change it.
        if (cities.isEmpty()) {
            entities.invisible()
            requireView().findViewById<View>(R.id.noEntities).visible()
        } else {
            entities.visible()
            requireView().findViewById<View>(R.id.noEntities).invisible()
        }

        view.findViewById<SearchView>(R.id.filterSearchView).apply {
            queryHint = makeSearchHint()
        }

        // Text is emitted only after 400 ms without changes, on the main thread, then trimmed.
        // Repeats are dropped: typing "rio" then "rio " gives "rio" twice, so the second is
        // skipped and no new query runs.
        val disposable =
            RxSearchView
                .queryTextChanges(view.findViewById(R.id.filterSearchView))
                .throttleWithTimeout(400, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .map { it.trim().toString() }
                .distinctUntilChanged()
                .subscribe { adapter.apply { items = makeSearchQuery(realm, it) } }

        disposables.add(disposable)
    }

    abstract fun makeDefaultFetch(realm: Realm): RealmResults<T>

    /**
     * Called on the main thread with the trimmed text; its result replaces the adapter's items.
     */
    abstract fun makeSearchQuery(realm: Realm, query: String): RealmResults<T>

    abstract fun makeSearchHint(): String

    abstract fun makeAdapterInstance(): ObservableEntityAdapter<T>

    abstract fun makeToolbarTitle(): String

    /**
     * Runs after the adapter's checked set has already been emptied.
     */
    abstract fun onAllCleared()
}
