/*
 * Shows the visit list for one day and opens a customer card when a row is tapped. onCreate fixes
 * the date (today, or the DATE_OF_VISIT extra), reads the grouping flag from persistence and
 * attaches WorkScheduleAdapter. Each onStart, and each grouping or sort change from the menu, runs
 * GetListTask. The task loads the visits and each customer's note in the background, then hands
 * them to the adapter on the UI thread, sets the title to visited/total and checks scheduled sync.
 * Each row is a String array read by fixed index, and tapping a row reads back values stored as
 * view tags.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.KrdData;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.note.NoteData;
import pl.sellero.sfa.dialogs.NotePreviewDialog;
import pl.sellero.sfa.functions.ClientVisitChecker;
import pl.sellero.sfa.functions.VisitListRepository;
import pl.sellero.sfa.functions.note.NoteHelper;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class VisitTodayScreen extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * optional key extras for choose date
     */
    public static final String DATE_OF_VISIT = "date_of_visit";
    /**
     * Persistence key for the grouping flag; onCreate reads it and the menu toggle writes it, so
     * the choice survives reopening the screen.
     */
    public static final String VISITS_GROUP_VISITED = "visits_group_visited";
    /**
     * Persistence key for the position picked in the sort dialog (0 to 4); the stored value is the
     * array index, so reordering the dialog items changes what saved values mean.
     */
    public static final String VISITS_ORDER = "visits_list_order";
    private static final String TAG = VisitTodayScreen.class.getSimpleName();
    private WorkScheduleAdapter workScheduleAdapter;
    private ListView workScheduleListView;
    /**
     * Overwritten in onCreate before any load runs; it is kept as yyyy-MM-dd text because it is
     * passed straight into the WIZ_DZIEN query parameter and the title.
     */
    private String dateOfVisit = "1990-01-01";
    /**
     * Passed to loadVisits on every reload; true when the menu option to group visited customers
     * is on.
     */
    private boolean groupVisited = false;
    /**
     * Created already showing in onCreate; after that, GetListTask's helpers show and dismiss it
     * around each load.
     */
    private ProgressDialog pDlg;
    private Activity screen = this;
    /**
     * Set on the first row tap and cleared in onStop or when the presence check fails, so a quick
     * second tap cannot start a second customer card.
     */
    private boolean isWorkScreenStarting = false;
    private ImageView subRepBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_today_list);

        // lista wizyt i jej adapter
        this.workScheduleListView = findViewById(R.id.visitsTodayListView);
        this.workScheduleAdapter = new WorkScheduleAdapter(this);
        this.workScheduleListView.setAdapter(this.workScheduleAdapter);
        this.workScheduleListView.setOnItemClickListener(this);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Today as yyyy-MM-dd; this stays the date unless the intent carries a DATE_OF_VISIT
        // extra.
        this.dateOfVisit = formatter.format(new Date(System.currentTimeMillis()));


        // A registry value of exactly 1 switches the title to the selected-day form with the date;
        // any other value uses the schedule title.
        boolean selectDate = SysRegistryUtils.getInstance().getRegistryValue("visits_select_date_on_show", 0) == 1;

        String titleText = getString(R.string.app_name) + " - ";
        if (selectDate) {
            titleText += getString(R.string.visit_for_selected_day_title) + " " + this.dateOfVisit;
        } else {
            titleText += getString(R.string.work_schedule_title_bar);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(titleText);

        // jesli wybor daty, to wyswietl tylko to co dla danej daty
        Intent intent = getIntent();
        // The extra is epoch milliseconds; a missing extra reads as 0 and keeps today's date.
        long dateLong = intent.getLongExtra(DATE_OF_VISIT, 0);
        if (dateLong != 0) {
            this.dateOfVisit = formatter.format(new Date(dateLong));
        }
        // Indeterminate wait dialog shown at once, because the first load only starts later in
        // onStart and dismisses it when it finishes.
        this.pDlg = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
        this.groupVisited = SFARuntime.getInstance().getSfaPersistence().getBoolean(VISITS_GROUP_VISITED, false);

        //pasek-tytul podtytul
        this.subRepBar = findViewById(R.id.sub_rep_bar);
        drawSubtitleBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here so that, after the user returns from the customer card, a row tap works
        // again.
        this.isWorkScreenStarting = false;
    }

    private void drawSubtitleBar() {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }

    /**
     * allVisited is the visited/total text from onPostExecute; for example, 3 visited out of 8
     * gives a title ending in "(3/8)".
     */
    private void refreshTitle(String allVisited) {
        String titleText = getString(R.string.app_name) + " - ";
        boolean selectDate = SysRegistryUtils.getInstance().getRegistryValue("visits_select_date_on_show", 0) == 1;
        if (selectDate) {
            titleText += getString(R.string.visit_for_selected_day_title) + " " + this.dateOfVisit + " (" + allVisited + ")";
        } else {
            titleText += getString(R.string.visit_today_title_bar) + " (" + allVisited + ")";
        }
        setTitle(titleText);
    }

    private void showEmptyListInfo() {
        int lengthStatus = Toast.LENGTH_SHORT;
        Toast toastInfo = Toast.makeText(this, R.string.visit_today_empty_list, lengthStatus);
        toastInfo.show();
    }

    @Override
    protected void onStart() {
        // Runs on every return to the screen, so the list and counts reload after a visit is made
        // in the customer card.
        super.onStart();

        // pobieram dane
        final String DATE_OF_EXPENSE = "";
        final String GROUP_VISITED = "";
        // The task reads dateOfVisit and groupVisited from the activity fields when it runs.
        new GetListTask().execute(DATE_OF_EXPENSE, GROUP_VISITED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.visit_today_options, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The grouping option is taken by position, so it must stay the second item in the
        // visit_today_options menu; its label shows the current grouping state.
        MenuItem groupItem = menu.getItem(1);
        if (this.groupVisited) {
            groupItem.setTitle(getString(R.string.show_visited_bottom_menu_title));
        } else {
            groupItem.setTitle(getString(R.string.show_visited_normal_menu_title));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.show_visited_bottom:
                // The toggled flag is saved before reloading, so both this load and later openings
                // use the new setting.
                this.groupVisited = !this.groupVisited;
                SFARuntime.getInstance().getSfaPersistence().setBoolean(VISITS_GROUP_VISITED, this.groupVisited);
                refreshList();
                break;
            case R.id.sort_visit_today_menu:
                showOrderDialog();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        System.err.println("block double click");
        // The flag is raised before the presence check, so taps that arrive while the card is
        // starting are ignored.
        if (!this.isWorkScreenStarting) {
            this.isWorkScreenStarting = true;
            // The card opens only when the work day is registered; otherwise the flag drops back
            // so the user can tap again.
            if (new PresenceHandler().isWorkDayRegistered(this)) {
                // The tags come from getView: the id at row index 3, the name at index 9, and the
                // city and address joined.
                String customerIdExtras = String.valueOf(v.getTag(R.string.tag_expense_id));
                Bpower2Logs.Companion.i(TAG, "KARTA KLIENTA!! expenseId:" + customerIdExtras);
                Intent iKarta = new Intent(this, CustomerCardScreen.class);
                iKarta.putExtra("customer_id", customerIdExtras);
                iKarta.putExtra("client_name_extras", String.valueOf(v.getTag(R.string.tag_client_name)));
                iKarta.putExtra("client_address_extras", String.valueOf(v.getTag(R.string.tag_client_address)));
				/*domyslna zakladka karty klienta*/
                int defaultTab = SysRegistryUtils.getInstance().getRegistryValue("visit_default_tab_from_visits_list", 2);
                iKarta.putExtra("default_customer_card_tab_no", defaultTab);

                startActivity(iKarta);
            } else {
                this.isWorkScreenStarting = false;
            }
        }
    }

    private void refreshList() {
        // The dialog is dismissed here and shown again by the task's onPreExecute, which skips
        // showing when the activity is finishing.
        this.pDlg.dismiss();

        final String DATE_OF_EXPENSE = "";
        final String GROUP_VISITED = "";

        new GetListTask().execute(DATE_OF_EXPENSE, GROUP_VISITED);
    }

    private void showOrderDialog() {
        CharSequence[] orderItems = {
                getString(R.string.work_schedule_order_order),
                getString(R.string.work_schedule_order_orderPH),
                getString(R.string.work_schedule_order_name),
                getString(R.string.work_schedule_order_city),
                getString(R.string.work_schedule_order_address)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customers_order_title);
        // The saved sort index, default 0, is pre-selected; choosing an item saves its index and
        // reloads the list at once.
        builder.setSingleChoiceItems(orderItems, SFARuntime.getInstance().getSfaPersistence().getInt(VISITS_ORDER, 0), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                SFARuntime.getInstance().getSfaPersistence().setInt(VISITS_ORDER, item);
                refreshList();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Loads visits off the UI thread and publishes them to the adapter; it reads the activity
     * fields dateOfVisit and groupVisited directly.
     */
    public class GetListTask extends AsyncTask<String, Void, AdapterData> {

        @Override
        protected void onPreExecute() {
            safeShowProgress();
        }

        @Override
        protected AdapterData doInBackground(String... values) {
            VisitListRepository.Result result = new VisitListRepository()
                    .loadVisits(dateOfVisit, groupVisited);

            // A null result or null visit vector is treated as an empty list, so the loop below
            // and the adapter never see null.
            Vector<String[]> returnVector = (result == null || result.visits == null) ? new Vector<String[]>() : result.visits;
            Map<String, NoteData> notesByClient = new HashMap<>();
            // Notes are keyed by customer id at index 3, and rows with fewer than four fields are
            // skipped; a repeated customer id just looks up and stores the same key again.
            for (String[] r : returnVector) {
                if (r != null && r.length > 3) {
                    String customerId = r[3];
                    NoteData noteData = NoteHelper.getNoteData(customerId);
                    notesByClient.put(customerId, noteData);
                }
            }
            return new AdapterData(result, notesByClient);
        }

        @Override
        protected void onPostExecute(AdapterData adapterData) {
            // The empty-list toast does not stop the update below, so the adapter still receives
            // the empty vector and old rows are cleared.
            if (adapterData.result == null || adapterData.result.visits == null || adapterData.result.visits.isEmpty()) {
                showEmptyListInfo();
            }
            Vector<String[]> returnVector = (adapterData.result == null || adapterData.result.visits == null) ? new Vector<String[]>() : adapterData.result.visits;
            // Without a result both counts are 0, giving the title suffix "0/0".
            int count = adapterData.result != null ? adapterData.result.count : 0;
            int countVisited = adapterData.result != null ? adapterData.result.visitsCount : 0;

            workScheduleAdapter.setData(returnVector, adapterData.notesByClient);
            workScheduleAdapter.notifyDataSetChanged();
            String correctTitle = countVisited + "/" + count;
            // An exception from the title or dialog is caught and ignored, so the sync check below
            // still runs after every load.
            try {
                refreshTitle(correctTitle);
                safeDismissProgress();
            } catch (Exception e) {

            }
            // The scheduled-sync check runs after each load, including reloads from the menu.
            SynchronizationSchedule.checkScheduledSync(screen);
        }

        private void safeShowProgress() {
            // Nothing is shown when the activity is finishing or the dialog was never created;
            // errors from show are only logged.
            if (isFinishing()) return;
            if (pDlg == null) return;
            try {
                if (!pDlg.isShowing()) {
                    pDlg.show();
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }
        }

        /**
         * Dismisses only a dialog that is showing; any exception is logged rather than thrown.
         */
        private void safeDismissProgress() {
            try {
                if (pDlg != null && pDlg.isShowing()) {
                    pDlg.dismiss();
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Renders one visit row per vector element and draws an optional five-tile score bar from the
     * local database for each row.
     */
    private class WorkScheduleAdapter extends BaseAdapter {
        private VisitTodayScreen act;
        private Vector<String[]> workScheduleVector = new Vector<String[]>();
        /**
         * Replaced on every setData call, so marker visibility matches the latest load.
         */
        private List<KrdData> krdDataList;
        private Map<String, NoteData> notesByClient = new HashMap<>();

        //informacje wyswietlane na liscie:
        //0 [nr planu dnia]
        //1 [miasto]
        //2 [adres]
        //3 [expense_id]
        //4 [channel]
        //5 [purpose]
        //6 [krdPresent]
        //7 [channel_color]
        //8 [packages]
        //9 [clientName]

        //zapamietanie kontekstu
        public WorkScheduleAdapter(VisitTodayScreen activity) {
            this.act = activity;
        }

        /**
         * Keeps the given vector and map as they are, without copying them; the caller must call
         * notifyDataSetChanged afterwards, as onPostExecute does.
         */
        public void setData(Vector<String[]> workScheduleVector, Map<String, NoteData> notesByClient) {
            this.workScheduleVector = workScheduleVector;
            this.notesByClient = notesByClient;
            krdDataList = ClientVisitChecker.getKrdDataList();
        }

        public int getCount() {
            return this.workScheduleVector.size();
        }

        /**
         * Row data reaches the click handler through view tags, so item and id lookups are not
         * used.
         */
        public Object getItem(int item) {
            return null;
        }

        public long getItemId(int row) {
            return 0;
        }

        public View getView(int position, View row, ViewGroup parent) {

            // Views are recycled, so each branch below must set a view's state for the current row
            // rather than rely on the inflated defaults.
            if (row == null) {
                row = this.act.getLayoutInflater().inflate(R.layout.visit_today_row, null);
            }

            // wypelnienie wiersza wartosciami
            if (this.workScheduleVector.size() > 0) {

                //kolory wiersza
                String kolory = this.workScheduleVector.get(position)[7].toString();
                // Index 7 holds "text,background" colours, each with or without a leading '#'; for
                // example "000000,FFFFFF" becomes "#000000" text on "#FFFFFF". Color.parseColor
                // throws IllegalArgumentException on text it cannot parse.
                String[] textandbackground = kolory.split(",");
                if (textandbackground[0].charAt(0) != '#') {
                    textandbackground[0] = "#" + textandbackground[0];
                }
                if (textandbackground[1].charAt(0) != '#') {
                    textandbackground[1] = "#" + textandbackground[1];
                }
                row.setBackgroundColor(Color.parseColor(textandbackground[1]));

                //nr planu dnia
                TextView orderTextView = row.findViewById(R.id.workScheduleOrderTextView);
                orderTextView.setText(this.workScheduleVector.get(position)[0]);
                orderTextView.setTextColor(Color.parseColor(textandbackground[0]));

                //miasto i adres
                TextView cityTextView = row.findViewById(R.id.workScheduleCityTextView);
                // The city line also carries the address, which is why the separate address view
                // is hidden just below.
                cityTextView.setText(this.workScheduleVector.get(position)[1] + ", " + this.workScheduleVector.get(position)[2]);
                cityTextView.setTextColor(Color.parseColor(textandbackground[0]));

                //address
                TextView addressTextView = row.findViewById(R.id.workScheduleAddressTextView);
                addressTextView.setVisibility(View.GONE);
                addressTextView.setTextColor(Color.parseColor(textandbackground[0]));


                //channel
                int channelHideRegVal = SysRegistryUtils.getInstance().getRegistryValue("work_plan_customer_list_channel_hide", 0);
                TextView channelTextView = row.findViewById(R.id.workScheduleChannelTextView);
                channelTextView.setText(this.workScheduleVector.get(position)[4]);
                if (channelHideRegVal == 1) {
                    channelTextView.setVisibility(View.GONE);
                }

                //purpose
                int purposeHideRegVal = SysRegistryUtils.getInstance().getRegistryValue("work_plan_customer_list_purpose_hide", 0);
                TextView purposeTextView = row.findViewById(R.id.workSchedulePurposeOfVisitTextView);
                purposeTextView.setText(this.workScheduleVector.get(position)[5]);
                if (purposeHideRegVal == 1) purposeTextView.setVisibility(View.GONE);

                //pasek postepu
                ImageView visitProgressBar = row.findViewById(R.id.visitProgressBar);
                // The list's current width becomes the bitmap width, so the five tiles span the
                // whole row.
                drawVisitProgressBar(visitProgressBar, this.workScheduleVector.get(position)[3], parent.getWidth());

                //TAGi dla rows
                row.setTag(R.string.tag_expense_id, this.workScheduleVector.get(position)[3]);
                row.setTag(R.string.tag_client_name, this.workScheduleVector.get(position)[9]);
                row.setTag(R.string.tag_client_address, this.workScheduleVector.get(position)[1] + ", " + this.workScheduleVector.get(position)[2]);

                //kropka
                ImageView dotImageView = (ImageView) row.findViewById(R.id.customerVisistListRowDot);
                // Index 6 equal to "0" hides the dot; any other value shows it.
                if (this.workScheduleVector.get(position)[6].equals("0")) dotImageView.setVisibility(View.GONE);
                else dotImageView.setVisibility(View.VISIBLE);

                //zamówienie
                View orderTv = row.findViewById(R.id.order_check_textview);
                // INVISIBLE rather than GONE keeps the marker's space, so columns stay aligned
                // across rows.
                if (this.workScheduleVector.get(position)[8].equals("1")) orderTv.setVisibility(View.VISIBLE);
                else orderTv.setVisibility(View.INVISIBLE);

                ImageView markerImageView = row.findViewById(R.id.iv_client_visit_marker);
                boolean markerMustBeShown = ClientVisitChecker.isMarkerVisible(krdDataList, this.workScheduleVector.get(position)[3]);
                markerImageView.setVisibility(markerMustBeShown ? View.VISIBLE : View.INVISIBLE);

                ImageView noteImageView = row.findViewById(R.id.iv_note);
                NoteData noteData = this.notesByClient.get(this.workScheduleVector.get(position)[3]);
                // A note icon appears only when the registry flag is 1 and the note has a
                // non-blank label; tapping it opens a preview of that note.
                boolean showNote = showNote(noteData);
                noteImageView.setVisibility(showNote ? View.VISIBLE : View.INVISIBLE);
                if (showNote) {
                    noteImageView.setOnClickListener(v -> {
                        new NotePreviewDialog(v.getContext(), noteData).show();
                    });
                }
            }

            return row;
        }

        private boolean showNote(NoteData noteData) {
            return SysRegistryUtils.getInstance().getRegistryValue("customers_list_show_visit_notes", 0) == 1
                    && noteData != null && noteData.getLabel() != null && !noteData.getLabel().trim().isEmpty();
        }

        /**
         * Draws five labelled score tiles into a bitmap 30dp high; for example, density 2 gives
         * 60px. The visit used is the customer's visit on dateOfVisit, or else their latest visit
         * by WIZ_DZIEN. When the registry flag is not 1, the image is hidden instead.
         */
        private void drawVisitProgressBar(ImageView visitProgressBar, String customerId, int width) {
            float scale = getResources().getDisplayMetrics().density;
            int heightPx = (int) (30f * scale);
            boolean showProgress = SysRegistryUtils.getInstance().getRegistryValue("visit_score_show_progress_on_visits_list", 0) == 1;
            if (showProgress) {
                int visitId = 0;
                boolean hasTodayVisit = false;
                // All zeros means every tile uses colour row 0, the "none" colours, unless a score
                // is found below.
                int[] scoreResult = {0, 0, 0, 0, 0};

                Cursor cursorResult = null;
                //czy istnieje wizyta w dniu tabeli
                cursorResult = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                        "Select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = ? AND WIZ_DZIEN = ?",
                        new String[]{customerId, dateOfVisit}
                );
                // A visit on the shown day sets hasTodayVisit, which makes the tiles fill their
                // full width further down.
                if (cursorResult.moveToFirst()) {
                    visitId = cursorResult.getInt(0);
                    hasTodayVisit = true;
                } else {
                    //znajdz ostatnia wizyte
                    cursorResult.close();
                    cursorResult = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                            "Select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = ? order by WIZ_DZIEN desc",
                            new String[]{customerId}
                    );
                    if (cursorResult.moveToFirst()) {
                        visitId = cursorResult.getInt(0);
                    }
                }

                // Closes whichever cursor is still open: the first query's if it matched,
                // otherwise the fallback query's.
                cursorResult.close();

                Bitmap bitmap = Bitmap.createBitmap(width, heightPx, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                // Black 2px outline, drawn over each tile after its gradient fill.
                paint.setStrokeWidth(2);

                String[] resultLabels = {SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_d", "D"),
                        SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_p", "P"),
                        SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_c", "C"),
                        SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_f", "F"),
                        SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_s", "S")};

                Rect bounds = new Rect();
                Paint text = new Paint();
                text.setStrokeWidth(2);
                // Label size is 20 scaled by density, so 20dp, converted to pixels.
                text.setTextSize(20 * scale);

                if (visitId != 0) {
                    cursorResult = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("Select XW_NUM1, XW_NUM2, XW_NUM3, XW_NUM4, XW_NUM5 from X_WIZYTA where  XW_ID_WIZYTA = ?", new String[]{visitId + ""});
                    if (cursorResult.moveToFirst()) {
                        for (int i = 0; i < 5; i++) {
                            if (!cursorResult.isNull(i)) {
                                // A non-null score n becomes colour row n+1, so a stored 0 selects
                                // the "bad" colours and 1 the "good" ones; a null stays 0, "none".
                                scoreResult[i] = cursorResult.getInt(i) + 1;
                            } else {
                                scoreResult[i] = 0;
                            }
                        }
                    }
                    cursorResult.close();

                    //create colors
                    List<String[]> colorTable = new ArrayList<>();
                    colorTable.add(new String[]{SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color1", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color2", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_text_color", "")});
                    colorTable.add(new String[]{SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color1", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color2", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_text_color", "")});
                    colorTable.add(new String[]{SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color1", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color2", ""),
                            SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_text_color", "")});

                    // width / 5 is integer division before the float conversion; for example, a
                    // 1083px row gives 216px tiles and leaves 3px unused at the right.
                    float tileW = width / 5;
                    for (int i = 0; i < 5; i++) {
                        int left = (int) (i * tileW);
                        int right = (int) (left + tileW);
                        float splitter = right;
                        if (!hasTodayVisit) {
                            // Without a visit on the shown day, only the first quarter of the tile
                            // is filled; for example, 216 / 4 gives a 54px stripe from the latest
                            // visit's score.
                            splitter = left + (tileW / 4);
                        }

                        // A vertical gradient running from colour 2 at the top to colour 1 at the
                        // bottom.
                        LinearGradient linearGradient = new LinearGradient(left, 0, left, heightPx,
                                Color.parseColor("#" + colorTable.get(scoreResult[i])[1]),
                                Color.parseColor("#" + colorTable.get(scoreResult[i])[0]),
                                Shader.TileMode.CLAMP);
                        text.setColor(Color.parseColor("#" + colorTable.get(scoreResult[i])[2]));

                        Paint color = new Paint();
                        color.setDither(true);
                        color.setShader(linearGradient);

                        canvas.drawRect(new RectF(left + 1, 1, splitter, heightPx), color);
                        canvas.drawRect(new RectF(left + 1, 1, right, heightPx), paint);

                        // Only the first character is measured, so labels are centred as if they
                        // were one character long.
                        text.getTextBounds(resultLabels[i], 0, 1, bounds);
                        // Centres the label: x = left + (tileW - textWidth) / 2, and the baseline
                        // sits at heightPx - (heightPx - textHeight) / 2.
                        canvas.drawText(resultLabels[i], left + ((tileW - bounds.width()) / 2), heightPx - ((heightPx - bounds.height()) / 2), text);
                    }
                } else {
                    float tileW = width / 5;
                    for (int i = 0; i < 5; i++) {
                        int left = (int) (i * tileW);
                        int right = (int) (left + tileW);

                        // With no visit at all, only empty outlined tiles and their labels are
                        // drawn.
                        canvas.drawRect(new RectF(left + 1, 1, right, heightPx - 2), paint);
                        text.getTextBounds(resultLabels[i], 0, 1, bounds);
                        canvas.drawText(resultLabels[i], left + ((tileW - bounds.width()) / 2), heightPx - ((heightPx - bounds.height()) / 2), text);
                    }
                }

                visitProgressBar.setImageBitmap(bitmap);
            } else {
                visitProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Carries the repository result and the note map from doInBackground to onPostExecute in one
     * return value.
     */
    public class AdapterData {
        private VisitListRepository.Result result;
        private Map<String, NoteData> notesByClient = new HashMap<>();

        public AdapterData(VisitListRepository.Result result, Map<String, NoteData> notesByClient) {
            this.result = result;
            this.notesByClient = notesByClient;
        }
    }
}
