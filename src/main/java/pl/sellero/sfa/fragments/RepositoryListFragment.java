/*
 * Base fragment for repository lists that keeps the state its subclasses share: host activity,
 * list view, adapter, customer id, clicked position and the busy flag. It inflates the layout and
 * builds the adapter once, starts the subclass's loadRepoListData each time the view is created,
 * and forwards item clicks to onRepoListItemClick. The options menu opens a single-choice dialog
 * of labels from getSortDialogItems, and the chosen index sorts the adapter's list.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Collections;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.RepositoryListAdapter;
import pl.sellero.sfa.data.RepoElementComparator;

/**
 * Base class for repository lists fragment.
 */
public abstract class RepositoryListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Cached so onCreateView returns the same view and adapter when the fragment's view is created
     * again.
     */
    private View fragmentView = null;
    protected Activity parentActivity = null;
    protected ListView docsListView;
    protected RepositoryListAdapter adapter;
    protected String customerId;
    protected int currentPosition;
    /**
     * Set while a document is being opened so repeated clicks are ignored; subclasses and onStop
     * clear it.
     */
    protected boolean isRepositoryScreenStarting = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the adapter and the dialogs; onAttach runs before onCreateView, so it is set
        // when the adapter is built.
        parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding customer_id; the value is read once
        // here.
        customerId = getArguments().getString("customer_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is reused, the list view, adapter and click listener from the first
        // inflation stay in place.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.repository_docs_list, container, false);
            docsListView = (ListView) fragmentView.findViewById(R.id.repositoryDocsListView);
            adapter = new RepositoryListAdapter(parentActivity);
            docsListView.setOnItemClickListener(this);
            docsListView.setAdapter(adapter);
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs every time a view is created, so the list is reloaded even when the cached view is
        // reused.
        loadRepoListData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the busy flag on stop so clicks work again when the user comes back to this
        // screen.
        isRepositoryScreenStarting = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onRepoListItemClick(adapterView, view, position, id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.repository_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_repository_list_item) {
            showSortDialog();
            return true;
        }
        return false;
    }

    /**
     * Method shows dialog for choice sorting criteria.
     */
    private void showSortDialog() {
        CharSequence[] sortCriteriaList = getSortDialogItems();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);
        dialogBuilder.setTitle(R.string.sort_label);
        // The first entry is always pre-checked, whatever order the list currently has.
        dialogBuilder.setSingleChoiceItems(sortCriteriaList, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // The clicked index is passed on unchanged as the sort type.
                        sortList(item);
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Method sorts adapter items list according to selected type.
     *
     * @param sortType - int value for selected sort type
     */
    private void sortList(int sortType) {
        // Sorts the list returned by getItemList, then notifies the adapter so the view redraws in
        // the new order.
        Collections.sort(adapter.getItemList(), new RepoElementComparator(sortType));
        adapter.notifyDataSetChanged();
    }

    /**
     * Abstract method perform loading action for chosen repository list type.
     */
    protected abstract void loadRepoListData();

    /**
     * Abstract method perform action when the item from list is clicked.
     */
    protected abstract void onRepoListItemClick(AdapterView<?> adapterView, View view, int position, long id);

    /**
     * Method provides list of criteria to sort list.
     *
     * @return sort criteria to sort list
     */
    protected abstract CharSequence[] getSortDialogItems();
}
