/*
 * Base activity for list screens: onCreate builds the list view, its adapter and a progress
 * dialog, and the first onStart asks the subclass for its empty-list message, runs its one-time
 * setup, takes the row layout id and, unless turned off, starts a background load. DateLoadTask
 * hands a fresh vector to the subclass's dataLoadingCode off the main thread, then gives it to the
 * adapter, hides the dialog, shows a toast when no rows came back and notifies an optional
 * listener. ListStructAdapter chooses how to fill a row by the row layout id, binding fixed column
 * positions of each String[] for known layouts and passing other layouts to setView.
 */
package pl.sellero.sfa.system;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.DataLoadingTaskListener;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Subclasses supply the four abstract hooks and onItemClick. To stop the automatic load,
 * setLoadDataOnStart(false) must be called after super.onCreate, which resets the flag to true,
 * and before the first onStart.
 */
abstract public class ListScreenStructure extends BaseActivity implements AdapterView.OnItemClickListener {

	private static String TAG = "ListScreenStructure";
	/**
	 * Makes the setup in onStart run once per activity instance; later onStart calls do nothing,
	 * so fresh data must be requested through reloadList.
	 */
	private boolean firstStart;
	private boolean loadDataOnStart;
	private String noRecordsMessage;

	/**
	 * Layout resource id for one row, from setupListRowInflater; the adapter both inflates it and
	 * switches on it to decide which columns to bind.
	 */
	protected int listRowInflater;
	/**
	 * Points at the vector of the most recently started load, which is the same object the adapter
	 * receives when that load ends.
	 */
	protected Vector<String[]> dataReadVector;
	protected ListView listView;
	protected ListStructAdapter listStructAdapter;

	protected Context ctx;
	protected ProgressDialog progressDialog;

