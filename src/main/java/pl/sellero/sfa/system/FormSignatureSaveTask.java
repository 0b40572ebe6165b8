/*
 * Moves a signature image file from disk into a per-day folder under the external storage's
 * SFA/pdata directory and records it in the DANE_TRANS_BLOB table. saveNewSignature inserts a
 * fresh row for a new file. updateSignature finds an existing row through getSignatureId and
 * refreshes its time, size and file name. getSignaturePath and findOldFormSignaturePath read back
 * the stored relative name, matching rows on DTB_ID_OBIEKT1, DTB_ENUM_TYP and, when a client id is
 * non-zero, DTB_ID_OBIEKT2. Both save paths move the file before writing to the database, so a
 * failed move leaves the table untouched.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class FormSignatureSaveTask {

    /**
     * Passes umwId as the update target too, so the row's DTB_ID_OBIEKT1 stays as it is.
     */
    public static boolean updateSignature(String signAbsolutePathOldName, int umwId, int clientId, int formTypeEnum) {
        return updateSignature(signAbsolutePathOldName, umwId, clientId, formTypeEnum, umwId);
    }
    
    /**
     * Returns false when the source file is missing, no matching row exists or the move fails;
     * otherwise it returns the result of the row update. The row is looked up by umwId, and when
     * updateUmwId differs it is written into DTB_ID_OBIEKT1, which re-points the row.
     */
    public static boolean updateSignature(String signAbsolutePathOldName, int umwId, int clientId, int formTypeEnum, int updateUmwId) {
        
        File oldSign = new File(signAbsolutePathOldName);
        if (!oldSign.exists()) {
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "signature file not found "+oldSign.getPath());
            return false;
        }
        
        // getSignatureId returns 0 when its query finds no row, so 0 here means not found.
        int signatureId = getSignatureId(umwId, clientId, formTypeEnum);
        if(signatureId == 0) {
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "no signature in DANE_TRANSBLOB for refId "+umwId+" extraRefId "+clientId);
            return false;
        }

        
        ContentValues content = new ContentValues();
        java.util.Date d = new java.util.Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        content.put("DTB_CZAS_UTW", formatter.format(d));
        content.put("DTB_ROZMIAR", oldSign.length());
        if(updateUmwId != umwId) {
            content.put("DTB_ID_OBIEKT1", updateUmwId);
        }


        // Builds the day folder name; SimpleDateFormat still prints the full year with three
        // letters, since only a two-letter year is shortened.
        SimpleDateFormat newDir = new SimpleDateFormat("yyyMMdd");

        String fileName = newDir.format(d) + "/";
        String newPath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + fileName;

        File path = new File(newPath);
        if (!path.isDirectory())
            path.mkdirs();
        
        // The row id doubles as the file name, so a re-saved signature for the same row lands on
        // the same path, and the earlier file is removed first.
        File target = new File(newPath+signatureId);
        if(target.exists())
            target.delete();
        
        if(!oldSign.renameTo(target)){
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "moving file failed: "+target.getPath());
            return false;
        }

        // Stored relative to SFA/pdata as the day folder plus the id, e.g. id 57 gives a name
        // ending in /57; getSignaturePath later returns this value.
        content.put("DTB_PLIK_NAZWA", fileName + signatureId);

        return DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", content, "DTB_ID", signatureId);        
    }
    
	/**
	 * Values stored in DTB_ENUM_TYP to tell which form a signature belongs to.
	 */
	public static final int NEW_FORM_PRODINFO_ENUM = 8;
	public static final int NEW_FORM_UI_ENUM = 9;
	public static final int FS_FORM_ENUM = 11;
	public static final int OLD_FORM_PRODINFO_ENUM = 7;
	public static final int OLD_FORM_UI_ENUM = 10;
	public static final int WPP_FORM_ENUM = 12;
    
    /**
     * Returns DTB_PLIK_NAZWA of the first matching row, or null if none matches. With clientId 0
     * both the DTB_ID_OBIEKT2 condition and its third argument are left out, so the placeholder
     * count matches args in both cases.
     */
    public static String getSignaturePath(int umwId, int clientId, int formTypeEnum) {
        String where = "DTB_ID_OBIEKT1 = ? and DTB_ENUM_TYP =? ";
        String[] args;
        if (clientId != 0) {
            where += " and DTB_ID_OBIEKT2 = ?";
            args = new String[3];
        } else {
            args = new String[2];
        }
        
        args[0] = "" + umwId;
        args[1] = "" + formTypeEnum;
        
        if (clientId != 0) {
            args[2] = "" + clientId;
        }

        String ret = null;
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.query("DANE_TRANS_BLOB", new String[] { "DTB_PLIK_NAZWA" }, where,
                args, null, null, null);

        if (cursor.moveToFirst()) {
            ret = cursor.getString(0);
        }

        cursor.close();
        return ret;
    }
    
    /**
     * Picks the form type by which merchandising data exists for the visit and customer pair. A
     * PRODINFO_MERCH row leads to a product-info signature keyed by umwId and clientId. Otherwise
     * the UMW_ID of a matching UI_MERCH_WYNIK row becomes the object id, with no client condition.
     * Returns null when neither lookup finds a row.
     */
    public static String findOldFormSignaturePath(int umwId, int clientId) {
        String umwIdString = ""+umwId;
        String clientIdString = ""+clientId;

        String queryOnlyUiMerchCursor = "select UMW_ID from UI_MERCH_WYNIK where UMW_ID_WIZYTA = ? and UMW_ID_UIN = ?";
        
        String queryOnlyProdInfoMerchCursor = "select * from PRODINFO_MERCH where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ?";
        
        int uiMerchWynikId = 0;
        // This cursor holds the PRODINFO_MERCH result; it stays open through the else branch and
        // is closed only at the end.
        Cursor uiMerchCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery(queryOnlyProdInfoMerchCursor, new String[] { umwIdString, clientIdString });

        String ret = null;
        if(uiMerchCursor.moveToFirst()) {
            // prodinfo merch were made
            ret =  getSignaturePath(umwId, clientId, OLD_FORM_PRODINFO_ENUM);
        } else {            
            Cursor parent = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    queryOnlyUiMerchCursor, new String[] { umwIdString, clientIdString });
            if(parent.moveToFirst()) {
                uiMerchWynikId = parent.getInt(0);
            }
            parent.close();
            if (uiMerchWynikId != 0) {
                ret =  getSignaturePath(uiMerchWynikId, 0, OLD_FORM_UI_ENUM);
            }

        }

        
        uiMerchCursor.close();
        return ret;
    } 
    
    /**
     * Uses the same filter as getSignaturePath but returns DTB_ID, giving 0 when no row matches.
     */
    public static int getSignatureId(int umwId, int clientId, int formTypeEnum) {

        String where = "DTB_ID_OBIEKT1 = ? and DTB_ENUM_TYP =? ";
        String[] args;
        if (clientId != 0) {
            where += " and DTB_ID_OBIEKT2 = ?";
            args = new String[3];
        } else {
            args = new String[2];
        }
        
        args[0] = "" + umwId;
        args[1] = "" + formTypeEnum;
        
        if (clientId != 0) {
            args[2] = "" + clientId;
        }

        int ret = 0;
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.query("DANE_TRANS_BLOB", new String[] { "DTB_ID" }, where,
                args, null, null, null);

        if (cursor.moveToFirst()) {
            ret = cursor.getInt(0);
        }

        cursor.close();
        return ret;
    }

    /**
     * Inserts a new DANE_TRANS_BLOB row for the file at path and moves the file into the day
     * folder. obiekt2 is stored only for OLD_FORM_PRODINFO_ENUM, and clientId only when it is
     * non-zero. Returns false if the file is missing, the move fails or the insert does not yield
     * a positive id.
     */
    public static boolean saveNewSignature(String path, int type, int obiekt1, int obiekt2,
            int clientId) {
        System.err.println("saveSingature path " + path);
        File old = new File(path);
        if(!old.exists()) {
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "signature file not found "+old.getPath());
            return false;
        }

        ContentValues content = new ContentValues();
        content.put("DTB_ID_OBIEKT1", obiekt1);
        content.put("DTB_ENUM_TYP", type);

        if (type == OLD_FORM_PRODINFO_ENUM)
            content.put("DTB_ID_OBIEKT2", obiekt2);

        if (clientId != 0)
            content.put("DTB_ID_KLIENT", clientId);

        content.put("DTB_ID_DODAL", Integer.parseInt(SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "")));

        java.util.Date d = new java.util.Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        content.put("DTB_CZAS_DOD", formatter.format(d));
        content.put("DTB_CZAS_UTW", formatter.format(d));
        content.put("DTB_ROZMIAR", old.length());
        content.put("DTB_SORT", 0);
        content.put("DTB_AKTYW", 1);
        content.put("DTB_BLOB", "");

        SimpleDateFormat newDir = new SimpleDateFormat("yyyMMdd");

        String fileName = newDir.format(d) + "/";      
        // The file is named by the next id from range 144 of DANE_TRANS_BLOB, taken before the
        // insert; the same range is then passed to saveToTableWithRange.
        String blobname = String.valueOf(DatabaseUtils.getInstance()
                .getNextRangeId("144", "DANE_TRANS_BLOB"));
        String newPath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + fileName;

        File path2 = new File(newPath);
        if (!path2.isDirectory())
            path2.mkdirs();

        File neww = new File(newPath + blobname);
        if(!old.renameTo(neww)){
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "moving file failed: "+newPath+blobname);
            return false;
        }

        content.put("DTB_PLIK_NAZWA", fileName + blobname);
        // DTB_NAZWA adds a .jpg extension to the bare id that serves as the file name.
        content.put("DTB_NAZWA", blobname + ".jpg");


        long id = DatabaseUtils.getInstance().saveToTableWithRange("144",
                "DANE_TRANS_BLOB", content, "DTB_ID");
        if(id <= 0) {
            return false;
        }

        return true;
    }
}
