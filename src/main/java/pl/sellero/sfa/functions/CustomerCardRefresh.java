/*
 * Decides whether the visit screen should refresh after a customer card update to a given element.
 * Three conditions must all hold: the registry flag is 1, the element id is listed in the registry
 * list for its mapped type (UIN or UIF), and at least one UI_ZALEZNOSC row for that object has a
 * condition starting with updateCustomerCardField. Element types that getType does not map never
 * pass the list checks.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.SysRegistryUtils;

public class CustomerCardRefresh {
    /**
     * The trailing % turns the LIKE into a prefix match on the dependency condition.
     */
    private static final String UPDATE_CUSTOMER_CARD_FIELD_VALUE = "updateCustomerCardField%";
    private static final int UIN_TYPE = 2;
    private static final int UIF_TYPE = 3;
    private static final int DEFAULT_TYPE = -1;

    public static Boolean isRefreshNeeded(int elementId, int elementType) {
        // Only the value 1 enables refreshing; the default 0 turns the whole check off.
        int refreshVisitForm = SysRegistryUtils.getInstance().getRegistryValue("visit_screen_refresh_after_customer_card_update", 0);
        if (refreshVisitForm == 1) {
            if (isUinIdOnList(elementId, getType(elementType)) || isUifIdOnList(elementId, getType(elementType))) {
                SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                // The mapped type, not the raw element type, is compared with UZL_ENUM_OBIEKT1.
                Cursor cursor = db.rawQuery("select count(*) from UI_ZALEZNOSC where UZL_ID_OBIEKT1 = ? AND UZL_ENUM_OBIEKT1 = ? AND UZL_WARUNEK LIKE ?", new String[]{String.valueOf(elementId), String.valueOf(getType(elementType)), UPDATE_CUSTOMER_CARD_FIELD_VALUE});
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) > 0) {
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            }
        }
        return false;
    }

    private static boolean isUinIdOnList(int elementId, int type) {
        if (type == UIN_TYPE) {
            String uins = SysRegistryUtils.getInstance().getStringRegistryValue("visit_screen_refresh_after_customer_card_update_only_for_uin", "");
            // Spaces are removed before splitting, so a registry value of "12, 34" matches ids 12
            // and 34.
            uins = uins.trim().replace(" ", "");
            String[] uinList = uins.split(",");
            if (Arrays.asList(uinList).contains(String.valueOf(elementId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * This mirrors isUinIdOnList with a different registry key. Since each type maps to only one
     * of the two, at most one list is consulted for a given element.
     */
    private static boolean isUifIdOnList(int elementId, int type) {
        if (type == UIF_TYPE) {
            String uifs = SysRegistryUtils.getInstance().getStringRegistryValue("visit_screen_refresh_after_customer_card_update_only_for_uif", "");
            uifs = uifs.trim().replace(" ", "");
            String[] uinList = uifs.split(",");
            if (Arrays.asList(uinList).contains(String.valueOf(elementId))) {
                return true;
            }
        }
        return false;
    }

    // Maps a placeholder object type to the UI_ZALEZNOSC object enum
    private static int getType(int objectType) {
        // Types not listed below keep DEFAULT_TYPE (-1) and so match neither list.
        int type = DEFAULT_TYPE;
        switch (objectType) {
            case CustomerVisitItem.TYPE_NEW_FORM:
            case CustomerVisitItem.TYPE_FS_FORM:
                type = UIF_TYPE;
                break;
            case CustomerVisitItem.TYPE_MONITORING:
            case CustomerVisitItem.TYPE_INQUIRY:
            case CustomerVisitItem.TYPE_ORDER:
            case CustomerVisitItem.TYPE_SALE:
            case CustomerVisitItem.TYPE_STORE:
            case CustomerVisitItem.TYPE_MONITORING_WITH_SHELF:
            case CustomerVisitItem.TYPE_MONITORING_WITH_HEADER:
                type = UIN_TYPE;
                break;
        }
        return type;
    }
}
