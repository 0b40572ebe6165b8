/*
 * Lists a customer's contact persons and leads to the add, edit and remove screens. onResume calls
 * refresh every time, so changes made on those screens show up on return. refresh runs two
 * GetContactPersonsTask loads: the one with argument 0 fills the adapter, and the one with
 * argument 1 only decides whether the remove menu item is visible. A tap on a row opens
 * ContactPersonFormScreen for that person; isContactScreenStarting blocks further taps until
 * onStop clears it.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.PersonsListAdapter;
import pl.sellero.sfa.adapters.row.PersonRowItem;
import pl.sellero.sfa.data.PersonCardUtils;

public class ContactPersonsListScreen extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private MenuInflater inflaterPersonContacts;
	private PersonsListAdapter personAdapter;
	private ListView personsList;
	/**
	 * Set while the delete dialog is open so that a second call does not stack another dialog;
	 * either button clears it.
	 */
	private boolean deletefirstclick;
	/**
	 * Same guard for the new-person dialog.
	 */
	private boolean newfirstclick;
	private String clientId;
	/**
	 * Set by the second load in refresh and read by onPrepareOptionsMenu.
	 */
	private boolean personForDeleteAv;
	/**
	 * Stays true from the first row tap until onStop, so quick repeated taps start only one form
	 * screen.
	 */
	private boolean isContactScreenStarting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_persons_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.customer_personslist_label));
		Intent intent = getIntent();
		clientId = intent.getStringExtra("customer_id");
		personsList = findViewById(R.id.customer_personslist_List);
		personAdapter = new PersonsListAdapter(this, new ArrayList<>(), false);
		personsList.setAdapter(personAdapter);
		personsList.setOnItemClickListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared once this screen is hidden, so a row can open the form again after returning.
		isContactScreenStarting = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		if (!isContactScreenStarting) {
			isContactScreenStarting = true;
			PersonRowItem person = (PersonRowItem) personAdapter.getItem(position);
			Intent intent = new Intent(this, ContactPersonFormScreen.class);
			// No IS_NEW or customer_id extra is added, so the form opens in edit mode and works
			// from the person's kosId.
			intent.putExtra(ContactPersonFormScreen.PERSON_DATA, person);
			startActivity(intent);
		}
	}

	/**
	 * Shows a confirmation dialog whose two buttons both just close it and clear newfirstclick;
	 * nothing else happens here.
	 */
	public void newPerson() {
		if (!newfirstclick) {
			newfirstclick = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_newperson);
			builder.setMessage(R.string.dialog_message_newperson);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					newfirstclick = false;
				}
			}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					newfirstclick = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Same pattern as newPerson: both buttons only close the dialog and clear deletefirstclick.
	 */
	public void deletePerson() {
		if (!deletefirstclick) {
			deletefirstclick = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_deleteperson);
			builder.setMessage(R.string.dialog_message_deleteperson);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deletefirstclick = false;
				}
			}).setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deletefirstclick = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * 
	 * Creates Options menu for Customer's Persons list
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflaterPersonContacts = getMenuInflater();
		inflaterPersonContacts.inflate(R.menu.persons_add_remove, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem personRemove = menu.findItem(R.id.remove_persons);
		// The remove item is visible only when the latest load with argument 1 returned at least
		// one person.
		personRemove.setVisible(personForDeleteAv);
		return true;
	}

	/**
	 * Manage selection of the Option Menu button
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_person:
			optionAddPerson();
			return true;
		case R.id.remove_persons:
			optionRemovePersons();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Start ContactPersonFormScreen for add new person
	 */

	private void optionAddPerson() {
		Intent intent = new Intent(ContactPersonsListScreen.this, ContactPersonFormScreen.class);
		intent.putExtra("customer_id", clientId);
		// IS_NEW plus customer_id make the form insert a new person under this customer.
		intent.putExtra(ContactPersonFormScreen.IS_NEW, true);
		startActivity(intent);
	}

	/*
	 * Start ContactPersonsRemoveScreen for remove persons
	 */
	private void optionRemovePersons() {
		Intent intent = new Intent(ContactPersonsListScreen.this, ContactPersonsRemoveScreen.class);
		intent.putExtra("customer_id", clientId);
		startActivity(intent);
	}

	/**
	 * Load persons for the list and check whether any can be removed
	 */

	private void refresh() {

		// Each task dismisses its own progressDialog in onPostExecute; the two tasks finish
		// independently.
		new PersonCardUtils.GetContactPersonsTask(this, 0, clientId) {
			@Override
			protected void onPostExecute(java.util.List<PersonRowItem> result) {
				personAdapter.setPersonsTable(result);
				personAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			}
		}.execute();

		new PersonCardUtils.GetContactPersonsTask(this, 1, clientId) {
			@Override
			protected void onPostExecute(java.util.List<PersonRowItem> result) {
				java.util.List<PersonRowItem> contactPersonsList = result;
				System.err.println("contactPersonsList.size()" + contactPersonsList.size());
				// invalidateOptionsMenu makes onPrepareOptionsMenu run again and apply the new
				// visibility.
				personForDeleteAv = !contactPersonsList.isEmpty();
				invalidateOptionsMenu();
				progressDialog.dismiss();
			}
		}.execute();
	}
}
