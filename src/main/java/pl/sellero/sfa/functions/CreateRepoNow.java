/*
 * Runs as the close action set by CreateRepo and creates a repository record plus its assignment
 * from the argument string stored on the dependency. The five comma-separated arguments are
 * external id, type, name, description, and a flag meaning "assign to me" when it equals "1".
 * $CustomerID$ and $VisitDate$ placeholders in the id, name and description are replaced first. If
 * a repository with the same external id and type exists, nothing is written. It always returns
 * null.
 */
package pl.sellero.sfa.functions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.system.DialogFactory;

public class CreateRepoNow extends SfiFunction {
    public CreateRepoNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionString) throws SfiFunctionParsingException, DependancyException {
        // This reads the stored argString, not functionString. Because the split is on every
        // comma, no argument can itself contain a comma.
        String[] args = this.getDependency().argString.split(",");
        if (args.length != 5) {
            // A wrong argument count shows an alert in the enclosing activity before throwing, so
            // the user sees the failure.
            Context context = this.getCurrentItem().getEnClosingActivity();
            DialogFactory.getAlertDialog(context, context.getString(R.string.create_repo_now_error_msg)).show();
            throw new IllegalArgumentException("CreateRepo is expecting 4 args instead got " + args.length);
        } else {
            String exId = insertVariable(args[0].trim(), this.getDependency(), this.getCurrentItem());
            // The type argument is only trimmed; it never gets placeholder substitution.
            if (this.checkIfRepoExists(exId, args[1].trim())) {
                return null;
            } else {
                String name = insertVariable(args[2].trim(), this.getDependency(), this.getCurrentItem());
                String description = insertVariable(args[3].trim(), this.getDependency(), this.getCurrentItem());
                int repoId = this.createRepo(exId, args[1].trim(), name, description);
                // The assignment is written only when createRepo reports success with a nonzero
                // id.
                if (repoId != 0) {
                    // args[4] is compared without trimming, so " 1" with a leading space counts as
                    // false.
                    this.createRepoAssgnment(repoId, args[4].equals("1"));
                }

                return null;
            }
        }
    }

    /**
     * Reserves the next id for REPOZYTORIUM in range 156, then saves the row in that range. It
     * returns the reserved id when the save reports 1, otherwise 0, which the caller treats as
     * failure.
     */
    private int createRepo(String exId, String repoType, String name, String description) {
        ContentValues repoVals = new ContentValues();
        repoVals.put("RTM_EXID", exId);
        repoVals.put("RTM_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
        repoVals.put("RTM_ENUM_TYP", repoType);
        repoVals.put("RTM_NAZWA", name);
        repoVals.put("RTM_OPIS", description);
        repoVals.put("RTM_SORT", 1);
        repoVals.put("RTM_AKTYW", 1);
        int newId = DatabaseUtils.getInstance().getNextRangeId("156", "REPOZYTORIUM");
        return DatabaseUtils.getInstance().saveToTableWithRange("156", "REPOZYTORIUM", repoVals, "RTM_ID") != 1 ? 0 : newId;
    }

    /**
     * Links the repository to the dependency's customer with customer enum 3. When toMe is true it
     * also links the current rep with enum 3; otherwise the rep enum and id are both 0.
     */
    public void createRepoAssgnment(int repoId, boolean toMe) {
        ContentValues assignVals = new ContentValues();
        assignVals.put("RTP_ID_REPO", repoId);
        assignVals.put("RTP_ENUM_KLI", 3);
        assignVals.put("RTP_ID_ZB_KLI", this.getDependency().customerId);
        if (toMe) {
            assignVals.put("RTP_ENUM_REP", 3);
            assignVals.put("RTP_ID_ZB_REP", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
        } else {
            assignVals.put("RTP_ENUM_REP", 0);
            assignVals.put("RTP_ID_ZB_REP", 0);
        }

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        assignVals.put("RTP_WAZNE_OD", formatter.format(calendar.getTime()));
        // Validity runs from today to the same day one hundred years later, both written as
        // yyyy-MM-dd.
        calendar.add(Calendar.YEAR, 100);
        assignVals.put("RTP_WAZNE_DO", formatter.format(calendar.getTime()));
        assignVals.put("RTP_SORT", 1);
        assignVals.put("RTP_AKTYW", 1);
        DatabaseUtils.getInstance().saveToTableWithRange("159", "REPO_PRZYPISANIE", assignVals, "RTP_ID");
    }

    /**
     * A repository counts as existing when any row matches both the external id and the type.
     */
    private boolean checkIfRepoExists(String exId, String type) {
        boolean exists = false;
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.query("REPOZYTORIUM", new String[]{"RTM_ID"}, "RTM_EXID=? AND RTM_ENUM_TYP=?", new String[]{exId, type}, null, null, null);
        if (cursor.moveToFirst()) {
            exists = true;
        }

        cursor.close();
        return exists;
    }

    /**
     * Replaces every occurrence of each placeholder. $VisitDate$ needs a database lookup and
     * becomes an empty string when the item's visit row is missing.
     */
    public static String insertVariable(String line, SfiDependency dependency, SimpleFormItem currentItem) {
        if (line.contains("$CustomerID$")) {
            line = line.replace("$CustomerID$", dependency.customerId);
        }

        if (line.contains("$VisitDate$")) {
            line = line.replace("$VisitDate$", getVisitDate(currentItem.getVisitId()));
        }

        return line;
    }

    private static String getVisitDate(int visitId) {
        String visitDate = "";
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.query("WIZYTA", new String[]{"WIZ_DZIEN"}, "WIZ_ID=?", new String[]{visitId + ""}, null, null, null);
        if (cursor.moveToFirst()) {
            visitDate = cursor.getString(0);
        }

        cursor.close();
        return visitDate;
    }
}
