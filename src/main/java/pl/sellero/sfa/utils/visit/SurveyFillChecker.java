/*
 * Stores a list of CustomerVisitItem as JSON in private SharedPreferences and later decides from
 * it whether to reset a visit row in WIZYTA. saveFormListElements must run before checkSurveyFill
 * for the reset to be skipped. clearSaveData removes the stored list, so the next check resets the
 * visit.
 */
package pl.sellero.sfa.utils.visit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerVisitItem;

/*
Item "formListElements" is kept in SharedPreferences; when none is saved,
the visit's start and end times are reset.
*/
public class SurveyFillChecker {

    public SurveyFillChecker(Context context) {
        this.context = context;
    }

    private Context context;

    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String FORM_LIST_ELEMENTS = "formListElements";
    public static final String VISIT_ID = "visitID";
    private List<CustomerVisitItem> formListElements = null;

    public void saveFormListElements(List<CustomerVisitItem> formList) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(formList);

        editor.putString(FORM_LIST_ELEMENTS, json);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process already sees the list.
        editor.apply();
    }

    private void loadFormListElements() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString(FORM_LIST_ELEMENTS, "");
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
        // CustomerVisitItem elements rather than generic maps.
        Type type = new TypeToken<List<CustomerVisitItem>>() {
        }.getType();
        formListElements = gson.fromJson(json, type);
    }


    public void checkSurveyFill(String visitId) {

        loadFormListElements();


        // Only a missing list triggers the reset; a saved empty list parses to a non-null list and
        // leaves the visit untouched.
        if (formListElements == null) {

            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.putNull("WIZ_CZAS_OD");
            cv.putNull("WIZ_CZAS_DO");
            // Both visit times are cleared and WIZ_NUM2 is set back to 0 in the same update.
            cv.put("WIZ_NUM2", "0");


            // With a null visitId nothing is written, though the prefs were still read.
            if (visitId != null) {
                db.update("WIZYTA", cv, "WIZ_ID = ?", new String[]{visitId});
            }
        }
    }

    public void clearSaveData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // clear() empties the whole "sharedPrefs" file, so any other key stored there, such as one
        // under VISIT_ID, is removed too.
        sharedPreferences.edit().remove("formListElements").clear().apply();
    }
}
