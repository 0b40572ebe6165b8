/*
 * Loads and stores a merchandising visit form's answers in the local SQLite database on a
 * background thread, then reports back to a listener on the UI thread. The integer passed to
 * execute selects the work, and it is kept in the mode field so that onPostExecute can call the
 * matching callback. A read fills either uiData from the UI result tables or the source buffer
 * from PRODINFO_MERCH text chunks. A save or update takes its input from the setters, which must
 * be called before execute. The registry value system_save_ui_form_result then decides whether the
 * data goes to PRODINFO_MERCH, to the UI_MERCH_WYNIK tables, or to both, and a signature is stored
 * afterwards when a path was set.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.exceptions.PhotoSavingException;
import pl.sellero.sfa.functions.OngoingWppIdSaver;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Single-use background task. The result type is true when the requested read or save completed.
 * Callers configure it through the constructor and setters, then call execute with READ, UPDATE or
 * SAVE.
 */
public class VisitFormDataTask extends AsyncTask<Integer, Void, Boolean>
{

    private static final String TAG = "VisitFormDataTask";
    /**
     * Receives dataReady after a read, or dataSaved after a save or update, on the UI thread.
     */
    private VisitFormDataTaskListener listener;
    private Context context;
    /**
     * Form kind checked by saveData: 5 means formItems are turned into data here, and 3 means a
     * prepared string or ContentValues list is supplied through setStringToSave or setCvList.
     */
    private int dataType;
    public static final int READ = 0;
    public static final int UPDATE = 1;
    public static final int SAVE = 2;
    /**
     * Longest text chunk written to one PRODINFO_MERCH row; saveProdinfoData splits longer strings
     * into numbered rows of this length.
     */
    public static final int MAX_STRING_SIZE = 500;
    /**
     * Range identifier handed to insertToMultipleTablesWithRange when a new UI_MERCH_WYNIK header
     * row has to be created.
     */
    public static final String UI_MERCH_WYNIK_RANGE_ID = "150";
    private Vector<SimpleFormItem> formItems;
    /**
     * Set only when creating a new visit returns -2; it is passed to the listener so the caller
     * can tell this case apart from an ordinary save failure.
     */
    private boolean visitReachMaxRange = false;
    private String signaturePath = null;

    /**
     * Zero means no visit exists yet; saveData then creates one and replaces this value with the
     * new visit id before anything is written.
     */
    private int visitId;
    private int formId;
    private Date startDate;
    private int customerId;
    private int merchantId;
    private int mode;

    /**
     * Filled by readProdinfoData with the PRODINFO_MERCH chunks appended in cursor order, and
     * handed to dataReady.
     */
    private StringBuilder source = new StringBuilder();
    private String storeString = null;
    private List<ContentValues> cvList = null;
    private List<ContentValues> shelvesCvList = null;
    private Hashtable<String, String> sourceHash = new Hashtable<String, String>();
    /**
     * Read result keyed by UMP_ID_TOW3, then by the fixed key "0", then by UMP_FIELD_NUM, mapping
     * to the value text. It stays null when no UI result rows exist or the query throws.
     */
    private Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;

    public VisitFormDataTask(
            final Context context,
            final int dataType,
            final VisitFormDataTaskListener listener,
            final int visitId,
            final int formId,
            final int customerId,
            final Date startDate,
            final int merchantId)
    {
        this.context = context;
        this.dataType = dataType;
        this.listener = listener;
        this.visitId = visitId;
        this.formId = formId;
        this.customerId = customerId;
        this.startDate = startDate;
        this.merchantId = merchantId;
    }

    @Override
    protected void onPreExecute()
    {
    }

