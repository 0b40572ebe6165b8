package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.BusEvent;
import pl.sellero.sfa.common.RxBus;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.SetValueCompositeKey;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.sql.VisperaDependenciesHelper;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;

import timber.log.Timber;

/**
 * A fragment displaying form content.
 */
public class NewFormFragment extends BaseSupportFragment
	implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener
{
	private static final String TAG;
	private Activity parentActivity = null;
	private int formId = -1;
	private Vector<FormTab> formContent;
	private int fsWynikId;
	private String signaturePath = null;
	private int coachingDataRefId;
	private NewFormData data;
	private TabHost tabHost;


	private int prevVisitId;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.delete_draft_item:
				showDeleteDraftItemQuestion();
				return true;
			case R.id.save_draft_item:
				saveDraftItem();
				return true;

			case R.id.show_form_signature:
				startSignaturePreview();
				return true;
			case R.id.scan_value_for_field:
				startScanAppForField();
				return true;
			case R.id.copy_form_values_item:
				final int REQUEST_COPY_FORM_VALUES_QUESTION = 999;
				// The answer comes back through this fragment's DialogFactoryListener callback
				// with this request code.
				DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.copy_previous_data_question),
					REQUEST_COPY_FORM_VALUES_QUESTION, this).show();
				return true;

			case R.id.copy_previous_values:
				copyOrHighlighAudit(true);
				return true;
				
			case R.id.mark_different_values:
				copyOrHighlighAudit(false);
				return true;

			case R.id.launch_vispera_app:
				Timber.tag(TAG).i("VisitID: %s", String.valueOf(data.formReferenceId));
				for (FormTab formTab : formContent) {
					for (TabGroup tabGroup : formTab.getGroups()) {
						for (GroupTable groupTable : tabGroup.getGroupTables()) {
							for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
								for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {
									Timber.tag(TAG).i("formitem: %s", formItem.getFieldNum());
								}
							}
						}
					}
				}

				SharkBlueResponseHandler billingSettingsSharkBlueResponseHandler = new SharkBlueResponseHandler(new SharkBlueResponseHandler.AfterDataSavedAction() {
					@Override
					public void execute() throws SfiFunctionParsingException, DependancyException {

						for (FormTab formTab : formContent) {
							for (TabGroup tabGroup : formTab.getGroups()) {
								for (GroupTable groupTable : tabGroup.getGroupTables()) {
									for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
										for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {

											// Runs for every field after the response is saved.
											// The on-change dependency is registered first, and
											// then the field's user-vary functions run against
											// this visit.
											VisperaDependenciesHelper.addOnChangeDependency(SFARuntime.getInstance()
													.getSfaDb(), formItem, NewFormFragment.this.getContext(), data.formReferenceId);


											List<SfiDependency> userVaryDependencies = formItem.getUserVaryDependencies();

											if (userVaryDependencies != null) {
												for (SfiDependency userVaryDependency : userVaryDependencies) {
													SfiFunction function = SfiFunctionFactory.getFunction(formItem,
															userVaryDependency,
															userVaryDependency.userVaryAction,
															NewFormFragment.this.getContext());
													if (function != null) {
														// Every non-null function built from a user-vary
														// action must be a SetValueCompositeKey, or this
														// cast throws ClassCastException.
														SetValueCompositeKey setValueCompositeKey = (SetValueCompositeKey) function;
														setValueCompositeKey.setContext(NewFormFragment.this.getContext());
														setValueCompositeKey.setVisitId((long) NewFormFragment.this.data.formReferenceId);
														// Keeps the text between the first "(" and the last
														// two characters. For example, "f(a,b);" gives
														// substring(2, 5) = "a,b". Without a "(" the start
														// is 0. An action shorter than "(" plus two
														// characters throws here.
														String functionParams = userVaryDependency.userVaryAction
																.substring(userVaryDependency.userVaryAction.indexOf("(") + 1,
																		userVaryDependency.userVaryAction.length() - 2);
														function.executeFunction(functionParams);
													}

												}
											}
										}
									}
								}
							}
						}
					}

					@Override
					public void refreshView() {

					}
				}, String.valueOf(data.customerId), String.valueOf(data.formReferenceId), String.valueOf(formId));

				BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onOptionsItemSelected - launch_vispera_app");
				// Unsaved edits need a confirmation. Only the positive answer clears the stored
				// product prices and launches, and any other answer does nothing.
				if (isDataChanged()) {
					DialogFactory.getYesNoAlertDialog(
							getContext(),
							getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
							130,
							(dialog, which) -> {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// The prices for this visit are deleted before the launch, so
									// the response starts from an empty price set.
									VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance()
											.getSfaDb(), data.formReferenceId);
									VisperaLauncher.launchSharkBlue(getLifecycleActivity(), billingSettingsSharkBlueResponseHandler);
								}

							}
					);
				}
				else {
					VisperaLauncher.launchSharkBlue(getLifecycleActivity(), billingSettingsSharkBlueResponseHandler);
				}
				return true;

			case R.id.fetch_last_vispera_app_report:
				for (FormTab formTab : formContent) {
					for (TabGroup tabGroup : formTab.getGroups()) {
						for (GroupTable groupTable : tabGroup.getGroupTables()) {
							for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
								for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {
									Timber.tag(TAG).i("formitem: %s", formItem.getFieldNum());
								}
							}
						}
					}
				}

				VisperaLauncher.SharkBlueResponseHandler billingSettingsSharkBlueResponseHandler2 = new VisperaLauncher.SharkBlueResponseHandler() {
					@Override
					public int saveResponse(String response, Context context) throws Exception {

						for (FormTab formTab : formContent) {
							for (TabGroup tabGroup : formTab.getGroups()) {
								for (GroupTable groupTable : tabGroup.getGroupTables()) {
									for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
										for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {

											VisperaDependenciesHelper.addOnChangeDependency(SFARuntime.getInstance()
													.getSfaDb(), formItem, NewFormFragment.this.getContext(), data.formReferenceId);


											List<SfiDependency> userVaryDependencies = formItem.getUserVaryDependencies();

											if (userVaryDependencies != null) {
												for (SfiDependency userVaryDependency : userVaryDependencies) {
													SfiFunction function = SfiFunctionFactory.getFunction(formItem,
															userVaryDependency,
															userVaryDependency.userVaryAction,
															NewFormFragment.this.getContext());
													if (function != null) {
														SetValueCompositeKey setValueCompositeKey = (SetValueCompositeKey) function;
														setValueCompositeKey.setContext(NewFormFragment.this.getContext());
														setValueCompositeKey.setVisitId((long) NewFormFragment.this.data.formReferenceId);
														// Same parameter rule as the launch handler: the
														// text after "(" without its last two characters.
														String functionParams = userVaryDependency.userVaryAction
																.substring(userVaryDependency.userVaryAction.indexOf("(") + 1,
																		userVaryDependency.userVaryAction.length() - 2);
														function.executeFunction(functionParams);
													}

												}
											}
										}
									}
								}
							}
						}

						// The same per-form registry key as the summary menu item, with -1 when it
						// is absent.
						int registryValue = SysRegistryUtils.getInstance().getRegistryValue("form_report_uif" + formId + "_uirid", -1);
						showSharkBlueSummary(registryValue);
						return 100;
					}

					@Override
					public Long getVisitId() {
						return (long) data.formReferenceId;
					}

					@Override
					public String getFormId() {
						return String.valueOf(formId);
					}

					@Override
					public String getCustomerId() {
						return null;
					}

					@Override
					public void refreshView() {

					}
				};

				BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onOptionsItemSelected - fetch_last_vispera_app_report");
				if (isDataChanged()) {
					DialogFactory.getYesNoAlertDialog(
							getContext(),
							getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
							130,
							(dialog, which) -> {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance()
											.getSfaDb(), data.formReferenceId);
									VisperaLauncher.blueSharkFetch(getLifecycleActivity(),
											billingSettingsSharkBlueResponseHandler2);
								}

							}
					);
				}
				else {
					VisperaLauncher.blueSharkFetch(getLifecycleActivity(), billingSettingsSharkBlueResponseHandler2);
				}
				return true;

			case R.id.show_summary_vispera:
					int registryValue = SysRegistryUtils.getInstance().getRegistryValue("form_report_uif" + formId + "_uirid", -1);
				showSharkBlueSummary(registryValue);
				return true;
			// Returning false leaves unknown items to other handlers.
			default:
				return false;
		}
	}


	private void saveDraftItem()
	{
		showSaveQuestionDialog(null, false);
	}

	private void showDeleteDraftItemQuestion()
	{
		DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.delete_draft_question),
			1, (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					deleteDraftItem();
				}
			}).show();
	}

	private void deleteDraftItem()
	{
		// Journal and position rows are removed before their UI_FS_WYNIK parent. The coaching row
		// is keyed by coachingDataRefId, not fsWynikId.
		DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_DZIENNIK", new String[]{"FSZ_ID_WYNIK"}, new String[]{fsWynikId + ""},
			false);
		DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{fsWynikId + ""},
			false);
		DatabaseUtils.getInstance().deleteFormTable(fsWynikId + "", "UI_FS_WYNIK", "FSW_ID");
		DatabaseUtils.getInstance().deleteFormTable(coachingDataRefId + "", "AUDYT_DZIEN", "ADZ_ID");
		finishParent(true);
	}
	
	private void finishParent(boolean refreshCustomers)
	{
		if (refreshCustomers) {
			// The refresh event is published before the activity finishes, so listeners still
			// receive it.
			RxBus.INSTANCE.publish(BusEvent.RefreshCustomers.INSTANCE);
		}
		parentActivity.finish();
	}

	private void showAcceptCoachingDialog()
	{
		final Dialog dialog = new Dialog(parentActivity);

		dialog.setContentView(R.layout.visit_note_dialog_form);
		dialog.setTitle(getString(R.string.cofirm_coaching_dialog_title));
		dialog.findViewById(R.id.note_dialog_comment_label).setVisibility(View.VISIBLE);

		dialog.findViewById(R.id.visitNoteDialogOkButton).setOnClickListener(v -> {
			// The dialog is dismissed before the comment is read. The views stay reachable, so the
			// text is still available.
			dialog.dismiss();
			String comment = ((TextView) dialog.findViewById(R.id.visitNoteDialogText)).getText().toString();
			acceptCoaching(comment);
			closeScreen(true);

		});
		dialog.findViewById(R.id.visitNoteDialogCancelButton).setOnClickListener(v -> {
			dialog.dismiss();
		});
		dialog.show();
	}

	private void acceptCoaching(String comment)
	{
		saveDeactivationJournal(fsWynikId, 11303, comment);
	}

	private void startScanAppForField()
	{
		QRCodeScanner.openInFragment(this, getContext(), 435);
	}

	private void startSignaturePreview()
	{
		startActivity(SignaturePreviewScreen.newInstance(parentActivity, signaturePath));
	}

	private boolean checkUiDataExists(String formId)
	{
		Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
			.rawQuery("select PIF_WARTOSC from PRODINFO_FORM  where PIF_ID_REF = ? and PIF_ID_FORM = ?",
				new String[]{prevVisitId + "", formId});
		// Previous-visit data counts as present only when both a PRODINFO_FORM row and a
		// UI_FORM_WYNIK row exist. The second query runs only after the first succeeds.
		boolean res = cc.moveToFirst();
		cc.close();
		if (res)
		{
			cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select UFW_ID from UI_FORM_WYNIK where UFW_ID_REF = ? and UFW_ID_FORM = ?", new String[]{prevVisitId + "", formId});
			res = cc.moveToFirst();
			cc.close();
		}
		return res;
	}

	private void copyOrHighlighAudit(boolean copy)
	{
		// When no field carries the copy action, the loop below matches nothing and the form is
		// left unchanged.
		String formId = getFormIdFromHighlightFunction();
		if (formId != null)
		{
			if (!checkUiDataExists(formId))
			{
				DialogFactory.getAlertDialog(parentActivity, getString(R.string.no_ui_data_msg)).show();
				return;
			}
		}
		for (FormTab ft : formContent)
		{
			for (TabGroup tg : ft.getGroups())
			{
				for (GroupTable gt : tg.getGroupTables())
				{
					for (TableRowContainer tr : gt.getTableRows())
					{
						for (SimpleFormItem tfi : tr.getRowFields())
						{
							System.err.println("item " + tfi.getFieldNum());
							SfiDependency d = null;
							if (tfi.getDependantFieldsList() != null)
							{
								for (SfiDependency dep : tfi.getDependantFieldsList())
								{
									System.err.println("dep " + dep.dependentFieldId + " " + dep.actionOnOpen);
									// Only the first dependency per field with this action is
									// used, and the match ignores case.
									if (dep.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0)
									{
										d = dep;
										break;
									}
								}
							}
							if (d != null)
							{
								// The bind values follow the placeholder order: form, previous
								// visit, field, column, row.
								Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
									"select up.* from UI_FORM_WYNIK_POZ up JOIN UI_FORM_WYNIK on UFP_ID_WYNIK = UFW_ID and UFW_ID_FORM = ? and UFW_ID_REF = ? and UFP_ID_POLE = ? and UFP_KOLUMNA = ? and UFP_WIERSZ = ?",
									new String[]{d.dependentFormId, prevVisitId + "", d.dependentFieldId + "", d.columnId + "", d.rowId + ""});
								System.err.println(
									"dep params " + d.dependentFormId + " " + prevVisitId + " " + d.dependentFieldId + " " + d.columnId + " " + d.rowId + "");
								if (cc.moveToFirst())
								{
									// Copy mode takes the previous value. Highlight mode only
									// colours the field and leaves its value alone.
									if (copy)
									{
										tfi.setNewValue(FormUtils.getValue("UFP", cc));
										FormUtils.updateFormView(tfi);
									}
									else if (!FormUtils.getValue("UFP", cc).equals(tfi.getValue()))
									{
										String highlightColor = SysRegistryUtils.getInstance().getStringRegistryValue(
											"visit_form_color_different_value_background",
											"FF8F4F");
										// The registry holds hex digits without "#". Six digits
										// such as "FF8F4F" give an opaque colour, and a malformed
										// value makes parseColor throw.
										tfi.getFormView().setBackgroundColor(Color.parseColor("#" + highlightColor));
									}
									else
									{
										// Equal values get a transparent background, which clears
										// any highlight from an earlier run.
										tfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
									}
								}
								else
								{
									// With no previous row, copying resets the field, and
									// highlighting marks it only if the user changed it.
									if (copy)
									{
										tfi.resetValue();
										FormUtils.updateFormView(tfi);
									}
									else if (tfi.isValueChanged())
									{
										String highlightColor = SysRegistryUtils.getInstance().getStringRegistryValue(
											"visit_form_color_different_value_background",
											"FF8F4F");
										tfi.getFormView().setBackgroundColor(Color.parseColor("#" + highlightColor));
									}
									else
									{
										tfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
									}
								}
								cc.close();
							}
						}
					}
				}
			}
		}
	}

	private String getFormIdFromHighlightFunction()
	{
		String dependentFormId = null;
		for (FormTab ft : formContent)
		{
			for (TabGroup tg : ft.getGroups())
			{
				for (GroupTable gt : tg.getGroupTables())
				{
					for (TableRowContainer tr : gt.getTableRows())
					{
						for (SimpleFormItem tfi : tr.getRowFields())
						{
							if (tfi.getDependantFieldsList() != null)
							{
								for (SfiDependency dep : tfi.getDependantFieldsList())
								{
									// The match ignores case. A null actionOnRequest would throw
									// here.
									if (dep.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0)
									{
										dependentFormId = dep.dependentFormId;
										// The break only leaves the dependency loop. When several
										// fields carry the action, the form id of the last one in
										// tab order wins. The result is null when none does.
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return dependentFormId;
	}

	private void copyAllFormValues()
	{
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The "yyyy-MM-dd" text compares with WIZ_DZIEN in date order, and the strict "<" leaves
		// out today's visits.
		String date = sdf.format(new Date());
		final int curVisitId = data.formReferenceId;
		// The per-form mode uses -1 for "unset" and then falls back to the global key, which
		// defaults to 0. Modes other than 1 and 2 never move the reference, so they end in the "no
		// previous data" toast.
		int dataSource = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + data.formId, -1);
		if (dataSource == -1)
		{
			dataSource = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
		}
		if (dataSource == 1)
		{

			// find first visit before current date where current form was
			Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select WIZ_ID from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1",
				new String[]{data.customerId + "", repId, date});
			if (cc.moveToFirst())
			{
				Cursor cc2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					"select UFW_ID from UI_FORM_WYNIK WHERE UFW_ID_REF = ? and UFW_ID_FORM = ? ",
					new String[]{cc.getString(0), data.formId + ""});
				if (cc2.getCount() > 0)
				{
					data.formReferenceId = cc.getInt(0);
				}
				cc2.close();
			}
			cc.close();
		}
		else if (dataSource == 2)
		{
			// find first visit before current date where current form was
			Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select WIZ_ID from UI_FORM_WYNIK JOIN WIZYTA on UFW_ID_REF = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UFW_ID_FORM = ? order by WIZ_DZIEN desc limit 1",
				new String[]{data.customerId + "", repId, date, data.formId + ""});
			if (cc.moveToFirst())
			{
				data.formReferenceId = cc.getInt(0);
			}
			cc.close();
		}
		final int curFormValuesId = data.currentFormValuesId;
		// A changed reference means a source visit was found. The tabs are cleared first so that
		// setupTab below does not add a second copy of each tab.
		if (curVisitId != data.formReferenceId)
		{
			tabHost.clearAllTabs();

			new BuildNewFormTask(parentActivity)
			{
				@Override
				protected void onPostExecute(Void result)
				{
					if (error)
					{
						Toast.makeText(act, R.string.copy_previous_form_data_error, Toast.LENGTH_SHORT).show();
					}
					else
					{
						for (int i = 0; i < formContent.size(); i++)
						{
							Bpower2Logs.Companion.i(TAG,"setup tab:" + formContent.get(i).getName());
							setupTab(formContent.get(i).getTabId() + "", formContent.get(i).getName());
						}
						for (FormTab ft : formContent)
						{
							for (TabGroup tg : ft.getGroups())
							{
								for (GroupTable gt : tg.getGroupTables())
								{
									for (TableRowContainer tr : gt.getTableRows())
									{
										for (SimpleFormItem tfi : tr.getRowFields())
										{
											// Copied values become the new baseline but are
											// flagged as changed, so they count as user edits.
											tfi.resetOriginalValue();
											tfi.setIsValueChanged(true);
										}
									}
								}
							}
						}
					}
					// This runs on both success and error, so the fragment always points back at
					// the current visit and its values id.
					data.formReferenceId = curVisitId;
					data.currentFormValuesId = curFormValuesId;
				}
			}.execute();
		}
		else
		{
			Toast.makeText(parentActivity, R.string.no_previous_form_data, Toast.LENGTH_SHORT).show();
		}
	}

}
