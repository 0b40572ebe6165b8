/*
 * Gathers a customer's previous-visit values for a form so they can be shown next to the current
 * entries. getLastVisitRowDataList runs a chain of three queries. First, getLastVisitId finds the
 * latest earlier visit of this customer that has a PIM_NR = 1 entry for the form, skipping the
 * excluded rep kinds and the current visit. Next, getUmwId maps that visit to its UI_MERCH_WYNIK
 * id, and the UI_MERCH_WYNIK_POZ rows under that id are returned. getLastVisitText and
 * getCellHeader look up single cells and headers in data the caller passes in, and
 * getShowFieldColumn decides whether the extra column is shown at all.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.LastVisitRowData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;

public class LastVisitTextColumnHelper {

    private static final String EMPTY_VALUE = "";
    private static final String NULL_LABEL = "null";
    /**
     * "0" counts as no value, so getShowFieldColumn hides the column for it as well as for an
     * empty string.
     */
    private static final String NULL_VALUE = "0";
    private static final String PW_LABEL = "PW ";

    private final int customerId;
    private final int visitId;
    private final int formId;
    private final boolean isEditableForm;

    public LastVisitTextColumnHelper(int customerId, int visitId, int formId, boolean isEditableForm) {
        this.customerId = customerId;
        this.visitId = visitId;
        this.formId = formId;
        this.isEditableForm = isEditableForm;
    }

    public boolean getShowFieldColumn(String registryValue) {
        // All four conditions must hold: the per-form registry flag is set (its key ends with
        // formId, e.g. form_last_visit_show_numeric_uin12 for form 12), the form is editable, and
        // the registry value is neither empty nor "0".
        return SysRegistryUtils.getInstance().getBooleanRegistryValue("form_last_visit_show_numeric_uin" + formId, 0)
                && isEditableForm
                && !registryValue.isEmpty()
                && registryValue.equals(NULL_VALUE) == false;
    }

    public String getCellHeader(Vector<SimpleFormItem> fieldsOfRow, String fieldNum) {
        // Field numbers are compared as strings, so fieldNum must be written exactly as
        // String.valueOf prints it, e.g. "7" and not "07"; the first match wins.
        SimpleFormItem searchedField = fieldsOfRow.stream()
                .filter(item -> String.valueOf(item.getFieldNum()).equals(fieldNum))
                .findFirst()
                .orElse(null);

        // A found field gives its label prefixed by "PW ", otherwise the header is empty.
        return searchedField != null ? PW_LABEL + searchedField.getLabel() : EMPTY_VALUE;
    }

    public String getLastVisitText(List<LastVisitRowData> lastVisitRowDataList, String umpIdTow3, String umpFieldNum) {
        LastVisitRowData lastVisitRowData = lastVisitRowDataList.stream()
                .filter(item -> item.getUmpIdTow3().equals(umpIdTow3))
                .filter(item -> item.getUmpFieldNum().equals(umpFieldNum))
                .findFirst()
                .orElse(null);
        // Both the id and the field number must match; a missing row, a null UMP_DEC or the
        // literal text "null" all give the empty string.
        return isNotNullUmpDec(lastVisitRowData) && !lastVisitRowData.getUmpDec().equals(NULL_LABEL) ?
                lastVisitRowData.getUmpDec() :
                EMPTY_VALUE;
    }

    public List<LastVisitRowData> getLastVisitRowDataList() {
        String umwId = getUmwId();
        List<LastVisitRowData> lastVisitRowDataList = new ArrayList<>();

        // Reads the rows under whichever result id getUmwId found, keeping each of the three
        // columns as a string.
        Cursor rs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT UMP_FIELD_NUM, UMP_ID_TOW3, UMP_DEC FROM UI_MERCH_WYNIK_POZ " +
                "WHERE UMP_ID_WYNIK = ?", new String[]{umwId});

        while (rs.moveToNext()) {
            String umpNum = rs.getString(rs.getColumnIndex("UMP_FIELD_NUM"));
            String umpIdTow3 = rs.getString(rs.getColumnIndex("UMP_ID_TOW3"));
            String umpDec = rs.getString(rs.getColumnIndex("UMP_DEC"));
            LastVisitRowData item = new LastVisitRowData(umpNum, umpIdTow3, umpDec);
            lastVisitRowDataList.add(item);
        }
        rs.close();
        return lastVisitRowDataList;
    }

    private String getUmwId() {
        String lastVisitId = getLastVisitId();

        // Stays empty when the last visit has no UI_MERCH_WYNIK row; if there are several, the
        // first row wins.
        String umwId = EMPTY_VALUE;
        Cursor rs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT UMW_ID FROM UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ?", new String[]{lastVisitId});
        if (rs.moveToFirst()) {
            umwId = rs.getString(rs.getColumnIndex("UMW_ID"));
        }
        rs.close();
        return umwId;
    }

    private String getLastVisitId() {
        String lastVisitId = EMPTY_VALUE;
        // This picks the single latest visit by WIZ_DZIEN for this customer that has a PIM_NR = 1
        // entry for this form, excluding the current visit and the rep kinds of the registry.
        List<String> args = new ArrayList<>();
        // The order of args must match the placeholders: customer id, then one entry per excluded
        // kind, then the current visit id and the form id.
        args.add(String.valueOf(customerId));
        String excludedKinds = addExcludedRepKinds(args);
        args.add(String.valueOf(visitId));
        args.add(String.valueOf(formId));
        String query = "SELECT PIM_TXT, PIM_ID_WIZYTA FROM WIZYTA " +
                "JOIN REP ON REP_ID = WIZ_ID_REP " +
                "JOIN PRODINFO_MERCH ON PIM_ID_WIZYTA = WIZ_ID " +
                "WHERE WIZ_ID_KLIENT = ? " +
                "AND REP_SLO_RODZAJ NOT IN (" + excludedKinds + ") " +
                "AND WIZ_ID <> ? " +
                "AND PIM_ID_UIN = ? " +
                "AND PIM_NR = 1 " +
                "ORDER BY WIZ_DZIEN DESC " +
                "limit 1";
        Cursor rs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
        if (rs.moveToFirst()) {
            lastVisitId = rs.getString(rs.getColumnIndex("PIM_ID_WIZYTA"));
        }
        rs.close();
        return lastVisitId;
    }

    /**
     * The rep kinds whose visits don't count as a customer's last visit, from the registry's
     * comma-separated klient_ostatnia_wizyta_bez_stanowisk: each kind is added to args as its own
     * parameter, and the placeholders for "REP_SLO_RODZAJ NOT IN (...)" are returned, e.g. "?,?"
     * for "3, 5".
     */
    public static String addExcludedRepKinds(List<String> args) {
        // The -1 limit keeps empty trailing pieces, so the number of placeholders always equals
        // the number of added parameters; even an empty setting gives one piece, one "?" and one
        // parameter.
        String[] kinds = SysRegistryUtils.getInstance().getStringRegistryValue("klient_ostatnia_wizyta_bez_stanowisk", EMPTY_VALUE).split(",", -1);
        for (String kind : kinds) {
            args.add(kind.trim());
        }
        return TextUtils.join(",", Collections.nCopies(kinds.length, "?"));
    }

    private boolean isNotNullUmpDec(LastVisitRowData lastVisitRowData) {
        return lastVisitRowData != null && lastVisitRowData.getUmpDec() != null;
    }

    public boolean showLastVisitValues(boolean isE, boolean isS, boolean isL) {
        // True when any of the three flags is set.
        return isE || isS || isL;
    }
}