    protected Boolean doInBackground(final Integer... mode)
    {
        Boolean success = Boolean.FALSE;
        // Stored before the switch because onPostExecute has no other access to the requested
        // operation.
        this.mode = mode[0];

        switch (mode[0])
        {
            case VisitFormDataTask.READ:
                readInputData();
                success = true;
                break;
            case VisitFormDataTask.UPDATE:
            case VisitFormDataTask.SAVE:
                // Runs for both UPDATE and SAVE before saveData, so it sees the visitId passed to
                // the constructor, which may still be 0 for a visit that saveData creates next.
                OngoingWppIdSaver ongoingSaver = new OngoingWppIdSaver(context, customerId, visitId, formId);
                ongoingSaver.saveWpdId();
                success = saveData();
                break;
        }

        // An unrecognised mode leaves this false, and onPostExecute then calls no listener method.
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        // Uses the stored mode rather than the result, so a failed save still reports through
        // dataSaved with success false.
        switch (mode)
        {
            case VisitFormDataTask.SAVE:
            case VisitFormDataTask.UPDATE:
                listener.dataSaved(success, visitReachMaxRange);
                break;
            case VisitFormDataTask.READ:
                listener.dataReady(source, uiData);
                break;
        }
    }

    public void setFormItemsToSave(final Vector<SimpleFormItem> formItems)
    {
        this.formItems = formItems;
    }

    public void setStringToSave(final String str)
    {
        storeString = str;
    }

    // set the list of ContentValues to save (UI form based)
	public VisitFormDataTask setCvList(final List<ContentValues> cvList) {
		this.cvList = cvList;
		return this;
	}

	public void setShelvesCvList(final List<ContentValues> shelvesCvList) {
		this.shelvesCvList = shelvesCvList;
	}

    private void readInputData()
    {
        // The UI result tables take priority; PRODINFO_MERCH is consulted only when they hold no
        // rows for this visit and form, or when reading them failed.
        if (!readUiData())
        {
            readProdinfoData();
        }
    }

    private boolean readUiData()
    {
        boolean isUi = false;
        Cursor c = null;

        try
        {
            // Joins each header row with its position rows, so there is one cursor row per stored
            // field value for this visit and form.
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select * from " +
                            "UI_MERCH_WYNIK uf " +
                            "join UI_MERCH_WYNIK_POZ on UMW_ID = UMP_ID_WYNIK " +
                            "where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?",
                            new String[]{String.valueOf(visitId), String.valueOf(formId)});

            if (c.getCount() > 0)
            {
                Bpower2Logs.Companion.i(TAG, "readUiData data in UI_MERCH_WYNIK found");
                uiData = new Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>>();
                while (c.moveToNext())
                {
                    Integer idTow3 = c.getInt(c.getColumnIndex("UMP_ID_TOW3"));
                    // Groups values by product id (UMP_ID_TOW3), creating the inner table the
                    // first time that id appears.
                    Hashtable<String, Hashtable<Integer, String>> positionHash = uiData.get(idTow3);
                    if (null == positionHash)
                    {
                        positionHash = new Hashtable<String, Hashtable<Integer, String>>();
                        uiData.put(idTow3, positionHash);
                    }

                    // Every value is filed under position key "0", whatever the row's UMP_POZYCJA.
                    Hashtable<Integer, String> detailsHash = positionHash.get("0");
                    if (null == detailsHash)
                    {
                        detailsHash = new Hashtable<Integer, String>();
                        positionHash.put("0", detailsHash);
                    }
                    // A repeated field number for the same product overwrites the earlier value,
                    // so the last row in cursor order wins.
                    detailsHash.put(c.getInt(c.getColumnIndex("UMP_FIELD_NUM")), getUpmValue(c));
                }
                // Set only after every row has been read, so an exception part-way through returns
                // false and the caller falls back to PRODINFO_MERCH.
                isUi = true;
            }
        }
        catch (Exception e)
        {
            Bpower2Logs.Companion.e(TAG, "readUiData ex " + e.getMessage());
            uiData = null;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return isUi;
    }

