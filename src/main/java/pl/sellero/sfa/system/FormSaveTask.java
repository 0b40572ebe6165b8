package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import kotlin.Pair;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.utils.SqlUtils;
import pl.sellero.sfa.common.utils.SynchronizationUtils;
import pl.sellero.sfa.common.utils.ZakresUtils;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Class od database actions using AsyncTask
 */
public class FormSaveTask extends AsyncTask<List<SimpleFormItem>, Void, Integer> {

    /**
     * Log tag for some calls; the others pass FormSaveTask.class.getSimpleName(), which yields the
     * same text, so all entries of this class share one tag.
     */
    private static final String TAG = "FormSaveTask";
    /**
     * Largest piece saveProdinfo stores in one row: the text is cut into consecutive pieces of
     * this many characters, so 1,050 characters become three rows of 500, 500 and 50.
     */
    private static final int MAX_STRING_SIZE = 500;

    /**
     * Codes returned from doInBackground and passed to listener.savingResult; RESULT_OK is zero
     * and each failure below has its own negative value, so callers compare against these names.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    /**
     * Returned when the ZAKRES bounds leave no next id, or when the dictionary check after an
     * insert does not find the expected single entry.
     */
    public static final int RESULT_LIMIT_ERROR = -2;
    /**
     * Returned by rangeTableUpdate when the ZAKRES query yields no ZAK_MIN or no ZAK_MAX.
     */
    public static final int RESULT_RANGE_TABLE_MISSING = -3;
    /**
     * Returned when orderEvaluationRes equals OrderEvaluationManager.ORDER_EVALUATION_FAIL, before
     * any row is written.
     */
    public static final int RESULT_EVALUATION_FAIL = -4;
    /**
     * Returned by insertFields when a row with the next id already exists; onPostExecute checks it
     * first, ahead of every other branch.
     */
    public static final int RESULT_PRIMARY_KEY_EXISTS = -5;
    /**
     * Returned before any write when isBruttoValToLong finds the formatted ZSP_WART_BRUTTO longer
     * than nine characters.
     */
    public static final int ORDER_BRUTTO_VAL_TO_LONG = -6;

    public static final int INACTIVE_PRODUCTS_PRODINFO_NOT_SAVED = -7;
    /**
     * Values for make, read by doInBackground to pick a path; a value matching none of
     * MAKE_DELETE, MAKE_UPDATE, MAKE_INSERT, PRODINFO and RANGE_INSERT, RANGE_UPDATE included,
     * goes to rangeTableUpdate. They share numbers with the result codes but form a separate set.
     */
    public static final int MAKE_UPDATE = 0;
    public static final int MAKE_INSERT = 1;
    public static final int MAKE_DELETE = 2;
    public static final int PRODINFO = 3;
    public static final int RANGE_INSERT = 4;
    public static final int RANGE_UPDATE = 5;
    /**
     * symbolic row id only, passed to newRowSaved after an update
     */
    public static final int UPDATE_PRODINFO = -102;
    /**
     * Numeric value of the form's ZSP_FLAGA1 item, parsed only for ZLECENIE_SP; order evaluation
     * runs only when it equals 3 and the registry enables it for the order type. Stays 0 when no
     * such item exists.
     */
    private int flag1Mode;
    /**
     * Taken from the SFARuntime singleton by every constructor; all reads and writes of this task
     * go through it.
     */
    private final SfaDatabase sfaDb;
    /**
     * Written into the <prefix>ID_UIN column by saveProdinfo.
     */
    private String prodInfoFormId = null;
    /**
     * Id of the owning row for the PRODINFO path, passed to saveProdinfo and saveUiFormData.
     */
    private String prodInfoIdFieldValue = null;
    private FormSaveTaskListener listener;
    /**
     * Path selector compared against MAKE_UPDATE, MAKE_INSERT and the other make constants in
     * doInBackground and onPostExecute.
     */
    private int make;
    private String mainTable = null;
    /**
     * Id column of mainTable; its first four characters also give the column prefix saveProdinfo
     * uses.
     */
    private String mainTableIdField = null;
    /**
     * Id handed to listener.newRowSaved: -1 from three constructors and 0 from the prodinfo one,
     * set to the new id by insertFields and rangeTableUpdate, or to UPDATE_PRODINFO in
     * onPostExecute.
     */
    private int newRowId;
    /**
     * Result of OrderEvaluationManager.parseOrderData, or -101 when no evaluation ran; read again
     * in onPostExecute to choose the listener calls.
     */
    private int orderEvaluationRes;
    /**
     * Discount passed to getOrderValueAfterDiscount and stored in ZSP_UPUST when countBrutto is
     * on.
     */
    private String repDiscount;
    /**
     * Text form of the constructor's int: the row id for updates, the ZAKRES table number for
     * inserts. It is concatenated unquoted into SQL, so it must be numeric text.
     */
    private String rangeNumber = null;
    /**
     * Passed to ProductsList.getScreenFormValue to get the text saveProdinfo stores.
     */
    private int prodInfoLen;
    /**
     * Column/value pairs of a composite key; when non-null, updates and inserts use the
     * composite-key methods instead of the id-based ones.
     */
    private Vector<String[]> keys = null;
    /**
     * Customer passed to order evaluation; empty unless setCustomerId ran or the update path read
     * ZSP_ID_KLIENT.
     */
    private String customerId = "";
    /**
     * Activity the evaluation dialog is built on; null means no dialog and no listener call for an
     * evaluated order.
     */
    private Activity act = null;
    /**
     * When true onPostExecute shows no dialog and reports through a reduced set of listener calls.
     */
    private boolean confirmAllMode = false;
    /**
     * When true the ZLECENIE_SP update recomputes brutto and discount from ProductsList.
     */
    private boolean countBrutto = false;
    /**
     * When true the last onPostExecute branch reports UPDATE_PRODINFO instead of newRowId.
     */
    private boolean updateProdinfo = false;
    /**
     * With countBrutto on, keeps the stored ZSP_UPUST instead of the discount ProductsList holds.
     */
    private boolean saveOrderFromList = false;

    /**
     * Instantiates a new Form save task.
     *
     * @param tmp              the listener
     * @param make             the make
     * @param rangeNumber      the row id for updates or the range table number for inserts
     * @param mainTable        the main table
     * @param mainTableIdField the main table id field
     */
    public FormSaveTask(FormSaveTaskListener tmp, int make, int rangeNumber, String mainTable, String mainTableIdField) {
        // rangeNumber is kept as text because it is concatenated into SQL and compared with
        // strings read from scn_upload.
        sfaDb = SFARuntime.getInstance().getSfaDb();
        listener = tmp;
        this.make = make;
        this.rangeNumber = "" + rangeNumber;
        this.mainTable = mainTable;
        this.mainTableIdField = mainTableIdField;
        this.newRowId = -1;
    }

    /**
     * Instantiates a new Form save task.
     *
     * @param tmp       the listener
     * @param make      the make
     * @param mainTable the main table
     */
    public FormSaveTask(FormSaveTaskListener tmp, int make, String mainTable) {
        // Leaves rangeNumber, mainTableIdField and keys null; the delete and ZAKRES paths read
        // only mainTable.
        sfaDb = SFARuntime.getInstance().getSfaDb();
        this.listener = tmp;
        this.make = make;
        this.mainTable = mainTable;
        this.newRowId = -1;
    }

    /**
     * Instantiates a new Form save task.
     *
     * @param tmp                  the listener
     * @param make                 the make
     * @param mainTable            the main table
     * @param mainTableIdField     the main table id field
     * @param prodInfoFormId       the prod info form id
     * @param prodInfoIdFieldValue the prod info id field value
     * @param prodInfoLen          the prod info len
     */
    public FormSaveTask(FormSaveTaskListener tmp, int make, String mainTable, String mainTableIdField, String prodInfoFormId, String prodInfoIdFieldValue, int prodInfoLen) {
//for saving prodinfo
        sfaDb = SFARuntime.getInstance().getSfaDb();
        // newRowId keeps Java's default 0 here, and rangeNumber stays null, since the PRODINFO
        // path reads prodInfoIdFieldValue instead.
        this.listener = tmp;
        this.make = make;
        this.mainTable = mainTable;
        this.mainTableIdField = mainTableIdField;
        this.prodInfoFormId = prodInfoFormId;
        this.prodInfoIdFieldValue = prodInfoIdFieldValue;
        this.prodInfoLen = prodInfoLen;
    }

