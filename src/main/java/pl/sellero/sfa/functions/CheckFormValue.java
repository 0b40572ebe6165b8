/*
 * Answers 1 when the dependency's customer has form results from visits on or after a start date
 * daysBack days ago in which every listed field holds its listed value, and 0 otherwise. The
 * arguments are mode, formId, field list, value list, daysBack and an optional status. Mode
 * selects the merch tables (1), the standard new-form tables (2) or the FS tables filtered by
 * status (3). Each field/value pair yields a list of result ids, and these lists are intersected,
 * so every pair must match within the same result.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class CheckFormValue extends SfiFunction {
    private static String specialFormJoinQuery = "join ui_fs_wynik_poz p[idx] on fsw_id = p[idx].FSP_ID_WYNIK and p[idx].FSP_NR = 38700006 and " +
            "(p[idx].FSP_INT=[ARG] or p[idx].FSP_DEC=[ARG] or p[idx].FSP_DATE = '[ARG]' or p[idx].FSP_TXT='[ARG]' or p[idx].FSP_SLO=[ARG])";

    public CheckFormValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    /***
     * executeFunction(String functionArgsString)
     * params mode,formId,fieldId,value,daysBack[,isCorrection]
     *mode: int (1 dla starych formularzy, 2 dla nowych typu externalCategory=0, 3 dla specjalnego formularza Glowna FS)
     */
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
        String[] funArgs = SfiFunctionParser.getArgs(functionArgsString);

        int isCorrection = 0;
        // The sixth argument is optional and defaults to 0; only mode 3 uses it.
        if (funArgs.length > 5) {
            isCorrection = Integer.parseInt(funArgs[5].trim());
        }
        // Argument order: funArgs[0] is the mode, [1] the form, [2] the fields, [3] the values and
        // [4] daysBack.
        boolean res = checkFormValue(funArgs[1].trim(), funArgs[2].trim(), funArgs[3].trim(), Integer.parseInt(funArgs[4].trim()), Integer.parseInt(funArgs[0].trim()), isCorrection);
        return res ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private boolean checkFormValue(String formId, String fieldIdList, String valuesList, int daysBack, int mode, int status) {
        //calc start date
        String dateStartCheck = getStartDate(daysBack);

        String formIds2check = formId;
        // Strips the outer brackets, so "[3, 4]" becomes "3, 4". This assumes the closing bracket
        // is the last character.
        String fieldIds2check = fieldIdList.startsWith("[") ? fieldIdList.substring(1, fieldIdList.length() - 1) : fieldIdList;
        String valuesToCheck = valuesList.startsWith("[") ? valuesList.substring(1, valuesList.length() - 1) : valuesList;
        String[] fieldIds = fieldIds2check.split(",");
        String[] values = valuesToCheck.split(",");
        List<Integer> wyniki = new ArrayList<>();
        boolean result = false;

        // Values are paired with fields by position. A values list shorter than the fields list
        // makes values[i] throw.
        for (int i = 0; i < fieldIds.length; i++) {
            String[] params = {formIds2check, fieldIds[i].trim(), dateStartCheck};
            String value = values[i].trim();
            List<Integer> src2add = new ArrayList<>();
            // An unknown mode leaves src2add empty, so the intersection empties and the result is
            // false.
            switch (mode) {
                case 1: {
                    //old form
                    src2add = checkOldFormValue(params, value);
                    break;
                }
                case 2: {
                    //new form
                    src2add = checkStandardNewFormValue(params, value);
                    break;
                }
                case 3: {
                    src2add = checkSpecialNewFormValue(params, value, status);
                    break;
                }
            }

            // The first pair seeds the list and later pairs use retainAll. If field 3 matches
            // results {10, 12} and field 4 matches {12, 15}, {12} remains and the result is true.
            if (i == 0) {
                wyniki.addAll(src2add);
            } else {
                wyniki.retainAll(src2add);
            }
        }
        if (wyniki.size() > 0) result = true;
        return result;
    }


    public List<Integer> checkOldFormValue(String[] params, String value) {
        String prefix = "UMP";
        String query = "select ump.* from UI_MERCH_WYNIK_POZ ump join UI_MERCH_WYNIK on UMW_ID = UMP_ID_WYNIK join WIZYTA on UMW_ID_WIZYTA = WIZ_ID where UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and WIZ_DZIEN >= ? and WIZ_ID_KLIENT = ?";
        // The customer id is appended as the fourth bind value, after the form, field and start
        // date that fill the first three placeholders.
        String[] queryParams = Arrays.copyOf(params, params.length + 1);
        queryParams[params.length] = getDependency().customerId;
        return checkFormValue(query, queryParams, prefix, value);
    }

    public List<Integer> checkStandardNewFormValue(String[] params, String value) {
        String prefix = "UFP";
        String query = "select ufp.* from UI_FORM_WYNIK_POZ ufp join UI_FORM_WYNIK on UFW_ID = UFP_ID_WYNIK join WIZYTA on UFW_ID_REF = WIZ_ID where UFW_ID_FORM = ? and UFP_ID_POLE = ? and WIZ_DZIEN >= ? and WIZ_ID_KLIENT = ?";
        String[] queryParams = Arrays.copyOf(params, params.length + 1);
        queryParams[params.length] = getDependency().customerId;
        return checkFormValue(query, queryParams, prefix, value);
    }

    public List<Integer> checkSpecialNewFormValue(String[] params, String value, int status) {
        //1st query to get list of fs results with matching status
        String statusQuery = "select fsz_id_wynik, FSZ_SLO_STATUS, max(SLO_NUM1) from ui_fs_dziennik join UI_FS_WYNIK on FSW_ID = fsz_id_wynik join WIZYTA on WIZ_ID = FSW_ID_REF join slownik on FSZ_SLO_STATUS = SLO_ID where WIZ_ID_KLIENT = ? group by fsz_id_wynik";
        System.err.println("statusQuery " + statusQuery);
        // Groups journal rows per result to read each result's status for this customer. Column 1
        // is the status compared below.
        Cursor status_cursor = SFARuntime.getInstance().getSfaDb().
                getReadableDatabase().
                rawQuery(statusQuery, new String[]{getDependency().customerId});
        StringBuilder fsIds = new StringBuilder();

        //find results with given status
        while (status_cursor.moveToNext()) {
            int slo = status_cursor.getInt(1);
            if (status == status_cursor.getInt(1)) {
                fsIds.append(status_cursor.getString(0));
                fsIds.append(", ");
            }
        }
        //find which dziennik match desired status (if any found for any FS result)

        status_cursor.close();
        List<Integer> wynikiToReturn = new ArrayList<>();
        // If no result has the requested status, the second query is skipped and the list stays
        // empty.
        if (fsIds.length() > 0) {
            //2nd query to find results satisfying conditions of fs result and value to check
            String query = "select fsp.* from UI_FS_WYNIK_POZ fsp join UI_FS_WYNIK on FSW_ID = FSP_ID_WYNIK join WIZYTA on FSW_ID_REF = WIZ_ID where FSW_ID_FORM = ? and FSP_NR = ? and WIZ_DZIEN >= ? and FSW_ID IN(" + fsIds.substring(0, fsIds.length() - 2) + ")";
            String prefix = "FSP";
            wynikiToReturn = checkFormValue(query, params, prefix, value);
        }


        return wynikiToReturn;
    }

    /**
     * Returns today minus daysBack days as yyyy-MM-dd. The queries compare it with WIZ_DZIEN using
     * >=.
     */
    private String getStartDate(int daysBack) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(c.getTime());
    }

    /**
     * Runs the query and reads each row's value through FormUtils.getValue with the table prefix.
     * It collects the prefix_ID_WYNIK of every row whose value equals the expected text exactly,
     * so one result can appear more than once.
     */
    private static List<Integer> checkFormValue(String query, String[] params, String prefix, String value) {
        Cursor cursor_fs_wynik = SFARuntime.getInstance().getSfaDb().getReadableDatabase().
                rawQuery(query, params);

        List<Integer> wynikiToReturn = new ArrayList<>();
        while (cursor_fs_wynik.moveToNext()) {
            String valueToCheck = FormUtils.getValue(prefix, cursor_fs_wynik);
            if (value.equals(valueToCheck)) {
                int wynikId = cursor_fs_wynik.getInt(cursor_fs_wynik.getColumnIndex(prefix + "_" + "ID_WYNIK"));
                wynikiToReturn.add(wynikId);
            }
        }
        cursor_fs_wynik.close();
        return wynikiToReturn;
    }
}
