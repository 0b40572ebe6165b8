/*
 * Builds DANE_TRANS_BLOB rows that describe a file kept on disk by its path, name, size and a CRC
 * of its content, while DTB_BLOB itself is written empty. A caller constructs the object with a
 * path and extension and fills ids through the setters. It then calls save for a new row, update
 * for the row set by setId, or prepareValuesForInsert to get the values without writing. Static
 * helpers look up an id by reference and type and change a single column.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.ChecksumManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DaneTransBlob {
    String extension;
    String filePath = null;
    int customerId;
    int enumType;
    int referenceId;
    /**
     * 0 means no second reference, and save then leaves DTB_ID_OBIEKT2 out.
     */
    int extraReference = 0;
    int id = 0;

    /**
     * Used only by prepareValuesForInsert; save and update derive the directory and file name from
     * filePath instead.
     */
    String directoryName;
    String fileName;

    public static final int AUDIT_PDF_ENUM_TYPE = 23;

    /**
     * @param filePath - prawidlowa ścieżka do pliku
     * @param extension - rozszerzenie np.: jpg, bez kropki
     */
    public DaneTransBlob(String filePath, String extension) {
        this.filePath = filePath;
        this.extension = extension;
    }

    /**
     * Metoda zapisująca dane do bazy dla nowych rekordów
     * @return 0 jeśli błąd zapisu lub ID rekordu
     */
    public int save() {
        // enumType 0 is treated as unset, so a type must be set before saving.
        if (filePath == null || enumType == 0) {
            throw new IllegalArgumentException();
        }

        ContentValues values = new ContentValues();

        int id;

        values.put("DTB_ID_OBIEKT1", referenceId);
        if (extraReference != 0) {
            values.put("DTB_ID_OBIEKT2", extraReference);
        }
        values.put("DTB_ID_KLIENT", customerId);
        // The representative id comes from the persisted rep_id; if it is missing, parseInt of the
        // empty default throws NumberFormatException.
        id = Integer.parseInt(SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
        values.put("DTB_ID_DODAL", id);

        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("DTB_CZAS_DOD", formatter.format(date));
        values.put("DTB_CZAS_UTW", formatter.format(date));
        File file = new File(filePath);
        values.put("DTB_ROZMIAR", file.length());
        values.put("DTB_ENUM_TYP", enumType);
        values.put("DTB_SORT", 0);
        values.put("DTB_AKTYW", 1);
        values.put("DTB_BLOB", "");
        // For /x/photos/abc with extension jpg this gives DTB_PLIK_NAZWA photos/abc and DTB_NAZWA
        // abc.jpg.
        String[] parts = getFilePathParts(filePath);
        values.put("DTB_PLIK_NAZWA", parts[0] + "/" + parts[1]);
        values.put("DTB_NAZWA", parts[1] + "." + extension);
        values.put("DTB_CRC", getCheckSum(filePath));
        // The returned id is read back from values, so it is whatever DTB_ID the save call put
        // there; any result other than 1 yields 0.
        if (DatabaseUtils.getInstance().saveToTableWithRange("144", "DANE_TRANS_BLOB", values, "DTB_ID") == 1) {
            return values.getAsInteger("DTB_ID");
        } else {
            return 0;
        }
    }

    /**
     * Returns DTB_ID of the first row with this reference and type, or 0 if none; no order is
     * requested, so with several matches which one comes first is not fixed.
     */
    static public int getId(int referenceId, int enumType) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        Cursor cursor = db.query("DANE_TRANS_BLOB",
                new String[]{"DTB_ID"},
                "DTB_ID_OBIEKT1 = ? and DTB_ENUM_TYP =?",
                new String[]{referenceId + "", enumType + ""},
                null,
                null,
                null);

        int id = 0;
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Refreshes the name, path, creation time, size and CRC of the row with the set id; the add
     * time, type and references stay as stored.
     */
    public boolean update() {
        if (filePath == null || id == 0) {
            throw new IllegalArgumentException();
        }

        ContentValues values = new ContentValues();

        String[] parts = getFilePathParts(filePath);
        values.put("DTB_PLIK_NAZWA", parts[0] + "/" + parts[1]);
        values.put("DTB_NAZWA", parts[1] + "." + extension);

        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("DTB_CZAS_UTW", dateFormatter.format(date));

        File file = new File(filePath);
        values.put("DTB_ROZMIAR", file.length());
        values.put("DTB_CRC", getCheckSum(filePath));

        return DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values, "DTB_ID", id);
    }

    static public boolean updateField(int id, String fieldName, String fieldValue) {
        ContentValues values = new ContentValues();
        values.put(fieldName, fieldValue);

        return DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values, "DTB_ID", id);
    }

    /**
     * Returns the last two '/' segments, directory first and then file name. A path with no '/'
     * has one segment and fails on index -1, while /a.jpg gives an empty directory.
     */
    public static String[] getFilePathParts(String filePath) {
        String[] parts = filePath.split("/");
        final String fileName = parts[parts.length - 1];

        return new String[]{parts[parts.length-2], fileName};
    }

    public ContentValues prepareValuesForInsert() {
        ContentValues values = null;

        File file = new File(filePath);

        // A missing file is logged and yields null, so callers must check the result.
        if (file.exists()) {
            values = new ContentValues();

            values.put("DTB_ID_OBIEKT1", referenceId);
            values.put("DTB_ENUM_TYP", enumType);
            // DTB_ID_OBIEKT2 is written only for type 7, whatever extraReference holds.
            if (enumType == 7) {
                values.put("DTB_ID_OBIEKT2", extraReference);
            }
            values.put("DTB_ID_KLIENT", customerId);
            int id = Integer.parseInt(SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
            values.put("DTB_ID_DODAL", id);

            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            values.put("DTB_CZAS_DOD", formatter.format(date));
            values.put("DTB_CZAS_UTW", formatter.format(date));
            values.put("DTB_ROZMIAR", file.length());
            values.put("DTB_SORT", 0);
            values.put("DTB_AKTYW", 1);
            values.put("DTB_BLOB", "");
            // Uses directoryName and fileName, which must be set beforehand; if unset, both appear
            // in the text as null.
            values.put("DTB_PLIK_NAZWA", directoryName + "/" + fileName);
            values.put("DTB_NAZWA", fileName + "." + extension);
            values.put("DTB_CRC", getCheckSum(filePath));

        } else {
            Bpower2Logs.Companion.i("FormSignatureSaveTask", "signature file not found " + file.getPath());
        }
        return values;
    }

    /**
     * Reads the whole file into one array sized by its length, Base64-decodes it and returns the
     * CRC32 of the decoded bytes, so the file is expected to hold Base64 text. A null path, bad
     * Base64 or an I/O error is logged and returns null.
     */
    private String getCheckSum(String filePath) {
        BufferedInputStream bis = null;
        String checksum = null;
        try {
            File file;

            if (filePath != null) {
                file = new File(filePath);
            } else {
                throw new IllegalArgumentException();
            }

            bis = new BufferedInputStream(new FileInputStream(new File(filePath)));
            byte[] bytes = new byte[(int) file.length()];
            bis.read(bytes);

            checksum = ChecksumManager.getCRC32FromByte(Base64.decode(bytes, Base64.DEFAULT));

        } catch (IllegalArgumentException | IOException ex) {
            Bpower2Logs.Companion.e("DaneTransBlob", "getCheckSum ex " + ex.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
        return checksum;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setEnumType(int enumType) {
        this.enumType = enumType;
    }

    public void setExtraReference(int extraReference) {
        this.extraReference = extraReference;

    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