    /**
     * Instantiates a new Form save task.
     *
     * @param tmp       the listener
     * @param make      the make
     * @param mainTable the main table
     * @param keys      the keys
     */
    public FormSaveTask(FormSaveTaskListener tmp, int make, String mainTable, Vector<String[]> keys) {
        // keys switches updates and inserts to the composite-key methods; rangeNumber and
        // mainTableIdField stay null.
        sfaDb = SFARuntime.getInstance().getSfaDb();
        listener = tmp;
        this.make = make;
        this.mainTable = mainTable;
        this.keys = keys;
        this.newRowId = -1;
    }

    /**
     * Runs on the AsyncTask worker thread with the form items in params[0]; only the first list is
     * read. addItemToUpdate may append to that list in place, so the caller's list changes too.
     * Every path returns a status code that onPostExecute receives.
     */
    @Override
    protected Integer doInBackground(List<SimpleFormItem>... params) {
        // Reset before each run so onPostExecute sees this value whenever parseOrderData is not
        // called; only the ZLECENIE_SP branches overwrite it.
        orderEvaluationRes = -101;
        // Rows are matched on every item's field and value; see deleteFields.
        if (make == MAKE_DELETE) {
            return deleteFields(params[0]);
        } else if (make == MAKE_UPDATE) {
            // For ZLECENIE_SP the stored header row is read first so that fields missing from the
            // form are filled from the database before the whole row is rewritten.
            if ("ZLECENIE_SP".equals(mainTable)) {
                Map<String, Vector<Hashtable<Integer, String>>> productsListValues = ProductsList.getInstance().getProductsListValues();
                // rangeNumber is the order id here; the column order matters because the code
                // below reads the cursor by index, 0 being ZSP_SLO_DOK_TYP and 12 ZSP_UPUST.
                Cursor cursor = sfaDb.getReadableDatabase().rawQuery("select ZSP_SLO_DOK_TYP, ZSP_ID_KLIENT, ZSP_DOK_NAZWA, ZSP_DATA_WYSTAW, ZSP_UWAGI, ZSP_DATA_REAL, ZSP_WART_BRUTTO, ZSP_DEC1, ZSP_DEC2, ZSP_EXID, ZSP_FLAGA7, ZSP_NUM2, ZSP_UPUST, ZSP_FLAGA6 from ZLECENIE_SP where ZSP_ID = ?", new String[]{rangeNumber});
                // Default type when no stored row matches; the registry keys below are then built
                // with this value.
                String orderType = "0";
                if (cursor.moveToFirst()) {
                    orderType = cursor.getString(0);
                    customerId = cursor.getString(1);
                    repDiscount = cursor.getString(12);
                    // Computed values are added before the stored ones: addItemToUpdate skips a
                    // field that already has a non-empty value, so the computed brutto and
                    // discount win over the stored ZSP_WART_BRUTTO and ZSP_UPUST. Without
                    // countBrutto the stored values are used unless the form carries its own.
                    if (countBrutto) {
                        // When saving from the list the stored discount is kept; otherwise the
                        // discount currently held by ProductsList replaces it.
                        if (!saveOrderFromList) {
                            repDiscount = String.valueOf(ProductsList.getInstance().getCurrentRepDiscount());
                        }
                        addItemToUpdate("ZLECENIE_SP", "ZSP_WART_BRUTTO", String.valueOf(ProductsList.getInstance().getOrderValueAfterDiscount(repDiscount, true)), params[0]);
                        addItemToUpdate("ZLECENIE_SP", "ZSP_UPUST", repDiscount, params[0]);
                        // A registry value of 2 for this order type (default 1) also stores the
                        // after-discount value computed with the false flag in ZSP_DEC1.
                        if( SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + orderType,1) ==2){
                            addItemToUpdate("ZLECENIE_SP", "ZSP_DEC1", String.valueOf(ProductsList.getInstance().getOrderValueAfterDiscount(repDiscount, false)), params[0]);
                        }
                    }
                    // Each stored column is added only if the form has no non-empty item for it,
                    // so form values take precedence.
                    addItemToUpdate("ZLECENIE_SP", "ZSP_SLO_DOK_TYP", cursor.getString(0), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_DOK_NAZWA", cursor.getString(2), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_DATA_WYSTAW", cursor.getString(3), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_UWAGI", cursor.getString(4), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_DATA_REAL", cursor.getString(5), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_WART_BRUTTO", cursor.getString(6), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_DEC1", cursor.getString(7), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_DEC2", cursor.getString(8), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_EXID", cursor.getString(9), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_FLAGA7", cursor.getString(10), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_NUM2", cursor.getString(11), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_UPUST", cursor.getString(12), params[0]);
                    addItemToUpdate("ZLECENIE_SP", "ZSP_FLAGA6", cursor.getString(13), params[0]);
                }
                cursor.close();

                // The last ZSP_FLAGA1 item in the list sets flag1Mode, matched case-insensitively;
                // a non-numeric value makes parseInt throw out of doInBackground. The log inside
                // the loop runs once per item.
                for (SimpleFormItem simpleFormItem : params[0]) {
                    if (simpleFormItem.getFieldName().toUpperCase().equals("ZSP_FLAGA1")) {
                        flag1Mode = Integer.parseInt(simpleFormItem.getValue());
                    }
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "flag1Mode " + flag1Mode);
                }
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "docID " + rangeNumber + " saved doc type: " + orderType + " flag1Mode " + flag1Mode + " customerId " + customerId);
                // Evaluation runs only when the registry enables transfer on accept for this order
                // type (default off) and flag1Mode is 3; the length check comes first so an
                // overlong value is rejected before evaluation.
                if ((SysRegistryUtils.getInstance().getRegistryValue("webservice_transfer_order_on_accept_" + orderType, 0) == 1) && flag1Mode == 3) {
                    if (isBruttoValToLong(params[0])) return ORDER_BRUTTO_VAL_TO_LONG;
                    // Both discount checks default to on when the registry has no entry for the
                    // order type.
                    boolean check_discount_HEAD = SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order_" + orderType, 1) == 1;
                    boolean check_discount_ITEM = SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order_" + orderType, 1) == 1;
                    orderEvaluationRes = OrderEvaluationManager.parseOrderData(params[0], productsListValues, customerId, check_discount_HEAD, check_discount_ITEM);
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "after evaluation orderEvaluationRes " + orderEvaluationRes);
                }
            }

            // -1: order evaluation failed
            if (orderEvaluationRes != OrderEvaluationManager.ORDER_EVALUATION_FAIL) {
                // Applies to every table, not only ZLECENIE_SP, since it looks only for a
                // ZSP_WART_BRUTTO item and returns false without one.
                if (isBruttoValToLong(params[0])) return ORDER_BRUTTO_VAL_TO_LONG;
                // A composite key given to the constructor selects the multi-column update;
                // otherwise the row is found by mainTableIdField = rangeNumber.
                if (keys == null)
                    return updateFields(params[0]);
                else
                    return updateFieldsWithCompositeKey(params[0]);
            } else {
                return RESULT_EVALUATION_FAIL;
            }
        } else if (make == MAKE_INSERT) {
            // Without a target table nothing is written and RESULT_ERROR is returned.
            if (mainTable != null) {
                if ("ZLECENIE_SP".equals(mainTable)) {
                    Map<String, Vector<Hashtable<Integer, String>>> productsListValues = ProductsList.getInstance().getProductsListValues();

                    // On insert there is no stored row, so the order type and ZSP_FLAGA1 come from
                    // the form items; ZSP_SLO_DOK_TYP is matched case-sensitively while ZSP_FLAGA1
                    // is not. customerId is whatever setCustomerId stored, empty by default.
                    String orderType = "0";
                    for (SimpleFormItem simpleFormItem : params[0]) {
                        if (simpleFormItem.getFieldName().equals("ZSP_SLO_DOK_TYP")) {
                            orderType = simpleFormItem.getValue();
                        }
                        if (simpleFormItem.getFieldName().toUpperCase().equals("ZSP_FLAGA1")) {
                            flag1Mode = Integer.parseInt(simpleFormItem.getValue());
                        }
                    }
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "saved doc type:" + orderType);
                    if ((SysRegistryUtils.getInstance().getRegistryValue("webservice_transfer_order_on_accept_" + orderType, 0) == 1) && flag1Mode == 3) {
                        if (isBruttoValToLong(params[0])) return ORDER_BRUTTO_VAL_TO_LONG;
                        boolean check_discount_HEAD = SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order_" + orderType, 1) == 1;
                        boolean check_discount_ITEM = SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order_" + orderType, 1) == 1;
                        orderEvaluationRes = OrderEvaluationManager.parseOrderData(params[0], productsListValues, customerId, check_discount_HEAD, check_discount_ITEM);
                        Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "after evaluation orderEvaluationRes " + orderEvaluationRes);
                    }
                }
                // Same gate as for updates: a failed evaluation stops the insert before any write.
                if (orderEvaluationRes != OrderEvaluationManager.ORDER_EVALUATION_FAIL) {
                    if (isBruttoValToLong(params[0]))
                        return ORDER_BRUTTO_VAL_TO_LONG;
                    // Without keys the new id comes from ZAKRES through insertFields; with keys
                    // the row is written as given by insertFieldsWithoutRange.
                    if (keys == null)
                        return insertFields(params[0]);
                    else
                        return insertFieldsWithoutRange(params[0]);
                } else {
                    return RESULT_EVALUATION_FAIL;
                }
            } else {
                return RESULT_ERROR;
            }
        } else if (make == PRODINFO) {
            // system_save_ui_form_result picks the storage: 0 (the default) stores the screen-form
            // text through saveProdinfo, 2 stores per-product rows through saveUiFormData, 1 does
            // both and stores the text only after the rows succeed. Any other value writes nothing
            // and returns RESULT_OK.
            int registryValue = SysRegistryUtils.getInstance().getRegistryValue("system_save_ui_form_result", 0);
            int status = RESULT_OK;
            if (registryValue == 0) {
                status = saveProdinfo(ProductsList.getInstance().getScreenFormValue(prodInfoLen), prodInfoIdFieldValue, prodInfoFormId);
            } else if (registryValue == 2) {
                status = saveUiFormData(sfaDb, ProductsList.getInstance().getProductsListValues(), ProductsList.getInstance().getDataFormItems(), prodInfoIdFieldValue);
            } else if (registryValue == 1) {
                status = saveUiFormData(sfaDb, ProductsList.getInstance().getProductsListValues(), ProductsList.getInstance().getDataFormItems(), prodInfoIdFieldValue);
                if (status == RESULT_OK) {
                    status = saveProdinfo(ProductsList.getInstance().getScreenFormValue(prodInfoLen), prodInfoIdFieldValue, prodInfoFormId);
                }
            }
            return status;
        } else if (make == RANGE_INSERT) {
            // Creates the ZAKRES row for mainTable; RANGE_UPDATE and any unknown make fall to the
            // else branch below.
            return addRangeValue();
        } else
            return rangeTableUpdate();
    }

    /**
     * Runs on the UI thread with the status from doInBackground. The checks are ordered: a
     * duplicate key or an overlong brutto value is reported first, then confirm-all mode, then the
     * evaluation outcome; only the later branches call newRowSaved.
     */
    @Override
    protected void onPostExecute(Integer result) {
        Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "OrderEvaluationRes onPostExecute " + orderEvaluationRes + " make " + make + " code " + result);
        // Only savingResult is called, so the listener gets no row id for this insert.
        if (result == RESULT_PRIMARY_KEY_EXISTS) {
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "RESULT_PRIMARY_KEY_EXISTS");
            listener.savingResult(result);
        } else if (result == ORDER_BRUTTO_VAL_TO_LONG) {
            listener.savingResult(result);
        } else if (confirmAllMode) {
            if (make == FormSaveTask.MAKE_UPDATE) {
                // 0: order evaluated, 1: order evaluated with changes
                if (orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_RES_NO_CHANGE || orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_RES_CHANGE) {
                    // newRowId is still the constructor's value here, -1 for the update
                    // constructors, not UPDATE_PRODINFO.
                    listener.newRowSaved(newRowId);
                } else {
                    listener.savingResult(result);
                }
            } else if (make == FormSaveTask.PRODINFO) {
                listener.savingResult(result);
            }
        } else if (orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_FAIL) {
            listener.savingResult(result);
        } else if (orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_RES_NO_CHANGE || orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_RES_CHANGE) {
            // The dialog needs a live Activity from setActivity; without one the outcome is only
            // logged and the listener is not called at all.
            if (act != null && !act.isFinishing()) {
                String msg;
                // The message names the order id returned by OrderEvaluationManager.getSapOrderId
                // and adds a second line when the evaluation changed the order.
                if (orderEvaluationRes == OrderEvaluationManager.ORDER_EVALUATION_RES_CHANGE) {
                    msg = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationRes) + " " + OrderEvaluationManager.getSapOrderId() + ".\n" + SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationResChange);
                } else {
                    msg = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationRes) + " " + OrderEvaluationManager.getSapOrderId() + ".";
                }
                String ok = SFARuntime.getInstance().getAppContext().getString(R.string.button_ok_label);
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                // Not cancelable, so the listener calls happen only after OK; for an update the id
                // is switched to UPDATE_PRODINFO before newRowSaved, then savingResult follows
                // with the same status.
                builder.setMessage(msg).setCancelable(false).setPositiveButton(ok, (dialog, id) -> {
                    dialog.cancel();
                    if (make == FormSaveTask.MAKE_UPDATE) {
                        newRowId = FormSaveTask.UPDATE_PRODINFO;
                    }
                    listener.newRowSaved(newRowId);
                    listener.savingResult(result);
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Bpower2Logs.Companion.e(FormSaveTask.class.getSimpleName(), "No activity set for FormSaveTask");
            }
        } else {
            // Reached when no evaluation ran or its result matched none of the handled values;
            // both callbacks fire, newRowSaved first.
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "No SAP evaluation or no change");
            // setUpdateProdinfo(true) makes the listener receive the symbolic UPDATE_PRODINFO
            // instead of the real id.
            if (updateProdinfo)
                newRowId = FormSaveTask.UPDATE_PRODINFO;
            listener.newRowSaved(newRowId);
            listener.savingResult(result);
        }
    }

    /**
     * Updating fields with composite key integer.
     *
     * @param items the items
     * @return the integer
     */
    private int updateFieldsWithCompositeKey(List<SimpleFormItem> items) {
        // Rewrites the row selected by all key pairs and queues it as upload_update. The stored
        // row is copied into the values first and form items override it, because REPLACE writes a
        // whole row and would otherwise reset unlisted columns to their defaults. Each key value
        // is pasted into SQL as is, so text values must already be quoted literals. Returns
        // RESULT_OK only when both the row and the log entry are written; otherwise the
        // transaction ends uncommitted.
        int ret = RESULT_ERROR;
        SQLiteDatabase database = sfaDb.getWritableDatabase();
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, mainTable);
        DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(database, "scn_upload");
        database.beginTransaction();
        try {
            // Example: keys [[A, 1], [B, 2]] build "select * from T where A = 1 and B = 2".
            String qString = "select * from " + mainTable + " where";

            for (int j = 0; j < keys.size(); j++) {
                if (j > 0) qString += " and";
                qString += " " + keys.get(j)[0] + " = " + keys.get(j)[1];
            }

            Hashtable<String, String> row = sfaDb.selectRowQuery(qString, null);
            ContentValues cv = new ContentValues();
            String valuesToLog = "";
            // Column names are upper-cased so they meet the upper-cased form field names as the
            // same ContentValues key; a form item then overwrites the stored value.
            Enumeration<String> it = row.keys();
            while (it.hasMoreElements()) {
                String key = it.nextElement();
                String value = row.get(key);
                cv.put(key.toUpperCase(), value);
            }

            // Unlike updateFields, every item goes into the main table regardless of its table
            // name, and TIMESTAMP columns are kept.
            for (int i = 0; i < items.size(); i++) {
                String name = items.get(i).getFieldName().toUpperCase();
                cv.put(name, items.get(i).getValue());
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), name + " with value: " + cv.getAsString(name));
            }

            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "" + cv.size());
            // replace returns the row id or -1; on -1 the method ends with RESULT_ERROR and
            // nothing is committed.
            if (helper.replace(cv) > -1) {
                // Searches queued scn_upload entries for a pending upload_update of this table
                // whose fields contain every key pair, so its upload_id can be reused and the new
                // entry overwrites it instead of queuing a second one.
                Cursor c = sfaDb.getReadableDatabase().rawQuery("select upload_id, table_name, fields, type from scn_upload", null);
                String actualUploadId = "-1";
                if (c.getCount() > 0) {
                    // keysFound counts down one per matching column=value pair in an entry. With
                    // two keys, an entry holding both reaches 0, its upload_id is taken and the
                    // while condition stops the scan; otherwise the count is reset for the next
                    // entry.
                    int keysFound = keys.size();
                    while (keysFound > 0 && c.moveToNext()) {
                        keysFound = keys.size();
                        if (c.getString(3).equals("upload_update") && c.getString(1).equalsIgnoreCase(mainTable)) {
                            String[] fields = c.getString(2).split("\\|");
                            for (String field : fields) {
                                for (String[] key : keys) {
                                    // Each entry's fields are pipe-separated pairs split on the
                                    // synchronization_data_value_separator string; pairs without a
                                    // value part are skipped, and names and values are compared
                                    // case-insensitively.
                                    String[] columnAndValue = field.split(SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator));
                                    if (columnAndValue.length > 1) {
                                        if ((columnAndValue[0].equalsIgnoreCase(key[0]) && columnAndValue[1].equalsIgnoreCase(key[1]))) {
                                            keysFound--;
                                        }
                                    }
                                }
                            }
                            if (keysFound == 0) {
                                actualUploadId = c.getString(0);
                            } else {
                                keysFound = keys.size();
                            }
                        }
                    }
                }
                c.close();
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), valuesToLog);
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), actualUploadId);

                // The row is read back after the write so the queued entry holds the stored
                // values, defaults included.
                qString = "select * from " + mainTable + " where";

                for (int j = 0; j < keys.size(); j++) {
                    if (j > 0) qString += " and";
                    qString += " " + keys.get(j)[0] + " = " + keys.get(j)[1];
                }

                row = sfaDb.selectRowQuery(qString, null);
                it = row.keys();
                while (it.hasMoreElements()) {
                    String key = it.nextElement();
                    String value = row.get(key);
                    // Builds COLUMN<separator>value pairs joined by '|', the same format the scan
                    // above parses.
                    if (!valuesToLog.toString().equals("")) valuesToLog += "|";
                    valuesToLog += key.toUpperCase() + SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator) + value;
                }
                ContentValues cv2 = new ContentValues();
                cv2.put("table_name", mainTable);
                cv2.put("fields", valuesToLog);
                cv2.put("type", "upload_update");
                // Without upload_id the replace adds a new queue entry; with a found one it
                // overwrites that entry.
                cv2.put("is_main_table", "0");
                if (!actualUploadId.equals("-1")) {
                    cv2.put("upload_id", actualUploadId);
                }
                if (helper2.replace(cv2) > -1) {
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "upload log stored");

                    database.setTransactionSuccessful();
                    ret = RESULT_OK;
                }
            }
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(FormSaveTask.class.getSimpleName(), ex.getMessage());
        } finally {
            helper.close();
            helper2.close();
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Updating all fields in main table.
     *
     * @param items the items
     * @return the integer
     */
    private int updateFields(List<SimpleFormItem> items) {
        // Same flow as updateFieldsWithCompositeKey, keyed by mainTableIdField = rangeNumber, with
        // two differences: items whose table is not mainTable are written through
        // saveDataToExtraTable inside the same transaction, and columns whose names end in
        // TIMESTAMP are left out, so REPLACE sets them to the table's default.
        int ret = RESULT_ERROR;
        SQLiteDatabase db = sfaDb.getWritableDatabase();
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, mainTable);
        DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
        db.beginTransaction();
        try {
            String qString = "select * from " + mainTable + " where " + mainTableIdField + " = " + rangeNumber;
            Hashtable<String, String> row = sfaDb.selectRowQuery(qString, null);
            ContentValues cv = new ContentValues();
            String valuesToLog = "";
            Enumeration<String> it = row.keys();
            while (it.hasMoreElements()) {
                String key = it.nextElement();
                if (!key.toUpperCase().endsWith("TIMESTAMP")) {
                    String value = row.get(key);
                    cv.put(key.toUpperCase(), value);
                }
            }
            for (int i = 0; i < items.size(); i++) {
                SimpleFormItem item = items.get(i);
                // The table name match is case-sensitive here, unlike in insertFields.
                if (item.getTableName().equals(mainTable)) {
                    String name = item.getFieldName().toUpperCase();
                    if (!name.endsWith("TIMESTAMP")) {
                        cv.put(name, items.get(i).getValue());
                        Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), name + " with value: " + cv.getAsString(name));
                    }
                } else if (saveDataToExtraTable(db, item, rangeNumber, true) != RESULT_OK) {
                    return ret;
                }
            }
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "" + cv.size());
            if (helper.replace(cv) > -1) {
                Cursor c = sfaDb.getReadableDatabase().rawQuery("select upload_id, table_name, fields, type from scn_upload", null);
                String actualUploadId = "-1";
                if (c.getCount() > 0) {
                    boolean keyFound = false;
                    // Stops at the first pending upload_update of this table whose fields hold
                    // mainTableIdField=rangeNumber; the inner break leaves the field loop and
                    // keyFound ends the outer scan.
                    while (!keyFound && c.moveToNext()) {
                        if (c.getString(3).equals("upload_update") && c.getString(1).equalsIgnoreCase(mainTable)) {
                            String[] fields = c.getString(2).split("\\|");
                            for (String field : fields) {
                                String[] columnAndValue = field.split(SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator));
                                if (columnAndValue.length > 1) {
                                    if ((columnAndValue[0].equalsIgnoreCase(mainTableIdField) && columnAndValue[1].equalsIgnoreCase(rangeNumber))) {
                                        actualUploadId = c.getString(0);
                                        keyFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                c.close();
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), valuesToLog);
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), actualUploadId);

                qString = "select * from " + mainTable + " where " + mainTableIdField + " = " + rangeNumber;
                row = sfaDb.selectRowQuery(qString, null);
                it = row.keys();
                while (it.hasMoreElements()) {
                    String key = it.nextElement();
                    String value = row.get(key);
                    if (!valuesToLog.equals("")) valuesToLog += "|";
                    valuesToLog += key.toUpperCase() + SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator) + value;
                }
                ContentValues cv2 = new ContentValues();
                cv2.put("table_name", mainTable);
                cv2.put("fields", valuesToLog);
                cv2.put("type", "upload_update");
                cv2.put("is_main_table", "0");
                if (!actualUploadId.equals("-1")) {
                    cv2.put("upload_id", actualUploadId);
                }
                if (helper2.replace(cv2) > -1) {
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "upload log stored");
                    db.setTransactionSuccessful();
                    ret = RESULT_OK;
                }
            }
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(FormSaveTask.class.getSimpleName(), "updateFields error:" + ex.getMessage());
        } finally {
            helper.close();
            helper2.close();
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Check the length of brutto value
     *
     * @param items the items
     * @return boolean
     */
    private boolean isBruttoValToLong(List<SimpleFormItem> items) {
        // Looks at the first item named ZSP_WART_BRUTTO, case-insensitively, and formats it with
        // two decimals. Example: 1234567.891 becomes "1234567.89", ten characters, so true;
        // 999999.99 gives nine characters, so false. The separator follows the default locale but
        // counts as one character either way. A missing item returns false; a non-numeric value
        // makes parseDouble throw.
        SimpleFormItem bruttoItem = null;
        for (SimpleFormItem item : items) {
            if (item.getFieldName().toUpperCase().equals("ZSP_WART_BRUTTO")) {
                bruttoItem = item;
                break;
            }
        }

        if (bruttoItem != null) {
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            String formattedBrutto = decimalFormat.format(Double.parseDouble(bruttoItem.getValue()));
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "isBruttoValToLong " + formattedBrutto + " brutto len " + formattedBrutto.length());
            return formattedBrutto.length() > 9;
        } else {
            return false;
        }
    }

    /**
     * Insert fields without range integer.
     *
     * @param items the items
     * @return the integer
     */
    private int insertFieldsWithoutRange(List<SimpleFormItem> items) {
        // Inserts or replaces one row built from every item, whatever table the item names, and
        // queues it as upload_insert with is_main_table 1. The row is read back through the keys,
        // so they must identify the row just written; their values are pasted unquoted. Both
        // statuses start at -1, so a failed first write leaves the transaction uncommitted and
        // returns RESULT_ERROR.
        int ret = RESULT_ERROR;
        SQLiteDatabase db = sfaDb.getWritableDatabase();
        db.beginTransaction();
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, mainTable);
        DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
        try {
            ContentValues cv = new ContentValues();
            String valuesToLog = "";
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "" + items.size());
            long status1 = -1;
            long status2 = -1;
            for (int i = 0; i < items.size(); i++) {
                SimpleFormItem item = items.get(i);
                cv.put(item.getFieldName().toUpperCase(), item.getValue());
            }
            status1 = helper.replace(cv);
            if (status1 > -1) {
                String qString = "select * from " + mainTable + " where";

                for (int j = 0; j < keys.size(); j++) {
                    if (j > 0) qString += " and";
                    qString += " " + keys.get(j)[0] + " = " + keys.get(j)[1];
                }
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), qString);
                valuesToLog = sfaDb.selectRowQueryAsString(qString);
                ContentValues cv2 = new ContentValues();

                cv2.put("table_name", mainTable);
                cv2.put("fields", valuesToLog);
                cv2.put("type", "upload_insert");
                cv2.put("is_main_table", "1");

                status2 = helper2.replace(cv2);
            }

            if (status1 >= 0 && status2 >= 0) {
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for " + mainTable + " SUCCESS");
                db.setTransactionSuccessful();
                ret = RESULT_OK;
            } else {
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for " + mainTable + " FAILED");
            }
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(FormSaveTask.class.getSimpleName(), "insertFields error: " + ex.getMessage());
        } finally {
            helper.close();
            helper2.close();
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Writes one form item into its own table, with the item's where-clause pairs as extra
     * columns, and queues that row in scn_upload; update picks upload_update or upload_insert. It
     * uses the caller's db and so runs inside the caller's transaction, committing nothing itself.
     * Returns RESULT_OK only when both writes succeed.
     */
    private int saveDataToExtraTable(SQLiteDatabase db, SimpleFormItem item, String rangeNumber, boolean update) {

        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, item.getTableName());
        ContentValues cv = new ContentValues();
        cv.put(item.getFieldName(), item.getValue());
        Vector<String[]> where = item.getWhereClause();
        String whereSql = "";
        for (int i = 0; i < where.size(); i++) {
            String str[] = where.get(i);
            // A value of "?" stands for the owning row id. The substitution writes into the item's
            // own array, so the item holds the id instead of the placeholder after this call.
            // Example: where [[COL, ?]] with rangeNumber 42 puts COL = 42 in the row and builds
            // COL = '42'.
            if (str[1].equals("?")) {
                str[1] = rangeNumber;
            }
            cv.put(str[0], str[1]);
            if (i > 0) {
                whereSql += " AND ";
            }
            // sqlEscapeString quotes the value and doubles any single quote inside it; column
            // names are not escaped.
            whereSql += str[0] + " = " + DatabaseUtils.sqlEscapeString(str[1]);
        }

        long l;
        try {
            // The helper is closed even if replace throws; the exception then reaches the caller.
            l = helper.replace(cv);
        } finally {
            helper.close();
        }
        int status = RESULT_ERROR;
        if (l > -1) {

            // Reads back every row matching the where clause and joins it with the database's
            // default separator for the queue entry.
            String upload = SynchronizationUtils.asString(SqlUtils.selectAll(sfaDb, item.getTableName(), whereSql), sfaDb.getDefaultScnSeparator());
            ContentValues extraLog = new ContentValues();
            extraLog.put("table_name", item.getTableName());
            extraLog.put("fields", upload);

            if (update) {
                extraLog.put("type", "upload_update");
            } else {
                extraLog.put("type", "upload_insert");
            }

            extraLog.put("is_main_table", "0");
            DatabaseUtils.InsertHelper extraHelper = new DatabaseUtils.InsertHelper(db, "scn_upload");
            long extraId = extraHelper.replace(extraLog);
            if (extraId >= 0) {
                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for " + item.getTableName() + " SUCCESS");
                status = RESULT_OK;
            }
            extraHelper.close();
        } else {
            Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for " + item.getTableName() + " FAILED");
        }
        return status;
    }

    /**
     * Insert fields.
     *
     * @param items the items
     * @return the integer
     */
    private int insertFields(List<SimpleFormItem> items) {
        // Inserts a new main-table row whose id is the next value of the ZAKRES entry for table
        // rangeNumber and the current rep, then advances that entry, all in one transaction with
        // the scn_upload entries for the row and for ZAKRES. Example: a pair (41, 100) gives id
        // 42; a pair (100, 100) gives 101, past the maximum, and RESULT_LIMIT_ERROR without any
        // write.
        String userId;
        int status2 = 0;
        // The rep id comes from the stored rep_id setting; an empty default still reaches the
        // ZAKRES lookup.
        userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "rangeNumber:" + rangeNumber + " userId:" + userId);
        //zdobadz obecny range
        Pair<Integer, Integer> range = ZakresUtils.getZakresRange(sfaDb, rangeNumber, userId);
        // No ZAKRES entry for this table and rep means no id can be assigned.
        if (range == null) {
            status2 = RESULT_ERROR;
            return status2;
        }
        int newRangeValue = range.getFirst() + 1;
        if (newRangeValue <= range.getSecond()) {
            int ret = RESULT_ERROR;
            SQLiteDatabase db = sfaDb.getWritableDatabase();
            db.beginTransaction();
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, mainTable);
            DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
            Cursor cur = null;
            try {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < items.size(); i++) {
                    SimpleFormItem item = items.get(i);
                    // Items for other tables are written with the new id as owner before the main
                    // row exists; a failure returns RESULT_ERROR and the finally block rolls them
                    // back.
                    if (item.getTableName().toLowerCase().equals(mainTable.toLowerCase())) {
                        cv.put(item.getFieldName().toUpperCase(), item.getValue());
                    } else if (saveDataToExtraTable(db, item, newRangeValue + "", false) != RESULT_OK) {
                        return RESULT_ERROR;
                    }
                }
                // Put after the loop so the assigned id overrides any id the form carried.
                cv.put(mainTableIdField, String.valueOf(newRangeValue));
                String sql = "Select * from " + mainTable + " where " + mainTableIdField + " = " + newRangeValue;
                // An id already in use yields RESULT_PRIMARY_KEY_EXISTS and, since the transaction
                // is not marked successful, the extra-table writes roll back.
                cur = sfaDb.getReadableDatabase().rawQuery(sql, null);
                if (cur.moveToFirst()) {
                    Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "Try to insert data with same ID");
                    ret = RESULT_PRIMARY_KEY_EXISTS;
                } else {
                    // insert rather than replace, so an existing row is never overwritten.
                    long l = helper.insert(cv);
                    if (l > -1) {
                        String qString = "select * from " + mainTable + " where " + mainTableIdField + " = " + newRangeValue;
                        String values = sfaDb.selectRowQueryAsString(qString);
                        cv = new ContentValues();
                        cv.put("table_name", mainTable);
                        cv.put("fields", values);
                        cv.put("type", "upload_insert");
                        cv.put("is_main_table", "1");
                        long ll = helper2.replace(cv);
                        ret = ll >= 0 ? RESULT_OK : RESULT_ERROR;
                    } else {
                        ret = RESULT_ERROR;
                    }
                    if (ret != RESULT_OK) {
                        Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " FAILED");
                    } else {
                        Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for " + mainTable + " SUCCESS");
                        // The ZAKRES entry is moved to the id just used, keeping the same maximum,
                        // so the next insert gets the following id.
                        if (ZakresUtils.updateZakresRange(sfaDb, rangeNumber, userId, newRangeValue, range.getSecond()) > -1) {
                            // the dictionary must hold exactly one active range entry for this table
                            try {
                                SQLiteDatabase db1 = sfaDb.getReadableDatabase();
                                // Any row count other than one, or an slo_num1 other than
                                // rangeNumber, returns RESULT_LIMIT_ERROR, and any exception here
                                // returns RESULT_ERROR; both leave the transaction uncommitted, so
                                // the row, its log entry and the ZAKRES change all roll back.
                                Cursor c = db1.rawQuery("select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[]{mainTable});
                                try {
                                    if (c.getCount() != 1) {
                                        return RESULT_LIMIT_ERROR;
                                    }
                                    c.moveToFirst();
                                    if (!c.getString(0).equals(rangeNumber)) {
                                        return RESULT_LIMIT_ERROR;
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }
                            } catch (Exception ex) {
                                return RESULT_ERROR;
                            }
                            // The updated ZAKRES row is queued as upload_update; this entry
                            // carries no is_main_table value, and rangeNumber and userId are
                            // concatenated unquoted.
                            String rangeString = sfaDb.selectRowQueryAsString("select * from ZAKRES where ZAK_TABELA = " + rangeNumber + " AND ZAK_ID_REP = " + userId);
                            ContentValues rangeCV = new ContentValues();
                            rangeCV.put("table_name", "ZAKRES");
                            rangeCV.put("fields", rangeString);
                            rangeCV.put("type", "upload_update");
                            DatabaseUtils.InsertHelper helper3 = new DatabaseUtils.InsertHelper(db, "scn_upload");
                            long ll = helper3.replace(rangeCV);
                            if (ll < 0) {
                                ret = RESULT_ERROR;
                            } else {
                                Bpower2Logs.Companion.i(FormSaveTask.class.getSimpleName(), "insert data for scn_upload range SUCCESS");
                            }
                            helper3.close();
                            Bpower2Logs.Companion.i(TAG, "update range SUCCESS");
                            // Commits only when the row, its log entry, the ZAKRES update and its
                            // log entry all succeeded.
                            if (ret == RESULT_OK) {
                                db.setTransactionSuccessful();
                            }
                        } else {
                            Bpower2Logs.Companion.i(TAG, "update range FAILED");
                            ret = RESULT_ERROR;
                        }
                    }
                }
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "insertFields error:" + ex.getMessage());
                ret = RESULT_ERROR;
            } finally {
                if (cur != null) {
                    cur.close();
                }
                helper.close();
                helper2.close();
                db.endTransaction();
            }
            status2 = ret;
            // Set even when ret is an error, as long as no early return left the try block.
            newRowId = newRangeValue;
        } else {
            status2 = RESULT_LIMIT_ERROR;
        }
        return status2;
    }

    /**
     * Delete fields.
     *
     * @param items the items
     * @return the integer
     */
    private int deleteFields(List<SimpleFormItem> items) {
        // Deletes the rows of mainTable matching every item as field = value, after queuing their
        // values as upload_delete, in one transaction. The values are read before the delete,
        // since afterwards nothing is left to queue. No matching row returns RESULT_OK with
        // nothing written. An empty item list leaves the WHERE with no condition, so SQLite
        // rejects the query and the exception leaves this method after the transaction ends.
        int ret = RESULT_ERROR;
        int L = items.size();
        SQLiteDatabase db = sfaDb.getWritableDatabase();
        db.beginTransaction();
        try {
            String qString = "from " + mainTable + " where";
            for (int i = 0; i < L; i++) {
                if (i > 0) qString += " and";
                // Values are quoted through sqlEscapeString; field names are pasted as given.
                qString += " " + items.get(i).getFieldName() + " = " + DatabaseUtils.sqlEscapeString(items.get(i).getValue());
            }
            Cursor cur = sfaDb.getReadableDatabase().rawQuery("select * " + qString, null);
            if (cur.getCount() > 0) {
                String values = sfaDb.selectRowQueryAsString("select * " + qString);
                Bpower2Logs.Companion.i("To upload:", values);
                ContentValues cvZakres = new ContentValues();
                cvZakres.put("table_name", mainTable);
                cvZakres.put("fields", values);
                cvZakres.put("type", "upload_delete");
                DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
                long ll = helper2.replace(cvZakres);
                if (ll < 0) {
                    ret = RESULT_ERROR;
                } else {
                    Bpower2Logs.Companion.i(TAG, "insert data for scn_upload SUCCESS");
                    Bpower2Logs.Companion.i("replaced query", "delete " + qString);
                    // Deletion runs only after the log entry was stored; if that replace fails the
                    // rows stay.
                    db.execSQL("delete " + qString);
                    db.setTransactionSuccessful();
                    ret = RESULT_OK;
                }
                cur.close();
                helper2.close();
            } else {
                ret = RESULT_OK;
                cur.close();
            }
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * saver to database prodinfo eav data
     *
     * @param bigStr      Full string in screen_form format
     * @param rangeNumber id value of the owning row
     * @param sFormId     form id stored in the ID_UIN column
     * @return the status code
     */
    private int saveProdinfo(String bigStr, String rangeNumber, String sFormId) {
        // Stores the screen-form text as numbered chunks in mainTable, one row per chunk keyed by
        // the id column, <prefix>ID_UIN and <prefix>NR from 1, and queues each row as
        // upload_insert. mainTableIdField needs at least four characters, or substring throws.
        // Rows stored beyond the new chunk count are deleted afterwards. An empty text returns
        // RESULT_OK and leaves stored rows untouched.
        int ret = RESULT_ERROR;
        String tempStr = bigStr;
        /*
         * column prefix of the eav table, taken from the id field name
         */
        String pref1 = mainTableIdField.substring(0, 4);
        Bpower2Logs.Companion.i(TAG, "bigStr:" + bigStr);
        if (!bigStr.equals("")) {
            Vector<String> strs = new Vector<>();
            // Example: 1,200 characters give chunks of 500, 500 and 200, stored as NR 1, 2 and 3;
            // a length that is an exact multiple of 500 adds no empty last chunk.
            while (tempStr.length() > MAX_STRING_SIZE) {
                strs.add(tempStr.substring(0, MAX_STRING_SIZE));
                tempStr = tempStr.substring(MAX_STRING_SIZE);
            }
            if (tempStr.length() > 0)
                strs.add(tempStr);
            // Counts the chunk rows stored for this owner and form before writing, to know how
            // many stale rows may remain; rangeNumber and sFormId go in unquoted.
            String qString = "select count(*) from " + mainTable + " where " + mainTableIdField + " = " + rangeNumber + " and " + pref1 + "ID_UIN = " + sFormId;
            Cursor cur = sfaDb.getReadableDatabase().rawQuery(qString, null);
            int usedInDb = 0;
            while (cur.moveToNext()) {
                usedInDb = cur.getInt(0);
            }
            cur.close();
            SQLiteDatabase db = sfaDb.getWritableDatabase();
            db.beginTransaction();
            DatabaseUtils.InsertHelper helper = new DatabaseUtils
                    .InsertHelper(db, mainTable);
            DatabaseUtils.InsertHelper helper2 = new DatabaseUtils
                    .InsertHelper(db, "scn_upload");
            try {
                int i = 0;
                while (i < strs.size()) {
                    ContentValues cv = new ContentValues();
                    cv.put(mainTableIdField, rangeNumber);
                    cv.put(pref1 + "ID_UIN", sFormId);
                    cv.put(pref1 + "NR", i + 1);
                    cv.put(pref1 + "TXT", strs.get(i));
                    // replace overwrites the row with the same key, so an edit rewrites chunks in
                    // place.
                    if (helper.replace(cv) > -1) {
                        qString = "select * from " + mainTable + " where " + mainTableIdField + " = " + rangeNumber + " and " + pref1 + "ID_UIN = " + sFormId + " and " + pref1 + "NR = " + (i + 1);
                        String values = sfaDb.selectRowQueryAsString(qString);
                        ContentValues cv2 = new ContentValues();
                        cv2.put("table_name", mainTable);
                        cv2.put("fields", values);
                        cv2.put("type", "upload_insert");
                        cv2.put("is_main_table", "1");
                        if (helper2.replace(cv2) < 0) {
                            ret = RESULT_ERROR;
                            break;
                        }
                    } else {
                        ret = RESULT_ERROR;
                        break;
                    }
                    i++;
                    // ret turns RESULT_OK after each stored chunk; a failure breaks out with
                    // RESULT_ERROR and nothing is committed.
                    ret = RESULT_OK;
                }
                // Example: 5 stored rows and 3 new chunks leave i at 3, so NR 4 and 5 are deleted
                // through the app's DatabaseUtils singleton.
                if (usedInDb > 0) {
                    // remove rows beyond the ones written now
                    for (int r = i; r < usedInDb; r++) {
                        pl.sellero.sfa.data.DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys(mainTable, new String[]{mainTableIdField, pref1 + "ID_UIN",
                                        pref1 + "NR"}, new String[]{rangeNumber, sFormId,
                                        (r + 1) + ""}, true);
                    }
                }
                if (ret == RESULT_OK) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "visit form save error:" + ex.getMessage());
                ret = RESULT_ERROR;
            } finally {
                helper.close();
                helper2.close();
                db.endTransaction();
            }
        } else {
            ret = RESULT_OK;
        }
        return ret;
    }

    /**
     * Creates or replaces the ZAKRES row for mainTable and the current rep with bounds 1 and
     * 100000 and queues it as upload_insert, committing only when both writes succeed. The
     * read-back query pastes mainTable and the rep id unquoted. A failed first replace returns
     * RESULT_ERROR with nothing committed.
     */
    private int addRangeValue() {
        int ret = RESULT_ERROR;
        SQLiteDatabase db = sfaDb.getWritableDatabase();
        db.beginTransaction();
        String username = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "ZAKRES");
        ContentValues cv = new ContentValues();
        cv.put("ZAK_TABELA", mainTable);
        cv.put("ZAK_ID_REP", username);
        cv.put("ZAK_MIN", "1");
        cv.put("ZAK_MAX", "100000");
        try {
            long l = helper.replace(cv);
            if (l > -1) {
                Bpower2Logs.Companion.i(TAG, "insert data for ZAKRES SUCCESS");
                String rangeString = sfaDb.selectRowQueryAsString("select * from ZAKRES where ZAK_TABELA = " + mainTable + " AND ZAK_ID_REP = " + username);
                ContentValues rangeCV = new ContentValues();
                rangeCV.put("table_name", "ZAKRES");
                rangeCV.put("fields", rangeString);
                rangeCV.put("type", "upload_insert");
                l = helper2.replace(rangeCV);
                if (l < 0) {
                    ret = RESULT_ERROR;
                    // The early return still runs the finally block, so the transaction ends
                    // uncommitted.
                    return ret;
                } else {
                    db.setTransactionSuccessful();
                    Bpower2Logs.Companion.i(TAG, "insert data for scn_upload range SUCCESS");
                    ret = RESULT_OK;
                }
            }
        } catch (Exception ex) {
            Bpower2Logs.Companion.i(TAG, "range data insert failed");
            ret = RESULT_ERROR;
        } finally {
            helper2.close();
            helper.close();
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Updating fields in range table.
     *
     * @return the integer
     */
    private int rangeTableUpdate() {
        // Moves ZAK_MIN of the ZAKRES row for mainTable and the rep one step up and reports the
        // new value as newRowId. Example: ZAK_MIN 10 and ZAK_MAX 20 store ZAK_MIN 11 and set
        // newRowId to 11; ZAK_MIN 20 gives 21, past the maximum, and RESULT_LIMIT_ERROR. A null
        // mainTable returns RESULT_OK with nothing done.
        int ret = RESULT_OK;
        if (mainTable != null) {
            String username;
            long nrMin = -1;
            long nrMax = -1;
            username = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
            Bpower2Logs.Companion.i(TAG, "rangeNumber:" + mainTable + " userId::" + username);
            String qString = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_TABELA = " + mainTable + " AND ZAK_ID_REP = " + username;
            Hashtable<String, String> row = sfaDb.selectRowQuery(qString, null);
            // The row's columns are looked up by lower-case names throughout this method.
            Bpower2Logs.Companion.i(TAG, "min:" + row.get("zak_min") + " max:" + row.get("zak_max") + " zak:" + row.get("zak_tabela"));
            if (row.get("zak_min") == null || row.get("zak_max") == null) {
                return RESULT_RANGE_TABLE_MISSING;
            }
            // Non-numeric bounds make parseInt throw before the transaction begins.
            nrMin = Integer.parseInt(row.get("zak_min")) + 1;
            nrMax = Integer.parseInt(row.get("zak_max"));
            if (nrMin <= nrMax) {
                SQLiteDatabase db = sfaDb.getWritableDatabase();
                db.beginTransaction();
                DatabaseUtils.InsertHelper helper2 = new DatabaseUtils.InsertHelper(db, "scn_upload");
                DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "ZAKRES");
                ContentValues cv = new ContentValues();
                // The table and maximum are copied from the stored row; only ZAK_MIN changes.
                cv.put("ZAK_TABELA", row.get("zak_tabela"));
                cv.put("ZAK_ID_REP", username);
                cv.put("ZAK_MIN", String.valueOf(nrMin));
                cv.put("ZAK_MAX", row.get("zak_max"));
                try {
                    long l = helper.replace(cv);
                    if (l > -1) {
                        String rangeString = sfaDb.selectRowQueryAsString("select * from ZAKRES where ZAK_TABELA = " + mainTable + " AND ZAK_ID_REP = " + username);
                        ContentValues rangeCV = new ContentValues();
                        rangeCV.put("table_name", "ZAKRES");
                        rangeCV.put("fields", rangeString);
                        rangeCV.put("type", "upload_update");
                        l = helper2.replace(rangeCV);
                        if (l < 0) {
                            ret = RESULT_ERROR;
                        } else {
                            Bpower2Logs.Companion.i(TAG, "insert data for scn_upload range SUCCESS");
                            ret = RESULT_OK;
                            db.setTransactionSuccessful();
                        }
                    } else {
                        Bpower2Logs.Companion.i(TAG, "update range FAILED");
                        ret = RESULT_ERROR;
                    }
                } catch (Exception ex) {
                    Bpower2Logs.Companion.e(TAG, "insertFields error:" + ex.getMessage());
                    ret = RESULT_ERROR;
                } finally {
                    helper2.close();
                    helper.close();
                    db.endTransaction();
                }
                // Set whether or not the write succeeded, once the bounds allowed it; ret tells
                // the outcome.
                newRowId = (int) nrMin;
            } else {
                ret = RESULT_LIMIT_ERROR;
            }
        }
        return ret;
    }

    /**
     * Sets sales doc customer id
     *
     * @param customerId the new sales doc customer id
     */
    public void setCustomerId(String customerId) {
        // Used by order evaluation on insert; on update doInBackground overwrites it with the
        // stored ZSP_ID_KLIENT when the order row exists.
        this.customerId = customerId;
    }

    /**
     * Sets activity.
     *
     * @param act the act
     */
    public void setActivity(Activity act) {
        // Needed for the evaluation dialog in onPostExecute; without it the listener is not called
        // for an evaluated order.
        this.act = act;
    }

    /**
     * Suppresses the evaluation dialog and changes which listener calls onPostExecute makes; must
     * be set before execute.
     */
    public void setConfirmAllMode(boolean confirmAllMode) {
        this.confirmAllMode = confirmAllMode;
    }

    /**
     * Add item to update fields.
     * Description: adds the field with the given value unless the list already holds a non-empty value for it
     *
     * @param table    the table
     * @param field    the field
     * @param value    the value
     * @param formData the form data
     */
    public void addItemToUpdate(String table, String field, String value, List<SimpleFormItem> formData) {
        // Appends a new item when isFieldAdded finds none with a value, so an item with an empty
        // value stays and a second one with the given value follows it; the save loops put items
        // in list order, so the later one wins.
        if (!isFieldAdded(table, field, formData)) {
            SimpleFormItem sfi = new SimpleFormItem();
            sfi.setTableName(table);
            sfi.setFieldName(field);
            sfi.setValue(value);
            formData.add(sfi);
        }
    }

    /**
     * Is field added boolean.
     *
     * @param table    the table
     * @param field    the field
     * @param formData the form data
     * @return the boolean
     */
    public boolean isFieldAdded(String table, String field, List<SimpleFormItem> formData) {
        // Table and field names are matched case-sensitively; an item with a null or empty value
        // counts as absent. Example: an item (ZLECENIE_SP, ZSP_UWAGI, "") gives false, so
        // addItemToUpdate adds the stored value after it.
        for (SimpleFormItem sfi : formData) {
            if (sfi.getTableName().equals(table) && sfi.getFieldName().equals(field)) {
                if (sfi.getValue() != null && sfi.getValue().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets count brutto.
     *
     * @param countBrutto the count brutto
     */
    public void setCountBrutto(boolean countBrutto) {
        // Makes the ZLECENIE_SP update recompute ZSP_WART_BRUTTO and ZSP_UPUST from ProductsList
        // before stored values are added.
        this.countBrutto = countBrutto;
    }

    /**
     * Sets update prodinfo.
     *
     * @param updateProdinfo the update prodinfo
     */
    public void setUpdateProdinfo(boolean updateProdinfo) {
        // Makes the last onPostExecute branch pass UPDATE_PRODINFO to newRowSaved instead of
        // newRowId.
        this.updateProdinfo = updateProdinfo;
    }

    /**
     * Sets save order from list.
     *
     * @param saveOrderFromList the save order from list
     */
    public void setSaveOrderFromList(boolean saveOrderFromList) {
        // With countBrutto on, keeps the stored ZSP_UPUST as the discount instead of the one
        // ProductsList holds.
        this.saveOrderFromList = saveOrderFromList;
    }

    /**
     * Save UI form data to eav table
     *
     * @param db            Database
     * @param map           map<product_id,Vector<Hashtable<field_num,value>>>
     * @param dataFormItems data form items
     * @param z_id          id of the owning row
     * @return the status code
     */
    public static int saveUiFormData(SfaDatabase db,
                                     Map<String, Vector<Hashtable<Integer, String>>> map,
                                     Vector<SimpleFormItem> dataFormItems, String z_id) {
        // Rewrites the ZLECENIE_SP_POZ rows of one order from the in-memory product values: each
        // form item with field number above 97 yields one row per product entry, rows no longer
        // produced are deleted, and the rest are saved through saveMultipleRowsWithoutRange keyed
        // on order, field number, product and position. It opens no transaction itself. A null
        // dataFormItems returns RESULT_ERROR without touching stored rows.
        int resultStatus;
        List<String> prodListZszFields = new ArrayList<>();
        Cursor cur = db.getReadableDatabase().rawQuery("select ZSZ_FIELD_NUM, ZSZ_POZYCJA, ZSZ_ID_TOW3 from ZLECENIE_SP_POZ where ZSZ_ID_ZSP = ?",
                new String[]{z_id});
        while (cur.moveToNext()) {
            // Each stored row is remembered as fieldNum-position-product; keys left after the loop
            // below are the rows to delete. Example: stored 98-0-T1, 99-0-T1 and 99-0-T2 with
            // values only for T1 at position 0 leave 99-0-T2, which is deleted. The later split on
            // '-' assumes no part contains a hyphen.
            prodListZszFields.add(cur.getString(0) + "-" + cur.getString(1) + "-" + cur.getString(2));
        }
        cur.close();
        List<TableDataContainer> containerList = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        keys.add("ZSZ_ID_ZSP");
        keys.add("ZSZ_FIELD_NUM");
        keys.add("ZSZ_ID_TOW3");
        keys.add("ZSZ_POZYCJA");
        if (dataFormItems != null) {
            Set<String> tows = map.keySet();
            for (String tow : tows) {
                Vector<Hashtable<Integer, String>> vHash = map.get(tow);
                for (int n = 0; n < vHash.size(); n++) {
                    Hashtable<Integer, String> hash = vHash.get(n);
                    for (int i = 0; i < dataFormItems.size(); i++) {
                        // Only field numbers above 97 are stored here; 98 is always stored as 0
                        // and a missing value as an empty string.
                        if (dataFormItems.get(i).getFieldNum() > 97) {
                            SimpleFormItem sfi = dataFormItems.get(i);
                            String value = hash.get(sfi.getFieldNum());
                            if (sfi.getFieldNum() == 98) {
                                value = "0";
                            } else if (value == null) {
                                value = "";
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("ZSZ_ID_ZSP", z_id);
                            cv.put("ZSZ_FIELD_NUM", String.valueOf(sfi.getFieldNum()));
                            // Entry 104 of the product's values gives the position, defaulting to
                            // 0; ZSZ_ID_PARTIA receives the raw entry, which may be null.
                            String pozycja = hash.get(104);
                            if (pozycja == null)
                                pozycja = "0";
                            cv.put("ZSZ_POZYCJA", pozycja);
                            cv.put("ZSZ_ID_TOW3", tow);
                            cv.put("ZSZ_ID_PARTIA", hash.get(104));
                            // The value column depends on the item's type; see
                            // getUiFormWynikTypeName.
                            String insertField = getUiFormWynikTypeName(sfi.getType());
                            cv.put(insertField, value);
                            containerList.add(new TableDataContainer("ZLECENIE_SP_POZ", "ZSZ_ID_ZSP", keys, cv, false));
                            // Removing the key marks the stored row as still produced, so it is
                            // not deleted.
                            prodListZszFields.remove(sfi.getFieldNum() + "-" + pozycja + "-" + tow);
                        }
                    }
                }
            }
            for (String sRemove : prodListZszFields) {
                String[] delids = sRemove.split("-");
                pl.sellero.sfa.data.DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("ZLECENIE_SP_POZ",
                        new String[]{"ZSZ_ID_ZSP", "ZSZ_FIELD_NUM", "ZSZ_POZYCJA", "ZSZ_ID_TOW3"},
                        new String[]{z_id, delids[0], delids[1], delids[2]}, false);
            }
            // Runs after the deletions; true from the save gives RESULT_OK.
            resultStatus = pl.sellero.sfa.data.DatabaseUtils.getInstance().saveMultipleRowsWithoutRange(containerList) ? RESULT_OK : RESULT_ERROR;
        } else {
            resultStatus = RESULT_ERROR;
            Bpower2Logs.Companion.i(TAG, "sourceFormItems is null");
        }
        return resultStatus;
    }

    /**
     * Maps a form field type to the ZLECENIE_SP_POZ value column it is stored in.
     */
    public static String getUiFormWynikTypeName(final int vField) {
        // Type 1 maps to ZSZ_SLO, 9 to ZSZ_DEC, 5, 7 and 8 to ZSZ_DATE, the listed integer-like
        // types to ZSZ_INT, and every other type, listed or not, to ZSZ_TXT. Example: type 9
        // stores the value in ZSZ_DEC.
        switch (vField) {
            case 1:
                return "ZSZ_SLO";
            case 2:
            case 3:
            case 6:
                return "ZSZ_INT";
            case 4:
                return "ZSZ_TXT";
            case 10:
            case 11:
            case 12:
                return "ZSZ_INT";
            case 5:
            case 7:
            case 8:
                return "ZSZ_DATE";
            case 9:
                return "ZSZ_DEC";
            case 33:
                return "ZSZ_INT";
            case 18:
            case 19:
            case 20:
            case 21:
                return "ZSZ_INT";
            case 28:
                return "ZSZ_TXT";
            case 29:
            case 30:
                return "ZSZ_INT";
            case 15:
            case 23:
                return "ZSZ_TXT";
            case 99:
                return "ZSZ_TXT";
            // Unlisted types fall back to text, so a new type needs a case only if its values
            // belong in another column.
            default:
                return "ZSZ_TXT";
        }
    }
}
