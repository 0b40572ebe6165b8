/*
 * Hosts a two-tab vanselling sales-document screen: a product monitoring list and a
 * sales-conditions tab, both fragments fed from this activity's intent extras. onCreate copies the
 * extras into fields, calls prepareData, then builds each tab's argument Bundle and opens the
 * conditions tab first. When its firstStart flag is set, prepareData can append the visit's
 * document name to the title, check the document number pattern, switch the screen mode to preview
 * and load product info text from the database. State is shared with the ProductsList and
 * SalesVansellingScreenSaver singletons, and in editable modes a back press goes through the
 * saver's conditions screen instead of closing directly.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TabHost;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SalesVansellingScreenSaver;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.fragments.SalesConditionsFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SalesVansellingScreen extends BaseActivity implements DialogInterface.OnCancelListener {

    /**
     * Intent extra keys read in onCreate; several are reused as Bundle keys for the conditions
     * fragment in prepareConditionArgs.
     */
    public static final String SALES_SCREEN_FORM_ID = "order_screen_form_id";
    public static final String SALES_SCREEN_VISIT_ID = "order_screen_visit_id";
    public static final String SALES_SCREEN_REVISION_DOC_ID = "order_screen_revision_doc_id";
    public static final String SALES_SCREEN_DOCUMENT_TYPE = "sales_screen_document_type";
    public static final String SALES_SCREEN_CLIENT_ID = "order_screen_client_id";
    public static final String SALES_SCREEN_RELATED_FORM_ID = "order_screen_rel_form_id";
    public static final String SALES_SCREEN_ID_LEN = "order_screen_id_len";
    public static final String SALES_SCREEN_PRODINFO = "order_screen_prodinfo";
    public static final String SALES_SCREEN_STOREHOUSE_MOVE = "order_screen_storehouse_move";
    public static final String SALES_SCREEN_FORM_DATA_ID = "order_screen_form_data_id";
    public static final String SALES_SCREEN_MODE = "sales_screen_mode";
    /**
     * Only ACTUAL and REVISION are editable modes; any other value, including 0 when the extra is
     * absent, makes the product list read-only and lets back close the screen directly.
     */
    public static final int SALES_SCREEN_MODE_ACTUAL = 10;
    public static final int SALES_SCREEN_MODE_REVISION = 11;
    public static final int SALES_SCREEN_MODE_PREVIEW = 12;
    public static final String SALES_SCREEN_CUSTOMER_VISIT = "sales_screen_customer_visit";
    private FragmentTabHost tabHost;
    private boolean firstStart;
    private int formId;
    private int visitId;
    private int relatedFormId;
    private int idLength;
    private String clientId;
    private int formDataId;
    private String prodinfo;
    private int storehouseMove;
    private int revisionDocId;
    /**
     * Kept so onCancel and the back-dialog listener can tell the empty-products dialog apart from
     * addErrorDialog by identity.
     */
    private AlertDialog noDataToSaveInfo;
    private int docType;
    private Context ctx;
    private int screenMode;
    private int customerVisit;
    private boolean recalculateDates;
    private AlertDialog addErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_tabhost_layout);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.sales_vanselling_screen_title));

        ctx = this;
        // Cleared before the tabs are built, because prepareConditionArgs later reads a start
        // value from the same singleton by idLength.
        ProductsList.getInstance().clearScreenFormValues();

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        Bundle extras = getIntent().getExtras();
        // Without extras no tab is added, so the tab host stays empty and only the saver
        // registration below runs.
        if (extras != null) {
            formId = extras.getInt(SALES_SCREEN_FORM_ID);
            visitId = extras.getInt(SALES_SCREEN_VISIT_ID);
            relatedFormId = extras.getInt(SALES_SCREEN_RELATED_FORM_ID);
            idLength = extras.getInt(SALES_SCREEN_ID_LEN);
            formDataId = extras.getInt(SALES_SCREEN_FORM_DATA_ID);
            clientId = extras.getString(SALES_SCREEN_CLIENT_ID);
            prodinfo = extras.getString(SALES_SCREEN_PRODINFO);
            storehouseMove = extras.getInt(SALES_SCREEN_STOREHOUSE_MOVE);
            // Missing int extras read as 0; revisionDocId states that default explicitly, and a
            // visitId of 0 later counts as no visit.
            revisionDocId = extras.getInt(SALES_SCREEN_REVISION_DOC_ID, 0);
            docType = extras.getInt(SALES_SCREEN_DOCUMENT_TYPE);
            screenMode = extras.getInt(SALES_SCREEN_MODE);
            customerVisit = extras.getInt(SALES_SCREEN_CUSTOMER_VISIT);
            recalculateDates = extras.getBoolean("recalculate_dates", false);


            Bpower2Logs.Companion.i(SALES_SCREEN_CLIENT_ID, clientId);
            Bpower2Logs.Companion.i(SALES_SCREEN_MODE, "" + screenMode);
            Bpower2Logs.Companion.i(SALES_SCREEN_FORM_ID, "" + formId);
            Bpower2Logs.Companion.i(SALES_SCREEN_VISIT_ID, "" + visitId);
            Bpower2Logs.Companion.i(SALES_SCREEN_RELATED_FORM_ID, "" + relatedFormId);
            Bpower2Logs.Companion.i(SALES_SCREEN_ID_LEN, "" + idLength);
            Bpower2Logs.Companion.i(SALES_SCREEN_FORM_DATA_ID, "" + formDataId);
            Bpower2Logs.Companion.i(SALES_SCREEN_PRODINFO, "" + prodinfo);
            Bpower2Logs.Companion.i(SALES_SCREEN_STOREHOUSE_MOVE, "" + storehouseMove);
            Bpower2Logs.Companion.i(SALES_SCREEN_REVISION_DOC_ID, "" + revisionDocId);
            Bpower2Logs.Companion.i(SALES_SCREEN_DOCUMENT_TYPE, "" + docType);

            Bpower2Logs.Companion.i("recalculate_dates", "" + recalculateDates);

            // Runs before the argument Bundles are built because both read screenMode and
            // prodinfo, which prepareData may change.
            prepareData();

            tabHost.addTab(
                    tabHost.newTabSpec(getString(R.string.todays_visit_normal_tab_label))
                            .setIndicator(getString(R.string.todays_visit_normal_tab_label)),
                    RecyclerMonitoringFragment.class,
                    prepareMonitoringArgs());
            tabHost.addTab(
                    tabHost.newTabSpec(getString(R.string.todays_visit_conditions_tab_label))
                            .setIndicator(getString(R.string.todays_visit_conditions_tab_label)),
                    SalesConditionsFragment.class,
                    prepareConditionArgs());

            // Index 1 is the second tab added, so the conditions fragment is shown first.
            tabHost.setCurrentTab(1);
        }
        firstStart = true;
        // Registering lets the saver reach this activity; onBackPressed and returnResult use the
        // same singleton.
        SalesVansellingScreenSaver.getInstance().registerParetnActivity(this);
    }

    /**
     * The body runs only while firstStart is true and clears it first, so it runs at most once per
     * time the flag is set; the early return after the error dialog skips the mode and prodinfo
     * setup.
     */
    private void prepareData() {
        if (firstStart) {
            firstStart = false;

            if (visitId > 0) {

                String query = "select ZSP_DOK_NAZWA from ZLECENIE_SP where ZSP_ID = " + visitId;
                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    // Only the first matching row's document name is appended to the title.
                    setTitle(getTitle() + " " + cursor.getString(0));
                }
                cursor.close();
            }

            String type = null;
            // The registry key and default numbering pattern are chosen by document type; for any
            // other type, type stays null when passed to the decoder.
            if (docType == 241) {
                type = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_salesdoc_241", "PA/$RepID$/$RR$/$NNNNNN=248$");
            } else if (docType == 242) {
                type = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_salesdoc_242", "FA/$RepID$/$RR$/$NNNNNN=247$");
            } else if (docType == 243) {
                type = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_salesdoc_243", "FK/$RepID$/$RR$/$NNNNNN=249$");
            } else if (docType == 244) {
                type = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_salesdoc_244", "PK/$RepID$/$RR$/$NNNNNN=250$");
            }
            final String[] numDecoded = SysRegistryUtils.getInstance().decodeOrderNumber(type);
            // A "1" in the third decoded element counts as a numbering error: the OK button
            // cancels the dialog, which reaches onCancel and finishes the activity.
            if (numDecoded[2].equals("1")) {//Error
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.message_id_range_max)
                        .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                addErrorDialog = builder.create();
                addErrorDialog.setOnCancelListener(this);
                addErrorDialog.show();
                return;
            }

            // Revision mode is left as passed. Otherwise a visit id above 0 keeps the passed mode
            // unless some ZSP_FLAGA1 row holds a value other than 1, which switches to preview;
            // with no row the mode stays. Without a visit (0 or negative) the mode becomes ACTUAL.
            if (screenMode != SalesVansellingScreen.SALES_SCREEN_MODE_REVISION) {
                if (visitId > 0) {
                    // A visit without the flag set is opened read-only
                    String query = "select ZSP_FLAGA1 from ZLECENIE_SP where ZSP_ID = " + visitId;
                    Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                    while (cursor.moveToNext()) {
                        try {
                            int isConditionsSet = cursor.getInt(0);
                            if (isConditionsSet != 1) {
                                screenMode = SalesVansellingScreen.SALES_SCREEN_MODE_PREVIEW;
                            }
                        } catch (Exception e) {
                            Bpower2Logs.Companion.e("OrderScreen", "Error while cheching screen mode");
                        }
                    }
                    cursor.close();
                } else {
                    screenMode = SALES_SCREEN_MODE_ACTUAL;
                }
            }

            // Product info is loaded only when no extra supplied it; types 243 and 244 look it up
            // by revisionDocId, the others by visitId.
            if (prodinfo == null) {
                String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = "
                        + ((docType == 243
                            || docType == 244) ? revisionDocId : visitId)
                        + " order by PIZ_NR";
                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

                // Row texts are joined in PIZ_NR order, e.g. rows "ab" then "cd" give "abcd"; with
                // no rows prodinfo stays null instead of becoming empty.
                if (cursor.getCount() > 0) {
                    prodinfo = "";
                    while (cursor.moveToNext()) {
                        prodinfo += cursor.getString(0);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Arguments for the product monitoring tab: form and data ids, sale mode, the prodinfo text as
     * source data, and flags chosen by mode and document type.
     */
    private Bundle prepareMonitoringArgs() {
        Bundle args = new Bundle();
        args.putInt("form_id", relatedFormId);
        args.putInt("row_id_len", idLength);
        args.putInt("data_form_id", formDataId);
        args.putInt("mode", RecyclerMonitoringFragment.MODE_SALE);

        // For example PREVIEW (12) sets no_editable, while ACTUAL (10) and REVISION (11) leave the
        // key unset.
        if (screenMode != SALES_SCREEN_MODE_ACTUAL && screenMode != SALES_SCREEN_MODE_REVISION) {
            args.putBoolean("no_editable", true);
        }

        args.putString("source_data", prodinfo);

        // Types 241 and 242 check stock quantity using a stock type read from a registry key built
        // from the type, e.g. "stock_type_for_doc_type_241", defaulting to -1; every other type is
        // flagged as a data correction instead.
        if (docType == 241
                || docType == 242) {
            args.putBoolean("check_storehouse_quantity", true);
            int stock_type = SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + docType, -1);
            args.putInt("stock_type", stock_type);
        } else {
            args.putBoolean("data_correction", true);
        }

        return args;
    }

    private Bundle prepareConditionArgs() {
        Bundle args = new Bundle();
        args.putInt("form_id", formId);
        args.putInt(SALES_SCREEN_MODE, screenMode);
        args.putInt(SALES_SCREEN_VISIT_ID, visitId);
        args.putString(SALES_SCREEN_CLIENT_ID, clientId);
        args.putInt(SALES_SCREEN_ID_LEN, idLength);
        args.putInt(SALES_SCREEN_REVISION_DOC_ID, revisionDocId);
        args.putInt(SALES_SCREEN_DOCUMENT_TYPE, docType);
        args.putInt(SALES_SCREEN_FORM_DATA_ID, formDataId);
        args.putInt(SALES_SCREEN_STOREHOUSE_MOVE, storehouseMove);
        args.putInt(SALES_SCREEN_CUSTOMER_VISIT, customerVisit);
        args.putBoolean("recalculate_dates", recalculateDates);

        // Read by idLength from ProductsList, whose screen-form values were cleared in onCreate.
        String startProdinfo = ProductsList.getInstance().getScreenFormValue(idLength);
        args.putString("order_conditions_start_prodinfo", startProdinfo);

        return args;
    }

    @Override
    public void onBackPressed() {
        // An editable screen whose conditions are not yet saved is never closed directly: an empty
        // product list asks a yes/no question, otherwise the form is submitted from the conditions
        // tab.
        if ((screenMode == SALES_SCREEN_MODE_ACTUAL
                || screenMode == SALES_SCREEN_MODE_REVISION)
                && !SalesVansellingScreenSaver.getInstance().getConditionsScreen().isSaveData()) {

            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes cancels the dialog, which reaches onCancel and finishes the
                            // screen; No only dismisses it, which does not call onCancel, and
                            // switches to the products tab at index 0.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.cancel();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    if (dialog == noDataToSaveInfo) {
                                        tabHost.setCurrentTab(0);
                                    }
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
                    .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);

            if (ProductsList.getInstance().getProductsListValues().size() == 0) {
                builder.setMessage(getString(R.string.sales_doc_no_product_message));
                noDataToSaveInfo = builder.create();
                noDataToSaveInfo.setOnCancelListener(this);
                // Not cancelable, so the back key or an outside touch cannot close it; only the
                // Yes button's cancel reaches onCancel.
                noDataToSaveInfo.setCancelable(false);
                noDataToSaveInfo.show();
            } else {
                tabHost.setCurrentTab(1);
                SalesVansellingScreenSaver.getInstance().submitForm();
            }
        } else {
            super.onBackPressed();
        }
    }

    public TabHost getTabHost() {
        return tabHost;
    }

    /**
     * Returns RESULT_OK with the original intent unchanged, then clears the saver singleton before
     * finishing.
     */
    public void returnResult() {
        setResult(Activity.RESULT_OK, getIntent());
        SalesVansellingScreenSaver.getInstance().clean();
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == noDataToSaveInfo) {
            finish();
        } else if (dialog == addErrorDialog){
            finish();
        }
    }
}