	/**
	 * When set, called on the main thread after every finished load.
	 */
	protected DataLoadingTaskListener dataLoadingListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messages_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);

		ctx = this;

		firstStart=true;
		loadDataOnStart=true;

		listView = (ListView) findViewById(R.id.messagesListView);

		listStructAdapter = new ListStructAdapter(this);
		listView.setAdapter(listStructAdapter);
		listView.setOnItemClickListener(this);
		Bpower2Logs.Companion.i(TAG, "onCreate()");

		// Shown at once to cover the wait for the first load; each DateLoadTask shows it again and
		// dismisses it when done. With loading on start turned off, it stays up until a load runs
		// or the activity is destroyed.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bpower2Logs.Companion.i(TAG, "onStart()");
		if (firstStart) {
			firstStart = false;
			// The empty-list message and row layout are read before the task starts, so both are
			// ready when results arrive and rows are drawn.
			noRecordsMessage=setNoElementsMessage();
			firstStartActionCode();
			listRowInflater = setupListRowInflater();

			if (loadDataOnStart) {
				new DateLoadTask().execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bpower2Logs.Companion.i(TAG, "onDestroy()");
		// Dismissed only if still showing, so the dialog is not left attached to the finished
		// activity's window.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Each call creates its own task and vector; if two loads overlap, the adapter shows whichever
	 * finishes last.
	 */
	protected void reloadList() {
		new DateLoadTask().execute();
	}

	protected void setLoadDataOnStart(boolean ldos) {
		loadDataOnStart=ldos;
	}

	protected abstract void firstStartActionCode();
	protected abstract void dataLoadingCode(Vector<String[]> dataVector);
	protected abstract int setupListRowInflater();
	protected abstract String setNoElementsMessage();

	/**
	 * Adapter over a vector of String[] rows, one record per row, whose column meanings depend on
	 * the layout in listRowInflater.
	 */
	protected class ListStructAdapter extends BaseAdapter {

		private Vector<String[]> listDataVector;
		private ListScreenStructure screen;
		public ListStructAdapter(ListScreenStructure screen){
			listDataVector= new Vector<String[]>();
			this.screen=screen;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return listDataVector.size();
		}

		/**
		 * Replaces the reference without copying; callers must follow with notifyDataSetChanged,
		 * as onPostExecute does.
		 */
		public void setData(Vector<String[]> newData){
			listDataVector=newData;
		}

		@Override
		public String[] getItem(int position) {
			return listDataVector.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View elementView=null;

			if(convertView==null){
				elementView = screen.getLayoutInflater().inflate(listRowInflater, null);
			}else{
				elementView = convertView;
			}

			// With an empty vector getCount is 0, so the list normally never asks for a view here.
			if(listDataVector.size()>0){
				switch (listRowInflater) {
				// Columns 1 to 3 fill name, status and decision; column 4 equal to "1" turns the
				// name red, anything else black.
				case R.layout.new_customer_list_row:
					TextView textView = (TextView) elementView.findViewById(R.id.newCustomerName);
					textView.setText(listDataVector.get(position)[1]);

					TextView textView2 = (TextView) elementView.findViewById(R.id.newCustomerStatus);
					textView2.setText(listDataVector.get(position)[2]);

					TextView textView3 = (TextView) elementView.findViewById(R.id.newCustomerDecision);
					textView3.setText(listDataVector.get(position)[3]);

					String msg = listDataVector.get(position)[4];
					if (msg.equals("1")) {
						textView.setTextColor(Color.RED);
					} else {
						textView.setTextColor(Color.BLACK);
					}
					break;
				// Columns 1 and 2 fill number and date-value; supplier and icon are hidden. Column
				// 5 is parsed as an int: 1 and 5 get their own registry colours, every other value
				// gets processed colours and may show the icon.
				case R.layout.store_previous_list_row:

					TextView textViewStorePrevNo=(TextView) elementView.findViewById(R.id.storePrevRowNrTextView);
					textViewStorePrevNo.setText(listDataVector.get(position)[1]);

					TextView textViewStorePrevDate=(TextView) elementView.findViewById(R.id.storePrevRowDateAndValTextView);
					textViewStorePrevDate.setText(listDataVector.get(position)[2]);

					TextView textViewStorePrevSupp=(TextView) elementView.findViewById(R.id.storePrevRowSupplierTextView);
					textViewStorePrevSupp.setVisibility(View.GONE);


					ImageView iconImageView=(ImageView) elementView.findViewById(R.id.storePrevRowIcon);
					iconImageView.setVisibility(View.GONE);

					// Pressed and focused states go in before the empty state set because
					// StateListDrawable uses the first match, and the empty set matches every
					// state.
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
					states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));

					LinearLayout linearLayout=(LinearLayout) elementView.findViewById(R.id.storePreviousListRowMain);
					int transakcjaStatus=Integer.parseInt(listDataVector.get(position)[5]);
					if (transakcjaStatus == 1) {
						// Registry values hold hex digits without '#', which is prefixed before
						// parsing; the second argument is the fallback when the key is absent.
						states.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_background","FFFFFF"))));
						linearLayout.setBackgroundDrawable(states);
						int vopt = Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_text","F24343"));
						textViewStorePrevNo.setTextColor(vopt);
						textViewStorePrevDate.setTextColor(vopt);
					} else if(transakcjaStatus == 5){
						states.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_background","FFFFFF"))));
						linearLayout.setBackgroundDrawable(states);
						int vct = Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_text","BCBCBC"));
						textViewStorePrevNo.setTextColor(vct);
						textViewStorePrevDate.setTextColor(vct);
					} else {
						states.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_background","FFFFFF"))));
						linearLayout.setBackgroundDrawable(states);

						// A non-empty column 6 picks the signed icon. A row with no column 6 gets
						// the standard image.
						try {
							if(listDataVector.get(position)[6].length()>0){
								iconImageView.setImageResource(R.drawable.app_whdoc_signed);
							}else{
								iconImageView.setImageResource(R.drawable.app_whdoc_standard);
							}
						} catch (Exception e) {
							iconImageView.setImageResource(R.drawable.app_whdoc_standard);
						}
						// The icon becomes visible only when column 0 parses to a number above 0;
						// a non-numeric id leaves it hidden because the exception is caught.
						try {
							if (Integer.parseInt(listDataVector.get(position)[0]) > 0) {
								iconImageView.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
						}

						int vprt = Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_text","404040"));
						textViewStorePrevNo.setTextColor(vprt);
						textViewStorePrevDate.setTextColor(vprt);
					}

					if(linearLayout.getBackground()==null){
						states.addState(new int[] {}, new ColorDrawable(Color.WHITE));
						linearLayout.setBackgroundDrawable(states);
					}
					break;
				// Columns 1 to 3 fill number, date-value and supplier. Column 4 picks the icon:
				// "none" clears it, "true" and "false" pick one of two envelope images, and any
				// other text leaves whatever image the reused view already held.
				case R.layout.order_previous_list_row:
					LinearLayout linearLayoutOrderPrev=(LinearLayout) elementView.findViewById(R.id.orderPreviousListRowMain);

					TextView textViewOrderPrevNo=(TextView) elementView.findViewById(R.id.orderPrevRowNrTextView);
					textViewOrderPrevNo.setText(listDataVector.get(position)[1]);

					TextView textViewOrderPrevDate=(TextView) elementView.findViewById(R.id.orderPrevRowDateAndValTextView);
					textViewOrderPrevDate.setText(listDataVector.get(position)[2]);

					TextView textViewOrderPrevSupp=(TextView) elementView.findViewById(R.id.orderPrevRowSupplierTextView);
					textViewOrderPrevSupp.setText(listDataVector.get(position)[3]);


					String doctype = listDataVector.get(position)[4];

					if(doctype.equals("none")){
						((ImageView) elementView.findViewById(R.id.orderPrevRowIcon)).setImageResource(0);
					}else if(doctype.equals("true")){
						((ImageView) elementView.findViewById(R.id.orderPrevRowIcon)).setImageResource(R.drawable.envelope_white);
					}else if(doctype.equals("false")){
						((ImageView) elementView.findViewById(R.id.orderPrevRowIcon)).setImageResource(R.drawable.envelope_gray);
					}

					StateListDrawable stateOrderPrev = new StateListDrawable();
					stateOrderPrev.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
					stateOrderPrev.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));

					// Compared as text: "1", "3" and "5" choose registry colours, anything else
					// gives a white background and black text; only the number view is recoloured
					// in this layout.
					String visStatus = listDataVector.get(position)[5];

					if (visStatus.equals("1")) {
						stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_background","FFFFFF"))));
						linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
						textViewOrderPrevNo.setTextColor(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_text","F24343")));
					} else if(visStatus.equals("3")){
						// For "3", a column 6 equal to "0", or no column 6 at all, gives processed
						// colours; any other value gives withdrawn colours.
						boolean hasTr = true;
						//check if there are any transactions

						try {
							if(listDataVector.get(position)[6].equals("0")){
								hasTr=false;
							}else{
								hasTr=true;
							}
						} catch (Exception e) {
							hasTr=false;
						}
						if(hasTr){
							stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_withdrawn_item_background","FFFFFF"))));
							linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
							textViewOrderPrevNo.setTextColor(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_withdrawn_item_text","F24343")));
						}else{
							stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_background","FFFFFF"))));
							linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
							textViewOrderPrevNo.setTextColor(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_text","404040")));
						}
					} else if(visStatus.equals("5")){
						stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_background","FFFFFF"))));
						linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
						textViewOrderPrevNo.setTextColor(Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_text","BCBCBC")));
					} else {
						stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.WHITE));
						linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
						textViewOrderPrevNo.setTextColor(Color.BLACK);
					}

					if(linearLayoutOrderPrev.getBackground()==null){
						stateOrderPrev.addState(new int[] {}, new ColorDrawable(Color.WHITE));
						linearLayoutOrderPrev.setBackgroundDrawable(stateOrderPrev);
					}
					break;
				// Only column 1 is bound for this layout.
				case R.layout.visit_previous_list_row:
					TextView textViewDay = (TextView) elementView.findViewById(R.id.visitPrevDayTextView);
					textViewDay.setText(listDataVector.get(position)[1]);
					break;
				case R.layout.sales_plan_row:
					TextView textViewDocNo=(TextView) elementView.findViewById(R.id.salesPlanRowTitleTextView);
					textViewDocNo.setText(listDataVector.get(position)[1]);

					TextView textViewDate=(TextView) elementView.findViewById(R.id.salesPlanRowDateTextView);
					textViewDate.setText(listDataVector.get(position)[2]);

					break;
				default:
					// other layouts are filled in by the subclass
					setView(position, elementView);
					break;
				}

				// Column 0 is stored under a resource-id key so click handlers can read the record
				// id from the view.
				elementView.setTag(R.string.tag_list_struct_element_id, listDataVector.get(position)[0]);
			}
			return elementView;
		}
	}

	/**
	 * Does nothing by default; subclasses whose row layout has no built-in case override it to
	 * bind the row.
	 */
	protected void setView(int position, View view){
		//other view UI change for specific screens
	};

	protected class DateLoadTask extends AsyncTask<Void, Void, Void> {

		private Vector<String[]> taskVector;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread: the dialog is shown again and dataReadVector is pointed at
			// the new empty vector before the background step begins filling it.
			progressDialog.show();
			taskVector = new Vector<String[]>();
			dataReadVector = taskVector;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread, so the subclass should only append rows to the passed
			// vector and not touch views.
			dataLoadingCode(taskVector);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dataReadVector = taskVector;
			Bpower2Logs.Companion.i("DATA SIZE", ""+dataReadVector.size());
			listStructAdapter.setData(dataReadVector);
			listStructAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
			// Checked after setData, so the toast reflects the rows of this load.
			if(listStructAdapter.getCount()==0){
				Toast.makeText(ctx, noRecordsMessage, Toast.LENGTH_SHORT).show();
			}
			if (dataLoadingListener!=null) {
				dataLoadingListener.onDataLoaded();
			}
		}

	}
}
