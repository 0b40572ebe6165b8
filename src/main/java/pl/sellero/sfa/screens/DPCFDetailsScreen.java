/*
 * Shows and edits one plan's details: its client list, its profile filters and, for some plans,
 * subject filters, all read from the local SQLite database. onCreate reads the plan id and status
 * from the intent extras. It then calls getDPCFPlans, which loads clients and filters, seeds the
 * shared CustomersList filters and decides whether the plan is editable, and then builds the tabs.
 * Client changes from the list tab come back through addedCustomersIds, deletedCustomersIds and
 * setCustomersValue, each of which runs one MultiFormSaveTask. On back, saveProfileData diffs the
 * start filters against CustomersList's active filter and asks for confirmation; cancelling that
 * dialog runs the saves in onCancel. The elementsToHandle counter ties each batch of started tasks
 * to the result callbacks that close the screen.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFilterItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.DPCFCustomerListListenerInterface;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.CustomerFilterFragment;
import pl.sellero.sfa.fragments.DPCFBasicDataFragment;
import pl.sellero.sfa.fragments.DpcfSubjectsFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.MultiFormSaveTask;
import pl.sellero.sfa.system.MultiFormSaveTaskListener;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * DPCF Details screen - allow to edit data for selected DPCF plan
 * 
 * Require extras: - {@link #DPCF_PLAN_ID} - {@link #DPCF_PLAN_STATUS}
 * 
 */
