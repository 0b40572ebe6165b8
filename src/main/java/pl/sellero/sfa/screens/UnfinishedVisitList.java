/*
 * Lists the clients whose visits for a given work day are still unfinished, and opens a client's
 * card when a row is tapped. Each onStart runs a fresh GetVisitListTask. The task shows a progress
 * dialog and asks UnfinishedVisits for the ids of clients not yet done. It then turns those ids
 * into rows read from KLIENT and posts finishTask to the main thread, which dismisses the dialog
 * and either fills the adapter or closes the screen when no client is left. The
 * isWorkScreenStarting flag lets only one tap start the card until onStop clears it.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.fontsetters.BoldHeaderMedium;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.system.UnfinishedVisits;

public class UnfinishedVisitList extends BaseActivity {

    private MultilineRecyclerAdapter adapter;
    /**
     * Set by the first accepted row tap and cleared in onStop, so repeated taps made before the
     * card screen covers this one start it only once.
     */
    private boolean isWorkScreenStarting = false;
    /**
     * Work day read from the intent extra and passed both to UnfinishedVisits and on to the
     * customer card; it stays null when the extra is absent.
     */
    private Date workDay = null;
    private RecyclerView recyclerView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.multiline_list_layout);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.unfinished_visits_list_title));

        workDay = (Date) getIntent().getSerializableExtra("sfa_form_list_fragment_visit_day");

        adapter = new MultilineRecyclerAdapter(2);
        adapter.setOnRowClickListener(new OnClientClickCallback());

        recyclerView = findViewById(R.id.multiline_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setFontAppearanceSetter(new BoldHeaderMedium());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is reloaded every time the screen becomes visible, so after returning from a
        // customer card the clients whose visits are now done drop out.
        new GetVisitListTask().execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here, after the card screen has covered this one, so a row can open a card again
        // on return.
        isWorkScreenStarting = false;
    }

    private class OnClientClickCallback implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!isWorkScreenStarting) {
                int position = recyclerView.getChildAdapterPosition(view);
                // A view that is no longer bound to an adapter position is ignored, and the flag
                // is left unset so later taps still work.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                isWorkScreenStarting = true;
                MultilineRowItem row = adapter.getItem(position);

                Intent detailsIntent = new Intent(UnfinishedVisitList.this, CustomerCardScreen.class);
                // The client id is sent as text, so itemId 42 becomes "42".
                detailsIntent.putExtra("customer_id", "" + row.itemId);
                detailsIntent.putExtra("sfa_form_list_fragment_visit_day", workDay);
                detailsIntent.putExtra("sfa_form_list_fragment_unlock_visit", true);
                // The registry value picks the customer card tab to open, with 2 passed as the
                // default for the lookup.
                detailsIntent.putExtra("default_customer_card_tab_no",
                        SysRegistryUtils.getInstance().getRegistryValue("visit_default_tab_from_visits_list", 2));

                startActivity(detailsIntent);
            }
        }
    }

    private class GetVisitListTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;

        /**
         * Left open at "where"; processList appends the id filter and the ordering, and because
         * onStart creates a new task each time, each run starts from this text.
         */
        String query = "select KLI_ID, KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU, slo_nazwa, KLI_IS_DELETED from KLIENT k left join SLOWNIK s on s.SLO_ID = KLI_SLO_TYP where ";

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(UnfinishedVisitList.this, "", getString(R.string.message_please_wait), true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            new UnfinishedVisits(workDay, new UnfinishedVisits.UnfinishedVisitsCallback() {
                @Override
                public void onResult(final List<Integer> clientIds) {

                    // The database read happens here in the callback; only the finished rows are
                    // handed to the main looper, because finishTask touches the dialog, the
                    // adapter and the activity.
                    final List<MultilineRowItem> rows = processList(clientIds);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            finishTask(rows);
                        }
                    });
                }

            }).getNotDoneClients();

            return null;
        }

        /**
         * Joins the ids with ", " and drops the trailing separator, so ids 5 and 12 give "5, 12,
         * ", then "5, 12", and the filter "KLI_ID IN(5, 12)". An empty id list leaves the builder
         * empty, skips the query and returns an empty list. Each result row keeps KLI_ID as its
         * id, KLI_NAZWA as its first line, and "KLI_MIEJSCOWOSC, KLI_ULICA KLI_NRDOMU" as its
         * second.
         */
        private List<MultilineRowItem> processList(List<Integer> clientIds) {
            StringBuilder builder = new StringBuilder();
            for (Integer clientId: clientIds) {
                builder.append(clientId);
                builder.append(", ");
            }

            List<MultilineRowItem> rows = new ArrayList<>();

            if (builder.length() > 0) {
                String idRes = builder.substring(0, builder.length() - 2);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                String where = "KLI_ID IN(" + idRes + ")";

                query += where + " order by KLI_NAZWA, KLI_MIEJSCOWOSC";

                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                while (cursor.moveToNext()) {
                    MultilineRowItem row = new MultilineRowItem();
                    row.itemId = cursor.getInt(0);
                    row.addTextRow(cursor.getString(1));
                    row.addTextRow(cursor.getString(2) + ", " + cursor.getString(3) + " " + cursor.getString(4));
                    rows.add(row);
                }
                cursor.close();
            }

            return rows;
        }

        /**
         * Runs on the main thread. An empty list means no unfinished visit remains, so the screen
         * closes instead of showing an empty list.
         */
        private void finishTask(List<MultilineRowItem> rows) {
            if(pDialog != null) {
                pDialog.dismiss();
            }

            if(rows.isEmpty()) {
                finish();
            }else {
                adapter.setData(rows);
            }
        }
    }
}
