/*
 * Builds a form screen from up to three fragments: a header form, a main monitoring grid and, when
 * the intent names a second form id, an extra grid. Ids and options come from intent extras, and
 * the fragments are added under fixed tags and reused when found. After creation, event dialogs
 * are requested for the header, then the main grid, then the extra grid. formOpenMessageIndex
 * tracks which form the open dialog belongs to, so setHeaderMessage can route its text and request
 * the next dialog. Closing checks all fragments for changes and may save them, timing the save
 * with a static performance trace that finishFormSavingTrace ends.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import java.util.HashMap;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.CompositeForm;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class MonitoringHeaderScreen extends AppCompatActivity implements CompositeForm {

	public static final String CURRENT_FORM_NAME = "current_form_name";
	/**
	 * 0 while the header dialog is pending, 1 after the main grid's dialog is requested and 2
	 * after the extra grid's; each show method increments it before asking for its dialog.
	 */
	private int formOpenMessageIndex = 0;

	public static final String ADDITIONAL_GRID_FORM_ID = "additional_grid_form_id";

	private NewFormFragment headerF;
	private RecyclerMonitoringFragment monitoringF;
	private RecyclerMonitoringFragment additionalGrid;
	private int headerFrId;
	private int monitoringFrId;
	private int additionalFrId;
	private int visitId;
	private int customerId;

	/**
	 * Static, so finishFormSavingTrace can end the trace without a reference to this activity.
	 */
	private static PerformanceTrace formSavingTrace;
	/**
	 * Keeps one trace from being finished twice; saveForms sets it back to false when it starts a
	 * trace. Before any save it is false and the trace is null, so the first finish call only sets
	 * it to true.
	 */
	private static Boolean isFormSavingTraceFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitoring_header_layout);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			String monitoringFormName = getIntent().getStringExtra(MonitoringHeaderScreen.CURRENT_FORM_NAME);
			if (monitoringFormName != null)
				ab.setTitle(getString(R.string.app_name) + " - " + monitoringFormName);
		}
		Display display = getWindowManager().getDefaultDisplay();
		System.err.println("height :" + display.getHeight());
		// Fragments are found by tag so that a recreated activity reuses them. The ids are read
		// from the intent in either case.
		headerFrId = getIntent().getIntExtra("sfa_new_form_fragemnt_form_id", 0);
		visitId = getIntent().getIntExtra("visit_id", 0);
		customerId = getIntent().getIntExtra("customer_id", 0);
		monitoringFrId = getIntent().getIntExtra("form_id", 0);
		headerF = (NewFormFragment) getSupportFragmentManager().findFragmentByTag("header_fragment");
		if (headerF == null) {
			headerF = new NewFormFragment();
			Bundle headerBundle = new Bundle();
			headerBundle.putInt("sfa_new_form_fragemnt_form_id", headerFrId);
			headerBundle.putInt("new_form_fragment_form_mode",
					getIntent().getIntExtra("new_form_fragment_form_mode", 0));
			headerBundle.putString("sfa_new_form_screen_form_name",
					getIntent().getStringExtra("sfa_new_form_screen_form_name"));
			headerBundle.putInt("sfa_new_form_fragemnt_visit_id",
					getIntent().getIntExtra("sfa_new_form_fragemnt_visit_id", 0));
			headerBundle.putInt("customer_id",
					getIntent().getIntExtra("customer_id", 0));
			headerBundle.putSerializable("sfa_form_list_fragment_visit_day", getIntent()
					.getSerializableExtra("sfa_form_list_fragment_visit_day"));

			headerF.setArguments(headerBundle);
			headerF.setHasOptionsMenu(false);
			// commitAllowingStateLoss lets the add go through even if the activity state was
			// already saved.
			getSupportFragmentManager().beginTransaction().add(R.id.header_fragment, headerF, "header_fragment")
					.commitAllowingStateLoss();

		}
		monitoringF = (RecyclerMonitoringFragment) getSupportFragmentManager().findFragmentByTag(
				"monitoring_fragment");
		if (monitoringF == null) {
			monitoringF = new RecyclerMonitoringFragment();
			Bundle bundle = getIntent().getExtras();
			// window_id tells the two grids apart: the main grid gets 1 and the extra grid 2.
			bundle.putString("window_id", "1");
			monitoringF.setArguments(bundle);
			// Only the main grid adds options menu items. The header and the extra grid have none,
			// and menu actions reach the extra grid through triggerOptionInSecondGrid.
			monitoringF.setHasOptionsMenu(true);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_fragment, monitoringF, "monitoring_fragment").commitAllowingStateLoss();
		}
		additionalFrId = getIntent().getIntExtra(ADDITIONAL_GRID_FORM_ID, 0);
		if (additionalFrId != 0) {
			additionalGrid = (RecyclerMonitoringFragment) getSupportFragmentManager().findFragmentByTag(
					"additional_grid_fragment");
			if (additionalGrid == null) {
				additionalGrid = new RecyclerMonitoringFragment();
				Bundle bundle = getIntent().getExtras();
				bundle.putInt("form_id", additionalFrId);
				// The name and row id length are added only when an active form row exists;
				// otherwise these keys are left out of the arguments.
				Pair<String, Integer> monitoringFormData = getMonitoringData(additionalFrId);
				if (monitoringFormData != null) {
					bundle.putString(CURRENT_FORM_NAME, monitoringFormData.first);
					bundle.putInt("row_id_len", monitoringFormData.second);
				}
				bundle.putIntArray("filters_defaults", getMonitoringFilters(additionalFrId));
				bundle.putString("window_id", "2");
				additionalGrid.setArguments(bundle);
				additionalGrid.setHasOptionsMenu(false);
				
				getSupportFragmentManager().beginTransaction()
						.add(R.id.additional_grid, additionalGrid, "additional_grid_fragment").commitAllowingStateLoss();
			}
		}
		// Dialogs are chained: if the header has no event dialog, the main grid's is tried, and if
		// that has none either, the extra grid's. When a dialog is shown, the chain continues from
		// setHeaderMessage.
		boolean activeDialog = new SfaDialogManager(this).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, customerId + "", SfaDialogItem.NEW_FORM_TYPE, headerFrId, visitId);
		if(!activeDialog){
			if(!showMonitoringHeaderMessage()){
				showAdditionalHeaderMessage();
			}				
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set again on each start, including when the fragments were found by tag rather than
		// created in onCreate.
		headerF.setHasOptionsMenu(false);
		if(additionalGrid != null)
			additionalGrid.setHasOptionsMenu(false);
		
	}

	/**
	 * Returns the name and UIN_NUM2 of the active UI_NAZWA row with this id and one of the two
	 * accepted kinds. If several rows match, the last one read wins; if none match, the result is
	 * null.
	 */
	private Pair<String, Integer> getMonitoringData(int formId) {
		Pair<String, Integer> returnPair = null;
		SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = sfaDB
				.rawQuery(
						"select UIN_NAZWA, UIN_NUM2 from UI_NAZWA where (UIN_RODZAJ = 3 or UIN_RODZAJ = 5) and UIN_ID = ? and UIN_AKTYW = 1",
						new String[] { formId + "" });
		while (cursor.moveToNext()) {
			String uinName = cursor.getString(0);
			int rowLen = cursor.getInt(1);
			returnPair = new Pair<>(uinName, rowLen);
		}
		cursor.close();
		return returnPair;
	}

	/**
	 * Reads four registry integers, each keyed by its prefix plus the form id and defaulting to 0;
	 * for form 12 the first key ends in UINUM12. The array keeps this order when the grid receives
	 * it as filters_defaults.
	 */
	private int[] getMonitoringFilters(int formId) {
		SysRegistryUtils sysRegistryUtilsInstance = SysRegistryUtils.getInstance();
		int[] filters = new int[4];
		filters[0] = sysRegistryUtilsInstance.getRegistryValue("ASPEKT_DEFID_DEF_TOWAR1ID_UINUM" + formId, 0);
		filters[1] = sysRegistryUtilsInstance.getRegistryValue("ASPEKT_DEFID_DEF_TOWAR2ID_UINUM" + formId, 0);
		filters[2] = sysRegistryUtilsInstance.getRegistryValue("ASPEKT_DEFID_DEF_GRUPATOWID_UINUM" + formId, 0);
		filters[3] = sysRegistryUtilsInstance.getRegistryValue("ASPEKT_DEFID_DEF_SORTTOWID_UINUM" + formId, 0);
		return filters;
	}

	@Override
	public void onBackPressed() {
		// Back never finishes directly; finishForm decides whether to ask about saving.
		finishForm();
	}

	@Override
	public void finishForm() {
		BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - finishForm");
		// If any fragment changed, the header's executeBeforeCloseDependencyAction must return
		// true before the save question is shown; when it returns false, the screen stays open.
		if (headerF.isDataChanged() || monitoringF.isDataChanged()
				|| (additionalGrid != null && additionalGrid.isDataChanged())) {
			if (headerF.executeBeforeCloseDependencyAction()) {
				showStandardSaveQuestion();
			}
		} else {
			finish();
		}
	}

	/**
	 * Starts the trace before saving, tags it with the main grid's form id as PMT_NUM1, and resets
	 * the finished flag so the next finishFormSavingTrace call ends it.
	 */
	private void saveForms() {
		Map<String,Object> extraAttributes = new HashMap<>();
		extraAttributes.put("PMT_NUM1",monitoringF.getFormId());
		Bpower2Logs.Companion.i(MonitoringHeaderScreen.class.getSimpleName(), "Starting trace " + Traces.VISIT_FORM_CLOSE_UIN.getTraceName() + ", form_id: " +monitoringF.getFormId());
		formSavingTrace = SfaPerformanceMonitor.getInstance().getTrace(Traces.VISIT_FORM_CLOSE_UIN, extraAttributes, false);
		formSavingTrace.start();
		isFormSavingTraceFinished = false;
		// The grids are saved only after the header save is confirmed, so a refused header save
		// leaves both grids unsaved.
		if (headerF.saveFormConfirmed(false)) {
			monitoringF.saveForm();
			if (additionalGrid != null) {
				additionalGrid.saveForm();
			}
		}
	}

	private void showStandardSaveQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick: yes saves through saveForms, and
		// no finishes without saving.
		builder.setMessage(getString(R.string.message_data_changed)).setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label), (dialog, id) -> {
					dialog.cancel();
                    saveForms();
                }).setNegativeButton(getString(R.string.button_no_label), (dialog, id) -> {
					dialog.cancel();
					finish();
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * GONE also frees the grids' layout space; views not yet created are skipped.
	 */
	public void showMonitoringGrid(boolean show) {
		int visibility;
		if (show) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		if (monitoringF.getView() != null) {
			monitoringF.getView().setVisibility(visibility);
		}
		if (additionalGrid != null && additionalGrid.getView() != null) {
			additionalGrid.getView().setVisibility(visibility);
		}
	}

	public RecyclerMonitoringFragment.MonitoringDataAccess getMonitoringDataAccess() {
		return monitoringF.getMonitoringDataAccess();
	}

	/**
	 * Null when the intent gave no extra form id.
	 */
	public RecyclerMonitoringFragment.MonitoringDataAccess getAdditionalMonitoringDataAccess() {
		return additionalGrid != null ? additionalGrid.getMonitoringDataAccess() : null;
	}

	public void clearHeaderFocusIds() {
		headerF.clearFocusIds();

	}

	public void clearGridFocusIds() {
		monitoringF.clearGridFocusIds();

	}

    public void triggerOptionInSecondGrid(MenuItem item) {
        if(additionalGrid!=null) {
            additionalGrid.handleSelectedMenuItem(item);
        }

    }

	/**
	 * Routes a dialog's text to the form whose dialog was last requested, then requests the next
	 * form's dialog. Index 0 fills the header and tries the main grid, 1 fills the main grid and
	 * tries the extra grid, and 2 fills the extra grid and ends the chain.
	 */
	public void setHeaderMessage(String message) {
		switch (formOpenMessageIndex) {
		case 0:
			headerF.setHeaderText(message);
			if (!showMonitoringHeaderMessage()) {
				showAdditionalHeaderMessage();
			}
			break;
		case 1:
			monitoringF.setHeaderText(message);
			showAdditionalHeaderMessage();
			break;
		case 2:
			if (additionalGrid != null) {
				additionalGrid.setHeaderText(message);
			}
			break;
		default:
			break;
		}
	}

	private boolean showMonitoringHeaderMessage(){
		// Incremented before the dialog is requested, so a later setHeaderMessage goes to the main
		// grid even when no dialog is shown.
		formOpenMessageIndex++;
		return new SfaDialogManager(this).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, customerId + "", SfaDialogItem.OLD_FORM_TYPE, monitoringFrId, visitId);
	}

	private void showAdditionalHeaderMessage(){
		// Without an extra grid the index is not advanced and no dialog is requested.
		if (additionalGrid != null) {
				formOpenMessageIndex++;
				new SfaDialogManager(this).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, customerId + "", SfaDialogItem.OLD_FORM_TYPE,
						additionalFrId, visitId);

		}
	}

	public static void finishFormSavingTrace(){
		// Ends the trace at most once per saveForms call; later calls do nothing until another
		// save starts a trace.
		if(!isFormSavingTraceFinished) {
			isFormSavingTraceFinished = true;
			if (formSavingTrace != null) {
				Bpower2Logs.Companion.i(MonitoringHeaderScreen.class.getSimpleName(), "Finishing trace " + Traces.VISIT_FORM_CLOSE_UIN);
				formSavingTrace.finish(false);
			}
		}
	}

}
