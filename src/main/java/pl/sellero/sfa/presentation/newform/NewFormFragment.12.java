package pl.sellero.sfa.presentation.newform;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import java.util.Hashtable;
import java.util.Vector;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.functions.UiFormColumnsReader;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener,
        NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    private NewFormData data = null;

    Hashtable<String, Hashtable> uiData = null;
    private int uiId = 0;
    private int formId = -1;

    private int coachingStatus;
    private boolean isFromHistoryScreen;
    private String intentUfwId;

    private class BuildNewFormTask extends AsyncTask<Void, Void, Void> {

        private boolean readUiFormData() {
            Cursor cur = null;
            boolean isDataExisting = false;
            Hashtable<String, Hashtable> rowData;
            try {
                SFARuntime sfaRuntime = SFARuntime.getInstance();
                SQLiteDatabase sfaDb = sfaRuntime.getSfaDb().getReadableDatabase();
                String selectStatement = "select * from UI_FORM_WYNIK uf join UI_FORM_WYNIK_POZ on UFW_ID = UFP_ID_WYNIK";
                if (!data.isSubform) {
                    selectStatement += " where UFW_ID_REF = ? and UFW_ID_FORM  = ? AND UFW_ENUM_REF = ?";
                    cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                            String.valueOf(data.formId), String.valueOf(data.locationEnum)});
                    if (isFromHistoryScreen) {
                        cur.close();
                        // On the history screen only the one result whose UFW_ID equals
                        // intentUfwId is read, so the first query's cursor is closed and replaced.
                        selectStatement +=  " AND UFW_ID = ?";
                        cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                                String.valueOf(data.formId), String.valueOf(data.locationEnum), intentUfwId});
                    }
                } else if (data.uiFormWynikId > 0) {
                    selectStatement += " where UFW_ID_REF = ? and UFW_ID_FORM  = ? and UFW_ID = ? AND UFW_ENUM_REF = ?";
                    cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                            String.valueOf(data.formId), String.valueOf(data.uiFormWynikId), String.valueOf(data.locationEnum)});
                }
                if (cur.getCount() > 0) {
                    Bpower2Logs.Companion.i("BuildNewFormTask", "readUiFormData data in table UI_FORM_WYNIK found");
                    // uiData nests table id, then row (UFP_WIERSZ), then column key, then value.
                    // Table and row maps are created on first use, so repeated keys add to the
                    // same map.
                    uiData = new Hashtable<>();
                    while (cur.moveToNext()) {
                        // Only the first row's UFW_ID is kept, and only while uiId is still 0.
                        if (uiId == 0)
                            uiId = cur.getInt(cur.getColumnIndex("UFW_ID"));
                        String posTableId = cur.getString(cur.getColumnIndex("UFP_ID_TABELA"));
                        rowData = uiData.get(posTableId);
                        if (rowData == null) {
                            uiData.put(posTableId, rowData = new Hashtable<>());
                        }
                        Hashtable<String, String> row;
                        String wiersz = cur.getString(cur.getColumnIndex("UFP_WIERSZ"));
                        row = rowData.get(wiersz);
                        if (row == null) {
                            rowData.put(wiersz, row = new Hashtable<>());
                        }
                        String polekolumna = cur.getString(cur.getColumnIndex("UFP_KOLUMNA"));
                        // iext stays 0 when the column is null or unparseable; a literal "0" also
                        // parses to 0 and so is keyed by the field id too.
                        int iext = 0;
                        try {
                            iext = Integer.parseInt(polekolumna);
                        } catch (Exception ignored) {
                        }
                        // a missing or non-numeric column number is keyed by the field id instead
                        if (iext == 0)
                            polekolumna = cur.getString(cur.getColumnIndex("UFP_ID_POLE"));
                        row.put(polekolumna, UiFormColumnsReader
                                .getValueByCursor(cur, UiFormColumnsReader.ValueSloType.NOT_READ_SLO_VALUE));
                    }
                    // True only when rows were found and the loop finished. If an exception stops
                    // the loop, uiData keeps the rows read so far but false is returned.
                    isDataExisting = true;
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e("BuildNewFormTask", "select from UI_FORM_WYNIK " + e.getMessage());
            } finally {
                // The cursor is closed on every path, including after a caught exception.
                if (cur != null)
                    cur.close();
            }
            return isDataExisting;
        }

        /**
         * Builds one field description from UI_POLE for the given UIP_ID. It returns null when no
         * such row exists.
         */
        private SimpleFormItem getTableField(String id) {

            Cursor cursor;
            SFARuntime sfaRuntime = SFARuntime.getInstance();
            SQLiteDatabase sfaDb = sfaRuntime.getSfaDb().getReadableDatabase();

            SimpleFormItem item = null;

            cursor = sfaDb
                    .rawQuery("select UI_POLE.*, UI_TYP_BIZ.*, UPX_MIN, UPX_MAX from UI_POLE "
                            + "left join UI_TYP_BIZ on UI_POLE.UIP_ID_TYP_BIZ = UI_TYP_BIZ.UTB_ID "
                            + "left join UI_POLE_EXT on UPX_ID_UIP = UIP_ID "
                            + "where UIP_ID = ?", new String[]{id});

            if (cursor.moveToFirst()) {
                item = new SimpleFormItem();
                item.setLabel(cursor.getString(cursor.getColumnIndex("UIP_OPIS")));
                item.setEditable(cursor.getInt(cursor.getColumnIndex("UIP_EDYT")) == 1);
                item.setMandatory(cursor.getInt(cursor.getColumnIndex("UIP_OBOW")) == 1);
                item.setVisible(cursor.getInt(cursor.getColumnIndex("UIP_AKTYW")) == 1);
                item.setFieldNum(cursor.getInt(cursor.getColumnIndex("UIP_ID")));
                item.setType(cursor.getInt(cursor.getColumnIndex("UTB_ENUM_TYP")));
                item.setDefaultValue(cursor.getString(cursor.getColumnIndex("UIP_DOMYSL")));
                item.setLen1(cursor.getInt(cursor.getColumnIndex("UTB_DLUGOSC")));
                item.setLen2(cursor.getInt(cursor.getColumnIndex("UTB_PRECYZJA")));
                item.setBusinessId(cursor.getInt(cursor.getColumnIndex("UTB_ID")));
                item.setUipBdNr(cursor.getInt(cursor.getColumnIndex("UIP_BD_NR")));
                item.setUipBdNazwa(cursor.getString(cursor.getColumnIndex("UIP_BD_POLE")));
                item.setIsNewFormField(true);

                item.setWppMin(cursor.getString(cursor.getColumnIndex("UPX_MIN")));
                item.setWppMax(cursor.getString(cursor.getColumnIndex("UPX_MAX")));
                item.setIsImageScalable(1 == cursor.getInt(cursor.getColumnIndex("UIP_NUM1")));
                item.setShowScanBtn(1 == cursor.getInt(cursor.getColumnIndex("UIP_NUM2")));
                item.setText1(cursor.getString(cursor.getColumnIndex("UIP_TEKST1")));

                // Key example: formId 5 and field 12 give "form_allow_minus_uifid5_uipid12". Only
                // a stored value of 1 enables the minus sign; the default 0 leaves the item
                // unchanged.
                int isFullValidationAllowed = SysRegistryUtils.getInstance().getRegistryValue(
                        "form_allow_minus_uifid" + data.formId + "_uipid" + item.getFieldNum(), 0);
                if (isFullValidationAllowed == 1) {
                    item.setMinusSignAllowed(true);
                }

                String parentVisibleId = cursor.getString(cursor.getColumnIndex("UIP_STER_UKRYTY"));
                // The visibility parent counts as absent when null, empty, "0" or the text "null"
                // in any case. Any other value must parse as an int.
                if (parentVisibleId != null && !parentVisibleId.equals("") && !parentVisibleId.equals("0") &&  parentVisibleId.compareToIgnoreCase("null") != 0) {
                    item.setParentVisibilityFieldId(Integer.parseInt(parentVisibleId));
                    String allowedValuesStr = cursor.getString(cursor.getColumnIndex("UIP_STER_WARUNEK"));
                    // Example: "1; 2;;3" gives "1", "2", "3". Empty parts are skipped and the rest
                    // are trimmed.
                    String[] allowedValues = allowedValuesStr.split(";");
                    Vector<String> allowedValuesVect = new Vector<>();
                    for (int i = 0; i < allowedValues.length; ++i) {
                        if (allowedValues[i] == null || allowedValues[i].equals("") ) {
                            continue;
                        }
                        allowedValues[i] = allowedValues[i].trim();
                        allowedValuesVect.add(allowedValues[i]);
                    }
                    item.setAllowedVisibilityIds(allowedValuesVect);
                }

                String parentDependentId = cursor.getString(cursor.getColumnIndex("UIP_STER_ZALEZNY"));
                // Here only null, empty and "0" mean no dependent parent.
                if (parentDependentId != null && !parentDependentId.equals("") && !parentDependentId.equals("0")) {
                    item.setParentDependentFieldId(Integer.parseInt(parentDependentId));
                }
                // Only these types carry a dictionary category, and only type 99 carries a query.
                // Both are set before prepareDictionaryValues runs.
                if (item.getType() == 1 || item.getType() == 23) {
                    item.setSloKatId(cursor.getString(cursor.getColumnIndex("UTB_SLO_KATEG")));
                }
                if (item.getType() == 99) {
                    item.setSqlQuery(cursor.getString(cursor.getColumnIndex("UTB_SQL")));
                }
                item.prepareDictionaryValues();
            }
            cursor.close();
            if (item == null) {
                Bpower2Logs.Companion.i(TAG, "getTableField return NULL for field ID:" + id);
            } else {
                // The coaching status is applied only to fields that were found.
                item.setFormStatus(coachingStatus);
            }
            return item;
        }

        /**
         * Identifies a field by its BD number and row. Note that the constructor takes bdNr first,
         * then rowId.
         */
        private class SpecialFormField {
            private int rowId;
            private int bdNr;

            public SpecialFormField(int bdNr, int rowId) {
                this.bdNr = bdNr;
                this.rowId = rowId;
            }

            @Override
            public boolean equals(Object o) {

                if (this == o) return true;
                if (!(o instanceof SpecialFormField)) return false;

                SpecialFormField that = (SpecialFormField) o;

                return bdNr == that.bdNr && rowId == that.rowId;
            }

            @Override
            public int hashCode() {
                // This uses the same two fields as equals, so equal objects hash alike. For
                // example, rowId 2 and bdNr 3 give (17*31+2)*31+3 = 16402.
                int result = 17;
                result = 31 * result + rowId;
                result = 31 * result + bdNr;
                return result;
            }
        }
    }
}
