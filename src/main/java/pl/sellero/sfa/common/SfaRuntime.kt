/*
 * Holds fixed names and relative paths for sync files, photos, help and database copies, and
 * declares the database, persistence object and current user an implementation exposes.
 */
package pl.sellero.sfa.common

import pl.sellero.sfa.data.SfaDatabase

interface SfaRuntime {

    companion object {
        /**
         * Same directory as SYNCH_DIR_NAME plus SYNCH_PHOTO_DIR_NAME, with a trailing slash:
         * "SFA/pdata/".
         */
        const val PATH_TO_PHOTO_DIR = "SFA/pdata/"

        const val PHOTO_FILE_NAME = "photo_temp.jpg"

        const val SYNCH_DIR_NAME = "SFA"
        const val SYNCH_PHOTO_DIR_NAME = "pdata"
        const val DOWNLOAD_FILE_NAME = "sfa.dat"
        const val UPLOAD_FILE_NAME = "sfau.dat"
        const val DOWNLOAD_ZIP_FILE_NAME = "sfa_dat.zip"
        const val UPLOAD_ZIP_FILE_NAME = "sfau.zip"
        /**
         * Each path joins the sync directory and a file name, e.g. "SFA" + "/" + "sfa.dat" gives
         * "SFA/sfa.dat".
         */
        const val DOWNLOAD_PATH_NAME = SYNCH_DIR_NAME + "/" + DOWNLOAD_FILE_NAME
        const val UPLOAD_PATH_NAME = SYNCH_DIR_NAME + "/" + UPLOAD_FILE_NAME
        const val DOWNLOAD_ZIP_PATH_NAME = SYNCH_DIR_NAME + "/" + DOWNLOAD_ZIP_FILE_NAME
        const val UPLOAD_ZIP_PATH_NAME = SYNCH_DIR_NAME + "/" + UPLOAD_ZIP_FILE_NAME

        const val HELP_PATH_NAME = "$SYNCH_DIR_NAME/help"
        const val DBCOPY_PATH_NAME = "$SYNCH_DIR_NAME/sfa_db_bak"
    }

    val sfaDb: SfaDatabase

    val sfaPersistence: SFAPersistence

    /**
     * Nullable, so callers must handle the case of no user.
     */
    val currentUser: String?
}
