/*
 * Reads dependency rules from UI_ZALEZNOSC for a form item's field number and attaches them to the
 * SimpleFormItem as SfiDependency objects. Both methods match rows with UZL_ENUM_TYP = 12 and
 * UZL_ID_POLE1 equal to the field number, and differ only in the prefix of UZL_WARUNEK. A setValue
 * rule becomes the item's user-vary action and replaces its list. A monitor rule is appended as a
 * focus-lost action unless the item already holds the same text.
 */
package pl.sellero.sfa.utils.sql;

import android.content.Context;
import android.database.Cursor;

import java.util.Collections;

import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.SfiDependency;

import timber.log.Timber;

public class VisperaDependenciesHelper {

    public static final String TAG = "VisperaDependenciesHelper";

    public static void setUserVaryActionDependency(SfaDatabase db, SimpleFormItem sfi, Context context) {

        int visperaFieldNum = sfi.getFieldNum();
        Timber.tag(TAG).i("Fetching dependency for field: %s", visperaFieldNum);

        // SQLite's LIKE ignores ASCII case by default, so a condition starting with "SetValue"
        // also matches.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT UZL_WARUNEK" +
                        " FROM UI_ZALEZNOSC " +
                        "WHERE UZL_ENUM_TYP = 12" +
                        " AND UZL_ID_POLE1 = ?" +
                        " AND UZL_WARUNEK LIKE 'setValue%'",
                new String[]{String.valueOf(visperaFieldNum)});

        // Only the first matching row is used; with no match the item is left unchanged.
        if (cursor.moveToFirst()) {
            String visperaDependency = cursor.getString(0);

            Timber.tag(TAG).i("Saving dependency: %s", visperaDependency);
            SfiDependency sfiDependency = new SfiDependency();
            sfiDependency.context = context;
            sfiDependency.userVaryAction = visperaDependency;

            // Replaces any earlier user-vary dependencies with a single-element list, which
            // Collections.singletonList makes immutable.
            sfi.setUserVaryDependencies(Collections.singletonList(sfiDependency));

        }
        cursor.close();
    }

    public static void addOnChangeDependency(SfaDatabase db, SimpleFormItem sfi, Context context, Long visitId) {

        int visperaFieldNum = sfi.getFieldNum();
        Timber.tag(TAG).i("Fetching dependency for field: %s", visperaFieldNum);

        Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT UZL_WARUNEK" +
                        " FROM UI_ZALEZNOSC " +
                        "WHERE UZL_ENUM_TYP = 12" +
                        " AND UZL_ID_POLE1 = ?" +
                        " AND UZL_WARUNEK LIKE 'monitor%'",
                new String[]{String.valueOf(visperaFieldNum)});

        if (cursor.moveToFirst()) {
            String visperaDependency = cursor.getString(0);
            Timber.tag(TAG).i("Dependency to save: %s", visperaDependency);
            boolean dependencyAlreadySaved = false;

            // The case-insensitive comparison keeps repeated calls for the same field from adding
            // the same monitor rule twice; a null list counts as holding nothing.
            if (sfi.dependantFieldsList != null) {
                for (SfiDependency dependantField : sfi.dependantFieldsList) {
                    if (dependantField.actionOnFocusLost != null) {
                        if (dependantField.actionOnFocusLost.equalsIgnoreCase(visperaDependency)) {
                            dependencyAlreadySaved = true;
                            break;
                        }
                    }
                }
            }
            if (!dependencyAlreadySaved) {
                Timber.tag(TAG).i("Saving dependency: %s", visperaDependency);
                SfiDependency sfiDependency = new SfiDependency();
                sfiDependency.context = context;
                sfiDependency.visitId = visitId;
                sfiDependency.actionOnFocusLost = visperaDependency;
                // The new dependency runs its action on focus loss, and this flag is explicitly
                // left off.
                sfiDependency.cancelOnFocusAction = false;

                sfi.addDependantField(sfiDependency);
            }
        }
        cursor.close();
    }
}
