/*
 * A checked exception that carries a numeric code naming the step of photo saving that failed.
 * Callers branch on the code through getErrorCode, because the exception has no message of its
 * own.
 */
package pl.sellero.sfa.exceptions;

public class PhotoSavingException extends Exception {
    public static final int NO_TEMPORARY_FILE = 1;
    public static final int COPYING_FILE_ERROR = 2;
    public static final int UPDATE_RANGE_ERROR = 3;
    public static final int UPDATE_RANGE_UPLOAD_ERROR = 4;
    public static final int SAVE_PHOTO_DB_ERROR = 5;
    public static final int SAVE_UPLOAD_PHOTO_ERROR = 6;
    public static final int SAVE_PHOTO_EXCEPTION = 7;
    public static final int UPDATE_PHOTO_DB_ERROR = 8;
    public static final int UPDATE_UPLOAD_PHOTO_ERROR = 9;
    public static final int UPDATE_PHOTO_EXCEPTION = 10;
    /**
     * Codes 1 to 10 are consecutive, while 100 and 101 lie outside that run; the constructor
     * accepts any int, not only these constants.
     */
    public static final int FAILED_SET_ID_FROM_RANGE = 101;
    public static final int UNKNOWN_ERROR = 100;

    /**
     * Set once in the constructor; the implicit no-argument super call leaves getMessage returning
     * null.
     */
    private int errorCode;

    public PhotoSavingException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
