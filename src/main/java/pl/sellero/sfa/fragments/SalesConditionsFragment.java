/*
 * Builds and saves the conditions form of a sales document. onStart reads the four document type
 * ids from the dictionary and the number pattern, then starts GetSalesInfo, which fills orderInfo,
 * suppliers and payer before it creates the form adapter. setFormItemValue needs those fields, so
 * the background load has to finish before the form asks for values. closeFormScreen collects
 * column values through addPredefinedFormItem, where the first value queued for a field number
 * wins, and then starts a FormSaveTask. Each newRowSaved call advances savingCounter to the next
 * save step. In confirmation mode 3 the last step starts a ConfirmStoreDocumentTask, whose result
 * comes back through confirmationResult.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SalesVansellingScreenSaver;
import pl.sellero.sfa.data.SimpleFormFragmentAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.StoreProductItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.SimpleFormInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * One instance serves as click listener, dialog cancel and dismiss listener, save and confirm task
 * listener, and form interface. The callbacks tell their sources apart by comparing the dialog or
 * view reference with the stored fields, or by reading savingCounter.
 */
public class SalesConditionsFragment extends Fragment implements View.OnClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
        FormSaveTaskListener,
        ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener,
        SimpleFormInterface {
    private static final String TAG = "SalesConditionsFragment";

    public static final String CONDITIONS_START_PRODINFO = "order_conditions_start_prodinfo";
    /**
     * Argument key for a boolean read in onCreate. When it is true, fields 8 and 9 of an existing
     * document get today's date, and saveFormAlways is switched on.
     */
    public static final String SALES_VANSELLING_RECALCULATE_DATES = "recalculate_dates";

    private static final String SALES_TABLE_NAME = "ZLECENIE_SP";
    /**
     * Passed as the range argument of the mode 1 insert FormSaveTask. An update passes the order
     * id in that slot instead.
     */
    private static final int SALES_TABLE_RANGE = 7;

    /**
     * Indexed by form field number, so field n is stored in column ORDER_TABLE_COLUMNS[n]. Index 0
     * is empty so numbering starts at 1, which matches the orderInfo keys (cursor column index +
     * 1). For example, field 3 maps to "ZSP_DOK_NAZWA" and field 24 to "ZSP_RODZIC". The "select
     * *" column order of the sales table must follow this array, because orderInfo.get(fieldNum)
     * and the later orderInfo.get(6) or get(9) rely on it.
     */
    private static final String[] ORDER_TABLE_COLUMNS = {
            "", "ZSP_ID", "ZSP_EXID", "ZSP_DOK_NAZWA", "ZSP_ID_REP", "ZSP_ID_KLIENT", "ZSP_ID_KLIENT1",
            "ZSP_ID_KLIENT2", "ZSP_DATA_WYSTAW", "ZSP_DATA_REAL", "ZSP_UPUST", "ZSP_UPUST_LOG",
            "ZSP_WART_BRUTTO", "ZSP_SLO_PLATNOSC", "ZSP_SLO_DOK_TYP", "ZSP_UWAGI",
            "ZSP_FLAGA1", "ZSP_FLAGA2", "ZSP_FLAGA3", "ZSP_FLAGA4", "ZSP_FLAGA5", "ZSP_FLAGA6", "ZSP_FLAGA7", "ZSP_FLAGA8",
            "ZSP_RODZIC", "ZSP_DZIECKO", "ZSP_DOK_INFO",
            "ZSP_NUM1", "ZSP_NUM2", "ZSP_NUM3", "ZSP_NUM4", "ZSP_DEC1", "ZSP_DEC2"
    };


    /**
     * Default number patterns, used when the registry has no "doc_no_pattern_salesdoc_<docType>"
     * entry. The chosen pattern goes to decodeOrderNumber, which returns the document number and a
     * table range.
     */
    public static final String SALES_INVOICE_PATTERN = "FA/$RepID$/$RR$/$NNNNNN=247$";
    public static final String SALES_RECEIPT_PATTERN = "PA/$RepID$/$RR$/$NNNNNN=248$";
    public static final String SALES_INVOICE_REVISION_PATTERN = "FK/$RepID$/$RR$/$NNNNNN=249$";
    public static final String SALES_RECEIPT_REVISION_PATTERN = "PK/$RepID$/$RR$/$NNNNNN=250$";
    /**
     * Dictionary category whose first four entries in SLO_SORT order give the invoice, receipt,
     * invoice revision and receipt revision type ids.
     */
    public static final int SALES_DOC_TYPE_SLO_KATEG = 25;
    /**
     * Static, so the ids are shared by every instance and are overwritten on each first onStart.
     * An id whose dictionary row is missing keeps its earlier value, which starts at 0.
     */
    private static int DOC_TYPE_INVOICE;
    private static int DOC_TYPE_RECEIPT;
    private static int DOC_TYPE_INVOICE_REV;
    private static int DOC_TYPE_RECEIPT_REV;



    /**
     * Captured in onAttach. It is used as the context for dialogs, toasts, buttons and the
     * adapter, and it is finished to close the screen.
     */
    private Activity parentActivity;

    /**
     * Read from the "rep_id" persistence key at construction and written as ZSP_ID_REP on insert.
     */
    private String userId;
    private String customerId;
    private String tableRange;
    /**
     * Set in onStart from decodeOrderNumber: decodedOrderNum fills field 3 of a new document, and
     * tableRange is handed to the mode 5 save task after the first insert.
     */
    private String decodedOrderNum;
    private String orderNumberPattern;
    /**
     * ZSP_DOK_NAZWA of the row revisionDocId. It is loaded only when an existing revision document
     * is opened and is shown in field 24.
     */
    private String parentDocName;
    /**
     * onStart runs every time the fragment becomes visible; this flag limits the loading and form
     * building to the first call.
     */
    private boolean firstStart;
    private boolean recalculateDates;
    private Date startDate;

    private int formId;
    private int docType;
    private int screenMode;
    /**
     * orderId 0 means a new document is created; any other value is the ZSP_ID of the row being
     * edited. newOrderId keeps the id returned by the first insert for the later steps.
     */
    private int orderId;
    private int newOrderId;
    private int revisionDocId;
    private int dataFormId;
    private int storeHouseMove;
    /**
     * Step counter of the save chain. It is set to 0 before a save and raised by one at the end of
     * every newRowSaved. The mode 3/5 path sets it to 1 to skip a step, and savingResult sets it
     * to 9 after a limit error; 9 matches none of the new-document steps 0 to 2.
     */
    private int savingCounter;
    /**
     * Defaults to 1. A "yes" to the ok confirmation sets 3, and a "yes" to the cancel confirmation
     * sets 5. It decides the ZSP_FLAGA1 value, whether closeFormScreen saves without form items,
     * and whether a store confirmation follows the save.
     */
    private int orderFlag1Mode;
    /**
     * Arguments passed through unchanged to the mode 3 PRODINFO_ZS save task.
     */
    private int prodInfoIdLen;

    /**
     * Column values of the loaded row, keyed by cursor column index + 1. The map is recreated
     * before every background load.
     */
    private Hashtable<Integer, String> orderInfo;
    /**
     * Items of the save currently being built, one per column name.
     */
    private Vector<SimpleFormItem> orderDetailsVector;
    private Vector<StoreProductItem> storeUpdateVector;

    private ProgressDialog progressDialog;

    /**
     * Public layout that the button bar is appended to; getMainLayout also returns it for the form
     * interface.
     */
    public LinearLayout mainLayout;
    private Button ok;
    private Button cancel;
    private View fragmentView;

    private AlertDialog submitConfirmDialog;
    private AlertDialog cancelConfirmDialog;
    private AlertDialog storageCoverageErrorDialog;
    private AlertDialog saveChangesDialog;
    private AlertDialog closeFormDialog;
    private SimpleFormFragmentAdapter simpleFormAdapter;
    /**
     * Created only in screen mode 10. In other modes it stays null, so every visit-creation step
     * is skipped.
     */
    private CustomerVisit customerVisit;
    /**
     * Returned by showSaveDialog. It is cleared once the user answers "yes" to the ok or cancel
     * confirmation.
     */
    private boolean showSaveQuestionDialog = true;
    /**
     * Switched on for both revision document types and whenever dates are recalculated;
     * isSaveFromAlways exposes it.
     */
    private boolean saveFormAlways;
    /**
     * Set when the save chain reaches its last step. It controls the success toast and
     * submitParent in savingResult, and starting the store confirmation in newRowSaved.
     */
    private boolean dataChanged;
    /**
     * Field numbers already queued in the current save, so the first addPredefinedFormItem call
     * per number wins. It is created in closeFormScreen; the save-changes path in onCancel reuses
     * the set created by the closeFormScreen call that opened that dialog.
     */
    private HashSet<Integer> savedItemFieldNums;
    /**
     * Set by dontSaveForm. closeFormScreen then finishes the activity without saving anything.
     */
    private boolean userDoNotWantSaveData;
    /**
     * suppliers stays null when the region query returns no rows. payer holds at most one entry.
     * Each entry is an id and display text pair that becomes the dictionary values of form items
     * of type 20 and type 19.
     */
    private Vector<String[]> suppliers;
    private Vector<String[]> payer;

    public SalesConditionsFragment() {
        // Reads persistence during construction, so the runtime singleton must be set up before
        // the fragment is instantiated.
        userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        recalculateDates = false;
        formId = -1;
        fragmentView = null;
        showSaveQuestionDialog = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Bundle getters return 0, null or false for missing keys, so a missing order id
            // selects the new-document path.
            screenMode = args.getInt("sales_screen_mode");
            orderId = args.getInt("order_screen_visit_id");
            customerId = args.getString("order_screen_client_id");
            prodInfoIdLen = args.getInt("order_screen_id_len");
            revisionDocId = args.getInt("order_screen_revision_doc_id");
            docType = args.getInt("sales_screen_document_type");
            storeHouseMove = args.getInt("order_screen_storehouse_move");
            dataFormId = args.getInt("order_screen_form_data_id");
            recalculateDates = args.getBoolean(SALES_VANSELLING_RECALCULATE_DATES, false);
            formId = args.getInt("form_id", 0);
            Bpower2Logs.Companion.i(TAG, customerVisit + "");
            Bpower2Logs.Companion.i(SALES_VANSELLING_RECALCULATE_DATES, recalculateDates + "");
        }
        if (screenMode == 10) {
            // Integer.parseInt throws when customerId is null or not a decimal integer, so screen
            // mode 10 needs a numeric client id argument.
            customerVisit = new CustomerVisit(Integer.parseInt(customerId));
            customerVisit.formActivityStart();
        }
        firstStart = true;
        savingCounter = 0;
        orderFlag1Mode = 1;
        SalesVansellingScreenSaver.getInstance().registerConditionActivity(this);
        // Time the user opened the form. It is passed to addVisit when the visit is finally
        // created at save time.
        startDate = Calendar.getInstance().getTime();
    }

    @Override
    public void onDestroyView() {
        // Lets the adapter release its resources before the view hierarchy goes away.
        if (simpleFormAdapter != null)
            simpleFormAdapter.onCleared();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls, so the form and buttons built into
        // mainLayout survive view recreation.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_simple_form, container, false);
            mainLayout = (LinearLayout) fragmentView.findViewById(R.id.form_main_layout);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (firstStart) {
            firstStart = false;
            dataChanged = false;
            Cursor foC;
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            // document types are taken in dictionary sort order
            String query = "SELECT SLO_ID FROM SLOWNIK where slo_id_kateg = " + SALES_DOC_TYPE_SLO_KATEG + " order by SLO_SORT";
            foC = db.rawQuery(query, null);
            // Rows are mapped by position. For example, if the rows sorted by SLO_SORT have ids 5,
            // 6, 7 and 8, an invoice has docType 5 and a receipt revision has docType 8.
            if (foC.moveToFirst()) {
                DOC_TYPE_INVOICE = foC.getInt(0);
            }
            if (foC.moveToNext()) {
                DOC_TYPE_RECEIPT = foC.getInt(0);
            }
            if (foC.moveToNext()) {
                DOC_TYPE_INVOICE_REV = foC.getInt(0);
            }
            if (foC.moveToNext()) {
                DOC_TYPE_RECEIPT_REV = foC.getInt(0);
            }
            foC.close();
            // The registry key includes the document type id, and the class constant is the
            // fallback. Both revision types also switch on saveFormAlways so the form is saved
            // even when nothing was edited.
            if (docType == DOC_TYPE_INVOICE) {
                orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue(
                        "doc_no_pattern_salesdoc_" + docType,
                        SalesConditionsFragment.SALES_INVOICE_PATTERN);
            } else if (docType == DOC_TYPE_RECEIPT) {
                orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue(
                        "doc_no_pattern_salesdoc_" + docType,
                        SalesConditionsFragment.SALES_RECEIPT_PATTERN);
            } else if (docType == DOC_TYPE_INVOICE_REV) {
                orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue(
                        "doc_no_pattern_salesdoc_" + docType,
                        SalesConditionsFragment.SALES_INVOICE_REVISION_PATTERN);
                saveFormAlways = true;
            } else if (docType == DOC_TYPE_RECEIPT_REV) {
                orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue(
                        "doc_no_pattern_salesdoc_" + docType,
                        SalesConditionsFragment.SALES_RECEIPT_REVISION_PATTERN);
                saveFormAlways = true;
            }
            // elements[0] is the document number shown in field 3; elements[1] is the table range
            // used after the first insert.
            String[] elements = SysRegistryUtils.getInstance().decodeOrderNumber(orderNumberPattern);
            decodedOrderNum = elements[0];
            tableRange = elements[1];

            // The database lookups and form creation run on an AsyncTask background thread.
            new GetSalesInfo().execute();

        }
    }

    /**
     * Loads the document row and the customer lookups. At the end of doInBackground it calls
     * startCreatingForm, so the form is created on the worker thread only after every lookup is
     * done.
     */
    public class GetSalesInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the background code always
            // writes into a fresh, empty map.
            orderInfo = new Hashtable<Integer, String>();
        }


        @Override
        protected Void doInBackground(Void... params) {

            // An existing document loads its own row, and a revision also loads the name of its
            // source document. A new revision copies the source row into orderInfo, so its fields
            // start from the source values. A new invoice or receipt leaves orderInfo empty.
            if (orderId != 0) {
                String query = "select * from ZLECENIE_SP where ZSP_ID = " + orderId;
                Cursor foC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                while (foC.moveToNext()) {
                    for (int i = 0; i < foC.getColumnCount(); i++) {
                        try {
                            // Hashtable rejects null values with a NullPointerException. The catch
                            // therefore stores "" for SQL NULL columns as well as for columns that
                            // cannot be read as text.
                            orderInfo.put(i + 1, foC.getString(i));
                        } catch (Exception e) {
                            orderInfo.put(i + 1, "");
                        }
                    }
                }
                foC.close();

                if ((docType == DOC_TYPE_INVOICE_REV) || (docType == DOC_TYPE_RECEIPT_REV)) {
                    String query1 = "select ZSP_DOK_NAZWA from ZLECENIE_SP where ZSP_ID = " + revisionDocId;
                    Cursor foCC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query1, null);
                    if (foCC.moveToFirst()) {
                        parentDocName = foCC.getString(0);
                    }
                    foCC.close();
                }
            } else {
                if ((docType == DOC_TYPE_INVOICE_REV) || (docType == DOC_TYPE_RECEIPT_REV)) {
                    String query = "select * from ZLECENIE_SP where ZSP_ID = " + revisionDocId;
                    Cursor foC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                    while (foC.moveToNext()) {
                        for (int i = 0; i < foC.getColumnCount(); i++) {
                            try {
                                orderInfo.put(i + 1, foC.getString(i));
                            } catch (Exception e) {
                                orderInfo.put(i + 1, "");
                            }
                        }
                    }
                    foC.close();
                }
            }
            // When the customer has no row, region stays "" and the supplier query is run with an
            // empty region.
            String query2 = "select KLI_ID_REJON from KLIENT where KLI_ID = ?";
            Cursor foCC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query2, new String[]{String.valueOf(customerId)});
            String region = "";
            while (foCC.moveToNext()) {
                region = foCC.getString(0);
            }
            foCC.close();

            // Selects clients that are suppliers not marked deleted in the customer's region,
            // sorted by name. Each entry is {KLI_ID, "NAZWA, MIEJSCOWOSC, ULICA NRDOMU"}; for
            // example, name "A", town "B", street "C" and number "5" give "A, B, C 5".
            String suppliersQueryStr = "select KLI_ID, KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU from KLIENT left join DOSTAWCA on (KLIENT.KLI_ID = DOSTAWCA.DST_ID) where " +
                    "DOSTAWCA.DST_IS_DELETED = 0 and " +
                    "KLI_ID in (select R1R_ID_KLIENT from R1K_REJON where R1R_ID_REJON = ?) " +
                    "order by KLI_NAZWA";
            foCC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(suppliersQueryStr, new String[]{region.trim()});
            // Without rows, suppliers is not reassigned and keeps its previous value, null on the
            // first load.
            if (foCC.getCount() > 0) {
                suppliers = new Vector<String[]>();
                while (foCC.moveToNext()) {
                    suppliers.add(new String[]{foCC.getString(0), foCC.getString(1) + ", " + foCC.getString(2) + ", " + foCC.getString(3) + " " + foCC.getString(4)});
                }
            }
            foCC.close();

            payer = new Vector<String[]>();
            Bpower2Logs.Companion.i(TAG, "customerId:" + customerId);
            String payerQueryStr = "select KLI_ID_PLATNIK from KLIENT where KLI_ID = ?";
            foCC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(payerQueryStr, new String[]{String.valueOf(customerId)});
            // Stays -1 when the customer row is missing. The following query then finds a payer
            // only if PLATNIK has that id, otherwise payer stays empty.
            int payerId = -1;
            if (foCC.moveToFirst()) {
                payerId = foCC.getInt(0);
            }
            foCC.close();

            String payerNameQueryStr = "select PLA_NAZWA from PLATNIK where PLA_ID = " + payerId;
            foCC = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(payerNameQueryStr, null);
            if (foCC.moveToFirst()) {
                payer.add(new String[]{"" + payerId, foCC.getString(0)});
                Bpower2Logs.Companion.i(TAG, "Payer ID:" + payerId + " name:" + foCC.getString(0));
            }
            foCC.close();
            startCreatingForm();
            return null;
        }
    }

    private void startCreatingForm() {
        // The adapter gets this fragment as its SimpleFormInterface, so value requests come back
        // to setFormItemValue and completion to formBuilt.
        simpleFormAdapter = new SimpleFormFragmentAdapter(formId, this, parentActivity);
        simpleFormAdapter.createForm(0);
    }

    private void addButtonBar() {
        // Buttons are shown only in screen modes 10 and 11. Each button has weight 0.5 out of a
        // weight sum of 1.0, so each takes half the row width.
        if ((screenMode == 10) || (screenMode == 11)) {
            LinearLayout parentLayout = mainLayout;
            LinearLayout layoutHorizontal = new LinearLayout(parentActivity);
            layoutHorizontal.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutHorizontal.setWeightSum(1.0f);

        /* button creation */
            LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);

            ok = new Button(parentActivity);
            cancel = new Button(parentActivity);

            ok.setLayoutParams(weightParams);
            cancel.setLayoutParams(weightParams);

            ok.setText(getString(R.string.button_confirm_label));
            cancel.setText(getString(R.string.button_cancel_label));
            ok.setOnClickListener(this);
            cancel.setOnClickListener(this);

            layoutHorizontal.addView(ok);
            layoutHorizontal.addView(cancel);
            parentLayout.addView(layoutHorizontal);
        }
    }

    @Override
    public void setFormItemValue(SimpleFormItem formItem) {
        int fn = formItem.getFieldNum();
        Date date = Calendar.getInstance().getTime();
        // Produces dates such as "2024-03-05", which are stored as plain text in fields 8 and 9.
        SimpleDateFormat onlyDate = new SimpleDateFormat("yyyy-MM-dd");
        if (formItem.getType() == 20) {
            formItem.setSloValues(suppliers);
        }
        if (formItem.getType() == 19) {
            formItem.setSloValues(payer);
        }

        if (orderId == 0) {
            if (fn == 3) {
                formItem.setValue(decodedOrderNum);
            } else {
                // Writes back the item's own flag, so editability on a new document stays as the
                // form defines it.
                formItem.setEditable(formItem.isEditable());
                if ((screenMode == 11) && (fn == 24))
                    formItem.setValue(orderInfo.get(3));
            }
        } else {
            if (screenMode == 10) {
                formItem.setEditable(formItem.isEditable());
            } else {
                formItem.setEditable(false);
            }
            if (fn == 8 || fn == 9) {
                // Recalculation also forces saving, so the new dates reach the database even if
                // the user changes nothing else.
                if (recalculateDates) {
                    saveFormAlways = true;
                    formItem.setValue(onlyDate.format(date));
                } else
                    formItem.setValue(orderInfo.get(formItem.getFieldNum()));
            } else if (fn == 24) {
                formItem.setValue(parentDocName);
                formItem.setEditable(formItem.isEditable());
            } else {
                formItem.setValue(orderInfo.get(formItem.getFieldNum()));
            }
            Bpower2Logs.Companion.i("DATE RECALC", "recalcDates = " + recalculateDates);
            Bpower2Logs.Companion.i("DATE RECALC", "fn = " + fn + ", value = " + formItem.getValue());
        }

    }

    @Override
    public void setFocusedFieldId(int fieldId) {

    }


    @Override
    public void formBuilt() {
        addButtonBar();
    }

    public void prepareFormValues() {
        // Asks the adapter to submit the current field values.
        simpleFormAdapter.submitForm();
    }

    @Override
    public void closeFormScreen(Vector<SimpleFormItem> formItems) {
        if (userDoNotWantSaveData)
            parentActivity.finish();
        else {
            // Each save starts with an empty set and step 0, so values and steps from an earlier
            // attempt do not leak in.
            savedItemFieldNums = new HashSet<Integer>();
            savingCounter = 0;
            if (formItems != null) {
                int errorCode = 0;

                // The visit row is created only once, at the first save. A negative error code
                // stops the save and is reported through handleVisitError.
                if (customerVisit != null && customerVisit.getVisitId() == 0) {
                    errorCode = customerVisit.addVisit(startDate);
                }
                if (errorCode == 0) {
                    progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_saving), true);

                    orderDetailsVector = new Vector<SimpleFormItem>();
                    // Field 24 of the form is left out, so ZSP_RODZIC comes only from the
                    // document-type based values below.
                    for (SimpleFormItem formItem : formItems) {
                        if (formItem.getFieldNum() != 24)
                            addPredefinedFormItem(orderDetailsVector, ORDER_TABLE_COLUMNS[formItem.getFieldNum()], formItem.getValue(), formItem.getFieldNum());
                    }
                    // Form values were queued first and so override these fixed values with the
                    // same field number. For example, if the form submitted field 4, the
                    // representative id below is dropped.
                    addPredefinedFormItem(orderDetailsVector, "ZSP_ID_REP", userId, 4);
                    addPredefinedFormItem(orderDetailsVector, "ZSP_ID_KLIENT", customerId, 5);
                    addPredefinedFormItem(orderDetailsVector, "ZSP_SLO_DOK_TYP", docType + "", 14);
                    addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", ProductsList.getInstance().getCurrentOrderValue(), 12);
                    // Registry value 1 (the default) stores getCurrentOrderHL in ZSP_DEC1, and 2
                    // stores the value after discount. Any other value queues nothing here, so a
                    // new document gets "0" from the fill loop.
                    int value_type = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);
                    if (value_type == 1) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
                    } else if (value_type == 2) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getOrderValueAfterDiscount("0",false)+"", 31);
                    }
                    addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
                    savedItemFieldNums.add(Integer.valueOf(33));

                    // Confirmation mode 3 is stored as flag "1"; modes 1 and 5 are stored as their
                    // own number.
                    if (orderFlag1Mode == 3) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", "1", 16);
                    } else
                        addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", orderFlag1Mode + "", 16);
                    // An invoice stores the invoice revision type id in ZSP_RODZIC, and a receipt
                    // stores the receipt revision type id plus fixed ZSP_DATA_REAL and
                    // ZSP_ID_KLIENT2 values. Revisions copy these columns from orderInfo, that is
                    // from the source row for a new revision or from the row itself when editing.
                    if (docType == DOC_TYPE_INVOICE) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_RODZIC", DOC_TYPE_INVOICE_REV + "", 24);
                    } else if (docType == DOC_TYPE_RECEIPT) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_RODZIC", DOC_TYPE_RECEIPT_REV + "", 24);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_DATA_REAL", "1900-01-01", 9);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_ID_KLIENT2", "0", 7);
                    } else {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_ID_KLIENT1", "" + orderInfo.get(6), 6);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_DATA_REAL", "" + orderInfo.get(9), 9);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_ID_KLIENT2", "" + orderInfo.get(7), 7);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_RODZIC", "" + orderInfo.get(1), 24);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", "" + orderInfo.get(12), 12);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_SLO_PLATNOSC", "" + orderInfo.get(13), 13);
                    }
                    // A new document also gets ZSP_FLAGA2 "103" and an empty ZSP_EXID. Then every
                    // column from index 1 to 32 not queued yet gets "0", including ZSP_ID. For
                    // example, if neither the form nor the fixed items set field 10, ZSP_UPUST is
                    // saved as "0".
                    if (orderId == 0) {
                        addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA2", "103", 17);
                        addPredefinedFormItem(orderDetailsVector, "ZSP_EXID", "", 2);
                        if (docType == DOC_TYPE_INVOICE || docType == DOC_TYPE_RECEIPT) {
                            addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", "0", 12);
                        }
                        // remaining columns not set so far are filled with zeros
                        for (int i = 1; i < ORDER_TABLE_COLUMNS.length; i++) {
                            addPredefinedFormItem(orderDetailsVector, ORDER_TABLE_COLUMNS[i], "0", i);
                        }
                        new FormSaveTask(SalesConditionsFragment.this, 1, SalesConditionsFragment.SALES_TABLE_RANGE, SalesConditionsFragment.SALES_TABLE_NAME, "ZSP_ID").execute(orderDetailsVector);
                    } else {
                        // Mode 0 updates the existing row, with orderId in the slot that an insert
                        // uses for the table range.
                        new FormSaveTask(SalesConditionsFragment.this, 0, orderId, SalesConditionsFragment.SALES_TABLE_NAME, "ZSP_ID").execute(orderDetailsVector);
                    }
                } else {
                    handleVisitError(errorCode);
                }
            } else {
                if (orderId == 0) {
                    showExitQuestionDialog();
                } else {
                    // Modes 3 and 5 still update the row. When monitoring data is unchanged, only
                    // ZSP_FLAGA1 is written and savingCounter starts at 1, so newRowSaved skips
                    // the PRODINFO_ZS step. When it has changed, the totals are recalculated and
                    // the counter stays 0.
                    if ((orderFlag1Mode == 3) || (orderFlag1Mode == 5)) {
                        int errorCode = 0;
                        if (customerVisit != null && customerVisit.getVisitId() == 0) {
                            errorCode = customerVisit.addVisit(startDate);
                        }
                        if (errorCode == 0) {
                            Bpower2Logs.Companion.i("CONDITIONS SCREEN", orderFlag1Mode + " 564");
                            progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_saving), true);
                            orderDetailsVector = new Vector<SimpleFormItem>();
                            if (orderFlag1Mode == 5) {
                                addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", orderFlag1Mode + "", 16);
                            } else
                                addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", "1", 16);
                            if (!MonitoringScreen.hasDataChanged()) {
                                savingCounter = 1;
                            } else {
                                addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", ProductsList.getInstance().getCurrentOrderValue(), 12);
                                int value_type = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);
                                if (value_type == 1) {
                                    addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
                                } else if (value_type == 2) {
                                    addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getOrderValueAfterDiscount("0",false)+"", 31);
                                }
                                addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
                            }
                            new FormSaveTask(SalesConditionsFragment.this, 0, orderId, SalesConditionsFragment.SALES_TABLE_NAME, "ZSP_ID").execute(orderDetailsVector);
                        } else {
                            handleVisitError(errorCode);
                        }
                    } else {
                        // A "yes" cancels the dialog: onCancel starts an update of the totals, and
                        // then onDismiss finishes the activity. A "no" only dismisses, so
                        // onDismiss finishes without saving.
                        if(MonitoringScreen.hasDataChanged()) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            dialog.cancel();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                            builder.setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
                                    .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);
                            builder.setMessage(getString(R.string.message_data_changed));
                            saveChangesDialog = builder.create();
                            saveChangesDialog.setCancelable(false);
                            saveChangesDialog.setOnCancelListener(this);
                            saveChangesDialog.setOnDismissListener(this);

                            saveChangesDialog.show();
                        }else{
                        Bpower2Logs.Companion.i("CONDITIONS SCREEN", orderFlag1Mode + " 607");
                        parentActivity.finish();
                    }
                    }
                }
            }
        }
    }

    /**
     * -1 shows a save-failed toast and -2 an id-range dialog. Any other code is not reported.
     */
    private void handleVisitError(int errorCode) {
        if (errorCode == -1)
            Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
        else if (errorCode == -2) {
            DialogFactory.getAlertDialog(parentActivity, parentActivity.getString(R.string.message_id_range_max)).show();
        }
    }

    private void addFormItem(Vector<SimpleFormItem> storeDetailsVector, String name, String value) {
        // Every item targets the sales table; only the column name and the value vary.
        SimpleFormItem formItem = new SimpleFormItem();
        formItem.setTableName(SalesConditionsFragment.SALES_TABLE_NAME);
        formItem.setFieldName(name);
        formItem.setValue(value);
        storeDetailsVector.add(formItem);
        Bpower2Logs.Companion.i(name, value);
    }

    private void addPredefinedFormItem(Vector<SimpleFormItem> storeDetailsVector, String name, String value, Integer fieldNum) {
        // The first value for a field number wins, and later calls with the same number are
        // ignored. For example, queuing field 12 from the form and then the order total keeps the
        // form value. savedItemFieldNums must already exist, which closeFormScreen ensures.
        if (!savedItemFieldNums.contains(fieldNum)) {
            addFormItem(storeDetailsVector, name, value);
            savedItemFieldNums.add(fieldNum);
            Bpower2Logs.Companion.i("FieldNum " + fieldNum + " added", "With value: " + value);
        }
    }

    @Override
    public void onClick(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        orderFlag1Mode = 1;
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
                .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);

        // The buttons are told apart by reference, so a click from any other view opens no dialog.
        if (view == ok) {
            builder.setMessage(getString(R.string.sales_doc_condition_save_confirm_question));
            submitConfirmDialog = builder.create();
            submitConfirmDialog.setOnCancelListener(this);
            submitConfirmDialog.setCancelable(false);
            submitConfirmDialog.show();
        } else if (view == cancel) {
            builder.setMessage(getString(R.string.sales_doc_message_cancel_confirmation));
            cancelConfirmDialog = builder.create();
            cancelConfirmDialog.setOnCancelListener(this);
            cancelConfirmDialog.setCancelable(false);
            cancelConfirmDialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == cancelConfirmDialog) {
            showSaveQuestionDialog = false;
            orderFlag1Mode = 5;
            parentActivity.onBackPressed();
        } else if (dialog == submitConfirmDialog) {
            showSaveQuestionDialog = false;
            orderFlag1Mode = 3;
            parentActivity.onBackPressed();
        } else if (dialog == closeFormDialog) {
            parentActivity.finish();
        } else if (dialog == saveChangesDialog) {
            int errorCode = 0;
            if (customerVisit != null && customerVisit.getVisitId() == 0) {
                errorCode = customerVisit.addVisit(startDate);
                // The visit id is reloaded right after creation so later visit checks see the new
                // visit.
                customerVisit.refreshVisitId();
            }
            if (errorCode == 0) {
                // No progress dialog is shown on this path, and the null value makes savingResult
                // skip its dismiss call.
                progressDialog = null;

                orderDetailsVector = new Vector<SimpleFormItem>();
                addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", ProductsList.getInstance().getCurrentOrderValue(), 12);
                int value_type = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);
                if (value_type == 1) {
                    addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
                } else if (value_type == 2) {
                    addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getOrderValueAfterDiscount("0",false)+"", 31);
                }
                addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
                // Starting at step 0 makes newRowSaved run the PRODINFO_ZS save after this update.
                savingCounter = 0;
                new FormSaveTask(SalesConditionsFragment.this, 0, orderId, SalesConditionsFragment.SALES_TABLE_NAME, "ZSP_ID").execute(orderDetailsVector);
            } else {
                handleVisitError(errorCode);
            }
        } else if (dialog == storageCoverageErrorDialog)
            SalesVansellingScreenSaver.getInstance().getParent().getTabHost().setCurrentTab(0);
    }

    private void showCoverageErrorDialog() {
        // Either answer reaches onDismiss, because Dialog.cancel also dismisses, and onDismiss
        // finishes the activity. A "yes" first goes through onCancel, which switches the parent
        // screen to tab 0.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.sales_storage_coverage_error)
                .setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
                .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);
        storageCoverageErrorDialog = builder.create();
        storageCoverageErrorDialog.setOnCancelListener(this);
        storageCoverageErrorDialog.setCancelable(false);
        storageCoverageErrorDialog.show();
    }

    private void showExitQuestionDialog() {
        // A "yes" dismisses the dialog and shows a further alert, leaving the form open. A "no"
        // cancels it, and onCancel finishes the activity.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        DialogFactory.getAlertDialog(parentActivity, getString(R.string.order_save_error_dialog)).show();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.sales_doc_save_error_dialog_invalid_form_data)
                .setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
                .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);
        closeFormDialog = builder.create();
        closeFormDialog.setOnCancelListener(this);
        closeFormDialog.setCancelable(false);
        closeFormDialog.show();
    }

    @Override
    public void newRowSaved(int rowId) {
        if (orderId == 0) {
            if (savingCounter == 0) {
                newOrderId = rowId;
                new FormSaveTask(SalesConditionsFragment.this, 5, tableRange).execute(new Vector[0]);
            } else if (savingCounter == 1) {
                new FormSaveTask(SalesConditionsFragment.this, 3, "PRODINFO_ZS", "PIZ_ID_ZLECENIE_SP", dataFormId + "", newOrderId + "", prodInfoIdLen).execute(new Vector[0]);
            } else if (savingCounter == 2) {
                dataChanged = true;
            }
        } else {
            if (savingCounter == 0) {
                new FormSaveTask(SalesConditionsFragment.this, 3, "PRODINFO_ZS", "PIZ_ID_ZLECENIE_SP", dataFormId + "", orderId + "", prodInfoIdLen).execute(new Vector[0]);
            } else {
                dataChanged = true;
            }
        }

        if (dataChanged) {
            if (orderFlag1Mode == 3) {
                // With the flag cleared, savingResult skips its success toast and submitParent;
                // confirmationResult handles both when confirmation succeeds.
                dataChanged = false;
                if (orderId == 0) {
                    // The stock type comes from the registry key
                    // "stock_type_for_doc_type_<docType>" and is -1 when that key is missing.
                    new ConfirmStoreDocumentTask(String.valueOf(newOrderId), 1,
                            SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + docType, -1),
                            storeHouseMove, 3, docType, this).execute();
                } else {
                    new ConfirmStoreDocumentTask(String.valueOf(orderId), 1,
                            SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + docType, -1),
                            storeHouseMove, 3, docType, this).execute();
                }
            }
        }
        savingCounter++;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the save-changes and coverage dialogs close the activity here. They are also
        // dismissed after a cancel, so both of their answers end in finish.
        if (dialog == saveChangesDialog) {
            parentActivity.finish();
        }
        if (dialog == storageCoverageErrorDialog) {
            parentActivity.finish();
        }
    }

    @Override
    public void savingResult(int errorCode) {
        if (progressDialog != null) progressDialog.dismiss();
        if (errorCode == FormSaveTask.RESULT_OK) {
            if (dataChanged) {
                Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
                SalesVansellingScreenSaver.getInstance().submitParent();
            }
        } else if (errorCode == FormSaveTask.RESULT_LIMIT_ERROR) {
            savingCounter = 9;
            DialogFactory.getAlertDialog(parentActivity, getString(R.string.message_id_range_max)).show();
        } else {
            Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(R.string.message_id_range_max)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void confirmationResult(int errorCode) {
        // Confirmation is reached only through mode 3, whose save path always opens progressDialog
        // first. Mode and counter are reset, so a later save starts from step 0 in mode 1. Code 1
        // submits, -4 reports insufficient storage coverage, and any other code shows a failure
        // toast.
        progressDialog.dismiss();
        orderFlag1Mode = 1;
        savingCounter = 0;
        if (errorCode == 1) {
            SalesVansellingScreenSaver.getInstance().submitParent();
            Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
        } else if (errorCode == -4) {
            showCoverageErrorDialog();
            Bpower2Logs.Companion.e("SalesVansellingConditionsScreen", "Error code: " + errorCode);
        } else {
            Toast.makeText(parentActivity, R.string.message_confirm_unsuccessful, Toast.LENGTH_SHORT).show();
            Bpower2Logs.Companion.e("SalesVansellingConditionsScreen", "Error code: " + errorCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses only the first non-null dialog in this order. Dismissing the save-changes or
        // coverage dialog also calls onDismiss, which finishes the activity.
        if (cancelConfirmDialog != null) {
            cancelConfirmDialog.dismiss();
        }else if (submitConfirmDialog != null) {
            submitConfirmDialog.dismiss();
        }else if (closeFormDialog != null) {
            closeFormDialog.dismiss();
        }else if (saveChangesDialog != null) {
            saveChangesDialog.dismiss();
        }else if (storageCoverageErrorDialog != null) {
            storageCoverageErrorDialog.dismiss();
        }else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the progress dialog so it does not outlive the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public LinearLayout getMainLayout() {
        return mainLayout;
    }

    @Override
    public boolean showSaveDialog() {
        return showSaveQuestionDialog;
    }

    @Override
    public boolean isSaveFromAlways() {
        return saveFormAlways;
    }

    @Override
    public void dontSaveForm() {
        userDoNotWantSaveData = true;
    }

    public boolean isSaveData() {
        // Returns true once dontSaveForm has been called.
        return userDoNotWantSaveData;
    }
}