public class DPCFDetailsScreen extends BaseActivity implements DPCFCustomerListListenerInterface, FormSaveTaskListener, MultiFormSaveTaskListener, DialogInterface.OnCancelListener
{
	/**
	 * Log tag used for the plan id, status and date-parse messages.
	 */
	private static final String	TAG							= DPCFDetailsScreen.class.getSimpleName();
	/**
	 * Intent extra keys; the plan id under DPCF_PLAN_ID is also passed on to the basic-data and
	 * subjects tabs.
	 */
	public static final String	DPCF_PLAN_ID				= "dpcf_plan_id";
	public static final String	DPCF_PLAN_IS_EDITABLE		= "dpcf_plan_is_editable";
	public static final String	DPCF_PLAN_STATUS			= "dpcf_plan_status";
	private static final String	TABLE_PLAN_DEF_KLIENT		= "PLAN_DEF_KLIENT";
	private static final String	TABLE_PLAN_DEF_PROFIL		= "PLAN_DEF_PROFIL";
	/**
	 * Plan id from the extras, bound as the parameter of every plan query and written into every
	 * saved row.
	 */
	private String				DPCFPlanId;
	/**
	 * Plan status from the extras; in getDPCFPlans the value 1 makes the plan read-only without
	 * checking the edit deadline.
	 */
	private int					DPCFPlanStatus;
	private Context				ctx;
	/**
	 * Rows of {PLKL_ID_KLIENT, PLKL_WARTOSC} for this plan, rebuilt by each getDPCFPlans call and
	 * searched by getCustomerValue.
	 */
	private Vector<String[]>		relatedClients;
	/**
	 * PLAN_DEF_PROFIL rows as 7 strings in the select's column order: id, field no., operator,
	 * field value, enum value, value, creator.
	 */
	private Vector<String[]>		filters;
	/**
	 * Pending profile batches built by saveProfileData and executed by onCancel once the user
	 * confirms.
	 */
	private Vector<Vector<SimpleFormItem>>	updateVec;
	private Vector<Vector<SimpleFormItem>>	insertVec;
	private Vector<Vector<SimpleFormItem>>	delVec;
	/**
	 * onCreate sets this to true right before testing it, so the tab setup runs on each creation
	 * of the activity.
	 */
	private boolean				firstStart;
	private FragmentTabHost		tabHost;
	private DPCFDetailsScreen	instance;
	/**
	 * Number of save tasks whose results are still awaited; each result callback decrements it,
	 * and only the one that brings it below 1 reports and may finish the screen.
	 */
	private int					elementsToHandle;
	/**
	 * Set by setCustomersValue so that, once its update completes, multiSaveResult reloads
	 * relatedClients and getCustomerValue sees the new values.
	 */
	private boolean				reloadClientsList			= false;
	/**
	 * Cleared by getDPCFPlans for status 1 or a passed edit deadline; controls the no_editable tab
	 * flags and whether back saves filters.
	 */
	private boolean				isPlanEditable				= true;
	/**
	 * True while a client-list save is running; a successful result then keeps the screen open,
	 * whereas a profile save finishes it.
	 */
	private boolean				customerProcessing			= false;
	private ProgressDialog		mProgressDialog;
	/**
	 * Filter tab registered through setFiltersFragment; onBackPressed flushes it before
	 * saveProfileData reads the active filter.
	 */
	private CustomerFilterFragment filtersFragment			= null;
	/**
	 * Current rep id, read when the activity is constructed; written as creator of new rows and
	 * compared with PLPR_ID_TWORCA.
	 */
	private final String		userId						= SFARuntime.getInstance().getSfaPersistence().getRepId(true);
	/**
	 * Filters keyed by PLPR_ID as loaded from the database; saveProfileData compares them with the
	 * exit map to find inserts, updates and deletes.
	 */
	private Hashtable<String, CustomerFilterItem> filtersOnStart;
	/**
	 * Filters in effect on leaving; seeded from the database and then replaced in saveProfileData
	 * by CustomersList's active filter.
	 */
	private Hashtable<String, CustomerFilterItem> filtersOnExit;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dpcf_tabs);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.dpcf_details_screen_title));

		ctx = this;
		firstStart = true;
		instance = this;
		elementsToHandle = 0;

		// Without extras the plan id stays null and the status stays 0, so every plan query below
		// runs with no plan id.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			DPCFPlanId = extras.getString(DPCF_PLAN_ID);
			DPCFPlanStatus = extras.getInt(DPCF_PLAN_STATUS);
			Bpower2Logs.Companion.i(TAG, "DPCF plan ID " + DPCFPlanId);
			Bpower2Logs.Companion.i(TAG, "DPCF plan status " + DPCFPlanStatus);
		}

		if(firstStart)
		{

			firstStart = false;

			// Must run before the following lines: it fills relatedClients, read on the next
			// lines, and sets isPlanEditable, read when the tab arguments are built.
			ArrayList<String> dpcfPlans = getDPCFPlans();
			boolean hasSubjects = isPlanWithSubjects(DPCFPlanId);

			CustomersList.getInstance().setNumberOfCustomersOnScreen(relatedClients.size());
			// Registers this activity with the shared CustomersList, which holds it through the
			// DPCFCustomerListListenerInterface.
			CustomersList.getInstance().registerCustomListListener(instance);

			tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
			tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

			Bundle args = new Bundle();
			args.putString(DPCF_PLAN_ID, DPCFPlanId);
			tabHost.addTab(tabHost.newTabSpec(getString(R.string.dpcf_details_basic_data_label)).setIndicator(getString(R.string.dpcf_details_basic_data_label)), DPCFBasicDataFragment.class, args);

			// The subjects tab is added only when PLAN_DEF.PLD_ENUM_PRZEDMIOT is 99, which also
			// shifts the later tabs' indexes by one.
			if (hasSubjects) {
				tabHost.addTab(tabHost.newTabSpec(getString(R.string.dpcf_subjects_tab_label)).setIndicator(getString(R.string.dpcf_subjects_tab_label)), DpcfSubjectsFragment.class, args);
			}

			// The filter tab runs in its plan mode and is marked no_editable for a read-only plan.
			Bundle args2 = new Bundle();
			args2.putInt("mode", CustomerFilterFragment.MODE_DPCF);
			if(!isPlanEditable)
			{
				args2.putBoolean("no_editable", true);
			}
			tabHost.addTab(tabHost.newTabSpec(getString(R.string.dpcf_details_characteristic_label)).setIndicator(getString(R.string.dpcf_details_characteristic_label)), CustomerFilterFragment.class,
					args2);

			// The client list tab receives the plan's client ids, in query order, as
			// show_customers_with_id.
			Bundle args3 = new Bundle();
			args3.putInt("mode", CustomersListFragment.MODE_DPCF);
			args3.putSerializable("show_customers_with_id", dpcfPlans);
			if(!isPlanEditable)
			{
				args3.putBoolean("no_editable", true);
			}
			tabHost.addTab(tabHost.newTabSpec(getString(R.string.dpcf_details_clients_label)).setIndicator(getString(R.string.dpcf_details_clients_label)), CustomersListFragment.class, args3);

			tabHost.setCurrentTab(0);

			// Screen width
			@SuppressWarnings("deprecation")
			int width = getWindowManager().getDefaultDisplay().getWidth(); // deprecated

			// Three tabs take 1/4, 1/2 and 1/4 of the width. With four tabs, child 1 is reset so
			// each takes 1/4; e.g. width 1080 gives 270, 540, 270 or four times 270.
			tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = width / 4;
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = width / 2;
			if (hasSubjects) {
				tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = width / 4;
				tabHost.getTabWidget().getChildAt(2).getLayoutParams().width = width / 4;
				tabHost.getTabWidget().getChildAt(3).getLayoutParams().width = width / 4;
			} else {
				tabHost.getTabWidget().getChildAt(2).getLayoutParams().width = width / 4;
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Checked on every onStart, so a sync due while the screen was hidden is caught when it
		// returns.
		SynchronizationSchedule.checkScheduledSync(this);
	}

	/**
	 * Adds an intent-backed tab with a custom indicator; width is a divisor of the screen width,
	 * e.g. screen 1080, width 4, margin 10 gives a 260 px indicator.
	 */
	private void setupTab(View view, String tag, Intent intent, int width, int margin) {
		View tabview = createTabView(tabHost.getContext(), tag);
		
		@SuppressWarnings("deprecation")
		int width2 = getWindowManager().getDefaultDisplay().getWidth(); // deprecated

		tabview.setLayoutParams(new ViewGroup.LayoutParams(width2/width - margin, ViewGroup.LayoutParams.WRAP_CONTENT));

		TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		tabHost.addTab(setContent);
	}

	/**
	 * @param context
	 * @param title
	 * @return View
	 */
	private static View createTabView(final Context context, final String title)
	{
		// Inflated without a parent; the caller sets its layout params.
		View view = LayoutInflater.from(context).inflate(R.layout.customized_tabs_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(title);

		return view;
	}

	/**
	 * For an editable plan, back never calls super, so the screen closes only through finish() in
	 * saveProfileData or in a save result; a read-only plan closes at once.
	 */
	public void onBackPressed() {

		if (isPlanEditable) {
			if (filtersFragment != null) {
				// Flushes the filter tab first so the active filter read by saveProfileData
				// matches what the user entered.
				filtersFragment.finishFilterScreen();
			}
			saveProfileData();
		} else {

			super.onBackPressed();		
		}
	}

	/**
	 * True only when the plan row exists and its first column equals 99; an unknown plan id yields
	 * false.
	 */
	public static boolean isPlanWithSubjects(String planId) {
		SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String sql = "select PLD_ENUM_PRZEDMIOT from PLAN_DEF where PLD_ID = ?";
		Cursor cursor = sfaDB.rawQuery(sql, new String[]{planId});
		
		boolean isWithSubjects = (cursor.moveToFirst() && cursor.getInt(0) == 99);
		
		cursor.close();
		
		return isWithSubjects;
	}

	/**
	 * Rebuilds the shared subject filters: it clears them first, so a plan without subjects leaves
	 * none behind.
	 */
	public static void prepareSubjectsFilters(String planId) {
		
		CustomersList.getInstance().clearExtraFilters();
		
		SQLiteDatabase sfaDB;
		Cursor cursor;
		
		if (!isPlanWithSubjects(planId)) {
			return;
		}
		
	
		sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		
		String sql = 
				"select " +
					"PLPP_ID, PLPP_POLE_NR, PLPP_POLE_OPERATOR, PLPP_POLE_WARTOSC, " +
					"PLPP_ENUM_WARTOSC, PLPP_WARTOSC, PLPP_ID_TWORCA, PLPP_ID_PLAN_DEF_PT " +
				"from " +
					"PLAN_DEF_PT_PROFIL join PLAN_DEF_PT on PLDT_ID = PLPP_ID_PLAN_DEF_PT " +
				"where " +
					"PLDT_ID_PLAN_DEF = ?";
		
		cursor = sfaDB.rawQuery(sql, new String[]{planId});
		
		// Rows are grouped by PLPP_ID_PLAN_DEF_PT (column 7). A new table is registered whenever
		// the id differs from the previous row's, so a subject's rows must arrive adjacent; e.g.
		// ids 5,5,8 give table 5 with two entries and table 8 with one.
		int refId = 0;
		int lastRecId = 0;
		Hashtable<String, CustomerFilterItem> filters = null;
		while (cursor.moveToNext()) {
			lastRecId = cursor.getInt(7);
			if (lastRecId != refId) {
				// przedmiot rozpoczety od nowa
				refId = lastRecId;
				filters = new Hashtable<String, CustomerFilterItem>();
				
				CustomersList.getInstance().setExtraFilter(refId, filters);
				
			}
			
			// Keyed by PLPP_ID, built from field number, operator and field value, always enabled.
			filters.put(
					cursor.getString(0),
					new CustomerFilterItem(
							cursor.getString(1), 
							cursor.getString(2), 
							cursor.getString(3), 
							true));
			
		}
		
		cursor.close();
		
	}


	/**
	 * Runs its queries on the calling thread behind an indeterminate progress dialog. Besides
	 * returning the client ids, it resets relatedClients, filters, both filter maps,
	 * CustomersList's active and extra filters and possibly isPlanEditable. A reload after a
	 * client update therefore also resets the filter snapshot to the database state.
	 */
	private ArrayList<String> getDPCFPlans( )
	{
		ProgressDialog dialog = ProgressDialog.show(ctx, "", getString(R.string.message_please_wait), true);
		String sqlSelect = "select PLKL_ID_KLIENT, PLKL_WARTOSC from " + TABLE_PLAN_DEF_KLIENT + " where PLKL_ID_PLAN_DEF = ?";
		SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = sfaDB.rawQuery(sqlSelect, new String[]{DPCFPlanId});
		String[ ] row;
		relatedClients = new Vector<String[ ]>( );
		while(cursor.moveToNext( ))
		{
			row = new String[2];
			row[0] = cursor.getString(0);
			row[1] = cursor.getString(1);
			relatedClients.add(row);
		}
		cursor.close( );
				
		filters = new Vector<String[ ]>( );
		sqlSelect = "select PLPR_ID, PLPR_POLE_NR, PLPR_POLE_OPERATOR, PLPR_POLE_WARTOSC, PLPR_ENUM_WARTOSC, PLPR_WARTOSC, PLPR_ID_TWORCA from " + TABLE_PLAN_DEF_PROFIL +
				" where PLPR_ID_PLAN_DEF = ?";
		sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		cursor = sfaDB.rawQuery(sqlSelect, new String[]{DPCFPlanId});
		while(cursor.moveToNext( ))
		{
			row = new String[7];
			row[0] = cursor.getString(0);
			row[1] = cursor.getString(1);
			row[2] = cursor.getString(2);
			row[3] = cursor.getString(3);
			row[4] = cursor.getString(4);
			row[5] = cursor.getString(5);
			row[6] = cursor.getString(6);
			filters.add(row);
		}
		cursor.close( );
		// Cleared first so that, when the plan has no profile rows, no filter from an earlier
		// screen stays active.
		CustomersList.getInstance().setActiveListFilter(null);
		/*
		 * check registry value to decide whether filters created by other users stay enabled
		 */
		boolean isNewFunctionality = SysRegistryUtils.getInstance().getBooleanRegistryValue("plan_def_edycja_obcych_profili", 0);
		filtersOnStart = new Hashtable<String, CustomerFilterItem>();
		filtersOnExit = new Hashtable<String, CustomerFilterItem>();
		if (isNewFunctionality) {
			for(int j = 0; j < filters.size(); j++) {
				try {
					filtersOnStart.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], true));
					filtersOnExit.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], true));
				} catch(Exception e) {
					Bpower2Logs.Companion.e("DPCFDetailsScreen", "Filter for PLPR_POLE_NR = " + filters.get(j)[1] + " is useless");
				}
			}
		} else {
			for(int j = 0; j < filters.size(); j++) {
				if (filters.get(j)[6].trim().equals(userId)) {
					try {
						filtersOnStart.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], true));
						filtersOnExit.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], true));
					} catch(Exception e) {
						Bpower2Logs.Companion.e("DPCFDetailsScreen", "Filter for PLPR_POLE_NR = " + filters.get(j)[1] + " is useless");
					}
				} else {
					//print filter as disabled
					try {
						// Another user's filter is disabled in the start map but enabled in the
						// exit map, which becomes the active list filter.
						filtersOnStart.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], false));
						filtersOnExit.put(filters.get(j)[0], new CustomerFilterItem(filters.get(j)[1], filters.get(j)[2], filters.get(j)[3], true));
					} catch(Exception e) {
						Bpower2Logs.Companion.e("DPCFDetailsScreen", "Filter for PLPR_POLE_NR = " + filters.get(j)[1] + " is useless");
					}
				}
			}
		}

		// Only a non-empty exit map is installed; an empty one leaves the active filter null as
		// set above.
		if(filtersOnExit.size() > 0) {
			CustomersList.getInstance().setActiveListFilter(filtersOnExit);
			Bpower2Logs.Companion.i("DPCFDetailsScreen INFO", "List started with given filters");
		}
		
		prepareSubjectsFilters(DPCFPlanId);
				
		if(DPCFPlanStatus == 1)
		{
			isPlanEditable = false;
		}
		else
		{
			//EDYCJA DO DNIA MIESIĄCA =============================
			String sql = "select PLD_DATA_OD from PLAN_DEF where PLD_ID = ?";
			cursor = sfaDB.rawQuery(sql, new String[]{DPCFPlanId});
			if(cursor.moveToFirst())
			{
				try
				{
					// The deadline is day N (registry value, default 10) of the month in
					// PLD_DATA_OD. Calendar is lenient by default, so a day past the month's end
					// rolls into the next month.
					int planEditedMaxDay = SysRegistryUtils.getInstance().getRegistryValue("plan_def_edycja_do_dnia_miesiaca", 10);
					Calendar cal0 = Calendar.getInstance();
					cal0.set(cal0.get(Calendar.YEAR), cal0.get(Calendar.MONTH), cal0.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					Calendar cal1 = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					cal1.setTime(format.parse(cursor.getString(0)));
					cal1.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), planEditedMaxDay, 0, 0, 0);

					Bpower2Logs.Companion.i("maxDate", format.format(cal1.getTime()));
					Bpower2Logs.Companion.i("today", format.format(cal0.getTime()));

					long dateDiff = cal0.getTimeInMillis() - cal1.getTimeInMillis();
					// The long division truncates before rounding, so only whole days count: 20
					// hours past the deadline gives 0, 36 hours gives 1. Any positive count locks
					// the plan, so the deadline day itself is still editable.
					int dayCount = Math.round(dateDiff / 86400000L);
					Bpower2Logs.Companion.i("dateDiffInDays", "" + dayCount);
					Bpower2Logs.Companion.i("MaxDay", "" + planEditedMaxDay);
					if(dayCount > 0)
					{
						isPlanEditable = false;
					}
				}
				catch(Exception e)
				{
					// A missing or unparsable PLD_DATA_OD is only logged and leaves the plan
					// editable.
					Bpower2Logs.Companion.i(TAG, "Unable to printPdf date from database");
				}
			}
			cursor.close();
		}

		// Client ids in the order the first query returned them, handed to the client list tab.
		ArrayList<String> dpcfPlans = new ArrayList<String>();
		for(String[] row1 : relatedClients)
		{
			dpcfPlans.add(row1[0]);
		}
		
		dialog.dismiss();
		return dpcfPlans;
	}

	public void deletedCustomersIds(List<String> ids)
	{

		// All selected clients are deleted by one task, so one result is awaited;
		// customerProcessing keeps the screen open on success.
		mProgressDialog = ProgressDialog.show(ctx, "", getString(R.string.message_saving), true);

		Vector<Vector<SimpleFormItem>> vec = new Vector<Vector<SimpleFormItem>>( );
		elementsToHandle = 1;

		for(int j = 0; j < ids.size(); j++)
		{
			Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
			// Each row is matched by plan id plus client id.
			addItem(subVec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_PLAN_DEF", DPCFPlanId);
			addItem(subVec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_KLIENT", ids.get(j));
			vec.add(subVec);
		}
		customerProcessing = true;
		new MultiFormSaveTask(instance, MultiFormSaveTask.MAKE_DELETE, "PLAN_DEF_KLIENT").execute(vec);
	}

	public void addedCustomersIds(List<String> ids)
	{
		// One insert task for all clients; each new row starts with PLKL_ENUM_WARTOSC 1 and zero
		// value and numbers, created by the current user.
		mProgressDialog = ProgressDialog.show(ctx, "", getString(R.string.message_saving), true);
		Vector<Vector<SimpleFormItem>> vecs = new Vector<Vector<SimpleFormItem>>( );
		Vector<Vector<String[]>> vecsWhere = new Vector<Vector<String[]>>( );
		elementsToHandle = 1;
		Bpower2Logs.Companion.i("ids size", "" + ids.size( ));
		for(int j = 0; j < ids.size( ); j++)
		{
			Vector<SimpleFormItem> vec = new Vector<SimpleFormItem>( );
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_PLAN_DEF", DPCFPlanId);
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_KLIENT", ids.get(j));
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_TWORCA", userId);
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ENUM_WARTOSC", "1");
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_WARTOSC", "0");
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_NUM1", "0");
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_NUM2", "0");
			// The where vectors pair with the row vectors by index, since both are appended in the
			// same iteration.
			Vector<String[]> where = new Vector<String[ ]>( );
			where.add(new String[ ]{"PLKL_ID_PLAN_DEF", DPCFPlanId});
			where.add(new String[ ]{"PLKL_ID_KLIENT", ids.get(j)});
			vecsWhere.add(where);
			vecs.add(vec);
		}
		customerProcessing = true;
		new MultiFormSaveTask(this, MultiFormSaveTask.MAKE_INSERT, TABLE_PLAN_DEF_KLIENT, vecsWhere).execute(vecs);
	}

	public String getCustomerValue(String id)
	{
		// Linear search; returns the PLKL_WARTOSC of the first matching client as of the last
		// load, or null when the id is not in the plan.
		for(int j = 0; j < relatedClients.size( ); j++)
		{
			if(relatedClients.get(j)[0].equals(id))
			{
				return relatedClients.get(j)[1];
			}
		}
		return null;
	}

	public void setCustomersValue(List<String> ids, String newValue)
	{
		// Updates PLKL_WARTOSC for each client matched by plan and client id; the reload flag
		// makes relatedClients reflect the new value after the result arrives.
		mProgressDialog = ProgressDialog.show(ctx, "", getString(R.string.message_saving), true);
		Vector<Vector<SimpleFormItem>> vecs = new Vector<Vector<SimpleFormItem>>( );
		Vector<Vector<String[]>> vecsWhere = new Vector<Vector<String[]>>( );
		Bpower2Logs.Companion.i("ids size", "" + ids.size( ));
		for(int j = 0; j < ids.size( ); j++)
		{
			Vector<SimpleFormItem> vec = new Vector<SimpleFormItem>( );
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_PLAN_DEF", DPCFPlanId);
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_ID_KLIENT", ids.get(j));
			addItem(vec, TABLE_PLAN_DEF_KLIENT, "PLKL_WARTOSC", newValue);
			Vector<String[]> where = new Vector<String[ ]>( );
			where.add(new String[ ]{"PLKL_ID_PLAN_DEF", DPCFPlanId});
			where.add(new String[ ]{"PLKL_ID_KLIENT", ids.get(j)});
			vecs.add(vec);
			vecsWhere.add(where);
		}
		/*
		 * set reload on MultiSaveTaskCallback
		 */
		reloadClientsList = true;
		customerProcessing = true;
		new MultiFormSaveTask(instance, MultiFormSaveTask.MAKE_UPDATE, TABLE_PLAN_DEF_KLIENT, vecsWhere).execute(vecs);
	}

	/**
	 * Wraps one column/value pair, tagged with its table, as one field of a row vector.
	 */
	private void addItem(Vector<SimpleFormItem> vec, String tableName, String fieldName, String value)
	{
		SimpleFormItem item;
		item = new SimpleFormItem();
		item.setTableName(tableName);
		item.setValue(value);
		item.setFieldName(fieldName);
		vec.add(item);
	}
	
	/**
	 * Diffs the start filters against the exit filters into delete, update and insert batches,
	 * then either finishes (nothing to save) or asks whether to save. Any exit filter without a
	 * value form item shows an error and returns before anything is saved, leaving the screen
	 * open.
	 */
	@SuppressWarnings("unchecked")
	private void saveProfileData( )
	{
		filtersOnExit = CustomersList.getInstance().getActiveListFilter();
		Bpower2Logs.Companion.i("DPCFDetailsScreen", "saveProfileData started");
		if(filtersOnExit == null)
		{
			filtersOnExit = new Hashtable<String, CustomerFilterItem>();
			Bpower2Logs.Companion.i("DPCFDetailsScreen", "Filters on exit = null");
		}
		if(filtersOnStart == null) {
			filtersOnStart = new Hashtable<String, CustomerFilterItem>();
		}

		Vector<Vector<SimpleFormItem>> vecUpdate = new Vector<Vector<SimpleFormItem>>( );
		Vector<Vector<SimpleFormItem>> vecInsert = new Vector<Vector<SimpleFormItem>>( );
		Vector<Vector<SimpleFormItem>> vecDelete = new Vector<Vector<SimpleFormItem>>( );
		
		// Nothing was stored at start: every exit filter becomes an insert.
		if(filtersOnStart.size() == 0 && filtersOnExit.size() > 0) {
			Bpower2Logs.Companion.i("Filter on start = 0", "Filter on exit > 0 - save exit");
			Enumeration<String> keys = filtersOnExit.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().trim();
				CustomerFilterItem item = filtersOnExit.get(key);
				Bpower2Logs.Companion.i("---FILTER ON EXIT----", "----Processing filter " + key + "----");

				if(item.getValueFormItem() == null) {
					DialogFactory.getAlertDialog(this, getString(R.string.dpcf_filters_empty_row_error)).show();
					return;
				}
				Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
				
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_PLAN_DEF", DPCFPlanId);
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_TWORCA", userId);
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_NR", item.getCcId());
				// Stores the operator text picked from filterDPCFOperators by the item's position,
				// and PLPR_NUM1 from decodePLPRNUM1 of the value type.
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_OPERATOR", CustomerFilterItem.filterDPCFOperators[item.getOperatorIdPosition()]);
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_WARTOSC", item.getValueFormItem().getValue());
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ENUM_WARTOSC", "0");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_WARTOSC", "0");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_SORT", "1");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_AKTYW", "1");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM1", "" + decodePLPRNUM1(item.getValueFormItem().getType()));
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM2", "0");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM4", "0");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM3", "0");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST1", "I");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST2", item.getValueFormItem().getName());
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST3", "");
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST4", "");
				vecInsert.add(subVec);
			}
		} else if (filtersOnStart.size() > 0 && filtersOnExit.size() == 0) {
			Bpower2Logs.Companion.i("Filter on start > 0", "Filter on exit = 0 - delete start");
			Enumeration<String> keys = filtersOnStart.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().trim();
				CustomerFilterItem item = filtersOnStart.get(key);
				Bpower2Logs.Companion.i("---FILTER ON START----", "----Processing filter " + key + "----");
				
				Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
				addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID", key);					
				vecDelete.add(subVec);				
			}			
		} else {
			Enumeration<String> keys = filtersOnExit.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().trim();
				CustomerFilterItem item = filtersOnExit.get(key);
				// The item's own key is used as its profile id, so an exit filter counts as stored
				// when the same key exists among the start keys.
				item.setProfileId(key);
				Bpower2Logs.Companion.i("---FILTER ON EXIT----", "----Processing filter " + key + "----");

				if(item.getValueFormItem() == null) {
					DialogFactory.getAlertDialog(this, getString(R.string.dpcf_filters_empty_row_error)).show();
					return;
				}
				String keyOnExit = filterContainsItem(filtersOnStart, item);
				if(keyOnExit != null) {
					Bpower2Logs.Companion.i("Filter on start", "Contains value " + key);
					//filter contains in given filters
					if(filterChanged(item)) {
						Bpower2Logs.Companion.i("Filter " + keyOnExit, "Changed its value");
						//filter is changed, updating
						Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID", keyOnExit);					
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_PLAN_DEF", DPCFPlanId);
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_TWORCA", userId);
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_NR", item.getCcId());
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_OPERATOR", CustomerFilterItem.filterDPCFOperators[item.getOperatorIdPosition()]);
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_WARTOSC", item.getValueFormItem().getValue());
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ENUM_WARTOSC", "0");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_WARTOSC", "0");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_SORT", "1");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_AKTYW", "1");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM1", "" + decodePLPRNUM1(item.getValueFormItem().getType()));
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM2", "0");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM4", "0");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM3", "0");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST1", "I");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST2", item.getValueFormItem().getName());
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST3", "");
						addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST4", "");
						vecUpdate.add(subVec);
					}								
				} else {
					Bpower2Logs.Companion.i("Filter on start", "Does not contain value , insert");
					//filter does not contains value on list given, insert it
					Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_PLAN_DEF", DPCFPlanId);
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID_TWORCA", userId);
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_NR", item.getCcId());
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_OPERATOR", CustomerFilterItem.filterDPCFOperators[item.getOperatorIdPosition()]);
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_POLE_WARTOSC", item.getValueFormItem().getValue());
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ENUM_WARTOSC", "0");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_WARTOSC", "0");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_SORT", "1");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_AKTYW", "1");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM1", "" + decodePLPRNUM1(item.getValueFormItem().getType()));
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM2", "0");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM4", "0");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_NUM3", "0");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST1", "I");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST2", item.getValueFormItem().getName());
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST3", "");
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_TEKST4", "");
					vecInsert.add(subVec);
				}				
			}
			
			// Second pass: start filters whose key is no longer among the exit keys are deleted.
			keys = filtersOnStart.keys();
			while(keys.hasMoreElements()) {
				String key = keys.nextElement().trim();
				CustomerFilterItem item = filtersOnStart.get(key);
				item.setProfileId(key);
				Bpower2Logs.Companion.i("---FILTER ON START----", "----Processing filter " + key + "----");
				if(filterContainsItem(filtersOnExit, item) == null) {
					//filter from start filters are not added anymore
					Bpower2Logs.Companion.i("Filter " + key, "Not in filtersOnExit, delete");
					Vector<SimpleFormItem> subVec = new Vector<SimpleFormItem>( );
					addItem(subVec, TABLE_PLAN_DEF_PROFIL, "PLPR_ID", key);					
					vecDelete.add(subVec);
				}
			}
		}
		
		updateVec = vecUpdate;
		insertVec = vecInsert;
		delVec = vecDelete;
		
		// count the non-empty vectors that have to be saved
		elementsToHandle = 0;
		if(delVec.size() > 0) {
			elementsToHandle++;
		}
		if(updateVec.size() > 0) {
			elementsToHandle++;
		}
		if(insertVec.size() > 0) {
			elementsToHandle++;
		}
		
		
		if(elementsToHandle == 0) {
			finish();
		} else {	
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Yes cancels the dialog, which calls onCancel and saves; No dismisses without
					// the cancel callback and finishes, discarding the changes. Closing the dialog
					// with back also cancels it and so saves.
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						dialog.cancel();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						finish();
						break;
					}
				}
			};
			new AlertDialog.Builder(ctx).setOnCancelListener(this).setPositiveButton(getString(R.string.button_yes_label), listener).
			setNegativeButton(getString(R.string.button_no_label), listener).setMessage(getString(R.string.message_data_changed)).show();


		}
	}

	/**
	 * Runs as the dialog's cancel listener. It starts only the tasks whose batches are non-empty,
	 * deletes first, then updates, then inserts. customerProcessing stays false, so a successful
	 * last result finishes the screen.
	 */
	public void onCancel(DialogInterface dialog) {
		MultiFormSaveTask taskUpdate = new MultiFormSaveTask(this, MultiFormSaveTask.MAKE_UPDATE, 0,TABLE_PLAN_DEF_PROFIL, "PLPR_ID");
		MultiFormSaveTask taskInsert = new MultiFormSaveTask(this, MultiFormSaveTask.MAKE_INSERT, 137, TABLE_PLAN_DEF_PROFIL, "PLPR_ID");
		MultiFormSaveTask taskDelete = new MultiFormSaveTask(this, MultiFormSaveTask.MAKE_DELETE, TABLE_PLAN_DEF_PROFIL);
		if(delVec.size() > 0) {
			taskDelete.execute(delVec);
		}
		if(updateVec.size() > 0) {
			taskUpdate.execute(updateVec);
		}
		if(insertVec.size() > 0) {
			taskInsert.execute(insertVec);
		}
	}
	
	/**
	 * Returns the trimmed key that equals the item's profile id ignoring case, or null when none
	 * matches.
	 */
	private String filterContainsItem(Hashtable<String, CustomerFilterItem> filtersList, CustomerFilterItem item) {
		Enumeration<String> keys = filtersList.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().trim();
			if(key.equalsIgnoreCase(item.getProfileId())) {
				return key;
			}					
		}
		return null;
	}
	
	/**
	 * True when the field id differs from its start value ignoring case, the operator id differs,
	 * or the start value differs from the value form item's current value.
	 */
	private boolean filterChanged(CustomerFilterItem item) {
		if(!item.getStartCcId().equalsIgnoreCase(item.getCcId()) || item.getStartOperatorId() != item.getOperatorId() ||
				!item.getValue().equalsIgnoreCase(item.getValueFormItem().getValue())) {
			return true;
		}
		return false;
	}

	/**
	 * Result path for single-form saves: it counts down like multiSaveResult, and the last result
	 * closes the screen on success or reports an id-range or general failure.
	 */
	public void savingResult(int resultCode)
	{
		Bpower2Logs.Companion.i("savingResult", "" + resultCode);
		--elementsToHandle;
		if(elementsToHandle < 1)
		{
			mProgressDialog.dismiss( );
			if(resultCode == FormSaveTask.RESULT_OK)
			{
				Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show( );
				finish( );
			}
			else if(resultCode == FormSaveTask.RESULT_LIMIT_ERROR)
			{
				DialogFactory.getAlertDialog(this, getString(R.string.message_id_range_max)).show( );
				Bpower2Logs.Companion.i("savingResult", "error");
			}
			else
			{
				Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show( );
			}
		}
	}

	/**
	 * Non-cancelable dialog with the id-range message and an OK button that only closes it.
	 */
	private void showInfoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.message_id_range_max).setCancelable(false).setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel( );
			}
		});
		AlertDialog alert = builder.create( );
		alert.show( );
	}
	
	/**
	 * Per-row save notifications need no action here.
	 */
	public void newRowSaved(int position) {	
	}

	public void multiSaveResult(int resultCode)
	{
		Bpower2Logs.Companion.i("multiSaveResult", "" + resultCode);
		// An id-range result counts elementsToHandle down, dismisses the progress dialog
		// when nothing is left pending, shows its dialog and returns.
		if(resultCode == MultiFormSaveTask.RESULT_LIMIT_ERROR)
		{
			--elementsToHandle;
			if(elementsToHandle < 1 && mProgressDialog != null)
			{
				mProgressDialog.dismiss( );
			}
			DialogFactory.getAlertDialog(this, getString(R.string.message_id_range_max)).show( );

			if(customerProcessing)
			{
				customerProcessing = false;
			}
			Bpower2Logs.Companion.i("multiSaveResult", "error");
			return;
		}
		// Earlier results only count down; the code of the result that reaches zero alone decides
		// the toast and whether the screen finishes.
		--elementsToHandle;
		if(elementsToHandle < 1)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss( );
			}
			// The reload runs on any final result, before the success check; getDPCFPlans shows
			// and dismisses its own progress dialog.
			if(reloadClientsList)
			{
				reloadClientsList = false;
				getDPCFPlans( );
			}
			if(resultCode == MultiFormSaveTask.RESULT_OK)
			{
				if(customerProcessing)
				{
					customerProcessing = false;
				}
				else
				{
					finish( );
				}
				Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show( );
			}
			else
			{
				if(customerProcessing)
				{
					customerProcessing = false;
				}
				Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show( );
			}
		}
	}
	
	/**
	 * Stores the filter tab so onBackPressed can flush its state before the profile diff.
	 */
	public void setFiltersFragment(CustomerFilterFragment fragment) {
		filtersFragment = fragment;
	}
	
	/**
	 * Maps a form item value type to the category saved in PLPR_NUM1 (text 0, integer 1, real 2,
	 * date 3, label 4); e.g. type 3 gives 2, and any unlisted type falls back to 0 like text.
	 */
	private int decodePLPRNUM1(int valueType) {
		if (valueType == 4 || valueType == 15 || valueType == 99) {
			return 0; // tekst
		} else if (valueType == 18 || valueType == 1 || valueType == 6 || valueType == 19) {
			return 1; // liczba całkowita
		} else if(valueType == 3) {
			return 2; // liczba rzeczywista
		} else if(valueType == 5 || valueType == 7 || valueType == 8) {
			return 3; //data
		} else if(valueType == 9 || valueType == 2) {
			return 4; //label
		} else {
			return 0;
		}			
	}

} // End of class
