package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DaneTransBlob;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.PdfReportPojo;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener  {

	private static final String TAG = NewFormFragment.class.getSimpleName();

	private int mode = 0;
	Hashtable<String, Hashtable> uiData = null;
	private Date formEditionStart;
	private int fsWynikId;
	private int coachingDataRefId;
	private int coachingStatus;
	private int uiId = 0;
	private String coachedRepId;
	private boolean menuDataReady = false;
	private NewFormData data;
	private SfaDialogManager dialogManager;
	private boolean closeFormAfterSave=true;
	private Vector<FormTab> formContent;
	private Activity parentActivity = null;
	private int formId =-1;

	private static List<ContentValues> prepareSpecialFormData(Vector<FormTab> formContent) {
		final List<ContentValues> formValues = new ArrayList<>();
		// A null form gives an empty list. Only fields with a non-empty value produce a row.
		if(formContent == null) return formValues;
		for(int tabCount = 0; tabCount < formContent.size(); tabCount++) {
			FormTab tcf = formContent.get(tabCount);
			for(int grpCount =0; grpCount < tcf.getGroups().size(); grpCount++) {
				TabGroup fGrp = tcf.getGroups().get(grpCount);
				for(int tableCount =0; tableCount < fGrp.getGroupTables().size(); tableCount++) {
					GroupTable tab = fGrp.getGroupTables().get(tableCount);
					for (int rowCount = 0; rowCount < tab.getTableRows().size(); rowCount++) {
						TableRowContainer trc = tab.getTableRows().get(rowCount);
						for (int fieldCount = 0; fieldCount < trc.getRowFields().size(); fieldCount++) {
							SimpleFormItem sfi = trc.getRowFields().get(fieldCount);
							System.err.println("prepareSpecialFormData "+ sfi.getFieldNum()+" "+sfi.getValue() +" "+ sfi.isValueChanged() + " "+ sfi.isDefaultValueSet());
							if(sfi.getValue() != null && !sfi.getValue().isEmpty()) {
								ContentValues cv = new ContentValues();
								cv.put("FSP_NR", String.valueOf(sfi.getUipBdNr()));
								if(tab.getType() == 1) {
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", "0");
								} else {
									// For tables other than type 1, the column is taken from the
									// field's position in the row, so getTableColumns() must have
									// at least as many entries as each row has fields.
									TableColumnContainer tcc = tab.getTableColumns().get(fieldCount);
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", tcc.getColumnId());
								}
								// A type 9 value starting with a dot gets a leading zero, so ".5"
								// is stored in FSP_DEC as "0.5".
								if (sfi.getType() == 9 && sfi.getValue().indexOf(".") == 0) {
									cv.put("FSP_DEC", "0" + sfi.getValue());
								}
								else {
									String val = sfi.getValue();
									if (val != null && val.length() == 0) {
										val = null;
									}
									cv.put(FormUtils.getUiFormWynikTypeName(sfi.getType(),"FSP"),val);
								}
								formValues.add(cv);
							}
						}
					}
				}
			}
		}
		return formValues;
	}

	private boolean readSpecialFormData(int refId) {
		System.err.println("readDeactFormData start " + data.formReferenceId + " " + data.formId);
		Cursor cur = null;
		try {
			cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					"select * from UI_FS_WYNIK join UI_FS_WYNIK_POZ on FSW_ID = FSP_ID_WYNIK where FSW_ID_REF = ? AND FSW_ID_FORM = ?",
					new String[]{String.valueOf(refId), String.valueOf(data.formId)});
			// Returns false when no saved result exists, leaving fields and uiData untouched.
			if(cur.getCount() <= 0) return false;

			System.err.println("readDeactFormData has data");
			// field number -> (row id -> saved value)
			Map<Integer, Map<Integer, String>> savedValues = new HashMap<>();
			while(cur.moveToNext()) {
				int fieldNr = cur.getInt(cur.getColumnIndex("FSP_NR"));
				Map<Integer, String> rowValues = savedValues.get(fieldNr);
				if(rowValues == null) {
					rowValues = new HashMap<>();
					savedValues.put(fieldNr, rowValues);
				}
				int rowNr = cur.getInt(cur.getColumnIndex("FSP_WIERSZ"));
				rowValues.put(rowNr, FormUtils.getValue("FSP", cur));
				// uiId takes the FSW_ID of the first row read, and only if it is not already
				// known.
				if(uiId == 0) {
					uiId = cur.getInt(cur.getColumnIndex("FSW_ID"));
				}
			}

			uiData = new Hashtable<>();
			for(FormTab tcf :formContent) {
				for(TabGroup fGrp: tcf.getGroups()) {
					for(GroupTable tab: fGrp.getGroupTables()) {
						String tableKey = "" + tab.getTableId();
						Hashtable tableData = uiData.get(tableKey);
						if(tableData == null) {
							tableData = new Hashtable<>();
							uiData.put(tableKey, tableData);
						}
						for (TableRowContainer trc: tab.getTableRows()) {
							int rowId = trc.getRowId();
							// uiData is keyed table id, then row id, then getFieldNum(), while the
							// saved values above are matched by getUipBdNr().
							Hashtable rowData = (Hashtable) tableData.get("" + rowId);
							if(rowData == null) {
								rowData = new Hashtable<>();
								tableData.put("" + rowId, rowData);
							}
							for (SimpleFormItem sfi : trc.getRowFields()) {
								Map<Integer, String> rowValues = savedValues.get(sfi.getUipBdNr());
								if(rowValues != null) {
									// A field number with saved values but none for this row gets
									// null here, clearing its current value; a field number with
									// no saved values keeps its current value.
									sfi.setValue(rowValues.get(rowId));
								}
								if(sfi.getValue() != null && sfi.getValue().length() > 0) {
									rowData.put("" + sfi.getFieldNum(), sfi.getValue());
								}
							}
						}
					}
				}
			}
			return true;
		} catch(Exception ex) {
			Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), "readWppFormData exeception: " + ex.getMessage());
			return false;
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
	}

	public SfaDialogManager getSfaDialogManager(){
		return dialogManager;
	}

	private void showSfaMessagesOnExit(final boolean closeAfterShowed) {
		// A new manager is created each time. The parent is finished only after every dialog has
		// been shown and closeFormAfterSave is still set.
		dialogManager = new SfaDialogManager(parentActivity);
		dialogManager.setFormDataId(uiId);
		dialogManager.setAllDialogsShowedListener(()->{
			if (closeFormAfterSave) {
				finishParent(closeAfterShowed);
			}
		});

		int dialogType = 2;
		int formId = data.formId;
		int formValueId = data.formReferenceId;
		dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT,data.customerId+"",dialogType,formId,formValueId);
	}

	public long saveCoachingHeader() {
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
		ContentValues cv = new ContentValues();
		cv.put("ADZ_ID_AUTOR",repId);
		cv.put("ADZ_ID_REP", coachedRepId);
		cv.put("ADZ_OBECNOSC",1);
		cv.put("ADZ_ENUM_TYP",2);

		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_SLO_TYP")) {
								cv.put("ADZ_SLO_TYP",sfi.getValue());
							} else if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_DATA") ){
								cv.put("ADZ_DATA",sfi.getValue());
							}
						}
					}
				}
			}
		}
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");

		// formEditionStart must be set before this runs. Only the time of day is kept, e.g.
		// "14:05:09".
		cv.put("ADZ_POCZATEK",sdf.format(formEditionStart));
		cv.put("ADZ_KONIEC",sdf.format(new Date()));
		cv.put("ADZ_ZAKONCZONY",1);

		int res = DatabaseUtils.getInstance().saveToTableWithRange("161", "AUDYT_DZIEN", cv, "ADZ_ID");
		if(res < 0) return 0;

		// ADZ_ID must be in cv once the save returns. getAsInteger gives null for a missing key,
		// and unboxing that null to long throws.
		return cv.getAsInteger("ADZ_ID");
	}

	private void updateCoachingHeader(int coachingId) {
		ContentValues cv = new ContentValues();

		// Only the end time and the type and date fields change; the start time recorded on insert
		// is kept.
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		cv.put("ADZ_KONIEC",sdf.format(new Date()));

		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_SLO_TYP")) {
								cv.put("ADZ_SLO_TYP",sfi.getValue());
							} else if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_DATA") ){
								cv.put("ADZ_DATA",sfi.getValue());
							}
						}
					}
				}
			}
		}

		DatabaseUtils.getInstance().updateRow("AUDYT_DZIEN", cv, "ADZ_ID", coachingId);
	}

	private int saveCoachingForm(String signaturePath) {
		int coachingId = coachingDataRefId;
		// The header is written first because its id becomes FSW_ID_REF. A failed header insert
		// returns 0 and nothing else is saved.
		if(coachingId == 0) {
			coachingId = (int)saveCoachingHeader();
		} else {
			updateCoachingHeader(coachingId);
		}
		int res = 0;
		if(coachingId == 0) return res;

		List<TableDataContainer> saveFormList = new ArrayList<>();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cvWynik = new ContentValues();

		cvWynik.put("FSW_ENUM_TYP",3);
		cvWynik.put("FSW_ENUM_REF",4);
		cvWynik.put("FSW_ID_REF",coachingId);
		cvWynik.put("FSW_ID_FORM",data.formId);
		cvWynik.put("FSW_ENUM_STAN",0);
		cvWynik.put("FSW_DATA_CZAS",sdf.format(new Date()));

		// The result header is the first container and its positions follow it, linked through
		// FSP_ID_WYNIK.
		saveFormList.add(new TableDataContainer("UI_FS_WYNIK", "FSW_ID", null, cvWynik, true));

		List<String> pozFormFields = new ArrayList<String>();
		pozFormFields.add("FSP_NR");
		pozFormFields.add("FSP_KOLUMNA");
		pozFormFields.add("FSP_WIERSZ");

		List<ContentValues> formValues = prepareCoachingData();
		for(ContentValues fpCv :formValues) {
			saveFormList.add(new TableDataContainer("UI_FS_WYNIK_POZ", "FSP_ID_WYNIK", pozFormFields, fpCv,false));
		}
		// A non-zero fsWynikId updates the existing result, otherwise a new one is inserted.
		// Either way the signature is saved only when res is 1.
		if (fsWynikId != 0) {
			res = DatabaseUtils.getInstance().updateMultipleTablesWithRange(saveFormList,fsWynikId);
			if(res == 1 && signaturePath != null) {
				//we need to update signature
				FormSignatureSaveTask.updateSignature(signaturePath,fsWynikId,0, 11);
			}
		} else {
			List<Integer> generatedIds = new ArrayList<Integer>();

			res = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(saveFormList,generatedIds,"165");
			// generatedIds.get(0) is taken as the id of the result header, the first container in
			// saveFormList.
			saveDeactivationJournal(generatedIds.get(0),coachingStatus);
			if(res == 1 && signaturePath != null) {
				//we need to insert signature
				FormSignatureSaveTask.saveNewSignature(signaturePath,11,generatedIds.get(0),0, data.customerId);
			}
		}

		return res;
	}

	private List<ContentValues> prepareCoachingData() {
		final List<ContentValues> formValues = new ArrayList<>();

		for(int tabCount = 0; tabCount < formContent.size(); tabCount++) {
			FormTab tcf = formContent.get(tabCount);
			for(int grpCount =0; grpCount < tcf.getGroups().size(); grpCount++) {
				TabGroup fGrp = tcf.getGroups().get(grpCount);
				for(int tableCount =0; tableCount < fGrp.getGroupTables().size(); tableCount++) {
					GroupTable tab = fGrp.getGroupTables().get(tableCount);
					for (int rowCount = 0; rowCount < tab.getTableRows().size(); rowCount++) {
						TableRowContainer trc = tab.getTableRows().get(rowCount);
						for (int fieldCount = 0; fieldCount < trc.getRowFields().size(); fieldCount++) {
							SimpleFormItem sfi = trc.getRowFields().get(fieldCount);
							// Only fields numbered above 100 that were changed or given a default
							// are written. An empty string is stored as null, so clearing a field
							// still produces a row.
							if(sfi.getUipBdNr() > 100 && (sfi.isValueChanged() || sfi.isDefaultValueSet())) {
								ContentValues cv = new ContentValues();
								cv.put("FSP_NR", String.valueOf(sfi.getUipBdNr()));
								if(tab.getType() == 1) {
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", "0");
								} else {
									// For tables other than type 1, the column is taken from the
									// field's position in the row, so getTableColumns() must have
									// at least as many entries as each row has fields.
									TableColumnContainer tcc = tab.getTableColumns().get(fieldCount);
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", tcc.getColumnId());
								}
								if (sfi.getType() == 9 && sfi.getValue() != null && sfi.getValue().indexOf(".") == 0) {
									cv.put("FSP_DEC", "0" + sfi.getValue());
								}
								else {
									String val = sfi.getValue();
									if (val != null && val.length() == 0) {
										val = null;
									}
									cv.put(FormUtils.getUiFormWynikTypeName(sfi.getType(),"FSP"),val);
								}
								formValues.add(cv);
							}
						}
					}
				}
			}
		}
		return formValues;
	}

	public boolean isSignatureObligatory() {
		boolean signatureObligatory = false;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String selectForm = "select UIS_ENUM_STATUS from UI_PRZYPISANIE where UIS_ID_FORM = ?";

		Cursor cur = db.rawQuery(selectForm, new String[]{""+data.formId});

		// With no assignment row the status stays 0, so no signature is required. Only the first
		// row is read.
		int formStatus = 0;
		if (cur.moveToFirst())
			formStatus = cur.getInt(0);
		cur.close();

		if(formStatus == 3 ||
				formStatus == 4)
			signatureObligatory = true;

		return signatureObligatory;
	}


	private String readSignaturePath() {
		String signaturePath = null;

		// An existing form values id takes precedence over mode. Mode non-zero uses type 11, the
		// same type saveCoachingForm uses for the signature.
		if(data.currentFormValuesId !=0) {
			signaturePath =FormSignatureSaveTask.getSignaturePath(data.currentFormValuesId,0,8);
		} else {
			if(mode == 0) {
				signaturePath = FormSignatureSaveTask.getSignaturePath(uiId,0,9);
			} else {
				signaturePath = FormSignatureSaveTask.getSignaturePath(uiId,0,11);
			}
		}

		return signaturePath;
	}

	/**
	 * notifyAll needs the monitor held, hence synchronized. It wakes threads waiting on this
	 * fragment for menuDataReady.
	 */
	private synchronized void notifyMenu() {
		menuDataReady = true;
		notifyAll();
	}

	public void setMonitoringDataAccess(SimpleFormItem fi) {
		// Fields on other parent activities keep their current monitoring data access.
		if(parentActivity instanceof MonitoringHeaderScreen){
			MonitoringHeaderScreen activity = (MonitoringHeaderScreen)parentActivity;

			fi.setMonitoringDataAccess(activity.getMonitoringDataAccess());
			fi.setAdditionalMonitoringDataAccess(activity.getAdditionalMonitoringDataAccess());
		}
	}

	/**
	 * Visits every field in tab, group, table and row order.
	 */
	private void traverseFormAndApplyFuction(NewFormFragment.NewFormFunction nff) {
		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							nff.performFunctionOnField(sfi);
						}
					}
				}
			}
		}
	}

	private void executeAfterDataLoadedFunctions() {
		traverseFormAndApplyFuction(sfi->executeFieldAfterLoadedFunctions(sfi));
	}

	private void executeFieldAfterLoadedFunctions(SimpleFormItem sfi) {
		if(sfi.getDependantFieldsList()==null) return;

		for(SfiDependency sfiDep :sfi.getDependantFieldsList()) {
			if(sfiDep.actionAfterDataLoaded != null) {
				SfiFunction sFunc = SfiFunctionFactory.getFunction(sfi, sfiDep, sfiDep.actionAfterDataLoaded, getContext());
				// A failing function is logged and the remaining dependencies still run.
				try {
					sFunc.executeFunction(SfiFunctionParser.getArgString(sfiDep.actionAfterDataLoaded));
				} catch(Exception ex) {
					Bpower2Logs.Companion.e(TAG, "Parsing function exception " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	private void savePdf(PdfReportPojo pdfReportPojo) {
		boolean isNewPdf;
		boolean result = false;
		int pdfId = 0;
		Bpower2Logs.Companion.i(TAG, "savePdf start");

		// With uiId 0 there is no existing blob to reuse, so a new range id is always taken.
		if(uiId != 0)
			pdfId = DaneTransBlob.getId(uiId, 23);
		if(pdfId == 0) {
			pdfId = DatabaseUtils.getInstance().getNextRangeId("144", "DANE_TRANS_BLOB");
			isNewPdf = true;
		} else {
			isNewPdf = false;
		}

		// The blob id is used as the PDF file name and as the repository object id, so the two
		// stay linked.
		String pdfIdFileName = pdfId + "";
		String encodedPdfString = FormUtils.convertPdfToBase64(pdfReportPojo.filePath, pdfIdFileName);
		Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "SavePdf pdfId " + pdfId + " isNewPdf "+ isNewPdf);
		// A null encoding leaves result false and goes to the error path.
		if (encodedPdfString != null) {
			if(isNewPdf) {
				boolean resNewPdf = saveNewPdfInDb(encodedPdfString);
				if (resNewPdf) {
					result = addPdfToRepo(pdfReportPojo, pdfIdFileName);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "saveNewPdfInDb res " + result);
				}
			} else {
				//update pdf in db
				result = updatePdfInDb(encodedPdfString, pdfId);
				Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "UpdatePdfInDb res " + result);
				// When the repository entry already exists, result keeps the value from
				// updatePdfInDb. Otherwise it is replaced by the outcome of addPdfToRepo.
				if(getRepoElementId(pdfIdFileName) != 0) {
					//there is such Pdf in repo already, bump its version.
					updatePdfVersionInRepo(pdfIdFileName);
				} else {
					//new PDF in repo
					result = addPdfToRepo(pdfReportPojo, pdfIdFileName);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "AddPdfToRepo res " + result);
				}
			}
		}
		if(result) {
			String resPdf = null;
			// The file path is passed on only when the PDF is to be shown; otherwise null.
			if(pdfReportPojo.showPdf)
				resPdf = pdfReportPojo.filePath;
			closeScreenWithSuccess(uiId,resPdf, pdfId);
		} else {
			Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), "Save pdf result false");
			handlePdfGenerationError();
		}

	}

	private void handlePdfGenerationError() {
		// Besides the alert, temporary form data is deleted so an unsaved PDF leaves nothing
		// behind.
		DialogFactory.getAlertDialog(parentActivity, getString(R.string.generate_pdf_error)).show();
		deleteTempFormData();
	}

	private int getRepoElementId(String idObiect) {
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = db.query("REPO_ELEMENT", new String[]{"RTL_ID"}, "RTL_ID_OBIEKT=? AND RTL_ENUM_OBIEKT=?",
				new String[]{idObiect, "3"}, null, null, null);
		// 0 means no repository element of object type "3" exists for this id.
		int repoElementId = 0;
		if(cursor.moveToFirst()) {
			repoElementId = cursor.getInt(0);
		}
		cursor.close();
		return repoElementId;
	}

	public void updatePdfVersionInRepo(String idObiect) {
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = db.query("REPO_ELEMENT", new String[]{"RTL_ID, RTL_WERSJA"}, "RTL_ID_OBIEKT=? AND RTL_ENUM_OBIEKT=?",
				new String[]{idObiect, "3"}, null, null, null);
		// If no row matches, the update targets RTL_ID 0 with version 1. savePdf calls this only
		// after getRepoElementId has found a row.
		int repoElementId = 0;
		int repoElementVersion = 0;
		if(cursor.moveToFirst()) {
			repoElementId = cursor.getInt(0);
			repoElementVersion = cursor.getInt(1);
		}
		cursor.close();

		ContentValues cv = new ContentValues();
		cv.put("RTL_WERSJA",repoElementVersion+1);

		DatabaseUtils.getInstance().updateRow("REPO_ELEMENT", cv, "RTL_ID", repoElementId);
	}

	/**
	 * Callback applied to each field by traverseFormAndApplyFuction.
	 */
	interface NewFormFunction {
		void performFunctionOnField(SimpleFormItem sfi);
	}
}
