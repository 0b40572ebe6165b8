/*
 * Confirms a warehouse or sales document in the background by concatenating its stored text
 * chunks, parsing them with the document's form into per-product rows, and then changing stock
 * rows in magazyn to match. Decrements take stock batch by batch in ascending or descending batch
 * order, or from the batch each row names; increments add to an existing stock row or insert a new
 * one with an id from a reserved range. The rewritten rows, an optional signature record and the
 * new document status are saved in the same transaction, and each changed row is queued in
 * scn_upload. The outcome is kept in the result field and passed to the listener.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Takes no input and reports no progress. All state travels through instance fields:
 * doInBackground fills the form and parsed values, changeStoreAmounts creates the insert helpers,
 * and the later save steps reuse them. An instance therefore holds one document and is meant to be
 * executed once.
 */
public class ConfirmStoreDocumentTask extends
        AsyncTask<Void, Void, Void>
{
    /**
     * Log tag for every message this class writes, including the static checks.
     */
    private static final String TAG = "ConfirmStoreDocumentTask";
    /**
     * Direction codes passed to the constructor; doInBackground rejects any other value with
     * RESULT_WRONG_INPUT_DATA before stock is touched.
     */
    public static final int DECREMENT = 2;
    public static final int INCREMENT = 1;
    /**
     * Queue orders compared with the "stock_queue_type" registry value. LIFO only flips the batch
     * sort to descending, CHOICE takes from the batch each row names, and any other value behaves
     * as FIFO.
     */
    public static final String FIFO = "fifo";
    public static final String LIFO = "lifo";
    public static final String CHOICE = "choice";
    /**
     * Stock type that makes decrements ignore the registry queue order and skip the per-batch
     * rewriting of document rows and the batch check on increments.
     */
    private static final int BARCODE_STOCK_TYPE = 5;
    /**
     * Upper bound of the stock types accepted by checkStockType.
     */
    private static final int CARD_CODE_STOCK_TYPE = 6;
    /**
     * Success is the only positive code. The loops in this class keep going only while the running
     * result is above zero, so any negative code stops processing of further products.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_LIMIT_ERROR = -2;
    public static final int RESULT_WRONG_INPUT_DATA = -3;
    public static final int RESULT_NOT_ENOUGH_AMOUNT = -4;
    public static final int RESULT_WRONG_AMOUNT = -5;
    public static final int RESULT_PRODUCT_NOT_ACTIVE = -6;
    public static final int RESULT_WRONG_BATCH_NUMBER = -7;
    public static final int RESULT_WRONG_STORE_TYPE = -8;
    public static final int RESULT_UNKNOWN_DIRECTION = -9;
    /**
     * Set by storeProdInfoData when a chunk or its scn_upload entry cannot be written.
     */
    public static final int RESULT_ERROR_IN_PRODINFO_SAVE = -10;
    /**
     * Set by changeDocumentState when the status row's scn_upload entry cannot be written.
     */
    public static final int RESULT_ERROR_IN_DOCUMENT_CONFIRM = -11;
    /**
     * Set when converting a quantity through its unit factor yields no change or zero.
     */
    public static final int RESULT_WRONG_UOM_FACTOR = -12;
    /**
     * Set by saveSignatureOutDoc when the file move, the record insert or one of its sync entries
     * fails.
     */
    public static final int RESULT_SIGNATURE_FAIL = -13;
    /**
     * Chooses which tables the document is read from and written to: ZLECENIE_SP with PRODINFO_ZS
     * for sales, DOKUMENT_MAG with PRODINFO_DM for store documents.
     */
    public static final int SELL_DOCUMENT = 1;
    public static final int STORE_DOCUMENT = 0;
    /**
     * Status written into the document's flag column by changeDocumentState. STATUS_CANCEL skips
     * the stock change but still rewrites the chunks and status.
     */
    public static final int STATUS_ACCEPTED = 3;
    public static final int STATUS_WAITING_FOR_APPROVAL = 6;
    public static final int STATUS_CANCEL = 5;
    /**
     * Range ids must equal slo_num1 of the matching active slownik entry in category 55; they are
     * also the ZAK_TABELA value used to find the ZAKRES row that hands out new ids.
     */
    public static final String MAGAZYN_TABLE_RANGE_ID = "133";
    public static final String MAGAZYN_TABLE_NAME = "MAGAZYN";
    public static final String DANE_TRANS_BLOB_TABLE_RANGE_ID = "144";
    public static final String DANE_TRANS_BLOB_TABLE_NAME = "DANE_TRANS_BLOB";
    /**
     * Created in changeStoreAmounts and closed by doInBackground just before the transaction ends.
     * updateAmount, saveToTableWithRange and saveSignatureOutDoc use them, so those must run after
     * changeStoreAmounts.
     */
    private DatabaseUtils.InsertHelper ihRangeUpdate, ihSyncDB, ihMainTable;
    /**
     * Form items built from dataFormId; used to parse the chunks and to turn the edited values
     * back into text.
     */
    private Vector<SimpleFormItem> prodInfoDataForm;
    /**
     * Parsed document data keyed by product id. Each product has a list of rows, and each row maps
     * a form field number to its text value. The decrement code edits these rows in place, and the
     * result is serialised back into the chunks.
     */
    private Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues;
    /**
     * Stays at -1 only if the constructor is given -1; validation then rejects it.
     */
    private int direction = -1; //increment, decrement

    private int magDocType;
    private int magDocStockType;
    private int status;
    private ConfirmStoreDocumentTaskListener listener;
    private String docId;
    /**
     * Queue order for the current decrement; set per product from the registry, so it is null
     * until a decrement starts.
     */
    private String order = null;
    private long docType;
    /**
     * Rep id read at construction from persistence, empty when unset. It restricts every stock
     * query and is the owner of ZAKRES ranges.
     */
    private String repId = null;

    /**
     * Stays -1 when the document has no row, which makes doInBackground skip all processing.
     */
    private int dataFormId = -1;

    /**
     * Format for every timestamp column this task writes.
     */
    SimpleDateFormat dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Starts as RESULT_FAIL, so a document with no chunks or no form reaches the listener as a
     * failure without any other code being set.
     */
    private int result = RESULT_FAIL;
    /**
     * Field number of the form item whose comment is QUANTITY. When it stays 0, quantities are
     * read from field 103 when that is non-empty, otherwise from field 101.
     */
    private int specialQuantityFieldNum = 0;
    /**
     * An empty path skips the signature step; saveSignatureOutDoc resets it to empty after an
     * attempt that got past the range configuration check.
     */
    private String signaturePath = "";
    /**
     * Formatted into DTB_CZAS_UTW, so it must be set whenever a signature path is set; a null date
     * makes the signature step fail through its exception handler.
     */
    private Date signatureCreationDate;

    /**
     * Receives the final result code on the main thread from onPostExecute.
     */
    public static interface ConfirmStoreDocumentTaskListener
    {
        public void confirmationResult(int code);
    }

    /**
     * Only stores the arguments; all checks of them are made in doInBackground.
     */
    public ConfirmStoreDocumentTask(String docId, int magDocType, int magDocStockType, int direction,
            int newStatus, long docType, ConfirmStoreDocumentTaskListener listener)
    {
        super();

        this.docId = docId;
        this.docType = docType;
        this.magDocType = magDocType;
        this.magDocStockType = magDocStockType;
        this.listener = listener;
        this.direction = direction;
        this.status = newStatus;

        Bpower2Logs.Companion.i(TAG, "direction:" + direction);

        // The rep id is captured now, so a later change of the stored rep id does not affect this
        // task.
        repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
    }

    /**
     * Reads the document, applies stock changes and saves everything inside one transaction. It
     * commits only if every step leaves result at RESULT_OK and the status update succeeds;
     * otherwise endTransaction rolls back stock, range, chunk, signature and scn_upload writes
     * together.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        String query = "";
        // A null or empty id, an unknown document kind or an unknown direction stops here with
        // RESULT_WRONG_INPUT_DATA and nothing is read.
        if (docId == null || docId.equals("") || !(magDocType == STORE_DOCUMENT || magDocType == SELL_DOCUMENT)
                || !(direction == INCREMENT || direction == DECREMENT))
            result = RESULT_WRONG_INPUT_DATA;
        else
        {
            // Both queries left-join the document to its chunks and to the form row, so chunks
            // come back in chunk-number order together with the form id and the field length.
            if (magDocType == STORE_DOCUMENT)
                query = "select PIG_TXT as TXT, UIN_ID, UIN_NUM2 from DOKUMENT_MAG left join PRODINFO_DM on DMG_ID = PIG_ID_DOK_MAG left join UI_NAZWA on UIN_ID = PIG_ID_UIN where DMG_ID = ? order by PIG_NR";
            else if (magDocType == SELL_DOCUMENT)
                query = "select PIZ_TXT as TXT, UIN_ID, UIN_NUM2 from ZLECENIE_SP left join PRODINFO_ZS on ZSP_ID = PIZ_ID_ZLECENIE_SP left join UI_NAZWA on UIN_ID = PIZ_ID_UIN where ZSP_ID = ? order by PIZ_NR";

            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor c = db.rawQuery(query, new String[]
            { docId });

            int dataFormIdFieldLen = -1;
            String prodInfoDataString = "";
            // The text is split over several rows and is joined here in order. The form id and
            // field length are taken from the last row read, so all chunks are expected to point
            // to the same form.
            while (c.moveToNext())
            {
                prodInfoDataString += c.getString(c.getColumnIndex("TXT"));
                dataFormId = c.getInt(c.getColumnIndex("UIN_ID"));
                dataFormIdFieldLen = c.getInt(c.getColumnIndex("UIN_NUM2"));
            }
            c.close();
            Bpower2Logs.Companion.i(TAG, "PRODINFO input:" + prodInfoDataString + " for docId " + docId);

            // Processing needs text, a form id and a field length; when any is missing the task
            // only logs, and result stays RESULT_FAIL.
            if (!prodInfoDataString.equals("") && dataFormId > -1 && dataFormIdFieldLen > -1)
            {
                prodInfoDataForm = new Vector<SimpleFormItem>();
                SimpleFormBuilderTask.buildFormItems(dataFormId, prodInfoDataForm);
                if (prodInfoDataForm.size() > 0)
                {
                    // When several items carry the QUANTITY comment, the last one wins.
                    for (int fi = 0; fi < prodInfoDataForm.size(); fi++)
                        if (prodInfoDataForm.get(fi).getFieldNumComment().equals("QUANTITY"))
                        {
                            specialQuantityFieldNum = prodInfoDataForm.get(fi).getFieldNum();

                        }

                    Bpower2Logs.Companion.i(TAG, "dataFormId:" + dataFormId + " dataFormIdFieldLen:" + dataFormIdFieldLen);
                    prodInfoDataValues = ProdInfoParser.changeProdInfoDataToReadableForm(
                            new StringBuilder(prodInfoDataString), dataFormIdFieldLen,
                            prodInfoDataForm);
                    // A map with no products means nothing to change, so no transaction is opened
                    // and result stays RESULT_FAIL.
                    if (prodInfoDataValues.size() > 0)
                    {
                        SQLiteDatabase storeDB = SFARuntime.getInstance().getSfaDb()
                                .getWritableDatabase();
                        // Everything from the stock change up to the status update shares this
                        // transaction on the writable database.
                        storeDB.beginTransaction();
                        // A cancelled document changes no stock and is treated as a success, so
                        // its chunks and status are still saved.
                        if( status != STATUS_CANCEL ) {
                            changeStoreAmounts(storeDB);
                        } else {
                            result = RESULT_OK;
                        }
                        if (result == RESULT_OK)
                        {
                            //changing magazyn amounts - ok
                            //try save PRODINFO entry
                            String prodInfoToStore = ProdInfoParser.changeRedableFormToProdInfoData(
                                    prodInfoDataValues, dataFormIdFieldLen, prodInfoDataForm);
                            Bpower2Logs.Companion.i(TAG, "PRODINFO output:" + prodInfoToStore);
                            if( !prodInfoToStore.equals(prodInfoDataString) )
                                //save prodinfo
                                storeProdInfoData(prodInfoToStore, storeDB);
                            // storeProdInfoData may have set an error code, so result is checked
                            // again before the signature step and before the status update.
                            if( result == RESULT_OK && signaturePath.length() > 0 )
                                //save signature and create new scn_upload entry
                                saveSignatureOutDoc(storeDB);
                            // The status change is the last step; if it fails or an earlier step
                            // set an error, setTransactionSuccessful is never called and
                            // everything above rolls back.
                            if (result == RESULT_OK && changeDocumentState(storeDB))
                            {
                                //commit transaction
                                storeDB.setTransactionSuccessful();
                            }
                        } else
                        {
                            //changing magazyn amounts - failed
                            Bpower2Logs.Companion.i(TAG, "changing store amount failed");
                        }

                        // The helpers are null when changeStoreAmounts did not run, which is the
                        // case for a cancelled document.
                        if (ihRangeUpdate != null)
                            ihRangeUpdate.close();
                        if (ihMainTable != null)
                            ihMainTable.close();
                        if (ihSyncDB != null)
                            ihSyncDB.close();

                        storeDB.endTransaction();

                    } else
                        Bpower2Logs.Companion.i(TAG, "prod info change to readable form error - no values");
                } else
                    Bpower2Logs.Companion.i(TAG, "data form has no fields");
            } else
                Bpower2Logs.Companion.i(TAG, "there is no data and/or related data form");
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; the listener is optional.
     */
    @Override
    protected void onPostExecute(Void arg)
    {
        Bpower2Logs.Companion.i(TAG, "ConfirmStoreDocumentTask result:" + result);
        if (listener != null)
            listener.confirmationResult(result);
    }

    /**
     * Applies the stock movement for every product in the parsed map. It sets result to RESULT_OK
     * first, and each later failure overwrites it; most failures return or break at once. The
     * insert helpers are created here and stay open for the later save steps in doInBackground.
     */
    private void changeStoreAmounts(SQLiteDatabase storeDB)
    {
        result = RESULT_OK;
        ihRangeUpdate = new DatabaseUtils.InsertHelper(storeDB, "ZAKRES");
        ihSyncDB = new DatabaseUtils.InsertHelper(storeDB, "scn_upload");
        ihMainTable = new DatabaseUtils.InsertHelper(storeDB, "magazyn");

        for (String productId : prodInfoDataValues.keySet())
        {
            // Once any product fails, the rest of the keys are skipped.
            if (result > 0)
            {
                // An inactive product or a stock type outside 1 to 6 stops the whole document.
                if (!productIsActive(productId))
                {
                    result = RESULT_PRODUCT_NOT_ACTIVE;
                    return;
                } else if (!checkStockType(magDocStockType))
                {
                    result = RESULT_WRONG_STORE_TYPE;
                    return;
                } else
                {
                    if (direction == DECREMENT)
                    {
                        // FIFO is the default; the registry order applies only when the stock type
                        // is not barcode and the OCR registry flag for this document type is off.
                        order = FIFO;
                        String orderSys = SysRegistryUtils.getInstance().getStringRegistryValue(
                                "stock_queue_type", null);
                        if (orderSys != null && (isStockTypeNotEqualsBarcodeOrCardCode()) ) {
                          order = orderSys;
                        }
                        if( order.equals(CHOICE) )
                        {
                            //choice
                            result = makeChoiceDecrement(productId);
                        } else
                        {
                            //fifo and lifo
                            Vector<Hashtable<Integer, String>> productsList = prodInfoDataValues
                                    .get(productId);
                            // Keeps the factor of the last row that names a unit; it is reused
                            // below to split stock into whole units and to convert taken amounts
                            // back.
                            float coef = 1;
                            int sumProductAmount = 0;
                            for (int i = 0; i < productsList.size(); i++)
                            {
                                Hashtable<Integer, String> productValues = productsList.get(i);
                                try
                                {
                                    // prevSum lets only this row's contribution be scaled by its
                                    // unit factor. Example: prevSum 10, row quantity 3, factor 12
                                    // gives 10 + 36 = 46. A factor that truncates the product to
                                    // zero leaves the sum at prevSum and is reported as a wrong
                                    // factor; a row quantity of 0 with a unit gives the same code.
                                    int prevSum = sumProductAmount;
                                    if (specialQuantityFieldNum > 0)
                                        sumProductAmount += Integer.parseInt(productValues
                                                .get(specialQuantityFieldNum));
                                    else
                                    {
                                        if (productValues.get(103) != null
                                                && !productValues.get(103).equals(""))
                                            sumProductAmount += Integer.parseInt(productValues
                                                    .get(103));
                                        else if (productValues.get(101) != null)
                                            sumProductAmount += Integer.parseInt(productValues
                                                    .get(101));
                                    }

                                    if (productValues.get(215) != null
                                            && !productValues.get(215).equals(""))
                                    {
                                        coef = ProductsList.getInstance().getUOMsFactor(productId,
                                                productValues.get(215));
                                        sumProductAmount = prevSum + (int) ((sumProductAmount - prevSum) * coef);
                                        if (sumProductAmount == prevSum)
                                        {
                                            result = RESULT_WRONG_UOM_FACTOR;
                                            break;
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    Bpower2Logs.Companion
                                            .i(TAG, "product amount sum error:" + e.getMessage());
                                }
                            }

                            // Total positive stock for this product, rep and stock type across all
                            // batches. When no row matches, the sum is NULL, selectRow omits it,
                            // and parsing fails, leaving totalAmountInStore at 0.
                            String querySumAmount = "select sum(MAG_ILOSC) as cnt from magazyn where "
                                    + " mag_enum_typ="
                                    + magDocStockType
                                    + " and mag_id_tow3=?"
                                    + " and mag_id_rep=? and mag_ilosc > 0";
                            Hashtable<String, String> sumAmountData = selectRow(querySumAmount,
                                    new String[] { productId, repId });
                            // When the registry value is 1, a short stock row is emptied
                            // completely and the document row is switched to the base unit; with
                            // the default 0, only whole multiples of the unit factor are taken.
                            int automFixSys = SysRegistryUtils.getInstance().getRegistryValue(
                                    "stock_auto_change_uom_on_shortage", 0);


                            int totalAmountInStore = 0;
                            try
                            {
                                totalAmountInStore = Integer.valueOf(sumAmountData.get("cnt"));
                            } catch (Exception e){}

                            // The required amount in base units must fit into the total stock;
                            // otherwise the product fails with RESULT_NOT_ENOUGH_AMOUNT and
                            // nothing of it is changed.
                            if (totalAmountInStore >= sumProductAmount)
                            {
                                // Stock rows are sorted by batch id, descending for LIFO and
                                // ascending for any other order, which decides which batches are
                                // used first.
                                String sBatchToAmountQuery = "select mag_ilosc, mag_id_partia, mag_id from magazyn where "
                                        + " mag_enum_typ="
                                        + magDocStockType
                                        + " and mag_id_tow3=?"
                                        + " and mag_id_rep=?"
                                        + " and mag_ilosc > 0 order by mag_id_partia "
                                        + (order.equals(LIFO) ? " desc" : " asc ");
                                Bpower2Logs.Companion.i(TAG, "sBatchToAmountQuery:"
                                        + sBatchToAmountQuery);
                                Cursor batchToAmountC = SFARuntime
                                        .getInstance()
                                        .getSfaDb()
                                        .getReadableDatabase()
                                        .rawQuery(
                                                sBatchToAmountQuery, new String[] { productId, repId });
                                // Index of the next document row to rewrite; each stock row
                                // consumed here takes one document row, so the rows end up
                                // matching the batches used.
                                int productValuesPos = 0;
                                Vector<Hashtable<Integer, String>> productsValues = prodInfoDataValues
                                        .get(productId);
                                // Consumes stock rows in order until the required amount reaches
                                // zero or the rows run out.
                                while (batchToAmountC.moveToNext() && sumProductAmount > 0)
                                {
                                    int availableProductOnStore = batchToAmountC.getInt(0);
                                    int diff = 0;
                                    // This row covers the remainder, so it is reduced by exactly
                                    // that much and the requirement drops to zero.
                                    if (availableProductOnStore >= sumProductAmount)
                                    {
                                        diff = sumProductAmount;
                                        if( !updateAmount( availableProductOnStore - diff, batchToAmountC.getInt(2) )) {
                                            result = RESULT_FAIL;
                                            break;
                                        };
                                        sumProductAmount = 0;
                                    } else
                                    {
                                        // With auto unit change on, the whole short row is taken
                                        // and the rest is left for the next batch.
                                        if( automFixSys == 1) {
                                            diff = availableProductOnStore;
                                            sumProductAmount -= diff;
                                            if( !updateAmount( availableProductOnStore - diff, batchToAmountC.getInt(2) )) {
                                                result = RESULT_FAIL;
                                                break;
                                            };
                                        }
                                        else {
                                            // Only whole units are taken. Example: 30 in stock,
                                            // factor 12 gives stepDiff 2 and diff 24, leaving 6 on
                                            // the row. With factor 1 everything is taken.
                                            int stepDiff = (int) (availableProductOnStore / coef);
                                            diff = (int) (stepDiff * coef);
                                            sumProductAmount -= diff;
                                            if( !updateAmount( availableProductOnStore - diff, batchToAmountC.getInt(2) )) {
                                                result = RESULT_FAIL;
                                                break;
                                            };
                                        }
                                    }

                                    // Barcode or OCR-enabled documents keep their rows as they
                                    // are; all others get one document row per batch used.
                                    if (!isStockTypeEqualBarcodeOrCardCode())
                                    {
                                        // Converts the taken base amount back into the row's unit:
                                        // 24 taken with factor 12 becomes 2. With auto unit change
                                        // on, the amount stays in base units, matching the base
                                        // unit written below.
                                        if( automFixSys == 0) diff = (int) (diff / coef);

                                        //try get this array item and if not exist, then get first item
                                        Hashtable<Integer, String> productData = null;
                                        // Reading past the end of the list throws and is caught,
                                        // leaving productData null so the next step can clone a
                                        // template row.
                                        try
                                        {
                                            productData = productsValues.get(productValuesPos);

                                        } catch(Exception e) {}
                                        boolean newProductData = false;
                                        // Extra batches reuse a copy of the first row as a
                                        // template; the copy is added to the list only after its
                                        // values are changed.
                                        if (productData == null && productValuesPos > 0)
                                        {
                                            productData = (Hashtable<Integer, String>) productsValues
                                                    .get(0).clone();
                                            newProductData = true;
                                        }

                                        //change amount value
                                        Bpower2Logs.Companion.i(TAG, "try set batch number");
                                        // The batch id is written only into a row whose quantity
                                        // was updated through the QUANTITY field or field 101.
                                        boolean store = false;
                                        if ( specialQuantityFieldNum > 0 )
                                        {
                                            productData.put(specialQuantityFieldNum,
                                                    String.valueOf(diff));
                                            Bpower2Logs.Companion.i(TAG, "try set batch number A");
                                            store = true;
                                        }
                                        else if (productData.get(101) != null)
                                        {
                                            productData.put(101, String.valueOf(diff));
                                            Bpower2Logs.Companion.i(TAG, "try set batch number B");
                                            store = true;
                                        }

                                        //change batch number
                                        if( store )
                                        {
                                            String productBatch = batchToAmountC.getString(batchToAmountC
                                                    .getColumnIndexOrThrow("MAG_ID_PARTIA"));
                                            if( productBatch != null )
                                            {
                                                //set batch
                                                productData.put(104, productBatch);
                                                Bpower2Logs.Companion.i(TAG,
                                                        "setting batch number:"
                                                                + productBatch + " for product:" + productId);
                                            }
                                        }

                                        // With auto unit change on, the unit in field 215 is
                                        // replaced by the product's base unit, because the
                                        // quantity above stays in base units.
                                        if( automFixSys == 1 && productData.get(215) != null) {
                                            productData.put(215, ProductsList.getInstance().getBaseUom(productId));
                                        }

                                        if (newProductData )
                                            productsValues.add(productData);

                                        productValuesPos++;
                                    }
                                }
                                batchToAmountC.close();
                                // Rows left over after all batches have been matched are removed.
                                // Example: three document rows covered from two batches keep only
                                // the first two rows.
                                if (!isStockTypeEqualBarcodeOrCardCode() && productValuesPos > 0)
                                    while (productsValues.size() > productValuesPos)
                                        productsValues.remove(productValuesPos);
                                // Any amount left after all rows is a failure; this can happen
                                // when whole-unit rounding leaves stock unused.
                                if (sumProductAmount > 0)
                                {
                                    result = RESULT_FAIL;
                                }
                            } else
                            {
                                result = RESULT_NOT_ENOUGH_AMOUNT;
                                return;
                            }
                        }
                    } else if (direction == INCREMENT)
                    {
                        //increment stock amounts using the document's product data
                        Vector<Hashtable<Integer, String>> productList = prodInfoDataValues
                                .get(productId);

                        for (int i = 0; i < productList.size(); i++)
                        {
                            Hashtable<Integer, String> productData = productList.get(i);

                            //check if batch number is available and product is active
                            String prodBatchNumber = productData.get(104);
                            // Non-barcode documents require each row's field 104 to name an
                            // existing batch; the first row without one ends the product with
                            // RESULT_WRONG_BATCH_NUMBER.
                            if( isStockTypeNotEqualsBarcodeOrCardCode() && !checkBatchId(prodBatchNumber) )
                            {
                                result = RESULT_WRONG_BATCH_NUMBER;
                                break;
                            } else
                            {
                                // Barcode and OCR-enabled documents match a stock row by product,
                                // rep and type only; others also match on batch. selectRow takes
                                // the first match.
                                String query = " mag_enum_typ=" + magDocStockType
                                        + " and mag_id_tow3=? and mag_id_rep=?";
                                String[] queryArgs = new String[] { productId, repId };
                                if (isStockTypeNotEqualsBarcodeOrCardCode())
                                {
                                   query += " and mag_id_partia=?";
                                   queryArgs = new String[] { productId, repId, prodBatchNumber };
                                }
                                query = "select * from magazyn where"
                                        + query;

                                Hashtable<String, String> magData = selectRow(query, queryArgs);
                                int value = 0;
                                int magId = 0;
                                // With no stock row, the parse fails and magId stays 0, which
                                // chooses the insert path below.
                                try
                                {
                                    value = Integer.valueOf(magData.get("mag_ilosc"));
                                    magId = Integer.valueOf(magData.get("mag_id"));
                                } catch (Exception e)
                                {
                                }

                                // Amount in base units. Example: quantity 3 with factor 12 becomes
                                // 36; a result of 0 ends the product with RESULT_WRONG_UOM_FACTOR.
                                int productAmount = 0;
                                try
                                {
                                    if (specialQuantityFieldNum > 0)
                                        productAmount += Integer.parseInt(productData
                                                .get(specialQuantityFieldNum));
                                    else
                                    {
                                        if (productData.get(103) != null
                                                && !productData.get(103).equals(""))
                                            productAmount += Integer.parseInt(productData.get(103));
                                        else if (productData.get(101) != null)
                                            productAmount += Integer.parseInt(productData.get(101));
                                    }

                                    if (productData.get(215) != null
                                            && !productData.get(215).equals(""))
                                    {
                                        float factor = ProductsList.getInstance().getUOMsFactor(
                                                productId, productData.get(215));
                                        productAmount = (int) (productAmount * factor);
                                        if (productAmount == 0)
                                        {
                                            result = RESULT_WRONG_UOM_FACTOR;
                                            break;
                                        }
                                    }

                                } catch (Exception e)
                                {
                                    Bpower2Logs.Companion
                                            .i(TAG, "product amount read error:" + e.getMessage());
                                }

                                // The new total is the current stock plus this row's amount.
                                // Example: 10 in stock plus 36 writes 46.
                                if (magId > 0)
                                {
                                    if( !updateAmount(value + productAmount, magId) ) {
                                        result = RESULT_FAIL;
                                        break;
                                    }
                                } else
                                {
                                    // insertNewAmount returns 1 on success, -1 when a write fails
                                    // and -2 when the id range is unconfigured or used up; these
                                    // match RESULT_FAIL and RESULT_LIMIT_ERROR, so the code is
                                    // passed on unchanged.
                                    int updateCode = insertNewAmount(productAmount, prodBatchNumber,
                                            magDocStockType, productId);
                                    if (!(updateCode >= 0))
                                    {
                                        result = updateCode;
                                        break;
                                    }

                                }
                            }
                        }

                    } else
                    {
                        result = RESULT_UNKNOWN_DIRECTION;
                    }
                }
            }

        }
    }

    /**
     * Returns the document's joined chunk text, form id and field length as strings. When the
     * document has no row, the text is empty and both ids are null.
     */
    public static String[] getFormData(int dmgId)
    {
        String query = "select PIG_TXT as TXT, UIN_ID, UIN_NUM2 from DOKUMENT_MAG left join PRODINFO_DM"
                + " on DMG_ID = PIG_ID_DOK_MAG left join UI_NAZWA on UIN_ID = PIG_ID_UIN where DMG_ID = ? order by PIG_NR";

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]
        { "" + dmgId });

        String prodTxt = "";
        String dataFormId = null;
        String dataFormIdFieldLen = null;

        while (c.moveToNext())
        {
            prodTxt += c.getString(c.getColumnIndex("TXT"));
            dataFormId = c.getString(c.getColumnIndex("UIN_ID"));
            dataFormIdFieldLen = c.getString(c.getColumnIndex("UIN_NUM2"));
        }
        c.close();
        return new String[]
        { prodTxt, dataFormId, dataFormIdFieldLen };
    }

    /**
     * Parses a store document's data without changing anything. Returns null when the form id or
     * field length is missing or the form has no items.
     */
    public static Map<String, Vector<Hashtable<Integer, String>>> readStoregeDocProdData(int dmgId)
    {
        String[] data = getFormData(dmgId);
        String prodTxt = data[0];
        String dataFormId = data[1];
        String dataFormIdFieldLen = data[2];

        Bpower2Logs.Companion.i(TAG,"prodTxt " + prodTxt + " dataFormId:" + dataFormId + " dataFormIdFieldLen:" + dataFormIdFieldLen );

        if (prodTxt != null && dataFormId != null && dataFormIdFieldLen != null)
        {
            Vector<SimpleFormItem> prodInfoDataForm = new Vector<SimpleFormItem>();
            SimpleFormBuilderTask.buildFormItems(Integer.parseInt(dataFormId), prodInfoDataForm);
            if (prodInfoDataForm.size() > 0)
            {
                return ProdInfoParser.changeProdInfoDataToReadableForm(new StringBuilder(prodTxt),
                        Integer.parseInt(dataFormIdFieldLen), prodInfoDataForm);
            }
        }

        return null;
    }

    /**
     * Read-only check that, for each product, the total positive stock across all batches covers
     * the sum of its rows. Rows are summed and unit-scaled the same way as in the FIFO/LIFO
     * decrement, so the check matches what that decrement would require. It returns
     * RESULT_NOT_ENOUGH_AMOUNT at the first shortage.
     */
    private static int checkFifoStorageAmount(int magDocStockType, int dataFormId,
            Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues)
    {

        ////Check amount on store

        Vector<SimpleFormItem> prodInfoDataForm = new Vector<SimpleFormItem>();
        SimpleFormBuilderTask.buildFormItems(dataFormId, prodInfoDataForm);
        int specialQuantityFieldNum = 0;
        if (prodInfoDataForm.size() > 0)
            for (int fi = 0; fi < prodInfoDataForm.size(); fi++)
                if (prodInfoDataForm.get(fi).getFieldNumComment().equals("QUANTITY"))
                {
                    specialQuantityFieldNum = prodInfoDataForm.get(fi).getFieldNum();
                }

        int result = RESULT_OK;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        for (String productId : prodInfoDataValues.keySet())
        {
            if (result > 0)
            {
                Vector<Hashtable<Integer, String>> productsList = prodInfoDataValues.get(productId);

                float coef = 1;
                int existAmount = 0;
                for (int i = 0; i < productsList.size(); i++)
                {
                    Hashtable<Integer, String> productData = productsList.get(i);
                    try
                    {
                        int prevAmount = existAmount;
                        if (specialQuantityFieldNum > 0)
                            existAmount += Integer.parseInt(productData
                                    .get(specialQuantityFieldNum));
                        else
                        {
                            if (productData.get(103) != null && !productData.get(103).equals(""))
                                existAmount += Integer.parseInt(productData.get(103));
                            else if (productData.get(101) != null)
                                existAmount += Integer.parseInt(productData.get(101));
                        }

                        if (productData.get(215) != null && !productData.get(215).equals(""))
                        {
                            coef = ProductsList.getInstance().getUOMsFactor(productId,
                                    productData.get(215));
                            // Only this row's quantity is scaled. Example: 5 already summed plus 2
                            // with factor 6 gives 17; no change is reported as a wrong factor.
                            existAmount = prevAmount + (int) ((existAmount - prevAmount) * coef);
                            if (existAmount == prevAmount)
                            {
                                result = RESULT_WRONG_UOM_FACTOR;
                                break;
                            }
                        }
                    } catch (Exception e)
                    {
                        Bpower2Logs.Companion.i(TAG, "product amount sum error:" + e.getMessage());
                    }

                }
                String querySumAmount = "select sum(MAG_ILOSC) as cnt from magazyn where "
                        + " mag_enum_typ=" + magDocStockType + " and mag_id_tow3=?"
                        + " and mag_id_rep=? and mag_ilosc > 0";

                Hashtable<String, String> sumAmountData = selectRow(querySumAmount,
                        new String[] { productId, repId });

                int totalAmount = 0;
                try
                {
                    totalAmount = Integer.valueOf(sumAmountData.get("cnt"));
                } catch (Exception e)
                {

                }

                // A missing stock row gives a total of 0, so any positive requirement fails.
                if (totalAmount < existAmount)
                    return RESULT_NOT_ENOUGH_AMOUNT;
            }
        }
        return result;
    }
    
    /**
     * Read-only check for explicit batch choice: each row must name a batch in field 104 other
     * than empty or "0", and its unit-scaled amount must fit into that batch's positive stock. The
     * first failing row ends the check with its code.
     */
    private static int checkBatchStorageAmount(int magDocStockType, int dataFormId,
            Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues)
    {

        ////Check amount on store
        Vector<SimpleFormItem> prodInfoDataForm = new Vector<SimpleFormItem>();
        SimpleFormBuilderTask.buildFormItems(dataFormId, prodInfoDataForm);

        int specialQuantityFieldNum = 0;
        if (prodInfoDataForm.size() > 0)
            for (int fi = 0; fi < prodInfoDataForm.size(); fi++)
                if (prodInfoDataForm.get(fi).getFieldNumComment().equals("QUANTITY"))
                {
                    specialQuantityFieldNum = prodInfoDataForm.get(fi).getFieldNum();
                }

        int result = RESULT_OK;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        for (String productId : prodInfoDataValues.keySet())
        {
            if (result > 0)
            {
                System.err.println("checkStorageAmount productId " + productId);
                Vector<Hashtable<Integer, String>> productsList = prodInfoDataValues.get(productId);

                for (int i = 0; i < productsList.size(); i++)
                {
                    Hashtable<Integer, String> productData = productsList.get(i);
                    System.err.println("checkStorageAmount productId " + productId + " product amount start");
                    // The amount is per row, not a running sum, because each row is compared with
                    // its own batch.
                    int existAmount = 0;
                    try
                    {
                        if (specialQuantityFieldNum > 0)
                            existAmount = Integer.parseInt( productData.get(specialQuantityFieldNum));
                        else
                        {
                            String productDataValue1 = productData.get(103);
                            if (productDataValue1 != null && !productDataValue1.equals(""))
                                existAmount = Integer.parseInt(productDataValue1);
                            else {
                                String productDataValue2 = productData.get(101);
                                if (productDataValue2 != null) {
                                    existAmount = Integer.parseInt(productDataValue2);
                                }
                            }
                        }

                        String productDataValue2 = productData.get(215);
                        if (productDataValue2 != null && !productDataValue2.equals(""))
                        {
                            float coef = ProductsList.getInstance().getUOMsFactor(
                                    productId, productDataValue2);
                            existAmount = (int) (existAmount * coef);
                            if (existAmount == 0)
                            {
                                result = RESULT_WRONG_UOM_FACTOR;
                                break;
                            }
                        }
                    } catch (Exception e)
                    {
                        Bpower2Logs.Companion.i(TAG, "product amount sum error:" + e.getMessage());
                    }

                    System.err.println("checkStorageAmount productAmount " + existAmount);
                    
                    String productBatch = productData.get(104);
                    // A missing, empty or "0" batch fails before any query.
                    if( productBatch == null || (productBatch != null && (productBatch.equals("") || productBatch.equals("0"))) ) {
                        result = RESULT_WRONG_BATCH_NUMBER;
                        break;
                    }
                    String querySumAmount = "select sum(MAG_ILOSC) as mag_sum from magazyn where "
                            + " mag_enum_typ=" + magDocStockType + " and mag_id_tow3=?"
                            + " and mag_id_rep=? and mag_ilosc > 0"
                            + " and mag_id_partia = ?";
                    System.err.println("checkStorageAmount do query");

                    Hashtable<String, String> sumAmountData = selectRow(querySumAmount,
                            new String[] { productId, repId, productBatch });
                    System.err.println("checkStorageAmount after query");

                    int totalAmount = 0;
                    try
                    {
                        totalAmount = Integer.valueOf(sumAmountData.get("mag_sum"));
                    } catch (Exception e){}

                    System.err.println("checkStorageAmount after read query");

                    if (totalAmount < existAmount) {
                        result = RESULT_NOT_ENOUGH_AMOUNT;
                        break;
                    }
                    System.err.println("checkStorageAmount loop end");
                }
            }
        }
        return result;
    }

    /**
     * Picks the availability check that matches how the decrement will take stock. Explicit choice
     * checks each batch; every other order, LIFO included, checks product totals, because totals
     * do not depend on batch order. Barcode or OCR-enabled documents, or a missing registry value,
     * always use the total check.
     */
    public static int checkStorageAmount(int magDocStockType, int dataFormId,
            Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues, long type)
    {
        String queueType = SysRegistryUtils.getInstance()
                .getStringRegistryValue("stock_queue_type", null);

        if( queueType == null || !isStockTypeNotEqualsBarcodeOrCardCode(magDocStockType, type) ) {
            queueType = FIFO;
        }

        System.err.println("checkStorageAmount queueType " + queueType);
        if (queueType.equals(CHOICE))
            return checkBatchStorageAmount(magDocStockType, dataFormId, prodInfoDataValues);
        else
            return checkFifoStorageAmount(magDocStockType, dataFormId, prodInfoDataValues);

    }

    /**
     * Decrements stock from the batch each row names in field 104. Each row must fit into the
     * first positive stock row of its batch; when that row holds less, RESULT_FAIL is returned
     * even if the batch total would have been enough. The row's quantity is then rewritten from
     * the amount taken.
     */
    private int makeChoiceDecrement(String productId)
    {
        Vector<Hashtable<Integer, String>> productsList = prodInfoDataValues
                .get(productId);
        int result =RESULT_OK;

        // Shared across rows, so a row without a unit reuses the factor of the last row that had
        // one when converting back below.
        float coef = 1;
        for (int i = 0; i < productsList.size(); i++)
        {
            Hashtable<Integer, String> productValues = productsList.get(i);
            int productAmount = 0;
            try
            {
                if (specialQuantityFieldNum > 0)
                    productAmount = Integer.parseInt(productValues
                            .get(specialQuantityFieldNum));
                else
                {
                    if (productValues.get(103) != null
                            && !productValues.get(103).equals(""))
                        productAmount = Integer.parseInt(productValues
                                .get(103));
                    else if (productValues.get(101) != null)
                        productAmount = Integer.parseInt(productValues
                                .get(101));
                }

                if (productValues.get(215) != null
                        && !productValues.get(215).equals(""))
                {
                    coef = ProductsList.getInstance().getUOMsFactor(productId,
                            productValues.get(215));
                    // Example: 4 with factor 6 needs 24 base units; a zero result stops with
                    // RESULT_WRONG_UOM_FACTOR.
                    productAmount = (int) (productAmount * coef);
                    if (productAmount == 0)
                    {
                        result = RESULT_WRONG_UOM_FACTOR;
                        break;
                    }
                }
            } catch (Exception e)
            {
                Bpower2Logs.Companion
                        .i(TAG, "product amount sum error:" + e.getMessage());
            }

            String scn_id = productValues.get(104);
            // A missing, empty or "0" batch returns at once, without touching later rows.
            if( scn_id == null || (scn_id != null && (scn_id.equals("") || scn_id.equals("0"))) )
                return RESULT_WRONG_BATCH_NUMBER;

            String querySumAmount = "select sum(MAG_ILOSC) as cnt from magazyn where "
                    + " mag_enum_typ="
                    + magDocStockType
                    + " and mag_id_tow3=?"
                    + " and mag_id_rep=?"
                    + " and mag_ilosc > 0 and mag_id_partia = ?";

            Hashtable<String, String> sumAmountData = selectRow(querySumAmount,
                    new String[] { productId, repId, scn_id });

            int totalAmountInStore = 0;
            int automFixSys = SysRegistryUtils.getInstance().getRegistryValue(
                    "stock_auto_change_uom_on_shortage", 0);
            try
            {
                totalAmountInStore = Integer.valueOf(sumAmountData.get("cnt"));
            } catch (Exception e)
            {

            }
            // When the batch total is too small, the row is marked RESULT_NOT_ENOUGH_AMOUNT and
            // the loop goes on to the next row.
            if (totalAmountInStore >= productAmount)
            {
                String sBatchToMagIdQuery = "select mag_ilosc, mag_id_partia, mag_id from magazyn where "
                        + " mag_enum_typ="
                        + magDocStockType
                        + " and mag_id_tow3=?"
                        + " and mag_id_rep=?"
                        + " and mag_ilosc > 0 and mag_id_partia = ?"
                        + " order by mag_id_partia ";
                Bpower2Logs.Companion.i(TAG, "sBatchToMagIdQuery:" + sBatchToMagIdQuery);
                Cursor batchToAmountC = SFARuntime.getInstance()
                        .getSfaDb().getReadableDatabase().rawQuery(sBatchToMagIdQuery,
                                new String[] { productId, repId, scn_id });

                // Only the first stock row of the batch is used; a zero amount skips the update
                // entirely.
                if( batchToAmountC.moveToNext() && productAmount > 0 )
                {
                    int availableProductOnStore = batchToAmountC.getInt(0);
                    int diff = 0;
                    if(availableProductOnStore >= productAmount) {
                        diff = productAmount;
                    } else {
                        batchToAmountC.close();
                        return RESULT_FAIL;
                    }

                    // Writes the reduced stock and queues it; a failed write closes the cursor
                    // before returning.
                    if( updateAmount(availableProductOnStore - diff, batchToAmountC.getInt(2)) == false ) {
                        batchToAmountC.close();
                        return RESULT_FAIL;
                    }

                    // Converts back to the row's unit: 24 taken with factor 6 becomes 4 when auto
                    // unit change is off.
                    if( automFixSys == 0) diff = (int) (diff / coef);
                    Bpower2Logs.Companion.i(TAG, "try change quantity");
                    if (specialQuantityFieldNum > 0)
                    {
                        productValues
                                .put(specialQuantityFieldNum, String.valueOf(diff));
                        Bpower2Logs.Companion.i(TAG, "try set batch number A");
                    } else if (productValues.get(101) != null)
                    {
                        productValues.put(101, String.valueOf(diff));
                        Bpower2Logs.Companion.i(TAG, "try set batch number B");
                    }

                    if (automFixSys == 1 && productValues.get(215) != null) {
                        productValues.put(215, ProductsList.getInstance().getBaseUom(productId));
                    }

                    productAmount = 0;
                }
                batchToAmountC.close();
                // A positive amount is left only when no stock row was found for the batch.
                if (productAmount > 0)
                {
                    result = RESULT_FAIL;
                }
            } else
                result = RESULT_NOT_ENOUGH_AMOUNT;

        }

        return result;
    }

    /**
     * A product counts as active only when to3_aktyw is exactly 1; a missing product parses as 0
     * and counts as inactive.
     */
    private boolean productIsActive(String productId)
    {
        String query_p = "select to3_aktyw from towar3 where To3_id=?";
        Hashtable<String, String> queryResult = selectRow(query_p, new String[] { productId });
        int aktyw = 0;
        try
        {
            aktyw = Integer.valueOf(queryResult.get("to3_aktyw"));
        } catch (Exception e)
        {
        }
        return (aktyw == 1);
    }

    /**
     * Overwrites one stock row with a new quantity and queues it for upload. The current row is
     * read first and all its columns are copied into the replace, so only MAG_ILOSC and
     * MAG_TIMESTAMP change. It returns true only when both the stock write and the scn_upload
     * entry succeed; any exception gives false.
     */
    private boolean updateAmount(int value, int magId )
    {
        String query = " mag_id=" + magId;
        query = "select * from magazyn where" + query;

        Hashtable<String, String> magData = SFARuntime.getInstance().getSfaDb()
                .selectRowQuery(query, null);

        boolean result = false;
        try
        {
            ContentValues magUpdRow = new ContentValues();
            magUpdRow.put("MAG_ILOSC", value);
            magUpdRow.put("MAG_TIMESTAMP", dateStr.format(new Date()));
            magUpdRow.put("MAG_ENUM_TYP", magData.get("mag_enum_typ"));
            magUpdRow.put("MAG_ID_REP", magData.get("mag_id_rep"));
            magUpdRow.put("MAG_ID_KLIENT", magData.get("mag_id_klient"));
            magUpdRow.put("MAG_ID_TOW3", magData.get("mag_id_tow3"));
            magUpdRow.put("MAG_ID_PARTIA", magData.get("mag_id_partia"));
            // A missing delivery date, or one read as the text NULL, is filled with today's date.
            if (magData.get("mag_data_dost") == null || magData.get("mag_data_dost").equals("NULL"))
                magUpdRow.put("MAG_DATA_DOST",
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            else magUpdRow.put("MAG_DATA_DOST", magData.get("mag_data_dost"));
            magUpdRow.put("MAG_CENA", magData.get("mag_cena"));
            magUpdRow.put("MAG_NUM1", magData.get("mag_num1"));
            magUpdRow.put("MAG_NUM2", magData.get("mag_num2"));
            magUpdRow.put("MAG_ID", magId);

            // replace keys on MAG_ID, so the existing row is overwritten; -1 means the write
            // failed.
            long id = ihMainTable.replace(magUpdRow);
            if (id > -1)
            {
                // The row is read again after the write so the queued snapshot holds the new
                // quantity and timestamp.
                String selAllQuery = "select * from magazyn where MAG_ID = "
                        + magId;
                String query2Sync = SFARuntime.getInstance().getSfaDb()
                        .selectRowQueryAsString(selAllQuery);

                ContentValues scnUploadUpdRow = new ContentValues();
                scnUploadUpdRow.put("table_name", "magazyn");
                scnUploadUpdRow.put("fields", query2Sync);
                scnUploadUpdRow.put("type", "upload_update");
                scnUploadUpdRow.put("is_main_table", "0");
                id = ihSyncDB.replace(scnUploadUpdRow);
                if (id > -1)
                    result = true;
            }
        } catch (Exception e)
        {
        }

        return result;
    }

    /**
     * True only when the id is non-empty and a partia row with that id exists and parses to a
     * number of 0 or more.
     */
    private boolean checkBatchId(String batchId)
    {
        int batchIdValue = -1;
        boolean isActive = false;
        if (batchId != null && !batchId.equals(""))
        {
            String query = "select prt_id from partia where prt_id=?";
            Hashtable<String, String> queryResult = selectRow(query, new String[] { batchId });
            try
            {
                batchIdValue = Integer.valueOf(queryResult.get("prt_id"));
            } catch (Exception e)
            {
            }
            if (batchIdValue >= 0)
            {
                isActive = true;
            }

        }

        if (!isActive)
            Bpower2Logs.Companion.i(TAG, "no batch number or not active:" + batchId);
        return isActive;
    }

    /**
     * Builds a new stock row for this rep; MAG_ID is filled in by saveToTableWithRange from the
     * reserved range.
     */
    private int insertNewAmount(int productAmount, String prodBatchNumber, int magDocStockType,
            String productId)
    {
        int updateCode;
        ContentValues magRow = new ContentValues();
        magRow.put("MAG_ILOSC", productAmount);
        magRow.put("MAG_TIMESTAMP", dateStr.format(new Date()));
        magRow.put("MAG_ID_PARTIA", prodBatchNumber);
        magRow.put("MAG_ID_TOW3", productId);
        magRow.put("MAG_ID_REP", repId);
        magRow.put("MAG_ENUM_TYP", magDocStockType);

        updateCode = saveToTableWithRange(MAGAZYN_TABLE_RANGE_ID, MAGAZYN_TABLE_NAME, magRow,
                "MAG_ID");
        return updateCode;
    }

    /**
     * Gives a new row the next id from the rep's reserved range and writes it. It returns 1 on
     * success, -1 when a write or its sync entry fails, and -2 when the slownik entry for the
     * table is missing, not unique, has another range id, or the range is used up. Each step stops
     * at the first failure, but rollback is left to the caller's transaction.
     */
    public int saveToTableWithRange(String tableRangeVal, String tableName,
            ContentValues contentValues, String tableIdColName)
    {
        int kons = -1;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor c = db
                .rawQuery(
                        "select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?",
                        new String[]
                        { tableName });
        // Exactly one active category-55 entry whose name matches the table is required; otherwise
        // the range is treated as unconfigured.
        if (c.getCount() == 1)
            kons = 1;
        else
            kons = -2; //-2 - rejestr nie skonfigurowany
        if (kons != -2)
        {
            c.moveToFirst();

            String columnValue = c.getString(0);

            if (!columnValue.equals(tableRangeVal))
                kons = -2;
            String query_p;
            if (kons != -2)
            {
                query_p = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = "
                        + repId + " and ZAK_TABELA = " + tableRangeVal;
                Hashtable<String, String> queryResult = SFARuntime.getInstance().getSfaDb()
                        .selectRowQuery(query_p, null);
                int idToUse = 0, maxIdForRange = -1;
                try
                {
                    // ZAK_MIN holds the last id used, so the next id is one higher. Example: min
                    // 100, max 200 gives 101 and stores 101 as the new min. A missing ZAKRES row
                    // leaves 0 and -1, so the range counts as used up.
                    idToUse = Integer.parseInt(queryResult.get("zak_min")) + 1;
                    maxIdForRange = Integer.parseInt(queryResult.get("zak_max"));
                } catch (Exception e) {}
                if (idToUse <= maxIdForRange)
                {
                    try
                    {
                        // ZAKRES table update
                        ContentValues magRow = new ContentValues();
                        magRow.put("ZAK_TABELA", queryResult.get("zak_tabela"));
                        magRow.put("ZAK_ID_REP", repId);
                        magRow.put("ZAK_MIN", String.valueOf(idToUse));
                        magRow.put("ZAK_MAX", queryResult.get("zak_max"));

                        // The range is advanced and queued before the target row is written, and
                        // the shared transaction keeps both in step.
                        long id = ihRangeUpdate.replace(magRow);
                        if (id > -1)
                        {
                            String query = "select * from ZAKRES where ZAK_ID_REP = " + repId
                                    + " and ZAK_TABELA = " + tableRangeVal;
                            query = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(
                                    query);

                            ContentValues scnUploadEntry = new ContentValues();
                            scnUploadEntry.put("table_name", "ZAKRES");
                            scnUploadEntry.put("fields", query);
                            scnUploadEntry.put("type", "upload_update");
                            scnUploadEntry.put("is_main_table", "0");

                            id = ihSyncDB.replace(scnUploadEntry);
                            if (id > -1)
                            {

                                // target table update
                                contentValues.put(tableIdColName, idToUse);
                                // ihMainTable is bound to magazyn, so rows for any other table
                                // name are still written there.
                                id = ihMainTable.replace(contentValues);
                                if (id > -1)
                                {
                                    query = "select * from " + tableName + " where "
                                            + tableIdColName + " = " + idToUse;
                                    query = SFARuntime.getInstance().getSfaDb()
                                            .selectRowQueryAsString(query);

                                    scnUploadEntry = new ContentValues();
                                    scnUploadEntry.put("table_name", tableName);
                                    scnUploadEntry.put("fields", query);
                                    scnUploadEntry.put("type", "upload_insert");
                                    scnUploadEntry.put("is_main_table", "1");

                                    id = ihSyncDB.replace(scnUploadEntry);
                                    if (id > -1)
                                    {
                                        kons = 1;
                                        // Runs only after the row and both sync entries are
                                        // written.
                                        CustomersList.getInstance().rebuildSavedFiltersList();
                                    } else
                                        kons = -1;

                                } else
                                    kons = -1;
                            } else
                                kons = -1;

                        } else
                            kons = -1;

                    } catch (Exception e)
                    {
                        kons = -1;
                    }
                } else
                    kons = -2;

            }

        }

        c.close();
        return kons;
    }

    /**
     * Stores the serialised text as numbered chunks of at most 500 characters, replacing chunks
     * 1..n and queuing each as an upload insert. Chunk numbers from n+1 up to the previous count
     * are then deleted. Example: 1200 characters make chunks of 500, 500 and 200; if the document
     * had 5 chunks before, chunks 4 and 5 are removed. A failure sets
     * RESULT_ERROR_IN_PRODINFO_SAVE and returns false.
     */
    public boolean storeProdInfoData(String prodInfoDataString, SQLiteDatabase storeDB)
    {
        String tableName = "", tableId = "", tableId2 = "", tableId3 = "", tableCol = "";
        Vector<String> prodInfoDataList = new Vector<String>();
        String prodInfoDataStringLeft = prodInfoDataString;

        // split the data into chunks of at most 500 characters
        while (prodInfoDataStringLeft.length() > 500)
        {
            prodInfoDataList
                    .add(prodInfoDataStringLeft.substring(0, 500));
            prodInfoDataStringLeft = prodInfoDataStringLeft.substring(500);
        }
        if (prodInfoDataStringLeft.length() > 0)
            prodInfoDataList.add(prodInfoDataStringLeft);

        // Column names depend on the document kind; the values here match the tables read in
        // doInBackground.
        if (magDocType == STORE_DOCUMENT)
        {
            tableName = "PRODINFO_DM";
            tableId = "PIG_ID_DOK_MAG";
            tableId2 = "PIG_ID_UIN";
            tableId3 = "PIG_NR";
            tableCol = "PIG_TXT";
        } else if (magDocType == SELL_DOCUMENT)
        {
            tableName = "PRODINFO_ZS";
            tableId = "PIZ_ID_ZLECENIE_SP";
            tableId2 = "PIZ_ID_UIN";
            tableId3 = "PIZ_NR";
            tableCol = "PIZ_TXT";
        }

        DatabaseUtils.InsertHelper ihUpdate = new DatabaseUtils.InsertHelper(storeDB, tableName);
        DatabaseUtils.InsertHelper ihSync = new DatabaseUtils.InsertHelper(storeDB, "scn_upload");

        int previousProdInfoDataListSize = 0;
        try
        {
            // Counts the chunks saved before for this document and form, so leftover chunks can be
            // removed after the new ones are written.
            String query = "select count(*) from " + tableName + " where " + tableId + " = "
                    + docId + " and " + tableId2 + " = " + dataFormId;
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(query, null);

            while (c.moveToNext())
            {
                previousProdInfoDataListSize = c.getInt(0);
            }
            c.close();

            boolean result = true;
            int i;
            for (i = 0; i < prodInfoDataList.size(); i++)
            {
                ContentValues magRow = new ContentValues();
                magRow.put(tableId, docId);
                magRow.put(tableId2, dataFormId);
                // Chunk numbers start at 1, matching the order used when the chunks are read back.
                magRow.put(tableId3, i + 1);
                magRow.put(tableCol, prodInfoDataList.get(i));
                long id = ihUpdate.replace(magRow);

                if (id > -1)
                {
                    query = "select * from " + tableName + " where " + tableId + " = " + docId
                            + " and " + tableId2 + " = " + dataFormId + " and " + tableId3 + " = "
                            + (i + 1);
                    String query2Sync = SFARuntime.getInstance().getSfaDb()
                            .selectRowQueryAsString(query);

                    ContentValues scnUploadEntry = new ContentValues();
                    scnUploadEntry.put("table_name", tableName);
                    scnUploadEntry.put("fields", query2Sync);
                    scnUploadEntry.put("type", "upload_insert");
                    scnUploadEntry.put("is_main_table", "1");

                    id = ihSync.replace(scnUploadEntry);
                    if (id < 0)
                    {
                        result = false;
                        break;
                    }

                } else
                {
                    result = false;
                    break;
                }
            }

            //remove leftovers
            for (; i < previousProdInfoDataListSize; i++)
            {
                pl.sellero.sfa.data.DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys(tableName,
                        new String[]
                        { tableId, tableId2, tableId3 },
                        new String[]
                        { docId, dataFormId + "", String.valueOf(i + 1) }, true);
            }
            if (!result)
                this.result = RESULT_ERROR_IN_PRODINFO_SAVE;
            return result;

        } catch (Exception e)
        {
            Bpower2Logs.Companion.e(TAG, "visit form save error:" + e.getMessage());
            this.result = RESULT_ERROR_IN_PRODINFO_SAVE;
            return false;
        } finally
        {
            // The helpers are closed on every path, including after an exception.
            ihUpdate.close();
            ihSync.close();
        }

    }

    /**
     * Writes the new status and timestamp to the document row and queues the row as an upload
     * update. Only a failed queue entry returns false and sets RESULT_ERROR_IN_DOCUMENT_CONFIRM;
     * if the update does not report exactly one row, nothing is queued and true is still returned.
     */
    private boolean changeDocumentState(SQLiteDatabase storeDB)
    {
        ContentValues updValues = new ContentValues();
        String tableName = "", docIdName = "";
        if (magDocType == STORE_DOCUMENT)
        {
            updValues.put("DMG_FLAGA1", status);
            updValues.put("DMG_TIMESTAMP", dateStr.format(new Date()));
            tableName = "DOKUMENT_MAG";
            docIdName = "DMG_ID";
        }
        else if (magDocType == SELL_DOCUMENT)
        {
            updValues.put( "ZSP_FLAGA1", status);
            updValues.put( "ZSP_TIMESTAMP", dateStr.format(new Date()) );
            tableName = "ZLECENIE_SP";
            docIdName = "ZSP_ID";
        }
        boolean result = true;

        // This local status holds the count returned by updateRowQuery and hides the field of the
        // same name, which was already written into updValues.
        long status = SFARuntime.getInstance().getSfaDb().updateRowQuery(tableName, updValues, docIdName + "=" + docId);
        if( 1L == status )
        {
            String sql = "select * from " + tableName + " where " + docIdName  + "=" + docId;
            sql = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(sql);
            ContentValues scnUploadEntry = new ContentValues();
            scnUploadEntry.put("table_name", tableName);
            scnUploadEntry.put("fields", sql);
            scnUploadEntry.put("type", "upload_update");
            scnUploadEntry.put("is_main_table", "0");
            DatabaseUtils.InsertHelper ihSync = new DatabaseUtils.InsertHelper(storeDB, "scn_upload");

            if( ihSync.replace(scnUploadEntry) == -1 )
                result = false;
            ihSync.close();
        }

        if( !result )
            this.result = RESULT_ERROR_IN_DOCUMENT_CONFIRM;
        return result;
    }

    /**
     * Must be set before execute; a non-empty path turns on the signature step.
     */
    public void setSignaturePath(String signaturePath)
    {
        this.signaturePath = signaturePath;
    }

    public void setSignatureCreationDate(Date signatureCreationDate)
    {
        this.signatureCreationDate = signatureCreationDate;
    }

    /**
     * Stores the signature file as a DANE_TRANS_BLOB record with an id from the rep's reserved
     * range. The file is moved to a dated folder under external storage, named after that id, and
     * the record and the range change are queued for upload. Any failure sets
     * RESULT_SIGNATURE_FAIL or RESULT_LIMIT_ERROR, and the caller then skips the commit. After an
     * attempt past the configuration checks, the source file is deleted if the attempt failed and
     * the path is cleared.
     */
    public void saveSignatureOutDoc( SQLiteDatabase storeDB )
    {
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(storeDB, DANE_TRANS_BLOB_TABLE_NAME );

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor c = db.rawQuery("select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[]{DANE_TRANS_BLOB_TABLE_NAME } );
        // Uses the same configuration rule as saveToTableWithRange: one active category-55 entry
        // whose slo_num1 equals the table's range id.
        if (c.getCount() != 1)
            result = RESULT_LIMIT_ERROR; //-2 - rejestr nie skonfigurowany
        if ( result != RESULT_LIMIT_ERROR)
        {
            c.moveToFirst();
            String columnValue = c.getString(0);
            if (!columnValue.equals(DANE_TRANS_BLOB_TABLE_RANGE_ID))
                result = RESULT_LIMIT_ERROR;
            if ( result != RESULT_LIMIT_ERROR)
            {
                String query_p = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = "
                        + repId + " and ZAK_TABELA = " + DANE_TRANS_BLOB_TABLE_RANGE_ID;
                try
                {
                    Hashtable<String, String> queryResult = SFARuntime.getInstance().getSfaDb()
                            .selectRowQuery(query_p, null);

                    int idToUse = -1, maxIdForRange = -1;
                    try
                    {
                        // Same allocation as saveToTableWithRange: the next id is ZAK_MIN + 1 and
                        // must not exceed ZAK_MAX; a missing row leaves -1 against -1, which
                        // passes the check with id 0.
                        idToUse = Integer.parseInt(queryResult.get("zak_min")) + 1;
                        maxIdForRange = Integer.parseInt(queryResult.get("zak_max"));
                    } catch (Exception e) {}

                    if (idToUse <= maxIdForRange)
                    {
                        // ZAKRES table update
                        ContentValues magRow = new ContentValues();
                        magRow.put("ZAK_TABELA", queryResult.get("zak_tabela"));
                        magRow.put("ZAK_ID_REP", repId);
                        magRow.put("ZAK_MIN", String.valueOf(idToUse));
                        magRow.put("ZAK_MAX", queryResult.get("zak_max"));

                        // Uses the range and sync helpers created in changeStoreAmounts, so this
                        // step depends on that method having run first.
                        long id = ihRangeUpdate.replace(magRow);
                        if ( id != -1 )
                        {
                            String query = "select * from ZAKRES where ZAK_ID_REP = "
                                    + repId + " and ZAK_TABELA = " + DANE_TRANS_BLOB_TABLE_RANGE_ID;
                            query = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(
                                    query);

                            ContentValues scnUploadEntry = new ContentValues();
                            scnUploadEntry.put("table_name", "ZAKRES");
                            scnUploadEntry.put("fields", query);
                            scnUploadEntry.put("type", "upload_update");
                            scnUploadEntry.put("is_main_table", "0");

                            id = ihSyncDB.replace(scnUploadEntry);
                            if ( id > -1 )
                            {
                                // insert DANE_TRANS_BLOB
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("DTB_ID", idToUse);
                                // The type column is set to the same value as BARCODE_STOCK_TYPE,
                                // 5.
                                contentValues.put("DTB_ENUM_TYP", BARCODE_STOCK_TYPE);
                                contentValues.put("DTB_ID_OBIEKT1", docId);
                                contentValues.put("DTB_ID_DODAL", repId);
                                // The client is always read from DOKUMENT_MAG by document id; when
                                // no row is found, an empty client id is stored.
                                query = "select DMG_ID_KLIENT from DOKUMENT_MAG where DMG_ID = " + docId;
                                Cursor cd = db.rawQuery(query ,null);
                                if( cd.moveToFirst() )
                                    contentValues.put("DTB_ID_KLIENT", cd.getString(0) );
                                else
                                    contentValues.put("DTB_ID_KLIENT", "");
                                cd.close();
                                Date curDate = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
                                String currentDateStr = sdfd.format(curDate);
                                contentValues.put("DTB_CZAS_DOD", sdf.format(curDate));
                                contentValues.put("DTB_CZAS_UTW", sdf.format(signatureCreationDate));

                                File sfile = new File( signaturePath );
                                // Files are grouped by day in folders named yyyyMMdd under
                                // SFA/pdata on external storage; the folder is created when it is
                                // missing.
                                String signaturePdataPath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + currentDateStr + "/";
                                File signatureDirectory = new File(signaturePdataPath);
                                if ( !signatureDirectory.isDirectory() ) {
                                    signatureDirectory.mkdirs();
                                }

                                File tf = new File( signaturePdataPath + idToUse );
                                // A failed move sets the failure code but the record is still
                                // built, so the rollback in doInBackground removes it along with
                                // everything else.
                                if( !sfile.renameTo(tf) )
                                {
                                    Bpower2Logs.Companion.i(TAG, "moving file failed: " + signaturePdataPath + idToUse);
                                    result = RESULT_SIGNATURE_FAIL;
                                }

                                contentValues.put("DTB_PLIK_NAZWA", currentDateStr + "/" + idToUse);
                                contentValues.put("DTB_NAZWA", idToUse + ".jpg");
                                // File.length is 0 when the moved file does not exist.
                                contentValues.put("DTB_ROZMIAR", tf.length());
                                contentValues.put("DTB_SORT", 0);
                                contentValues.put("DTB_AKTYW", 1);
                                contentValues.put("DTB_BLOB", "");

                                id = ih.replace(contentValues);
                                if( id != -1 ) // everything fine
                                {
                                    query = "select * from " + DANE_TRANS_BLOB_TABLE_NAME + " where DTB_ID = "
                                            + idToUse;
                                    query = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(
                                            query);

                                    scnUploadEntry = new ContentValues();
                                    scnUploadEntry.put("table_name", DANE_TRANS_BLOB_TABLE_NAME );
                                    scnUploadEntry.put("fields", query);
                                    scnUploadEntry.put("type", "upload_insert");
                                    scnUploadEntry.put("is_main_table", "1");

                                    id = ihSyncDB.replace(scnUploadEntry);
                                    if ( id < 0 )
                                    {
                                        Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR " + DANE_TRANS_BLOB_TABLE_NAME + " scn_upload");
                                        result = RESULT_SIGNATURE_FAIL;
                                    }
                                }
                                else
                                {
                                    Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR " + DANE_TRANS_BLOB_TABLE_NAME + " insert" );
                                    result = RESULT_SIGNATURE_FAIL;
                                }
                            }
                            else
                            {
                                Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR zakres "+DANE_TRANS_BLOB_TABLE_NAME+" scn_upload" );
                                result = RESULT_SIGNATURE_FAIL;
                            }
                        }
                        else
                        {
                            Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR zakres " + DANE_TRANS_BLOB_TABLE_NAME);
                            result = RESULT_SIGNATURE_FAIL;
                        }
                    }
                    else
                    {
                        Bpower2Logs.Companion.e(TAG, "result = RESULT_LIMIT_ERROR " + DANE_TRANS_BLOB_TABLE_NAME );
                        result = RESULT_LIMIT_ERROR;
                    }

                } catch (Exception e) {
                    // Covers any exception in the allocation and insert steps, including
                    // formatting a null creation date.
                    result = RESULT_SIGNATURE_FAIL;
                    Bpower2Logs.Companion.e(TAG, "RESULT_SIGNATURE_FAIL exception: " + e.getMessage() );
                }

                try
                {
                    ih.close();
                } catch( Exception e ){}

                // On any failure the original file is deleted when it still exists at the source
                // path.
                if (result != RESULT_OK)
                {
                   File fr = new File( signaturePath );
                   if (fr.exists())
                       fr.delete();
                }
                // Clearing the path keeps a repeated call from saving the same file again.
                signaturePath = "";
            }
        }

        c.close();
    }

    /**
     * Shows a long toast for a result code, so it must run on the UI thread. Unknown direction
     * shares the wrong-store-type message, and RESULT_OK and RESULT_FAIL fall to the generic
     * failure message, so it is meant for failure codes.
     */
    public static void showError(int code, Activity activity)
    {
        switch (code)
        {
        case RESULT_LIMIT_ERROR:
            Toast.makeText(activity, R.string.message_id_range_max, Toast.LENGTH_LONG).show();
            break;

        case RESULT_WRONG_INPUT_DATA:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_input_data,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_NOT_ENOUGH_AMOUNT:
            Toast.makeText(activity, R.string.store_amounts_message_not_enough_amount,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_WRONG_AMOUNT:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_amount,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_PRODUCT_NOT_ACTIVE:
            Toast.makeText(activity, R.string.store_amounts_message_product_not_active,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_WRONG_BATCH_NUMBER:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_batch_number,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_WRONG_STORE_TYPE:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_store_type,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_UNKNOWN_DIRECTION:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_store_type,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_ERROR_IN_PRODINFO_SAVE:
            Toast.makeText(activity, R.string.store_amounts_message_prodinfo_fail,
                    Toast.LENGTH_LONG).show();
            break;

        case RESULT_ERROR_IN_DOCUMENT_CONFIRM:
            Toast.makeText(activity, R.string.store_amounts_message_status_fail,
                    Toast.LENGTH_LONG).show();
            break;
        case RESULT_SIGNATURE_FAIL:
            Toast.makeText(activity, R.string.signature_save_failure,
                   Toast.LENGTH_LONG).show();
            break;
        case RESULT_WRONG_UOM_FACTOR:
            Toast.makeText(activity, R.string.store_amounts_message_wrong_uom_factor,
                Toast.LENGTH_LONG).show();
                break;
        default:
            Toast.makeText(activity, R.string.store_amounts_message_unknown_fail,
                    Toast.LENGTH_LONG).show();
            break;
        }
    }

    /**
     * Only BARCODE_STOCK_TYPE is compared; a document of any other type also counts as
     * barcode-like when the OCR registry flag for its document type is on.
     */
    private boolean isStockTypeNotEqualsBarcodeOrCardCode() {
        return !( magDocStockType == BARCODE_STOCK_TYPE || isWarehouseDocEnableImageOcr() );
    }

    /**
     * Exact negation of the method above; both read the registry on each call.
     */
    private boolean isStockTypeEqualBarcodeOrCardCode() {
        return ( magDocStockType == BARCODE_STOCK_TYPE || isWarehouseDocEnableImageOcr() );
    }

    /**
     * Registry key built from the document type; the flag defaults to off.
     */
    private boolean isWarehouseDocEnableImageOcr() {
        return ( SysRegistryUtils.getInstance().getBooleanRegistryValue("warehouse_doc_enable_image_ocr_for_type_" + docType, 0 ));
    }

    /**
     * Static form of the instance check for callers that have no task instance, taking the
     * document type as an argument.
     */
    private static boolean isStockTypeNotEqualsBarcodeOrCardCode(int magDocStockType, long type) {
        return !( magDocStockType == BARCODE_STOCK_TYPE || isWarehouseDocEnableImageOcr( type ) );
    }

    private static boolean isWarehouseDocEnableImageOcr( long type ) {
        return ( SysRegistryUtils.getInstance().getBooleanRegistryValue("warehouse_doc_enable_image_ocr_for_type_" + type, 0 ));
    }

    /**
     * Accepts stock types 1 through CARD_CODE_STOCK_TYPE, both ends included.
     */
    private boolean checkStockType(int magDocStockType) {
        return ( magDocStockType >= 1 && magDocStockType <= CARD_CODE_STOCK_TYPE );
    }

    /**
     * Returns the first result row as a map keyed by lower-case column names. Null columns are
     * left out, so get returns null for them, and no row gives an empty map. Callers parse values
     * inside try blocks, so a missing value ends up as their default. The cursor is closed even if
     * reading throws.
     */
    private static Hashtable<String, String> selectRow(String query, String[] args) {
        Hashtable<String, String> row = new Hashtable<String, String>();
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args);
        try {
            if (c.moveToFirst())
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String value = c.getString(i);
                    if (value != null)
                        row.put(c.getColumnName(i).toLowerCase(Locale.US), value);
                }
        } finally {
            c.close();
        }
        return row;
    }
}
