/*
 * Base for searchable picker dialogs: it inflates a search box, list and progress bar, lets the
 * subclass set up the adapter and hint, then reports each text change to the subclass as either a
 * search or a cleared search. The search state lives in isSearching and currentSearch, is saved
 * with the instance state and is restored in onActivityCreated. Subclasses drive the progress bar
 * through showProgress and hideProgress.
 */
package br.com.lorratia.mnt.ui.fragment.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.ui.contract.composer.PickerContract;

import butterknife.BindView;
import butterknife.ButterKnife;

public abstract class FilterPickerDialogFragment extends DialogFragment implements PickerContract {

    @BindView(R.id.search) public EditText searchView;
    @BindView(R.id.list) public RecyclerView list;
    @BindView(R.id.progress) public ProgressBar progressBar;

    protected boolean isSearching = false;
    protected String currentSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picker, container, false);
        // Binding must come first: configureHint and configureSearch read searchView, which is
        // null until bound.
        ButterKnife.bind(this, view);

        configureAdapter();
        configureHint();
        configureSearch();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is null on first creation, so the defaults false and null stay.
        if (savedInstanceState != null) {
            isSearching = savedInstanceState.getBoolean("isSearching");
            currentSearch = savedInstanceState.getString("currentSearch");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onActivityCreated.
        outState.putBoolean("isSearching", isSearching);
        outState.putString("currentSearch", currentSearch);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar; a window feature has to be requested before the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        progressBar.setVisibility(View.GONE);
    }

    private void configureHint() {
        searchView.setHint(getTextHint());
    }

    private void configureSearch() {

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String search = s.toString();
                // onStartSearch runs on every change, before either branch. Text that trims to
                // empty, such as three spaces, clears the state and calls onClearSearch; anything
                // else, such as " ab", is kept untrimmed as currentSearch and passed to onSearch.
                onStartSearch();
                if (search.trim().isEmpty()) {
                    currentSearch = null;
                    isSearching = false;
                    onClearSearch();
                    // The right-side icon shows search while the box is blank and close while it
                    // holds text.
                    searchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0);
                } else {
                    currentSearch = search;
                    isSearching = true;
                    onSearch(search);
                    searchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.close, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    protected abstract String getTextHint();
    protected abstract void configureAdapter();

    protected abstract void onClearSearch();
    protected abstract void onSearch(String search);
    protected abstract void onStartSearch();
}
