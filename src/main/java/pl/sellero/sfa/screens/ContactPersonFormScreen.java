/*
 * Shows one contact person's card as an editable form, and adds call and e-mail buttons to fields
 * whose ids are listed in two registry settings. onCreate reads the intent extras and starts
 * CreateFormTask, which builds personFormItems with prepareForm off the main thread and then turns
 * them into views with buildForm on the main thread. The same personFormItems list is read later
 * when back is pressed: if an active, editable field changed, a dialog offers to save. Saving
 * first checks mandatory fields and then inserts or updates through PersonSaveDataFromCard. Calls
 * go through proceedCall, which runs either straight from the click or from
 * onRequestPermissionsResult.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.PersonRowItem;
import pl.sellero.sfa.data.ContactActionListener;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.PersonCardUtils;
import pl.sellero.sfa.data.PersonFormBuilder;
import pl.sellero.sfa.data.PersonSaveDataFromCard;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.CustomerFormBuilderTaskListener;
import pl.sellero.sfa.system.CustomerFormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;

public class ContactPersonFormScreen extends BaseActivity implements CustomerFormBuilderTaskListener, CustomerFormSaveTaskListener, DialogInterface.OnCancelListener {

	/**
	 * Intent extra key; when true the form is saved as a new person under the customer id extra.
	 */
	public static final String IS_NEW = "IS_NEW";

	/**
	 * Intent extra key for the PersonRowItem being edited; it is read only when IS_NEW is false.
	 */
	public static final String PERSON_DATA = "PERSON_DATA";

	private String clientId;

	/**
	 * Stays null for a new person; otherwise it holds the edited person's kosId, used both to
	 * build the form and to save the update.
	 */
	private Integer contactPersonId = null;

	/**
	 * Filled by prepareForm on the background thread and null until then, which is why
	 * checkDataChanged and checkMandatoryField test it for null.
	 */
	private ArrayList<CustomerFormItem> personFormItems;

	private LinearLayout editFormLayout;

	private ProgressDialog progress;

	private boolean isNew;

	private Button callButton;

	private Button mailButton;

	/**
	 * Set to the last phone field given a button, and reset on each click so that proceedCall
	 * dials the field whose button was pressed.
	 */
	private CustomerFormItem phoneField = null;

	private CustomerFormItem mailField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_person_form);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.contact_person_form_title));
		Intent intent = getIntent();
		editFormLayout = findViewById(R.id.personForm_Id);
		isNew = intent.getBooleanExtra(IS_NEW, false);
		clientId = intent.getStringExtra("customer_id");
		// Editing needs the PERSON_DATA extra; without it getParcelableExtra gives null and
		// reading kosId throws.
		if (!isNew) {
			PersonRowItem person = intent.getParcelableExtra(PERSON_DATA);
			contactPersonId = person.kosId;
		}

		// The form appears only after this task finishes, so an early back press sees null items
		// and leaves without asking.
		new CreateFormTask().execute();
	}

	private void prepareForm() {
		// Runs in doInBackground, so it must not touch views; buildForm creates them afterwards on
		// the main thread.
		personFormItems = PersonFormBuilder.buildPersonForm(PersonCardUtils.getContactPersonCard(), contactPersonId);
	}

	/**
	 * Lets a form item enable or disable its call button as its value changes; setEnabled is
	 * called only when the state actually differs.
	 */
	private class CallButtonEnableListener implements ContactActionListener {

		private final Button button;

		CallButtonEnableListener(Button button) {
			this.button = button;
		}

		@Override
		public void setContactButtonEnable(boolean isEnabled) {
			if (button.isEnabled() != isEnabled) {
				button.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * Same role as CallButtonEnableListener, for the e-mail button of a mail field.
	 */
	private class EmailButtonEnableListener implements ContactActionListener {

		private final Button button;

		EmailButtonEnableListener(Button button) {
			this.button = button;
		}

		@Override
		public void setContactButtonEnable(boolean isEnabled) {
			if (button.isEnabled() != isEnabled) {
				button.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * The order matters: the progress dialog is shown first, the items are built in the
	 * background, and only onPostExecute adds views and dismisses the dialog.
	 */
	private class CreateFormTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			prepareForm();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			buildForm();
			dismissProgress();
		}
	}

	private void buildForm() {

		// The registry value is a comma-separated list of field ids with spaces removed, e.g. "12,
		// 15" becomes "12,15" and then the set {"12","15"}; this "mailto" list decides which
		// fields get a mail button.
		String notdeleteableFieldsString = SysRegistryUtils.getInstance().getStringRegistryValue("customer_contact_person_mailto_fields_no", "").replaceAll(" ", "");
		Set<String> notdeleteableFieldsids = new HashSet<String>(Arrays.asList(notdeleteableFieldsString.split(",")));

		// The "callto" list decides which fields get a call button, parsed the same way.
		String disabledActionFieldsString = SysRegistryUtils.getInstance().getStringRegistryValue("customer_contact_person_callto_fields_no", "").replaceAll(" ", "");
		Set<String> disabledActionFieldIds = new HashSet<String>(Arrays.asList(disabledActionFieldsString.split(",")));

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call buttons are added only when the device reports a phone type other than NONE; mail
		// buttons do not depend on this.
		boolean isCallButtonEnable = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		for (CustomerFormItem formItem : personFormItems) {

			boolean isPhoneField = disabledActionFieldIds.contains(formItem.getCustomerCardFieldId());
			boolean isMailField = notdeleteableFieldsids.contains(formItem.getCustomerCardFieldId());
			LinearLayout formView = CustomerFormUtils.createFormView(formItem, this);
			// Each matching item gets its own button, whose listeners act on that item.
			if (isPhoneField && isCallButtonEnable) {
				phoneField = formItem;
				callButton = new Button(this);
				phoneField.setContactActionListener(new CallButtonEnableListener(callButton));
				callButton.setText(R.string.person_card_call_button);
				callButton.setOnClickListener(new ContactActionOnClickListener(formItem, true));
				// A field with an empty value starts with a disabled button, and its listener
				// enables the button later; getValue must not return null here.
				if (phoneField.getValue().length() == 0) {
					callButton.setEnabled(false);
				}
				formView.addView(callButton);
			}

			// A field listed in both settings gets both a call button and a mail button.
			if (isMailField) {
				mailField = formItem;
				mailButton = new Button(this);
				mailField.setContactActionListener(new EmailButtonEnableListener(mailButton));
				mailButton.setText(R.string.person_card_send_mail_button);
				mailButton.setOnClickListener(new ContactActionOnClickListener(formItem, false));
				if (mailField.getValue().length() == 0) {
					mailButton.setEnabled(false);
				}
				formView.addView(mailButton);
			}

			editFormLayout.addView(formView);
		}
	}

	/**
	 * One instance is bound to each button: with isCall true it dials the bound field, otherwise
	 * it opens an e-mail chooser addressed to it.
	 */
	private class ContactActionOnClickListener implements View.OnClickListener {

		private final CustomerFormItem field;

		private final boolean isCall;

		ContactActionOnClickListener(CustomerFormItem field, boolean isCall) {
			this.field = field;
			this.isCall = isCall;
		}

		@Override
		public void onClick(View v) {

			if (isCall) {
				// The field is stored before the permission check because, when permission is not
				// yet granted, proceedCall runs later from onRequestPermissionsResult and reads
				// phoneField.
				phoneField = field;
				if (PermissionManager.checkCallPermission(ContactPersonFormScreen.this, PermissionManager.REQUEST_CALL_PHONE_PERMISSION)) {
					proceedCall();
				}
			} else {
				mailField = field;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to e-mail handlers; if none can be
				// started, the catch shows a toast instead.
				intent.setType("message/rfc822");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailField.getValue() });

				try {
					startActivity(Intent.createChooser(intent, getString(R.string.person_card_send_mail)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(ContactPersonFormScreen.this, R.string.person_card_no_email_client, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	private void proceedCall() {
		// Permission is checked again so that calling from any path without CALL_PHONE silently
		// does nothing.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			Intent callintent = new Intent(android.content.Intent.ACTION_CALL);
			callintent.setData(Uri.parse("tel:" + phoneField.getValue()));
			startActivity(callintent);
		}
	}

	@Override
	public void formComplete(Vector<CustomerFormItem> formItems) {
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so that it is not left attached to the window of a
		// destroyed activity.
		dismissProgress();
		super.onDestroy();
	}

	private void showProgress() {
		progress = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
	}

	private void dismissProgress() {
		// Clearing the field makes a second call harmless, since both onPostExecute and onDestroy
		// call this method.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving only when checkDataChanged finds a change; otherwise the normal back
		// handling runs.
		if (checkDataChanged()) {
			showSaveQuestionDialog();
		} else {
			super.onBackPressed();
		}
	}

	private boolean checkDataChanged() {
		boolean isDataChanged = false;

		if (personFormItems != null) {
			for (int i = 0; i < personFormItems.size(); i++) {
				CustomerFormItem formField = personFormItems.get(i);
				// Only fields that are active, editable and changed count; the first one found
				// stops the scan.
				if (formField.isActive() && formField.isEditable() && formField.isValueChanged()) {
					isDataChanged = true;
					break;
				}
			}
		}

		return isDataChanged;
	}

	private void showSaveQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_message_save_form);
		builder.setCancelable(false);
		// "Yes" leaves only if every mandatory field is filled; otherwise the screen stays open
		// with the info dialog. super.onBackPressed skips this override, so the question is not
		// asked again.
		builder.setPositiveButton(R.string.dialog_button_yes, (dialog, id) -> {
			dialog.cancel();
			if (checkMandatoryField()) {
				saveDataForm();
				super.onBackPressed();
			}
		}).setNegativeButton(R.string.dialog_button_no, (dialog, id) -> {
			dialog.cancel();
			super.onBackPressed();
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private boolean checkMandatoryField() {
		boolean isSave = false;
		CustomerFormItem formField = null;

		if (personFormItems != null) {
			for (int i = 0; i < personFormItems.size(); i++) {
				CustomerFormItem field = personFormItems.get(i);
				// A mandatory field counts as empty when its value is "", or when it is "0" and it
				// has sloValues; a field with sloValues and value "0" therefore blocks saving.
				if (field.isActive() && field.isMandatory() && field.isEditable() && (field.getValue().equals("") || (field.getValue().equals("0") && field.getSloValues() != null))) {
					formField = personFormItems.get(i);
					break;
				}
			}
		}

		if (formField != null) {

			// Focus goes to the first empty mandatory field; if its view cannot take focus, its
			// parent LinearLayout takes it instead.
			if (formField.getCurrentView().isFocusable()) {
				formField.getCurrentView().requestFocusFromTouch();
			} else {
				((LinearLayout) formField.getCurrentView().getParent()).requestFocus();
			}

			// The " (*)" marker is removed from the name shown in the message, e.g. "Phone (*)"
			// becomes "Phone".
			showInfoMandatoryDialog(formField.getName().replace(" (*)", ""));
		} else {
			isSave = true;
		}

		return isSave;
	}

	private void showInfoMandatoryDialog(String fieldName) {

		// The [FIELD] placeholder in the string resource is replaced with the field name.
		String message = getString(R.string.message_mandatory_field_empty).replace("[FIELD]", fieldName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> dialog.cancel());
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	private void saveDataForm() {
		// A new person is inserted under clientId; an existing one is updated by contactPersonId.
		if (isNew) {
			insertNewForm();
		} else {
			updateForm();
		}
	}

	private void insertNewForm() {
		new PersonSaveDataFromCard(personFormItems, clientId).performSave();

	}

	private void updateForm() {
		new PersonSaveDataFromCard(personFormItems, contactPersonId).performSave();
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void savingResult(int result, String message) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The code matches the request made in onClick; only the first grant result is checked.
		if (requestCode == PermissionManager.REQUEST_CALL_PHONE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			proceedCall();
		}
	}
}
