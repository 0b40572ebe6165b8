/*
 * Shows one price list chosen by the caller and lets the user search its products. onCreate reads
 * the price list and customer ids from the launching intent and sizes the table columns. The first
 * onStart loads registry settings, builds the search dialog and runs ShowPricelistTask in header
 * mode. When that finishes it fills the header fields, draws the column headers and opens the
 * search dialog. The dialog's OK and skip buttons run the task again in search mode, and its rows
 * go to PricelistAdapter. The searchWord, useExtendedVat, decFormat and searchResultsLimit fields
 * are set on the UI thread and read by the background query.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PricelistScreen extends BaseActivity {

    private static final String TAG = "PricelistScreen";

    private LinearLayout headerLayout;
    private LinearLayout mainLayout;

    private TextView pricelistName;
    private TextView pricelistDate;
    private TextView pricelistCurrency;
    private ListView pricelistListView;

    /**
     * Shared by every header cell and every row cell, so all columns have the same width
     * (tableColumnWidth) and fill the row height.
     */
    private LinearLayout.LayoutParams fieldParams;
    private int tableColumnWidth;

    private ProgressDialog progressDialog;

    private PricelistAdapter pricelistAdapter;

    // USTALANIE FORMATU LICZB
    private DecimalFormat decFormat;

    /**
     * Bound to CNK_ID in the header query and to T3CK_ID_CENNIK in the product query; read from
     * the "pricelist_id" intent extra.
     */
    private String pricelistId;
    /**
     * Read only in extended VAT mode, to look up the customer's country and currency fields for
     * the VAT join.
     */
    private String customerId;
    /**
     * Makes the setup in onStart run once, so returning from the barcode scanner or from the
     * background does not reload the header or rebuild the dialog.
     */
    private boolean firstStart = true;
    /**
     * Chooses between the five-column layout (name, netto, VAT, brutto, type) and the three-column
     * layout in the header, the query and the adapter.
     */
    private boolean useExtendedVat = false;

    /**
     * Trimmed search text used by the background query; an empty word becomes the pattern "%%",
     * which lists the whole price list up to the limit.
     */
    private String searchWord = "";
    /**
     * Bound as the query's row limit, and compared with the result count to choose between the
     * "all results" and "partial results" toasts.
     */
    private int searchResultsLimit = 0;

    private Dialog searchDialog;
    /**
     * Passed to the scanner and matched in onActivityResult to recognise its result.
     */
    private static final int SCAN_REQUEST_CODE = 100;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pricelist_screen);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(R.string.pricelist_screen_title);

        /* POBIERANIE ID CENNIKA I ID KLIENTA Z ACTIVITY KTORE JE WYWOLALO */
        this.pricelistId = this.getIntent().getStringExtra("pricelist_id");
        this.customerId = this.getIntent().getStringExtra("customer_id");

        headerLayout = (LinearLayout) this.findViewById(R.id.pricelistHeaderLayout);

        mainLayout = (LinearLayout) this.findViewById(R.id.pricelistMainLayout);
        // POBRANIE ODWOLAN DO PUL EKRANU
        this.pricelistName = (TextView) mainLayout.findViewById(R.id.pricelist_name);
        this.pricelistDate = (TextView) mainLayout.findViewById(R.id.pricelist_date);
        this.pricelistCurrency = (TextView) mainLayout.findViewById(R.id.pricelist_currency);

        this.pricelistListView = (ListView) findViewById(R.id.pricelistListView);
        this.pricelistAdapter = new PricelistAdapter(this);
        this.pricelistListView.setAdapter(this.pricelistAdapter);
        this.pricelistListView.setDividerHeight(0);

        // Width is one third of the shorter screen side, e.g. 1080 x 1920 in portrait or 1920 x
        // 1080 in landscape both give 360 px, so columns keep their size when the device is
        // rotated.
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() < display.getHeight())
            tableColumnWidth = display.getWidth() / 3;
        else
            tableColumnWidth = display.getHeight() / 3;

        fieldParams = new LinearLayout.LayoutParams(tableColumnWidth, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    /**
     * ACTIVITY START
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Cleared at once, so a second onStart before the task ends still does not start another
        // load.
        if (this.firstStart) {
            this.firstStart = false;

            SysRegistryUtils sysReg = SysRegistryUtils.getInstance();

            // POBRANIE LIMITU WYSZUKIWANIA PRODUKTOW
            this.searchResultsLimit = sysReg.getRegistryValue("prod_list_search_result_top_limit", 100);

            // USTALANIE CZY UZYWAC ROZSZERZONEJ OBSLUGI VAT
            this.useExtendedVat = sysReg.getBooleanRegistryValue("system_extended_vat_usage", 0);

            // USTAWIANIE FORMATU LICZB
            DecimalFormatSymbols decSyms = new DecimalFormatSymbols();
            // The separator is forced to '.' because the formatted netto text is later parsed with
            // Float.parseFloat, which does not accept a locale comma.
            decSyms.setDecimalSeparator('.');
            // Always two decimals and at least one integer digit, e.g. 5 gives "5.00" and 12.5
            // gives "12.50".
            decFormat = new DecimalFormat("#0.00", decSyms);

            // BUDOWANIE DIALOGU WYSZUKIWANIA CENNIKA
            buildSearchDialog(this.searchWord);

            // TASK WYPELNIAJACY DANYMI EKRAN DANYMI DO WYSWIETLENIA
            new ShowPricelistTask(this).execute(ShowPricelistTask.BUILD_PRICELIST_INFO);

        }

    }

    /**
     * KOD OTRZYMANY ZE SKANERA KODU KRESKOWEGO
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful scan is handled; a cancelled scan leaves the search dialog closed.
        switch (requestCode) {
            case PricelistScreen.SCAN_REQUEST_CODE:
                if (resultCode == RESULT_OK) {

                    // POBRANIE SCAN BARKODU
                    final IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                    // The scanned code is not searched directly: it pre-fills a new search dialog
                    // so the user can edit it and confirm with OK.
                    String tmpCode = scanResult.getContents();

                    // Replaces the searchDialog field with a fresh dialog; the old one was
                    // dismissed before the scanner opened.
                    buildSearchDialog(tmpCode);
                    searchDialog.show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * OPTIONS MENU CALLBACK
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.pricelist_options, menu);

        return true;
    }

    /**
     * OPTIONS MENU ACTIONS
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // SEARCH FUNCTION
            case R.id.vm_search:
                // Shows the dialog built in onStart or the one rebuilt after the last scan, with
                // whatever text it last held.
                this.searchDialog.show();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Creates a new dialog on each call and stores it in searchDialog; tmpWord pre-fills the text
     * field, so OK starts enabled only when tmpWord is non-empty.
     */
    private void buildSearchDialog(String tmpWord) {

        this.searchDialog = new Dialog(this);
        this.searchDialog.setTitle(R.string.app_name);
        final LayoutInflater layInfl = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = layInfl.inflate(R.layout.monitoring_dialog_search, (ViewGroup) findViewById(R.id.monitoringSearchDialogRoot));
        final Button okButton = (Button) dialogView.findViewById(R.id.monitoringSearchDialogOkButton);
        // Starts disabled; the watcher added below enables it as soon as the field holds any text.
        okButton.setEnabled(false);
        final TextView searchTextView = (TextView) dialogView.findViewById(R.id.monitoringSearchDialogNameTextView);

        final Activity act = this;

        /* LISTENER NA EDIT TEXT */
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Whitespace-only text still enables OK; it is trimmed to "" on click, which then
                // lists every product.
                if (text.length() == 0)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Set after the watcher is added so a non-empty pre-filled word (e.g. a scanned code)
        // enables OK straight away.
        searchTextView.setText(tmpWord);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The word is stored in the activity field before the task starts because
                // doInBackground reads the field, not the dialog.
                String tmpWord = searchTextView.getText().toString();
                searchWord = tmpWord.trim();
                new ShowPricelistTask(act).execute(ShowPricelistTask.SEARCH_PRICELIST_DATA);
                searchDialog.dismiss();
            }
        });
        final Button cancelButton = (Button) dialogView.findViewById(R.id.monitoringSearchDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                searchDialog.dismiss();
            }
        });
        final Button scanButton = (Button) dialogView.findViewById(R.id.monitoringSearchDialogScanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is closed first; onActivityResult reopens a new one holding the
                // scanned code.
                searchDialog.dismiss();
                QRCodeScanner.openInActivity(PricelistScreen.this, getApplicationContext(), SCAN_REQUEST_CODE);
            }
        });

        final Button skipButton = (Button) dialogView.findViewById(R.id.monitoringSearchDialogSkipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip clears both the field and searchWord, so the search runs with "%%" and
                // lists the price list up to searchResultsLimit.
                searchTextView.setText("");
                searchWord = "";
                new ShowPricelistTask(act).execute(ShowPricelistTask.SEARCH_PRICELIST_DATA);
                searchDialog.dismiss();
            }
        });

        this.searchDialog.setContentView(dialogView);
        // Back closes the dialog, but a touch outside it does not.
        this.searchDialog.setCancelable(true);
        this.searchDialog.setCanceledOnTouchOutside(false);

        // copyFrom keeps the dialog's other window attributes while only the width is widened to
        // the full screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(this.searchDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.horizontalMargin = 10;
        this.searchDialog.getWindow().setAttributes(layoutParams);
    }

    /* METODA BUDUJACA NAGLOWEK TABELI PRODUKTOW */
    private void makeTableHeader() {

        // Called after every header load; removeAllViews stops the header cells from being added
        // twice.
        this.headerLayout.setVisibility(View.VISIBLE);

        headerLayout.removeAllViews();
        int elements;

        Vector<String> headers = new Vector<String>();
        // Header order matches the adapter's text views 1 to 5: name, netto, VAT, brutto, type in
        // extended mode, or name, netto, type otherwise.
        if (this.useExtendedVat) {
            headers.add(this.getString(R.string.product_name_header));
            headers.add(this.getString(R.string.product_price_netto_header));
            headers.add(this.getString(R.string.product_vat_header));
            headers.add(this.getString(R.string.product_price_brutto_header));
            headers.add(this.getString(R.string.product_type_header));
        } else {
            headers.add(this.getString(R.string.product_name_header));
            headers.add(this.getString(R.string.product_price_netto_header));
            headers.add(this.getString(R.string.product_type_header));
        }
        for (elements = 0; elements < headers.size(); elements++) {
            TextView headerField = new TextView(this);
            headerField.setTextColor(Color.WHITE);
            headerField.setLayoutParams(fieldParams);
            headerField.setTextSize(14);
            headerField.setGravity(Gravity.CENTER);

            headerField.setBackgroundResource(R.drawable.table_header_bg);

            // Exactly two lines per cell, so headers of different text length keep the same
            // height.
            headerField.setMaxLines(2);
            headerField.setMinLines(2);
            headerField.setText(headers.get(elements));
            headerLayout.addView(headerField);
        }
    }

    // klasa obsługująca zadania asynchroniczne
    private class ShowPricelistTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Filled only in search mode and handed to the adapter in onPostExecute; it stays null in
         * header mode.
         */
        private Vector<String[]> productPriceList;
        /**
         * Empty defaults leave the header fields blank when no price list row matches the id.
         */
        private String pricelistNameStr = "";
        private String pricelistDateStr = "";
        private String pricelistCurrencyStr = "";

        /**
         * Mode values passed as the first execute argument; only that first value is read.
         */
        public static final int BUILD_PRICELIST_INFO = 0;
        public static final int SEARCH_PRICELIST_DATA = 1;

        private Activity act;
        private int mode;

        public ShowPricelistTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog goes into the activity's field, which onPostExecute dismisses.
            if (act != null && !act.isFinishing())
                progressDialog = ProgressDialog.show(act, "", PricelistScreen.this.getString(R.string.message_please_wait), true);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            this.mode = params[0];

            if (mode == BUILD_PRICELIST_INFO) {
                // POBRANIE DANYCH DO PUL NAGLOWKA CENNIKA
                String QUERY = "select C.CNK_NAZWA, date(C.CNK_DATA_OD), date(C.CNK_DATA_DO), S.SLO_NAZWA from CENNIK C left join SLOWNIK S on C.CNK_SLO_WALUTA = S.SLO_ID where C.CNK_ID = ?";
                // The currency comes from a left join, so a price list without a matching
                // dictionary row is still found.
                Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(QUERY, new String[]{PricelistScreen.this.pricelistId});
                // Only the first returned row is read.
                if (cur.moveToFirst()) {
                    // Each field is its label plus the value; the date line reads label, start
                    // date, " - ", end date.
                    this.pricelistNameStr = PricelistScreen.this.getString(R.string.pricelist_headerfield_pricelistName) + " " + cur.getString(0);
                    this.pricelistDateStr = PricelistScreen.this.getString(R.string.pricelist_headerfield_pricelistDate) + " " + cur.getString(1) + " - " + cur.getString(2);
                    this.pricelistCurrencyStr = PricelistScreen.this.getString(R.string.pricelist_headerfield_pricelistCurrency) + " " + cur.getString(3);
                }
                cur.close();
            } else if (mode == SEARCH_PRICELIST_DATA) {

                // A new vector each run, so the adapter keeps showing its previous rows until
                // setData swaps in this one.
                this.productPriceList = new Vector<String[]>();
                this.productPriceList.clear();

                // Registry value 1 makes the description the displayed and sorted column;
                // filtering still checks name, description and external id.
                String prodName = "TO3_NAZWA";
                if (SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1)
                    prodName = "TO3_OPIS";

                // "abc" becomes "%abc%", a substring match on name, description or external id,
                // while the raw word must equal a barcode exactly.
                final String SEARCH_STRING = "%" + PricelistScreen.this.searchWord + "%";

                String PRICELIST_QUERY = "";
                String[] queryParams;
                if (PricelistScreen.this.useExtendedVat) {

                    // The VAT join accepts only active rates for the customer's country and
                    // currency that are valid today (a rate is valid from its first day). Because it is a left
                    // join, products without such a rate are still listed.
                    PRICELIST_QUERY =
                            "select " + prodName + ",T3CK_CENA1,JED_NAZWA, T3V_STAWKA_VAT from TOW3_CENNIK left join TOWAR3 ON T3CK_ID_TOW3 = TO3_ID " +
                                    "left join TOWAR3_VAT ON T3CK_ID_TOW3 = T3V_ID_TOW3 AND T3V_SLO_KRAJ = ? AND T3V_SLO_WALUTA = ? AND T3V_DATA_DO > date('now') AND date(T3V_DATA_OD) <= date('now') AND T3V_AKTYW = 1 " +
                                    "left join JEDNOSTKA ON T3CK_ID_JEDN = JED_ID left join TOW3_JEDNOSTKA ON T3CK_ID_TOW3 = TJD_ID_TOW3 AND T3CK_ID_JEDN = TJD_ID_JEDN " +
                                    "where T3CK_ID_CENNIK = ? AND T3CK_AKTYW = 1 AND (TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ?) " +
                                    "order by " + prodName + " limit ?";

                    // Country and currency come from customer card fields whose numbers are set in
                    // the registry.
                    CustomersList custData = CustomersList.getInstance();

                    // POBRANIE KODU KRAJOWEGO
                    String customerCountryCode = custData.getCustomerFieldValue(PricelistScreen.this.customerId,
                            SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_country_field_no", ""));

                    // POBRANIE KODU WALUTY KONTRAHENTA
                    String customerCurrencyCode = custData.getCustomerFieldValue(PricelistScreen.this.customerId,
                            SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_currency_field_no", ""));

                    // Order must follow the placeholders: country, currency, price list, three
                    // LIKE patterns, barcode, limit.
                    queryParams = new String[]{customerCountryCode, customerCurrencyCode, PricelistScreen.this.pricelistId, SEARCH_STRING, SEARCH_STRING, SEARCH_STRING, PricelistScreen.this.searchWord, String.valueOf(PricelistScreen.this.searchResultsLimit)};

                } else {
                    PRICELIST_QUERY =
                            "select " + prodName + ",T3CK_CENA1,JED_NAZWA from TOW3_CENNIK left join TOWAR3 ON T3CK_ID_TOW3 = TO3_ID " +
                                    "left join JEDNOSTKA ON T3CK_ID_JEDN = JED_ID left join TOW3_JEDNOSTKA ON T3CK_ID_TOW3 = TJD_ID_TOW3 AND T3CK_ID_JEDN = TJD_ID_JEDN " +
                                    "where T3CK_ID_CENNIK = ? AND T3CK_AKTYW = 1 AND (TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ?) " +
                                    "order by " + prodName + " limit ?";
                    // Same order as the extended query without the country and currency values.
                    queryParams = new String[]{PricelistScreen.this.pricelistId, SEARCH_STRING, SEARCH_STRING, SEARCH_STRING, PricelistScreen.this.searchWord, String.valueOf(PricelistScreen.this.searchResultsLimit)};
                }

                // POBRANIE DANYCH CENNIKA
                Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(PRICELIST_QUERY, queryParams);
                while (cur.moveToNext()) {

                    if (PricelistScreen.this.useExtendedVat) {

                        // The price text is parsed and reformatted to two decimals, e.g. "12.5"
                        // gives "12.50".
                        String netto = PricelistScreen.this.decFormat.format(Double.parseDouble(cur.getString(1)));

                        // vat starts at 0 and stays 0 if reading the column throws, so the row is
                        // still listed.
                        float vat = 0;
                        try {
                            vat = cur.getFloat(3);
                        } catch (Exception e) {
                        }
                        // The rate is a fraction shown as a percentage, e.g. 0.23 gives "23.0 %".
                        String vatStr = String.valueOf(vat * 100) + " %";

                        // Brutto is worked out from the already rounded netto, e.g. netto "10.00"
                        // and vat 0.23 give 10 + 2.3 = "12.30".
                        String brutto = PricelistScreen.this.decFormat.format((double) (vat * Float.parseFloat(netto)) + Float.parseFloat(netto));

                        // Array order is name, netto, unit, VAT text, brutto; getView maps these
                        // indices to the columns.
                        this.productPriceList.add(new String[]{cur.getString(0), netto, cur.getString(2), vatStr, brutto});
                    } else
                        this.productPriceList.add(new String[]{cur.getString(0), cur.getString(1), cur.getString(2)});
                }
                cur.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {

            if (act != null && !act.isFinishing())
                if (mode == BUILD_PRICELIST_INFO) {
                    PricelistScreen.this.pricelistName.setText(this.pricelistNameStr);
                    PricelistScreen.this.pricelistDate.setText(this.pricelistDateStr);
                    PricelistScreen.this.pricelistCurrency.setText(this.pricelistCurrencyStr);

                    // The header row is drawn only after the data loads, and then the search
                    // dialog opens, so the first search follows the header load.
                    makeTableHeader();

                    progressDialog.dismiss();
                    searchDialog.show();

                } else if (mode == SEARCH_PRICELIST_DATA) {
                    // The adapter gets the new vector first; notifyDataSetChanged then redraws the
                    // list from it.
                    PricelistScreen.this.pricelistAdapter.setData(this.productPriceList);
                    PricelistScreen.this.pricelistAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();

                    Bpower2Logs.Companion.i(TAG, "pricelistAdapter size:" + pricelistAdapter.getCount());

                    // Zero rows shows the "no results" toast instead of a count.
                    if (PricelistScreen.this.pricelistAdapter.getCount() == 0 && !act.isFinishing() && act != null) {
                        // wyswietlenie komunikatu o braku wynikow
                        Toast.makeText(act, R.string.products_search_no_results_message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Fewer rows than the limit means every match is shown, e.g. 37 of limit
                        // 100 puts 37 in place of "X"; reaching the limit puts the limit in the
                        // "partial" message instead.
                        if (PricelistScreen.this.pricelistAdapter.getCount() < searchResultsLimit) {
                            String finalMessage = act.getString(R.string.products_search_all_message);
                            finalMessage = finalMessage.replace("X", String.valueOf(pricelistAdapter.getCount()));

                            if (!act.isFinishing() && act != null)
                                Toast.makeText(act, finalMessage, Toast.LENGTH_SHORT).show();
                        } else {
                            String finalMessage = act.getString(R.string.products_search_part_message);
                            finalMessage = finalMessage.replace("X", String.valueOf(searchResultsLimit));
                            if (!act.isFinishing() && act != null)
                                Toast.makeText(act, finalMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                } else
                    progressDialog.dismiss();
        }
    }

    // klasa adaptera listy cennika
    private class PricelistAdapter extends BaseAdapter {
        /**
         * Used only to get the layout inflater for new rows.
         */
        private PricelistScreen act;
        /**
         * Starts empty so getCount is 0 before the first search; later it holds the task's vector.
         */
        private Vector<String[]> productPriceList;
        LayoutInflater inflater;
        /**
         * Reassigned on every getView call and used only as temporaries for the row being bound.
         */
        TextView productName;
        TextView productPriceNetto;
        TextView productPriceBrutto;
        TextView productType;
        TextView productVat;

        public PricelistAdapter(final PricelistScreen act) {
            this.act = act;

            this.productPriceList = new Vector<String[]>();
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
         */
        public void setData(final Vector<String[]> data) {
            this.productPriceList = data;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return this.productPriceList.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(final int position) {
            return this.productPriceList.get(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // A recycled row is reused as it is; a new one is inflated only when none is given.
            if (view == null) {
                inflater = this.act.getLayoutInflater();
                view = inflater.inflate(R.layout.pricelist_table, null);
            }
            if (this.productPriceList.size() > 0) {
                String[] ban = (this.productPriceList.get(position));
                // Unit (index 2) goes to text view 5 and VAT and brutto to views 3 and 4, matching
                // the header order name, netto, VAT, brutto, type.
                if (PricelistScreen.this.useExtendedVat) {
                    this.productName = (TextView) view.findViewById(R.id.pricelist_table_textView1);
                    this.productPriceNetto = (TextView) view.findViewById(R.id.pricelist_table_textView2);
                    this.productType = (TextView) view.findViewById(R.id.pricelist_table_textView5);
                    this.productVat = (TextView) view.findViewById(R.id.pricelist_table_textView3);
                    this.productPriceBrutto = (TextView) view.findViewById(R.id.pricelist_table_textView4);

                    this.productName.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productPriceNetto.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productType.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productVat.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productPriceBrutto.setLayoutParams(PricelistScreen.this.fieldParams);

                    this.productName.setText(ban[0]);
                    this.productPriceNetto.setText(ban[1]);
                    this.productType.setText(ban[2]);
                    this.productVat.setText(ban[3]);
                    this.productPriceBrutto.setText(ban[4]);
                } else {
                    this.productName = (TextView) view.findViewById(R.id.pricelist_table_textView1);
                    this.productPriceNetto = (TextView) view.findViewById(R.id.pricelist_table_textView2);
                    this.productType = (TextView) view.findViewById(R.id.pricelist_table_textView3);
                    this.productVat = (TextView) view.findViewById(R.id.pricelist_table_textView4);
                    this.productPriceBrutto = (TextView) view.findViewById(R.id.pricelist_table_textView5);

                    this.productName.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productPriceNetto.setLayoutParams(PricelistScreen.this.fieldParams);
                    this.productType.setLayoutParams(PricelistScreen.this.fieldParams);

                    this.productName.setText(ban[0]);
                    this.productPriceNetto.setText(ban[1]);
                    this.productType.setText(ban[2]);

                    // Hides the last two cells; useExtendedVat does not change after onStart, so a
                    // recycled row never has to switch layouts.
                    this.productVat.setVisibility(View.GONE);
                    this.productPriceBrutto.setVisibility(View.GONE);
                }

                // The name cell's style is set again on every bind, recycled rows included.
                this.productName.setPadding(10, 0, 5, 0);

                this.productName.setTypeface(null, Typeface.BOLD);
                this.productName.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
                this.productName.setTextSize(14);
                this.productName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }

            return view;
        }

    }  // end class

} // end activity
