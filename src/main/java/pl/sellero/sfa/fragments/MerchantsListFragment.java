/*
 * Lists the DOSTAWCA rows with DST_RODZAJ = 1 that are linked to the customer given in the
 * "customer_id" argument. Each row shows a check mark if the current rep already has a visit with
 * that merchant today. DateLoadTask shows a progress dialog, fills dataList through
 * dataLoadingCode on a background thread, then loads it into MerchantAdapter on the UI thread.
 * Tapping a row opens CustomerVisitScreen for that merchant, and the list reloads when that screen
 * returns. isVisitScreenStarting blocks further launches from repeated taps until onStop.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.CustomerVisitScreen;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class MerchantsListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = MerchantsListFragment.class.getSimpleName();
    /**
     * This request code is passed to startActivityForResult and checked again in onActivityResult.
     */
    public static final int MERCHANT_VISIT_REQUEST = 100;

    private Activity parentActivity;
    private View fragmentView;

    private ListView listView;
    private MerchantAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Each entry holds DST_ID at [0], DST_NAZWA at [1], and WIZ_ID at [2], which is null when
     * there is no matching visit today. The list is written on the background thread and read in
     * onPostExecute.
     */
    private List<String[]> dataList;

    private String customerId;
    /**
     * The initial load runs only on the first start; later loads come from onActivityResult.
     */
    private boolean firstStart = true;
    private boolean isVisitScreenStarting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        customerId = args.getString("customer_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, list and adapter are created once and reused whenever the view is requested
        // again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.messages_list, container, false);
            listView = (ListView) fragmentView.findViewById(R.id.messagesListView);
            adapter = new MerchantAdapter(parentActivity, 0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            new DateLoadTask().execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the visit screen covers this fragment, onStop runs and clears the flag, so a tap
        // after returning can open a visit again.
        isVisitScreenStarting = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.parentActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The flag ignores further taps until onStop, so only one visit screen is launched.
        if (!isVisitScreenStarting) {
            isVisitScreenStarting = true;

            Intent intent = new Intent(parentActivity, CustomerVisitScreen.class);
            intent.putExtra("customer_id", customerId);
            // position matches dataList because onPostExecute loads the adapter from dataList in
            // the same order.
            intent.putExtra("merchant_id", dataList.get(position)[0]);
            startActivityForResult(intent, MERCHANT_VISIT_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MERCHANT_VISIT_REQUEST) {
            // The result code is ignored, so any return from the visit screen reloads the list and
            // its visit marks.
            reloadList();
        }
    }

    protected void reloadList() {
        new DateLoadTask().execute();
    }

    protected void dataLoadingCode(List<String[]> list) {

        // Today's date is formatted as yyyy-MM-dd so it can be compared with date(WIZ_DZIEN) in
        // the query.
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String timeNow = sdf.format(today);

        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // The left join to WIZYTA keeps merchants that have no visit today, with WIZ_ID null for
        // them. Grouping by DST_ID yields one row per merchant even when several visits match.
        Cursor cursor = db.rawQuery("select DST_ID, DST_NAZWA, WIZ_ID from DOSTAWCA " +
                "left join KLIENT_DOSTAWCA on DST_ID = KDST_ID_DOSTAWCA " +
                "left join WIZYTA ON WIZ_ID_KLIENT = KDST_ID_KLIENT and WIZ_NUM1 = DST_ID and date(WIZ_DZIEN) = ? and WIZ_ID_REP = ?" +
                "where DST_RODZAJ = 1 AND KDST_ID_KLIENT = ? group by DST_ID order by DST_NAZWA", new String[]{timeNow, repId, customerId});


        while (cursor.moveToNext()) {
            String[] dataRow = new String[3];
            dataRow[0] = cursor.getString(cursor.getColumnIndex("DST_ID"));
            dataRow[1] = cursor.getString(cursor.getColumnIndex("DST_NAZWA"));
            dataRow[2] = cursor.getString(cursor.getColumnIndex("WIZ_ID"));
            list.add(dataRow);
        }

        cursor.close();
    }

    private class MerchantAdapter extends ArrayAdapter<String[]> {

        public MerchantAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = parentActivity.getLayoutInflater();
                // Views are inflated only when none is recycled; the ViewHolder stored in the tag
                // spares repeated lookups.
                convertView = inflater.inflate(R.layout.merchants_list_row, null);

                holder = new ViewHolder();
                holder.merchantName = (TextView) convertView.findViewById(R.id.merchantsListRowTitle);
                holder.merchantVisitDone = (ImageView) convertView.findViewById(R.id.merchantsListRowCheck);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.merchantName.setText(getItem(position)[1]);
            // The check mark is shown only when a visit id exists for today.
            if (getItem(position)[2] == null) {
                holder.merchantVisitDone.setVisibility(View.INVISIBLE);
            } else {
                holder.merchantVisitDone.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            public TextView merchantName;
            public ImageView merchantVisitDone;
        }
    }

    protected class DateLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is indeterminate and is dismissed in onPostExecute.
            progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh list is built on every run, and the adapter takes its contents only once
            // loading is finished.
            dataList = new ArrayList<>();
            dataLoadingCode(dataList);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Bpower2Logs.Companion.i(TAG, "dataList size " + dataList.size());

            // Clearing before addAll replaces the rows instead of appending duplicates on reload.
            adapter.clear();
            adapter.addAll(dataList);
            adapter.notifyDataSetChanged();

            progressDialog.dismiss();

            // When no merchants are found, a short toast explains why the list is empty.
            if (adapter.getCount() == 0) {
                Toast.makeText(parentActivity, getString(R.string.no_available_merchants), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