    public static String getUpmValue(Cursor c)
    {
        // Checks the typed value columns in a fixed order (INT, DEC, DATE, TXT, SLO) and returns
        // the first one that is neither SQL NULL nor the literal text "null" in any letter case.
        // When none qualifies, the empty string is returned.
        String value = "";

        if (!c.isNull(c.getColumnIndex("UMP_INT")) && !c.getString(c.getColumnIndex("UMP_INT")).equalsIgnoreCase("null"))
        {
            value = c.getString(c.getColumnIndex("UMP_INT"));
        }
        else if (!c.isNull(c.getColumnIndex("UMP_DEC")) && !c.getString(c.getColumnIndex("UMP_DEC")).equalsIgnoreCase("null"))
        {
            // Decimal values are read as double and formatted by Java, so a stored 2.5 comes back
            // as "2.5", and a stored 3 comes back as "3.0".
            value = "" + c.getDouble(c.getColumnIndex("UMP_DEC"));
        }
        else if (!c.isNull(c.getColumnIndex("UMP_DATE")) && !c.getString(c.getColumnIndex("UMP_DATE")).equalsIgnoreCase("null"))
        {
            value = c.getString(c.getColumnIndex("UMP_DATE"));
        }
        else if (!c.isNull(c.getColumnIndex("UMP_TXT")) && !c.getString(c.getColumnIndex("UMP_TXT")).equalsIgnoreCase("null"))
        {
            value = c.getString(c.getColumnIndex("UMP_TXT"));
        }
        else if (!c.isNull(c.getColumnIndex("UMP_SLO")) && !c.getString(c.getColumnIndex("UMP_SLO")).equalsIgnoreCase("null"))
        {
            value = c.getString(c.getColumnIndex("UMP_SLO"));
        }

        return value;
    }

    /**
     * method reads form item data from PRODINFO table and stores data that was read in source array field
     */
    private void readProdinfoData()
    {
        String sourceQuery = "select * from PRODINFO_MERCH where PIM_ID_WIZYTA = " + visitId + " and PIM_ID_UIN = " + formId;
        Cursor sourceCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sourceQuery, null);

