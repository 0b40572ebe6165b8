/*
 * Computes CRC32 checksums of byte arrays or files as decimal strings and compares a checksum with
 * the one stored for a blob row. The string form lets a computed value be compared directly with
 * the DTB_CRC column.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;

import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ChecksumManager {

    private static final String TAG = ChecksumManager.class.getSimpleName();

    public static String getCRC32FromByte(byte[] fileBytes) {
        long checksumValue = 0;
        try {
            Checksum checksum = new CRC32();
            checksum.update(fileBytes, 0, fileBytes.length);
            // getValue returns the unsigned 32-bit CRC in a long, so the text is never negative.
            // On any failure, such as a null array, the result stays 0.
            checksumValue = checksum.getValue();
        } catch (Exception e) {
            System.err.println("getCRC32 exception:" + e.getMessage());
        }

        Bpower2Logs.Companion.i(TAG, "getCRC32 checksum " + String.valueOf(checksumValue));
        return String.valueOf(checksumValue);
    }

    public static boolean checkDtbCRC32(String photoId, String currentCheckSum) {
        String query = "select DTB_CRC from DANE_TRANS_BLOB where DTB_ID = ?";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{photoId});
        if (cursor.moveToFirst()) {
            String checkSumFromDb = cursor.getString(0);
            cursor.close();
            Bpower2Logs.Companion.i(TAG, "checkCRC32 photoId" + photoId + " checkSumFromDb " + checkSumFromDb + " currentCheckSum " + currentCheckSum);
            // The comparison is by text, so the stored value must use the same decimal form these
            // methods produce. A null stored value never matches.
            if (!currentCheckSum.equals(checkSumFromDb)) {
                Bpower2Logs.Companion.i(TAG, "Checksum is not valid");
                return false;
            }
            return  true;
        } else {
            cursor.close();
            Bpower2Logs.Companion.i(TAG, "checkCRC32 file does not exist");
            return false;
        }


    }

    public static String getCRC32(String picFile) {
        long number = 0;
        try {
            FileInputStream fis = new FileInputStream(picFile);

            Checksum checksum = new CRC32();
            // update the current checksum with the bytes read from the file
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Reads 1024-byte chunks until read returns -1, so the whole file is processed
            // regardless of its size.
            while ((bytesRead = fis.read(buffer)) != -1) {
                checksum.update(buffer, 0, bytesRead);
            }
            fis.close();
            // get the current checksum value
            long checksumValue = checksum.getValue();
            number = checksumValue;
        } catch (Exception e) {
            // Any error leaves the result at 0, which is also the CRC32 of an empty file.
            System.err.println("getCRC32 exception:" + e.getMessage());
        }

        return String.valueOf(number);
    }
}
