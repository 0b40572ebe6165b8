/*
 * Shows the sales plans for one month, either the signed-in representative's plans or one client's
 * plans, depending on the integer in the "sales_plan_form_mode" extra. onCreate reads the mode,
 * the date and, in client mode, the client id from the intent, then shows a progress dialog.
 * onStart and onNewIntent run GetSalesPlanList. It queries the database off the UI thread, looks
 * up each plan's item description, builds a month label, and hands the rows to SalesPlanAdapter on
 * the UI thread. Tapping a row opens SalesPlanFormScreen with the plan id kept in the row's tag.
 * The menu can open a new-plan form or SalesPlanStartDialog; that dialog restarts this screen with
 * FLAG_ACTIVITY_SINGLE_TOP, so a new month arrives through onNewIntent.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class SalesPlanListScreen extends BaseActivity implements
		AdapterView.OnItemClickListener{

	//// INTENT EXTRA KEYS ////////
	public static final String SALES_PLAN_DATE = "sales_plan_date";
	/**
	 * Read from the extras only in client mode; in other modes clientId stays null.
	 */
	public static final String SALES_PLAN_CLIENT_ID = "sales_plan_client_id";

	private ListView salesPlanListView;
	private String[] monthsNames;


	/**
	 * Application context kept statically so onPostExecute can show its toast without holding the
	 * activity.
	 */
	private static Context ctx;

	private ProgressDialog progressDialog;

	// ADAPTER FOR THE LIST IN THIS SCREEN
	private SalesPlanAdapter salesPlanAdapter;

	// USER ID (got from SFA persistence)
	private final String userId = SFARuntime.getInstance().getSfaPersistence()
			.getRepId(true);

	// 0 - representative sales plans, 1 - client sales plans
	private int operationalMode;

	/**
	 * Year-month-day string split on '-', with the month as the middle part (as
	 * SalesPlanStartDialog builds it); the middle part, minus one, indexes monthsNames.
	 */
	private String salesPlanDate;

	private String clientId;

	/**
	 * Blocks a second tap from opening another form before this screen stops; cleared in onStop.
	 */
	private boolean isSalesScreenStarting = false;

	private ImageView subRepBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the messages list layout, so the list view is looked up by the messagesListView
		// id.
		setContentView(R.layout.messages_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - "
				+ getString(R.string.sales_plan_list_screen_title));

		ctx = getApplicationContext();
		salesPlanDate = "";
		// -1 matches neither query branch, so without extras the task loads nothing and the
		// empty-list toast is shown.
		operationalMode = -1;

		// INITIATION OF VIEWS FROM LAYOUT
		salesPlanListView = (ListView) findViewById(R.id.messagesListView);

		// SETTING UP LIST POPULATION
		salesPlanAdapter = new SalesPlanAdapter(this);
		salesPlanListView.setAdapter(salesPlanAdapter);
		salesPlanListView.setOnItemClickListener(this);

		// SETTING OPERATIONAL MODE
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt yields 0 when the key is missing.
			operationalMode = extras.getInt("sales_plan_form_mode");
			salesPlanDate = extras.getString(SALES_PLAN_DATE);

			if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI) {
				clientId = extras.getString(SALES_PLAN_CLIENT_ID);
			}
		}

		// Indexed 0 to 11; GetSalesPlanList uses it to turn the month part of a date into a label.
		monthsNames = new String[] {
				getString(R.string.month_name_january),
				getString(R.string.month_name_february),
				getString(R.string.month_name_march),
				getString(R.string.month_name_april),
				getString(R.string.month_name_may),
				getString(R.string.month_name_june),
				getString(R.string.month_name_july),
				getString(R.string.month_name_august),
				getString(R.string.month_name_september),
				getString(R.string.month_name_october),
				getString(R.string.month_name_november),
				getString(R.string.month_name_december) 
				};
		
		subRepBar = (ImageView)findViewById(R.id.sub_rep_bar);
		
		// Shown at once so the screen is covered until the first load ends; onPreExecute shows it
		// again for later reloads.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		drawSubtitleBar();
		// Runs on every start, so returning from a plan form reloads the list.
		new GetSalesPlanList().execute();
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(intent!=null){
			Bundle extras = intent.getExtras();
			// Only the date is taken from the new intent; the mode and client id read in onCreate
			// are kept.
			salesPlanDate = extras.getString(SALES_PLAN_DATE);
			new GetSalesPlanList().execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Re-enables row taps once the form screen has covered this one and the user comes back.
		isSalesScreenStarting = false;
	}

	@Override
	public void onDestroy() {
		// Dismisses a dialog still showing, for example when the screen is destroyed while a load
		// is running, before the window goes away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void drawSubtitleBar(){
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sales_plan_list_menu, menu);

        // Only in client mode is the new-plan item made visible, since creating a plan needs
        // clientId.
        switch (operationalMode) {
		case SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI:
			MenuItem salePlanMenuItem = menu.findItem(R.id.new_sales_plan);
			salePlanMenuItem.setVisible(true);
			break;

		default:
			break;
		}

		return true;
	} 

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent targetIntent = null;
		int targetId;

		int itemId = item.getItemId();
		if (itemId == R.id.new_sales_plan) {
			targetIntent = new Intent(this, SalesPlanFormScreen.class);

			// SALES_PLAN_FORM_MODE_NEW receives the client id as its form id.
			targetId = SalesPlanFormScreen.SALES_PLAN_FORM_MODE_NEW;
			targetIntent.putExtra("sales_plan_form_mode", targetId);
			targetIntent.putExtra("sales_plan_form_id", clientId);
			startActivity(targetIntent);
			return true;
		} else if (itemId == R.id.change_sales_plan_month) {
			// The dialog mode follows this screen's mode, so submitting reopens the list in the
			// same mode; client mode also passes the client id.
			targetId = SalesPlanStartDialog.SALES_PLAN_START_DIALOG_MODE_INIT;
			if(operationalMode==SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI)
				targetId = SalesPlanStartDialog.SALES_PLAN_START_DIALOG_MODE_INIT_KLI;
			
			// The start date argument is stored only in the dialog's form mode, so null is passed
			// here.
			SalesPlanStartDialog dialog = new SalesPlanStartDialog(this,targetId,null);
			
			if(operationalMode==SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI)
				dialog.setCustomerId(clientId);
			
			dialog.show();
		}
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		if (isSalesScreenStarting == true)
			return;

		isSalesScreenStarting = true;

		Intent targetIntent = null;
		// The id comes from the tag set in getView, because getItem and getItemId carry no data; a
		// missing tag becomes the text "null".
		String salesPlanId = String.valueOf(v.getTag(R.string.tag_sales_plan_id));

		targetIntent = new Intent(this, SalesPlanFormScreen.class);

		// The form is opened in the same mode as the list.
		targetIntent.putExtra("sales_plan_form_mode", operationalMode);
		targetIntent.putExtra("sales_plan_form_id", salesPlanId);

		if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI) {
			targetIntent.putExtra(SalesPlanListScreen.SALES_PLAN_CLIENT_ID, clientId);
		}

		startActivity(targetIntent);
	}


	/**
	 * Backs the list with rows of three strings, {plan id, month label, item name}, replaced whole
	 * by setData after each load.
	 */
	private class SalesPlanAdapter extends BaseAdapter {
		private SalesPlanListScreen screen;
		private Vector<String[]> salesPlanVector;

		public SalesPlanAdapter(SalesPlanListScreen screen) {
			super();
			this.salesPlanVector = new Vector<String[]>();
			this.screen = screen;
		}

		@Override
		public int getCount() {
			return salesPlanVector.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; clicks read the plan id from the row view's tag.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setData(Vector<String[]> v) {
			// Only swaps the reference; the caller must call notifyDataSetChanged to redraw.
			this.salesPlanVector = v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Inflates a row only when there is no recycled view to reuse.
			if (v == null) {
				v = this.screen.getLayoutInflater()
						.inflate(R.layout.sales_plan_row, null);
			}

			if (salesPlanVector.size() > 0) {
				// SETTING UP ROW ELEMENTS
				TextView title = (TextView) v
						.findViewById(R.id.salesPlanRowTitleTextView);
				TextView date = (TextView) v
						.findViewById(R.id.salesPlanRowDateTextView);
				
				// Element 1 of the row goes to the title view and element 2 to the date view.
				title.setText(salesPlanVector.get(position)[1]);
				date.setText(salesPlanVector.get(position)[2]);

				// A string resource id serves as a unique tag key.
				v.setTag(R.string.tag_sales_plan_id, salesPlanVector.get(position)[0]);

			}
			return v;
		}
	}


	/**
	 * Reloads the list: the query runs in doInBackground, and the adapter and dialogs are updated
	 * in onPostExecute on the UI thread.
	 */
	public class GetSalesPlanList extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		/**
		 * tempSalesPlans holds raw cursor rows; salesPlans holds the display rows given to the
		 * adapter.
		 */
		private Vector<String[]> tempSalesPlans, salesPlans;

		@Override
		protected Void doInBackground(Void... arg0) {
			tempSalesPlans = new Vector<String[]>();
			salesPlans = new Vector<String[]>();

			String query = "";
			String[] queryArgs = null;
			// When the needed id is null or empty, query stays empty, the database is not touched
			// and the list ends up empty.
			if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) {
				if (userId != null && !userId.isEmpty()) {
					query = "select PSR_ID, PSR_ENUM_PRZEDMIOT, PSR_ID_PRZEDMIOT from PLAN_SPRZEDAZY_REP"
							+ " where PSR_OD_DNIA = ?" + " and PSR_ID_WYKONAWCA = ?";
					queryArgs = new String[]{String.valueOf(salesPlanDate), userId};
				}
			} else if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI) {
				if (clientId != null && !clientId.isEmpty()) {
					// The client query also returns the plan's own start date, so its rows have
					// four columns against three for the representative query; the date step below
					// relies on this.
					query = "select PSK_ID, PSK_ENUM_PRZEDMIOT, PSK_ID_PRZEDMIOT, PSK_OD_DNIA from PLAN_SPRZEDAZY_KLI"
							+ " where PSK_OD_DNIA = ? and PSK_ID_KLIENT = ?";
					queryArgs = new String[]{String.valueOf(salesPlanDate), clientId};
				}
			}

			if (!query.isEmpty()) {
				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery(query, queryArgs);

				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Every column is copied as text, whatever its database type.
						String[] temp = new String[cursor.getColumnCount()];
						for (int x = 0; x < temp.length; x++) {
							temp[x] = cursor.getString(x);
						}
						tempSalesPlans.add(temp);
					}
				}
				cursor.close();
			}

			for(String[] temp:tempSalesPlans){
				// The subject type must be numeric (parseInt throws otherwise); only types below 4
				// are shown. For type "2" the lookup becomes "select TO2_OPIS from TOWAR2 where
				// TO2_ID = " plus the item id.
				int type = Integer.parseInt(temp[1].trim());
				if(type<4){
					String itemQuery = "select TO"+temp[1].trim()+"_OPIS from TOWAR"+temp[1].trim()+" where TO"+temp[1].trim()+"_ID = "+temp[2].trim();
					
					Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
							.rawQuery(itemQuery, null);
					// Stays empty when no item row matches, so the row still appears, without a
					// name.
					String itemName = "";
					if(cur.getCount()>0){
						cur.moveToFirst();
						itemName = cur.getString(0);
					}
					cur.close();
	
					String dateStr = "";
					// A three-column row came from the representative query and uses the screen's
					// date; a four-column row uses its own date. For a month part "03", parseInt
					// gives 3, index 2, and the label is the third month name, a space and the
					// year part.
					if(temp.length==3){
						String[] dateBuffer = salesPlanDate.split("\\-");
						dateStr = monthsNames[Integer.parseInt(dateBuffer[1])-1] + " " + dateBuffer[0];
					}
					else if(temp.length==4){
						String[] dateBuffer = temp[3].split("\\-");
						dateStr = monthsNames[Integer.parseInt(dateBuffer[1])-1] + " " + dateBuffer[0];
					}
					salesPlans.add(new String[]{""+temp[0],dateStr,itemName});
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// Runs on the UI thread, so replacing the adapter data here does not race the list
			// drawing.
			salesPlanAdapter.setData(salesPlans);
			salesPlanAdapter.notifyDataSetChanged();

			progressDialog.dismiss();

			// An empty result, including the no-query case, is reported with a long toast.
			if (salesPlanAdapter.getCount() == 0) {
				Toast.makeText(ctx, R.string.no_sales_plans_text, Toast.LENGTH_LONG).show();
			}
		}
	}
}