        // Column 3 holds the chunk text; appending the rows rebuilds the string that
        // saveProdinfoData split into MAX_STRING_SIZE pieces.
        while (sourceCursor.moveToNext())
        {
            source.append(sourceCursor.getString(3));
        }
        sourceCursor.close();
    }

    /**
     * based on data type (form type) and the registry setting method prepares form data
     * and saves it to PRODINFO and/or UI result tables
     *
     * @return true if all data has been saved successfully
     */
    private boolean saveData()
    {
        boolean success = false;

        // With form kind 5 the values come from formItems, so without them there is nothing to
        // save.
        if (dataType == 5 && formItems == null)
        {
            return success;
        }

        // With form kind 3, either the PRODINFO string or the prepared UI rows must be present.
        if (dataType == 3 && (storeString == null && cvList == null))
        {
            return success;
        }

        // Creates the visit before any form data is written so that rows can reference its id. A
        // result of -2 aborts the save and is reported through visitReachMaxRange.
        if (0 == this.visitId)
        {
            CustomerVisit customerVisit = new CustomerVisit(customerId, merchantId);
            int canSaveVisit = customerVisit.addVisit(startDate);
            if (canSaveVisit == -2)
            {
                visitReachMaxRange = true;
                return false;
            }
            this.visitId = customerVisit.getVisitId();
        }

        // 0 writes only the PRODINFO string, 2 writes only the UI result rows, and 1 writes both;
        // any other value skips storage and reports success.
        int UIFormSaveAsResult = SysRegistryUtils.getInstance().getRegistryValue("system_save_ui_form_result", 0);
        String bigStr = "";

        // Prepare form items for saving and build the PRODINFO string and/or UI result rows,
        // depending on the registry setting
        if (dataType == 5)
        {
            if (UIFormSaveAsResult == 0)
            {
                for (int i = 0; i < formItems.size(); i++)
                {
                    int returnData = -1;
                    // A PhotoSavingException is swallowed here but leaves returnData at -1, so the
                    // save still stops with false.
                    try
                    {
                        returnData = formItems.get(i).prepareDataForSaving(true, String.valueOf(this.visitId), String.valueOf(this.formId),
                                String.valueOf(this.customerId), 1);
                    }
                    catch (final PhotoSavingException e)
                    {
                    }
                    if (returnData != 1)
                    {
                        return false;
                    }
                    // Each item adds its own serialized text, and the concatenation becomes the
                    // PRODINFO_MERCH payload.
                    bigStr += ProdInfoParser.changeValueToString(formItems.get(i));
                }
            }

            if (UIFormSaveAsResult == 2)
            {
                cvList = new ArrayList<ContentValues>();
                for (int i = 0; i < formItems.size(); i++)
                {
                    int returnData = -1;
                    try
                    {
                        returnData = formItems.get(i).prepareDataForSaving(true, String.valueOf(this.visitId), String.valueOf(this.formId),
                                String.valueOf(this.customerId), 1);
                    }
                    catch (final PhotoSavingException e)
                    {
                    }
                    if (returnData != 1)
                    {
                        cvList = null;
                        return false;
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("UMP_FIELD_NUM", String.valueOf(formItems.get(i).getFieldNum()));
                    // Single-item forms always store position 0 and product 0, which matches the
                    // "0" key that readUiData groups values under.
                    cv.put("UMP_POZYCJA", "0");
                    cv.put("UMP_ID_TOW3", "0");
                    String s = formItems.get(i).getValue();
                    // An empty answer becomes SQL NULL, so getUpmValue skips that column when
                    // reading back instead of returning "".
                    if (s != null && s.length() == 0)
                    {
                        s = null;
                    }
                    // The column is chosen from the item type, so a type 9 value lands in UMP_DEC
                    // and an unlisted type lands in UMP_TXT.
                    cv.put(this.getUiFormWynikTypeName(formItems.get(i).getType()), s);
                    cvList.add(cv);
                }
            }

            if (UIFormSaveAsResult == 1)
            {
                cvList = new ArrayList<ContentValues>();
                for (int i = 0; i < formItems.size(); i++)
                {
                    int returnData = -1;
                    try
                    {
                        returnData = formItems.get(i).prepareDataForSaving(true, String.valueOf(this.visitId), String.valueOf(this.formId),
                                String.valueOf(this.customerId), 1);
                    }
                    catch (final PhotoSavingException e)
                    {
                    }
                    if (returnData != 1)
                    {
                        cvList = null;
                        return false;
                    }
                    bigStr += ProdInfoParser.changeValueToString(formItems.get(i));

                    ContentValues cv = new ContentValues();
                    cv.put("UMP_FIELD_NUM", String.valueOf(formItems.get(i).getFieldNum()));
                    cv.put("UMP_POZYCJA", "0");
                    cv.put("UMP_ID_TOW3", "0");

                    String s = formItems.get(i).getValue();
                    if (s != null && s.length() == 0)
                    {
                        s = null;
                    }
                    cv.put(this.getUiFormWynikTypeName(formItems.get(i).getType()), s);
                    cvList.add(cv);
                }
            }
        }

        // For form kind 3 the caller supplies the PRODINFO string directly; in mode 2 the list set
        // through setCvList is used instead.
        if (dataType == 3 && (UIFormSaveAsResult == 0 || UIFormSaveAsResult == 1))
        {
            bigStr = storeString;
        }

        Bpower2Logs.Companion.i(TAG, "bigStr:" + bigStr);
        int fid = visitId;
        int fcode = formId;
        int signatureType = FormSignatureSaveTask.OLD_FORM_PRODINFO_ENUM;

        boolean storeSuccess = false;
        if (UIFormSaveAsResult == 0)
        {
            // An empty payload counts as success without touching PRODINFO_MERCH, so existing
            // chunks stay as they are.
            if (bigStr.equals(""))
            {
                storeSuccess = true;
            }
            else
            {
                storeSuccess = saveProdinfoData(bigStr);
            }
        }
        else if (UIFormSaveAsResult == 2)
        {
            // In UI-only mode the signature is linked to the UI_MERCH_WYNIK header row, whose id
            // is taken from insertIds, and the form code is set to 0.
            signatureType = FormSignatureSaveTask.OLD_FORM_UI_ENUM;

            List<Integer> insertIds = new ArrayList<Integer>();
            storeSuccess = saveUiFormData(cvList, shelvesCvList, insertIds);

            fid = insertIds.get(0);
            fcode = 0;
        }
        else if (UIFormSaveAsResult == 1)
        {
            // Both stores are written only when the string is non-empty, and the UI rows are
            // written only after PRODINFO succeeded. Because saveUiFormData receives null here,
            // the signature keeps the visit and form ids.
            if (bigStr.equals(""))
            {
                storeSuccess = true;
            }
            else
            {
                storeSuccess = saveProdinfoData(bigStr);

                if (storeSuccess)
                    storeSuccess = saveUiFormData(cvList, shelvesCvList, null);
            }
        }
        else
        {
            storeSuccess = true;
        }

        success = storeSuccess;

        // A signature is stored only after the form data was saved. UPDATE replaces the existing
        // signature for the same ids, and SAVE inserts a new one.
        if (success && signaturePath != null)
        {
            if (mode == VisitFormDataTask.UPDATE)
            {
                FormSignatureSaveTask.updateSignature(signaturePath, fid, fcode, signatureType);
            }
            else
            {
                FormSignatureSaveTask.saveNewSignature(signaturePath, signatureType, fid, fcode, customerId);
            }
        }

        return success;
    }

    private boolean saveUiFormData(List<ContentValues> cvList)
    {
        return saveUiFormData(cvList, null, null);
    }

    private boolean saveUiFormData(List<ContentValues> cvList, List<ContentValues> cvListShelves, final List<Integer> insertIds)
    {
        // Stays 0 unless the DatabaseUtils update or insert call returns 1, which is the only
        // value treated as success.
        int result = 0;

        // Pobieranie klucza
        Integer keyWynikId = null;
        // Looks for an existing header row for this visit and form. Its id decides between
        // updating the rows under it and inserting a new header.
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select UMW_ID " +
                        "from UI_MERCH_WYNIK uf where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?",
                        new String[]{String.valueOf(visitId), String.valueOf(formId)});

        if (c.moveToFirst())
        {
            keyWynikId = c.getInt(0);
        }

        c.close();

        List<String> keysToDeletePoz = new ArrayList<String>();
        List<String> keysToDeleteShelves = new ArrayList<String>();

        if (keyWynikId != null)
        {
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select UMP_FIELD_NUM, UMP_ID_TOW3 " +
                            "from UI_MERCH_WYNIK_POZ where UMP_ID_WYNIK = ?",
                            new String[]{String.valueOf(keyWynikId)});

            while (c.moveToNext())
            {
                // Existing position keys are kept as "field-product" text, for example "4-0". Any
                // key that the new rows do not remove from this list is deleted below.
                keysToDeletePoz.add(c.getString(0) + "-" + c.getString(1));
            }
            c.close();

            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select UMS_FIELD_NUM, UMS_POZYCJA, UMS_ID_TOW3, UMS_ID_SZPO " +
                            "from UI_MERCH_WYNIK_POZ_SZPO where UMS_ID_WYNIK = ?",
                            new String[]{String.valueOf(keyWynikId)});

            while (c.moveToNext())
            {
                keysToDeleteShelves.add(c.getString(0) + "-" + c.getString(1) + "-" + c.getString(2) + "-" + c.getString(3));
            }
            c.close();
        }

        // The header row is rewritten on every save with today's date in yyyy-MM-dd form and
        // status "0".
        ContentValues cv = new ContentValues();
        cv.put("UMW_ID_WIZYTA", "" + this.visitId);
        cv.put("UMW_ID_UIN", "" + this.formId);
        cv.put("UMW_DATA_CZAS", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        cv.put("UMW_ENUM_STATUS", "0");

        List<TableDataContainer> tables = new ArrayList<TableDataContainer>();

        // The header container is added first, ahead of the position and shelf rows; the position
        // containers name UMP_ID_WYNIK as the column that links them to the header.
        tables.add(
                new TableDataContainer("UI_MERCH_WYNIK", "UMW_ID", null, cv, true));

        List<String> wynikPojKeysFields = new ArrayList<String>();
        wynikPojKeysFields.add("UMP_FIELD_NUM");
        wynikPojKeysFields.add("UMP_ID_TOW3");

        for (ContentValues item : cvList)
        {
            tables.add(
                    new TableDataContainer("UI_MERCH_WYNIK_POZ", "UMP_ID_WYNIK", wynikPojKeysFields, item, false));

            // The key is built the same way as the stored keys, so a row that is saved again (for
            // example field "4" with product "0") is removed from the delete list and kept.
            keysToDeletePoz.remove(item.get("UMP_FIELD_NUM") + "-" + item.get("UMP_ID_TOW3"));
        }

        // Deletes position rows that are stored but absent from the new list. When no header
        // existed, the list is empty and nothing is deleted.
        for (String key : keysToDeletePoz)
        {
            String[] keys = key.split("-");

            DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("UI_MERCH_WYNIK_POZ",
                    new String[]{"UMP_ID_WYNIK", "UMP_FIELD_NUM", "UMP_ID_TOW3"},
                    new String[]{String.valueOf(keyWynikId), keys[0], keys[1]}
                    , true);
        }

        // When no shelf list is given, stored shelf rows are neither rewritten nor deleted.
        if (cvListShelves != null)
        {
            List<String> wynikSzpoKeysFields = new ArrayList<String>();
            wynikSzpoKeysFields.add("UMS_FIELD_NUM");
            wynikSzpoKeysFields.add("UMS_POZYCJA");
            wynikSzpoKeysFields.add("UMS_ID_TOW3");
            wynikSzpoKeysFields.add("UMS_ID_SZPO");

            for (ContentValues itemSzpo : cvListShelves)
            {
                tables.add(
                        new TableDataContainer("UI_MERCH_WYNIK_POZ_SZPO", "UMS_ID_WYNIK", wynikSzpoKeysFields, itemSzpo, false));

                // Shelf keys have four parts, field, position, product and shelf id, in the same
                // order they were collected above.
                keysToDeleteShelves.remove(itemSzpo.get("UMS_FIELD_NUM") + "-" + itemSzpo.get("UMS_POZYCJA")
                        + "-" + itemSzpo.get("UMS_ID_TOW3") + "-" + itemSzpo.get("UMS_ID_SZPO"));
            }

            for (String key : keysToDeleteShelves)
            {
                String[] keys = key.split("-");

                DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("UI_MERCH_WYNIK_POZ_SZPO",
                        new String[]{"UMS_ID_WYNIK", "UMS_FIELD_NUM", "UMS_POZYCJA", "UMS_ID_TOW3", "UMS_ID_SZPO"},
                        new String[]{String.valueOf(keyWynikId), keys[0], keys[1], keys[2], keys[3]}
                        , true);
            }
        }

        // With an existing header the rows are updated under its id, and that id is reported
        // through insertIds. Otherwise a new header is inserted with the range id, and insertIds
        // is passed along; saveData reads its first entry as the header id.
        if (null != keyWynikId)
        {
            result = DatabaseUtils.getInstance().updateMultipleTablesWithRange(tables, keyWynikId);

            if (insertIds != null)
            {
                insertIds.add(keyWynikId);
            }
        }
        else
        {
            result = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(tables,
                    insertIds, VisitFormDataTask.UI_MERCH_WYNIK_RANGE_ID);
        }

        return (1 == result);
    }

    /**
     * method saves form data to PRODINFO table
     *
     * @param source form data string
     * @return true if data was successfully saved
     */
    public boolean saveProdinfoData(final String source)
    {
        Vector<String> items = new Vector<String>();
        boolean success = true;
        String source2 = source;

        // Splits the string into pieces of MAX_STRING_SIZE characters. For example, 1200
        // characters give pieces of 500, 500 and 200 stored as PIM_NR 1, 2 and 3, and exactly 1000
        // characters give two pieces of 500.
        while (source2.length() > MAX_STRING_SIZE)
        {
            items.add(source2.substring(0, MAX_STRING_SIZE));
            source2 = source2.substring(MAX_STRING_SIZE);
        }

        if (source2.length() > 0)
        {
            items.add(source2);
        }

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();

        // All PRODINFO, shelf and upload-queue writes below are committed together only if
        // setTransactionSuccessful is reached; otherwise endTransaction rolls them back.
        db.beginTransaction();


        android.database.DatabaseUtils.InsertHelper insertHelper = new android.database.DatabaseUtils.InsertHelper(db, "PRODINFO_MERCH");
        android.database.DatabaseUtils.InsertHelper szpoInsertHelper = new android.database.DatabaseUtils.InsertHelper(db, "PRODINFO_MERCH_SZPO");
        android.database.DatabaseUtils.InsertHelper uploadDataInsertHelper = new android.database.DatabaseUtils.InsertHelper(db, "scn_upload");

        // Number of chunks already stored for this visit and form, counted before writing so that
        // surplus old chunks can be removed afterwards.
        int maxRead = 0;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select count(PIM_NR) from PRODINFO_MERCH" +
                        " where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ?",
                        new String[]{String.valueOf(visitId), String.valueOf(formId)});
        while (c.moveToNext())
        {
            maxRead = c.getInt(0);
        }
        c.close();

        try
        {
            int i;
            for (i = 0; i < items.size(); i++)
            {
                ContentValues values = new ContentValues();
                values.put("PIM_ID_WIZYTA", visitId);
                values.put("PIM_ID_UIN", formId);
                values.put("PIM_NR", i + 1);
                values.put("PIM_TXT", items.get(i));
                // Replace overwrites an existing chunk with the same visit, form and number, so a
                // resave reuses PIM_NR 1, 2 and so on in place.
                long res = insertHelper.replace(values);
                if (res > -1)
                {
                    String fields = "select * from PRODINFO_MERCH" +
                            " where PIM_ID_WIZYTA = " + visitId + " and PIM_ID_UIN = " + formId +
                            " and PIM_NR = " + (i + 1);

                    // Each written chunk also queues a scn_upload entry holding the row as text,
                    // marked as an insert into a main table.
                    ContentValues uploadValues = new ContentValues();
                    uploadValues.put("table_name", "PRODINFO_MERCH");
                    uploadValues.put("fields", SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(fields));
                    uploadValues.put("type", "upload_insert");
                    uploadValues.put("is_main_table", "1");

                    res = uploadDataInsertHelper.replace(uploadValues);

                    if (res < 0)
                    {
                        success = false;
                        break;
                    }
                }
                else
                {
                    success = false;
                    break;
                }
            }

            // remove remaining stored chunks, starting from the first one not saved above
            for (; i < maxRead; i++)
            {
                DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("PRODINFO_MERCH",
                        new String[]{"PIM_ID_WIZYTA", "PIM_ID_UIN", "PIM_NR"},
                        new String[]{visitId + "", formId + "", "" + (i + 1)}
                        , true);
            }

            // Shelf rows are synchronised only when the per-form registry value for this formId is
            // 1.
            if (SysRegistryUtils.getInstance()
                    .getRegistryValue("szablon_polki_zachowaj_kopie_uinum" + formId, 0) == 1)
            {
                List<String> szpoToDelete = new ArrayList<String>();
                c = SFARuntime.getInstance().getSfaDb()
                        .getReadableDatabase()
                        .rawQuery("select PIMS_ID_SZPO" +
                                " from PRODINFO_MERCH_SZPO" +
                                " where PIMS_ID_WIZYTA = " + visitId +
                                " and PIMS_ID_UIN = " + formId, null);

                while (c.moveToNext())
                {
                    szpoToDelete.add(c.getString(0));
                }

                c.close();

                Bpower2Logs.Companion.i(TAG, "Saving listings");

                // The current shelf selection comes from ProductsList. Each shelf is written with
                // replace, and the ones written are dropped from the delete list, so only shelves
                // no longer selected are deleted afterwards.
                List<String> tempList = ProductsList.getInstance().getCurrentlySetShelves();
                if (null != tempList)
                {
                    for (String newSzpo : tempList)
                    {

                        ContentValues values = new ContentValues();
                        values.put("PIMS_ID_WIZYTA", visitId);
                        values.put("PIMS_ID_UIN", formId);
                        values.put("PIMS_ID_SZPO", newSzpo);

                        long res = szpoInsertHelper.replace(values);

                        if (res > -1)
                        {
                            szpoToDelete.remove(newSzpo);

                            String fields = "select * from PRODINFO_MERCH_SZPO" +
                                    " where PIMS_ID_WIZYTA = " + visitId +
                                    " and PIMS_ID_UIN = " + formId +
                                    " and PIMS_ID_SZPO = " + newSzpo;

                            ContentValues uploadValues = new ContentValues();
                            uploadValues.put("table_name", "PRODINFO_MERCH_SZPO");
                            uploadValues.put("fields", SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(fields));
                            uploadValues.put("type", "upload_insert");
                            uploadValues.put("is_main_table", "1");

                            res = uploadDataInsertHelper.replace(uploadValues);

                            if (res < 0)
                            {
                                success = false;
                                break;
                            }

                            Bpower2Logs.Companion.i(TAG, "Saving/updating szpo_id:" + newSzpo + " with res:" + success);
                        }
                        else
                        {
                            success = false;
                            break;
                        }
                    }

                    // Runs even after a failed shelf write; in that case success is false and the
                    // whole transaction is rolled back.
                    for (String shelfToDelete : szpoToDelete)
                    {
                        Bpower2Logs.Companion.i(TAG, "shelfToDelete " + shelfToDelete);
                        DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("PRODINFO_MERCH_SZPO",
                                new String[]{"PIMS_ID_WIZYTA", "PIMS_ID_UIN", "PIMS_ID_SZPO"},
                                new String[]{visitId + "", formId + "", shelfToDelete}
                                , true);
                    }
                }
                else
                {
                    Bpower2Logs.Companion.i(TAG, "Shelves are null");
                }

            }

            if (success)
            {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            Bpower2Logs.Companion.e(TAG, "visit form save error:" + e.getMessage());
            success = false;
        }
        finally
        {
            insertHelper.close();
            szpoInsertHelper.close();
            uploadDataInsertHelper.close();
            // Always ends the transaction, after closing the helpers, whether the writes
            // succeeded, failed or threw.
            db.endTransaction();
        }

        return success;
    }

    public void setSignaturePath(final String signaturePath)
    {
        // When set, saveData stores this signature after a successful save, using ids that depend
        // on the storage mode.
        this.signaturePath = signaturePath;
    }

    /*
     * Maps a form item type to the UI_MERCH_WYNIK_POZ value column.
     */
    public static String getUiFormWynikTypeName(int tow2Type)
    {
        // Type 1 maps to UMP_SLO; types 5, 7 and 8 map to UMP_DATE; type 9 maps to UMP_DEC; the
        // listed integer types map to UMP_INT; and every other type falls through to UMP_TXT.
        if (tow2Type == 1)
        {
            return "UMP_SLO";
        }
        if (tow2Type == 5 || tow2Type == 7 || tow2Type == 8)
        {
            return "UMP_DATE";
        }
        if (tow2Type == 9)
        {
            return "UMP_DEC";
        }
        if (tow2Type == 2 || tow2Type == 3 || tow2Type == 6 || tow2Type == 10 || tow2Type == 11 || tow2Type == 12
                || tow2Type == 18 || tow2Type == 19 || tow2Type == 20 || tow2Type == 21
                || tow2Type == 29 || tow2Type == 30 || tow2Type == 33)
        {
            return "UMP_INT";
        }
        return "UMP_TXT";
    }

}
