/*
 * Lists the current representative's vacation requests, newest first, and opens the preview screen
 * for a tapped row. Each time the screen starts, GetVacationListAdapter queries the request table
 * in the background and builds rows of four strings. It hands those rows to
 * VacationRequestAdapter, which stores the request id as each row view's tag. onItemClick reads
 * that tag back and sends it as form_id. The options menu either adds a request, once the
 * representative has a numeric X_REP value, or opens the balance report; the add item is hidden in
 * KOS mode.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Screen listing the vacation requests of the current representative.
 * 
 */
public class VacationRequestScreen extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Logs tag name.
	 */
	private static final String TAG = "VacationRequestScreen";

	/**
	 * Stores the context.
	 */
	private static Context ctx;

	private ListView vacationRequestListView;
	private VacationRequestAdapter vacationRequestAdapter;
	/**
	 * Prevents opening a second preview screen at the same time.
	 */
	private boolean isRequestScreenStarting = false;
	/**
	 * Progress dialog, displayed when event is processed.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Activity reference handed to the sync check from inside the background task.
	 */
	private Activity screen = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_list);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name)
				+ " - "
				+ getString(R.string.main_menu_holiday_label));

		// The application context is kept for the toast shown after loading.
		ctx = this.getApplicationContext();

		vacationRequestListView = (ListView) findViewById(R.id.messagesListView);
		vacationRequestAdapter = new VacationRequestAdapter(this);
		vacationRequestListView.setAdapter(vacationRequestAdapter);
		vacationRequestListView.setOnItemClickListener(this);

		// The wait dialog is created and shown here. Each load then shows it again in onPreExecute
		// and dismisses it in onPostExecute.
		progressDialog = ProgressDialog
				.show(this, "", getString(R.string.message_please_wait), true);
	}

	@Override
	public void onStop() {
		super.onStop();
		// allow to start the preview screen again
		isRequestScreenStarting = false;
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing is dismissed before destruction so it does not outlive its
		// activity window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vacation_options, menu);

		// kosmode
		if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
			// In KOS mode the add item is hidden.
			menu.findItem(R.id.vacationRequestAdd).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case R.id.vacationRequestAdd:
			String repSapId = null;
			String repId = SFARuntime.getInstance().getSfaPersistence()
					.getString("rep_id", "");
			// Only the first matching X_REP row is read. The substr, quote and zeroblob expression
			// builds a string of '0' characters as long as XR_TXT, so values made only of zeros
			// are excluded.
			Cursor c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select XR_TXT from X_REP where XR_ID_REP = ? and XR_NR_UIO = 209 and substr(quote(zeroblob(length(XR_TXT))), 3, length(XR_TXT))<> XR_TXT",
							new String[] { repId });
			if (c.moveToFirst()) {
				String temp = c.getString(0);
				// The value must also parse as an int. Text that fails is treated like a missing
				// row and leads to the no-id dialog.
				try {
					Integer.parseInt(temp);
					repSapId = temp;
				} catch (NumberFormatException e) {
				}
			}
			c.close();
			if (repSapId == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.button_ok_label,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				builder.setMessage(R.string.message_no_rep_sap_id);
				AlertDialog infoDialog = builder.create();
				infoDialog.show();
			} else {
				intent = new Intent(this, VacationRequestAddScreen.class);
				startActivity(intent);
			}
			return true;
		case R.id.vacationRequestBalance:
			intent = new Intent(this, VacationBalanceReportScreen.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is reloaded on every start, so changes made on other screens appear when the
		// user returns here.
		new GetVacationListAdapter().execute();
	}

	/**
	 * Calls vacation list adapter from background thread.
	 * 
	 */
	public class GetVacationListAdapter extends AsyncTask<Void, Void, Void> {
		/**
		 * List of vacation requests to display.
		 */
		private Vector<String[]> vacationRequestList;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			vacationRequestList = new Vector<String[]>();

			// Status names come from the join with SLOWNIK, and rows are sorted by creation time,
			// newest first.
			String queryStr = "select URW_DATA_UTW, SLO_NAZWA, URW_DATA_OD, URW_DATA_DO, URW_ID, URW_SLO_TYP"
					+ " from URLOP_WNIOSEK join SLOWNIK on URLOP_WNIOSEK.URW_SLO_STATUS = SLOWNIK.SLO_ID"
					+ " where URLOP_WNIOSEK.URW_ID_AUTOR = "
					+ SFARuntime.getInstance().getSfaPersistence()
							.getRepId(true) + " order by URW_DATA_UTW desc";
			Cursor cursor = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase().rawQuery(queryStr, null);
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					// A second lookup per row fetches the type name. A request whose type has no
					// SLOWNIK entry is left out of the list.
					String queryTypStr = "select SLO_NAZWA from SLOWNIK where SLO_ID = "
							+ cursor.getString(5);
					Cursor cursorTyp = SFARuntime.getInstance().getSfaDb()
							.getReadableDatabase().rawQuery(queryTypStr, null);

					if (cursorTyp.getCount() > 0) {
						cursorTyp.moveToFirst();
						// Row strings are: the creation timestamp cut to 19 characters, "status
						// (type)", the from and to dates cut to 10 characters each, and the
						// request id, which becomes the row tag.
						String[] values = new String[] {
								cursor.getString(0).substring(0, 19),
								cursor.getString(1) + " ("
										+ cursorTyp.getString(0) + ")",
								cursor.getString(2).substring(0, 10) + " - "
										+ cursor.getString(3).substring(0, 10),
								cursor.getString(4) };
						vacationRequestList.add(values);
					}
					cursorTyp.close();
				}
			}
			cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The adapter's vector is replaced, not merged, before the views are refreshed.
			vacationRequestAdapter.setData(vacationRequestList);
			vacationRequestAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
			if (vacationRequestAdapter.getCount() == 0) {
				Toast toast = Toast.makeText(ctx,
						R.string.vacation_no_vacation_requests_text,
						Toast.LENGTH_SHORT);
				toast.show();
			}
			// The scheduled sync check runs after every load, with this activity passed as the
			// screen.
			SynchronizationSchedule.checkScheduledSync(screen);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The flag blocks further taps from starting another preview until onStop clears it.
		if (isRequestScreenStarting == false) {
			isRequestScreenStarting = true;
			// The id comes from the tag that getView stored, and parseInt turns it into the
			// form_id extra.
			String vacationRequestId = String.valueOf(view
					.getTag(R.string.tag_vacation_request_id));
			Bpower2Logs.Companion
					.i(TAG, "vacationRequestId: " + vacationRequestId);
			Intent intent = new Intent(this, VacationRequestPreviewScreen.class);
			intent.putExtra("form_id",
					Integer.parseInt(vacationRequestId));
			startActivity(intent);
		}

	}

	/**
	 * Adapter to manipulate xml of row vacation request.
	 * 
	 */
	private class VacationRequestAdapter extends BaseAdapter {

		/**
		 * Vector data for list adapter.
		 */
		private Vector<String[]> vacationRequestsVector = new Vector<String[]>();

		/**
		 * Screen which is used for layout inflater.
		 */
		private VacationRequestScreen screen;

		/**
		 * Constructor of display of dates and other info.
		 * 
		 * @param activity
		 *            the screen used for inflating rows.
		 */
		public VacationRequestAdapter(VacationRequestScreen activity) {
			screen = activity;
		}

		@Override
		public int getCount() {

			return vacationRequestsVector.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setData(Vector<String[]> messages) {
			vacationRequestsVector = messages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; only missing ones are inflated.
			if (convertView == null) {
				convertView = screen.getLayoutInflater().inflate(
						R.layout.vacation_row, null);
			}

			// All three texts and the tag are rewritten on each call, so a recycled view never
			// keeps an older row's id.
			if (vacationRequestsVector.size() > 0) {
				((TextView) convertView
						.findViewById(R.id.vacationCreateDateTextView))
						.setText(vacationRequestsVector.get(position)[0]);

				((TextView) convertView
						.findViewById(R.id.vacationStatusTextView))
						.setText(vacationRequestsVector.get(position)[1]);

				((TextView) convertView
						.findViewById(R.id.vacationFromToDatesTextView))
						.setText(vacationRequestsVector.get(position)[2]);

				convertView.setTag(R.string.tag_vacation_request_id,
						vacationRequestsVector.get(position)[3]);
			}

			return convertView;
		}

	}
}
