/*
 * Lets the user tick a customer's contact persons and delete them. onCreate loads the list with
 * GetContactPersonsTask argument 1, the same load that decides whether the list screen offers
 * removal, into an adapter built with checkboxes. The accept menu item deletes each ticked person
 * by kosId and closes the screen. The list screen then reloads in onResume.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.PersonsListAdapter;
import pl.sellero.sfa.adapters.row.PersonRowItem;
import pl.sellero.sfa.data.PersonCardUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class ContactPersonsRemoveScreen extends BaseActivity {

	private MenuInflater inflaterPersonContacts;
	private PersonsListAdapter personAdapter;
	private ListView personsList;
	private String customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_persons_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.remove_persons_title));
		personsList = findViewById(R.id.customer_personslist_List);
		Intent intent = getIntent();
		customerId = intent.getStringExtra("customer_id");

		// The true flag gives this adapter the checkbox state that removePersons reads.
		personAdapter = new PersonsListAdapter(this, new ArrayList<PersonRowItem>(), true);
		personsList.setAdapter(personAdapter);

		new PersonCardUtils.GetContactPersonsTask(this, 1, customerId) {
			@Override
			protected void onPostExecute(java.util.List<PersonRowItem> result) {
				personAdapter.setPersonsTable(result);
				personAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		}.execute();
	}

	/**
	 * 
	 * Creates Options menu for Customer's Persons list
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflaterPersonContacts = getMenuInflater();
		inflaterPersonContacts.inflate(R.menu.persons_remove_accept, menu);
		return true;
	}

	/**
	 * Manage selection of the Option Menu button
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.accept_remove_persons:
			removePersons();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void removePersons() {
		List<PersonRowItem> persons = personAdapter.getPersons();
		List<Boolean> checkBoxStatusArray = personAdapter.getCheckboxstatusArray();
		// Checkbox states are matched to persons by index, and the loop runs over the status list,
		// so that list must not be longer than the persons list.
		int persnsCount = checkBoxStatusArray.size();
		for (int i = 0; i < persnsCount; i++) {
			if (checkBoxStatusArray.get(i)) {
				PersonRowItem p = persons.get(i);
				PersonCardUtils.deleteRecords(p.kosId);
			}
		}

		// Finishing returns to ContactPersonsListScreen, whose onResume refresh shows the list
		// after the deletions.
		finish();
	}

}
