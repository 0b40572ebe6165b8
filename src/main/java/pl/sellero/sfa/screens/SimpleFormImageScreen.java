/*
 * Shows, captures, picks and saves one photo for a form field, storing it as base64 text under the
 * pdata folder on external storage. After storage permission is granted, onStart decodes the
 * stored file named by the intent through ImageEncodeTask in decode mode. A camera shot or a
 * picked file is loaded into mImageBitmap by loadPhotoToBitmap. Accept or back then runs the
 * encode mode, which shrinks the JPEG below a size limit, writes it to the temp folder, reports
 * path and CRC32 to PhotoManager and finishes. A missing or mismatched file leads to a yes/no
 * dialog that downloads it and decodes again.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PhotoManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.ChecksumManager;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * The activity is its own click, dialog and download listener, so every button press, yes/no
 * answer and download result returns to the methods below, told apart by view identity, dialog id
 * or request code.
 */
public class SimpleFormImageScreen extends BaseActivity implements View.OnClickListener,
                DialogFactoryListener, FileDownloadTask.FileDownloadListener {

        /**
         * Background worker whose mode is fixed at construction. Encode turns mImageBitmap into a
         * size-limited JPEG, writes it as base64 into the temp folder and reports it in
         * onPostExecute. Decode reads the base64 file named by inputImageName, checks its CRC32
         * and loads it into mImageBitmap. doInBackground reads and writes the enclosing activity's
         * fields directly, so the progress dialog from onPreExecute keeps the user from changing
         * them while the work runs.
         */
        protected class ImageEncodeTask extends AsyncTask<Void, Void, Void> {
                /**
                 * Only the two public values are passed to the constructor; the negative values
                 * and 2 are decode outcomes kept in modeDecodeResult and switched on in
                 * onPostExecute.
                 */
                public static final int MODE_DECODE = 1;
                public static final int MODE_ENCODE = 0;
                /**
                 * Each negative outcome maps to its own toast or dialog in onPostExecute, while
                 * MODE_DECODE_OK produces no message at all.
                 */
                private static final int MODE_DECODE_FAIL = -1;
                private static final int MODE_DECODE_FILE_NOT_FOUND = -2;
                private static final int MODE_DECODE_OK = 2;
                private static final int MODE_DECODE_OUT_OF_MEMORY = -3;
                private static final int MODE_DECODE_WRONG_CHECKSUM = -4;
                /**
                 * Context for toasts, dialogs and finish; callers pass the enclosing activity
                 * itself.
                 */
                private SimpleFormImageScreen act;
                /**
                 * Both stay empty when encode succeeds with no bitmap, so savedPhoto then receives
                 * an empty path and an empty checksum, which is how a deleted photo is reported.
                 */
                private String imageCheckSum = "";
                String relativePath = "";
                /**
                 * True once a JPEG within the limit, or at the quality floor, has been written, or
                 * when there is nothing to save.
                 */
                boolean modeEncodeSuccessful = false;
                private int mode = MODE_ENCODE;
                private int modeDecodeResult;
                private boolean photoNotFound = false;

                public ImageEncodeTask(final SimpleFormImageScreen act, final int mode) {
                        this.act = act;
                        this.mode = mode;
                }

                @Override
                protected Void doInBackground(final Void... arg0) {
                        if (this.mode == SimpleFormImageScreen.ImageEncodeTask.MODE_ENCODE) {
                                // With no bitmap (never loaded, or cleared by deleteCurrentImage)
                                // encode succeeds at once without writing any file.
                                if (SimpleFormImageScreen.this.mImageBitmap != null) {
                                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                        byte[] byteArray = new byte[] {};
                                        // Quality starts at 100 and falls by
                                        // PHOTO_COMPRESSION_STEP while the output is too large;
                                        // scaleCounter is the power of two used as sample size
                                        // whenever the source file is reloaded.
                                        int jpegCompressionValue = 100;
                                        int scaleCounter = 0;
                                        final String photoSizeString = SysRegistryUtils.getInstance()
                                                        .getStringRegistryValue("camera_image_filesize_limit_mb", "");
                                        // Limit in megabytes from the registry; an empty or
                                        // unparsable value keeps the 0.75 default.
                                        Double photoMaxSize = 0.75;
                                        try {
                                                photoMaxSize = Double.parseDouble(photoSizeString);
                                        } catch (final Exception e) {
                                                // nothing
                                        }

                                        // Megabytes are turned into bytes with a factor of
                                        // 1,000,000, so the default allows 750,000 bytes and a
                                        // registry value of 2 allows 2,000,000.
                                        final double photoMaxSizeInByte = photoMaxSize * 1000000;
                                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "photoMaxSize: " + photoMaxSizeInByte);
                                        int newScaleCounter = 0;
                                        boolean loadOk = true;
                                        // Each pass either reloads the source at the current scale
                                        // (loadOk) or only recompresses the bitmap already loaded
                                        // at a lower quality. With step 5 and floor 20 quality
                                        // runs 100, 95, ..., 20, so there are at most 17
                                        // compressions per scale, and the one at 20 is accepted
                                        // whatever its size. The loop also ends once scaleCounter
                                        // reaches MAX_SCALE_COUNTER.
                                        while (!this.modeEncodeSuccessful
                                                        && scaleCounter < SimpleFormImageScreen.MAX_SCALE_COUNTER) {
                                                // the file is reloaded when the scale has to change
                                                if (loadOk) {
                                                        // Saving-mode reload of tempPhotoPath with sample
                                                        // size 2^scaleCounter; counter 2 keeps one pixel in
                                                        // four per side. The method may raise the counter
                                                        // itself after decode failures, so its return value
                                                        // replaces ours, and a negative value means no scale
                                                        // up to the limit decoded and encode fails.
                                                        newScaleCounter = SimpleFormImageScreen.this.loadPhotoToBitmap(
                                                                        scaleCounter, null, false);
                                                        if (newScaleCounter < 0) {
                                                                break;
                                                        } else {
                                                                scaleCounter = newScaleCounter;
                                                        }
                                                }
                                                try {
                                                        // The stream is shared by all passes; reset drops
                                                        // the previous attempt so the length check sees only
                                                        // the current JPEG.
                                                        byteArrayOutputStream.reset();
                                                        SimpleFormImageScreen.this.mImageBitmap.compress(
                                                                        Bitmap.CompressFormat.JPEG,
                                                                        jpegCompressionValue, byteArrayOutputStream);
                                                        byteArray = byteArrayOutputStream.toByteArray();

                                                        // check if photo is below max size set in prefs
                                                        if (byteArray.length <= photoMaxSizeInByte
                                                                        || jpegCompressionValue <= SimpleFormImageScreen.PHOTO_MIN_QUALITY) {
                                                                // Accepted either because the JPEG fits or because
                                                                // quality has reached PHOTO_MIN_QUALITY, so the loop
                                                                // ends here.
                                                                this.modeEncodeSuccessful = true;
                                                                loadOk = true;
                                                                // Base64 produces four characters per three bytes,
                                                                // hence the 1.33 factor in the logged estimate;
                                                                // 600,000 JPEG bytes give about 798,000 characters.
                                                                final double afterEncodeSize = byteArray.length;
                                                                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                                                                "photo loaded to byteArray size: "
                                                                                                + byteArray.length
                                                                                                + " jpegCompressionValue "
                                                                                                + jpegCompressionValue
                                                                                                + "expected base64 string size: "
                                                                                                + afterEncodeSize * 1.33);

                                                        } else {
                                                                // but if photo is still to big, then decrement
                                                                // jpegCompressionValue in while step
                                                                loadOk = false;
                                                                // Too large: loadOk false keeps the current bitmap,
                                                                // so the next pass only recompresses it at quality
                                                                // lowered by five, for example 100 to 95.
                                                                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                                                                "compressing file jpegCompressionValue: "
                                                                                                + jpegCompressionValue
                                                                                                + " byteArray.length "
                                                                                                + byteArray.length);
                                                                jpegCompressionValue = jpegCompressionValue
                                                                                - SimpleFormImageScreen.PHOTO_COMPRESSION_STEP;
                                                        }
                                                } catch (final Exception exception) {
                                                        // An exception while compressing makes the next pass
                                                        // reload the source one power of two smaller,
                                                        // halving each side; the quality reached so far is
                                                        // kept, not reset to 100.
                                                        loadOk = true;
                                                        scaleCounter++;
                                                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                                                        "compressing file scaleCounter: "
                                                                                        + scaleCounter);
                                                }
                                                try {
                                                        // Closing a ByteArrayOutputStream has no effect, so
                                                        // the same stream is still usable on the next pass.
                                                        byteArrayOutputStream.close();
                                                } catch (final Exception iOException) {
                                                }
                                        }
                                        // byteArray holds the last JPEG produced; it is stored
                                        // only when the loop accepted it.
                                        if (this.modeEncodeSuccessful) {
                                                String fileName = "";
                                                final Base64 base64 = new Base64();
                                                // The checksum covers the raw JPEG bytes rather than
                                                // the base64 text, the same form decode checks after
                                                // decoding.
                                                this.imageCheckSum = ChecksumManager.getCRC32FromByte(byteArray);
                                                final String base64Encoded = base64.encodeToString(byteArray);
                                                try {
                                                        // The temp folder under pdata is created on demand;
                                                        // if that fails, the FileWriter below throws and the
                                                        // handler marks encode as failed.
                                                        final File tempDir = new File(Environment
                                                                        .getExternalStorageDirectory()
                                                                        + "/SFA/pdata/"
                                                                        + SimpleFormImageScreen.TEMP_DIR);
                                                        if (!tempDir.isDirectory()) {
                                                                tempDir.mkdirs();
                                                        }
                                                        // Name is the prefix, the current millisecond count
                                                        // and .dat; relativePath is relative to pdata, the
                                                        // same form the decode path expects in
                                                        // inputImageName.
                                                        fileName = SimpleFormImageScreen.PHOTO_PREFIX
                                                                        + System.currentTimeMillis() + ".dat";
                                                        this.relativePath = SimpleFormImageScreen.TEMP_DIR + "/"
                                                                        + fileName;
                                                        final File b64PhotoFile = new File(Environment
                                                                        .getExternalStorageDirectory()
                                                                        + "/SFA/pdata/" + this.relativePath);
                                                        final FileWriter fileWriter = new FileWriter(b64PhotoFile);
                                                        final BufferedWriter bufferedWriter = new BufferedWriter(
                                                                        fileWriter);
                                                        // The writer is closed even when write throws, and
                                                        // the exception then reaches the IOException handler
                                                        // below.
                                                        try {
                                                                bufferedWriter.write(base64Encoded.toCharArray());
                                                                bufferedWriter.flush();
                                                        } finally {
                                                                bufferedWriter.close();
                                                        }
                                                        // tempPhotoPath is either the camera output or a
                                                        // file picked from disk; only camera shots and
                                                        // downloads set deleteAfterEncode, so a picked file
                                                        // survives encoding.
                                                        final File jpegPhotoFile = new File(SimpleFormImageScreen.this.tempPhotoPath
                                                                        .getAbsolutePath());
                                                        // a file that was loaded from disk is NOT deleted
                                                        // after encode
                                                        if (jpegPhotoFile.exists()
                                                                        && SimpleFormImageScreen.this.deleteAfterEncode) {
                                                                jpegPhotoFile.delete();
                                                        }
                                                } catch (final IOException e) {
                                                        // Any write failure turns the result into failure,
                                                        // so onPostExecute shows the size toast and the
                                                        // activity stays open.
                                                        this.modeEncodeSuccessful = false;
                                                        Bpower2Logs.Companion.e(SimpleFormImageScreen.TAG,
                                                                        "error during saving coded photo file: "
                                                                                        + e.getMessage());
                                                }
                                        }
                                } else {
                                        // if no photo is chosen by user
                                        this.modeEncodeSuccessful = true;
                                }
                        } else if (this.mode == SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE) {
                                // Decode starts with the OK outcome and each failure overwrites
                                // it; the first failure decides which later steps still run.
                                this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_OK;
                                // release memory from last loaded photo
                                SimpleFormImageScreen.this.mImageBitmap = null;
                                final Base64 b64 = new Base64();
                                FileInputStream fis = null;
                                try {
                                        // inputImageName is relative to pdata, for example
                                        // temp/photo_ plus a number after an earlier encode, or a
                                        // folder and an id separated by a slash.
                                        final String filePath = Environment.getExternalStorageDirectory()
                                                        + "/SFA/pdata/" + SimpleFormImageScreen.this.inputImageName;
                                        try {
                                                fis = new FileInputStream(filePath);
                                        } catch (final FileNotFoundException fileNotFoundException) {
                                                // A missing file is not treated as a read error;
                                                // onPostExecute offers to download it instead.
                                                this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_FILE_NOT_FOUND;
                                                Bpower2Logs.Companion.e(SimpleFormImageScreen.TAG,
                                                                "error::photo file not found on disk: "
                                                                                + fileNotFoundException.getMessage());
                                        }
                                        // Reading only happens when the file opened.
                                        if (this.modeDecodeResult != SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_FILE_NOT_FOUND) {
                                                byte[] imageBase64 = null;
                                                try {
                                                        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                                        final byte[] b = new byte[1024];
                                                        int numBytesRead = 0;
                                                        // Reads the whole file in 1024-byte chunks; the
                                                        // base64 text and the decoded bytes are both held in
                                                        // memory at the same time.
                                                        while (-1 != (numBytesRead = fis.read(b))) {
                                                                bo.write(b, 0, numBytesRead);
                                                        }
                                                        bo.flush();
                                                        // Base64 text is plain ASCII, so building the string
                                                        // with the default charset keeps it intact for
                                                        // decoding.
                                                        final String base64Decoded = new String(bo.toByteArray());
                                                        bo.close();
                                                        imageBase64 = b64.decode(base64Decoded);

                                                        // checking if photo checksum is correct
                                                        if (SimpleFormImageScreen.this.inputImageName.indexOf(SimpleFormImageScreen.TEMP_DIR) < 0) {
                                                                // Checksums are checked only for names that do not
                                                                // contain the temp folder name. The key is value
                                                                // when the intent supplied one, otherwise the second
                                                                // slash-separated part of inputImageName, so
                                                                // folder/57 gives 57. A mismatch is ignored right
                                                                // after a download because fileDownloaded sets
                                                                // downloadedFile.
                                                                if (!ChecksumManager.checkDtbCRC32(
                                                                                SimpleFormImageScreen.this.value != null
                                                                                                ? SimpleFormImageScreen.this.value
                                                                                                : SimpleFormImageScreen.this.inputImageName
                                                                                                                .split("/")[1],
                                                                                ChecksumManager
                                                                                                .getCRC32FromByte(imageBase64))
                                                                                && !SimpleFormImageScreen.this.downloadedFile) {
                                                                        // Returning here still runs the outer finally, which
                                                                        // closes the stream; no bitmap is loaded and
                                                                        // onPostExecute offers a fresh download.
                                                                        this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_WRONG_CHECKSUM;
                                                                        SimpleFormImageScreen.this.downloadedFile = false;
                                                                        return null;
                                                                }
                                                        }
                                                } catch (final IOException iOException) {
                                                        // The IOException branch must come before the
                                                        // broader one; every other exception lands with
                                                        // OutOfMemoryError and is reported with the
                                                        // out-of-memory message.
                                                        this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_FAIL;
                                                        Bpower2Logs.Companion.e(SimpleFormImageScreen.TAG,
                                                                        "IOexception while reading photo file: "
                                                                                        + iOException.getMessage());
                                                } catch (final Exception | OutOfMemoryError exception) {
                                                        Bpower2Logs.Companion.e(SimpleFormImageScreen.TAG,
                                                                        "out of memory: file to big "
                                                                                        + exception.getMessage());
                                                        this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_OUT_OF_MEMORY;
                                                }
                                                // Display-mode load of the decoded bytes starting at
                                                // full scale; a negative result means no scale below
                                                // MAX_SCALE_COUNTER fit the view and texture limit.
                                                if (this.modeDecodeResult == SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_OK) {
                                                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                                                        "loadPhotoToBitmap(0, imageBytes)");
                                                        final int result = SimpleFormImageScreen.this
                                                                        .loadPhotoToBitmap(0, imageBase64, true);
                                                        if (result < 0) {
                                                                this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_OUT_OF_MEMORY;
                                                        }
                                                }
                                        }
                                } catch (final Exception e) {
                                        // Handles anything thrown outside the inner handlers and
                                        // reports it as a generic display error.
                                        this.modeDecodeResult = SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE_FAIL;
                                        Bpower2Logs.Companion.e(SimpleFormImageScreen.TAG, "error during reading coded photo file: "
                                                        + e.getMessage());
                                } finally {
                                        // Runs on every exit from the decode branch, including the
                                        // early return on a checksum mismatch.
                                        try {
                                                if (fis != null) {
                                                        fis.close();
                                                }
                                        } catch (final Exception e) {
                                                // nothing
                                        }
                                }
                        }

                        return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                        // Runs on the UI thread after either mode. The bitmap is shown only if its
                        // pixel memory is at most 100,000,000 bytes; a 2048 by 2048 ARGB bitmap
                        // uses 16,777,216 bytes and passes.
                        if (SimpleFormImageScreen.this.mImageBitmap != null
                                        && SimpleFormImageScreen.this.mImageBitmap.getByteCount() < 100000001) {
                                SimpleFormImageScreen.this.imageView.setImageBitmap(SimpleFormImageScreen.this.mImageBitmap);
                                SimpleFormImageScreen.this.imageView.setIsPhoto(true);
                        }

                        // Dismissed in both modes and for every outcome, before any toast or
                        // dialog below appears.
                        SimpleFormImageScreen.this.progressDialog.dismiss();
                        if (this.mode == SimpleFormImageScreen.ImageEncodeTask.MODE_ENCODE) {
                                if (!this.modeEncodeSuccessful) {
                                        Toast.makeText(this.act, R.string.to_big_photo_saving_failed, Toast.LENGTH_LONG)
                                                        .show();
                                } else {
                                        // The caller learns the result through PhotoManager, keyed
                                        // by the listener id from the intent, and not through an
                                        // activity result.
                                        PhotoManager.getInstance().savedPhoto(SimpleFormImageScreen.this.photoListenerId,
                                                        this.relativePath, this.imageCheckSum);
                                        this.act.finish();
                                }
                        } else if (this.mode == SimpleFormImageScreen.ImageEncodeTask.MODE_DECODE) {
                                // The two read failures only inform the user; a missing file and a
                                // checksum mismatch both open the same yes/no dialog, whose
                                // positive answer starts the download in dialogButtonPressed.
                                // MODE_DECODE_OK needs no case.
                                switch (this.modeDecodeResult) {
                                case MODE_DECODE_FAIL:
                                        Toast.makeText(this.act, R.string.displaying_photo_error_message,
                                                        Toast.LENGTH_LONG).show();
                                        break;
                                case MODE_DECODE_OUT_OF_MEMORY:
                                        Toast.makeText(this.act, R.string.not_enough_memory_for_photo,
                                                        Toast.LENGTH_LONG).show();
                                        break;
                                case MODE_DECODE_FILE_NOT_FOUND:
                                        DialogFactory.getYesNoAlertDialog(this.act,
                                                        this.act.getString(R.string.photo_download_question),
                                                        SimpleFormImageScreen.DIALOG_DOWNLOAD_PHOTO_ID, this.act).show();
                                        break;
                                case MODE_DECODE_WRONG_CHECKSUM:
                                        DialogFactory.getYesNoAlertDialog(this.act, this.act
                                                        .getString(R.string.new_version_of_file_found_on_server),
                                                        SimpleFormImageScreen.DIALOG_DOWNLOAD_PHOTO_ID, this.act).show();
                                }
                        }
                }

                @Override
                protected void onPreExecute() {
                        super.onPreExecute();
                        // Indeterminate and stored on the activity so onPostExecute can dismiss
                        // it.
                        SimpleFormImageScreen.this.progressDialog = ProgressDialog.show(this.act, "",
                                        SimpleFormImageScreen.this.getString(R.string.message_please_wait), true);
                }
        }

        /**
         * Dialog ids go to DialogFactory and come back in dialogButtonPressed to tell the four
         * questions apart.
         */
        private static final int DIALOG_DELETE_ID = 100;
        private static final int DIALOG_MAKE_PHOTO_ID = 101;
        private static final int DIALOG_SAVE_PHOTO_ID = 102;
        private static final int DIALOG_DOWNLOAD_PHOTO_ID = 103;
        /**
         * Request codes for startActivityForResult, telling the picker and camera results apart in
         * onActivityResult.
         */
        private static final int LOAD_PHOTO_ACTION = 1002;
        private static final int MAKE_PHOTO_ACTION = 1001;
        /**
         * Upper bound for the scale exponent; sample sizes run 1, 2, 4 and up to 512 at counter 9.
         */
        private static final int MAX_SCALE_COUNTER = 10;
        /**
         * Width and height limit used when the registry texture size cannot be parsed.
         */
        private static final int MAX_TEXTURE_RESOLUTION = 2048;
        /**
         * Quality drop per encode pass and the quality at which any size is accepted.
         */
        private static final int PHOTO_COMPRESSION_STEP = 5;
        /**
         * Returned by loadPhotoToBitmap when no scale worked; callers only test for a negative
         * value.
         */
        private static final int PHOTO_LOADING_INTO_BITMAP_FAILURE = -1;
        private static final int PHOTO_MIN_QUALITY = 20;
        /**
         * Intent extra keys read in onCreate.
         */
        public static final String INPUT_IMAGE_NAME = "input_image_name";
        public static final String INPUT_VALUE = "input_value";
        public static final String PHOTO_EDITABLE = "photo_editable";
        public static final String PHOTO_EXTENSION = ".jpg";
        public static final String PHOTO_LISTENER_ID = "photo_listener_id";
        /**
         * Prefix and folder for encoded files; TEMP_DIR also marks names that skip the checksum
         * check on decode.
         */
        public static final String PHOTO_PREFIX = "photo_";
        public static final String TEMP_DIR = "temp";
        private static final String TAG = SimpleFormImageScreen.class.getSimpleName();

        private ImageButton acceptPhotoButton;

        private ImageButton deleteButton;
        private String inputImageName;
        private ImageButton loadPhotoButton;
        private ImageButton makePhotoButton;
        /**
         * Where the camera writes its picture and where encode reloads the source from;
         * onActivityResult replaces it with a file chosen from disk.
         */
        private File tempPhotoPath = new File(Environment.getExternalStorageDirectory() + "/SFA/photo_temp.jpg");
        private TouchScreen imageView;
        /**
         * Lets proceedStart decode the stored photo only once per instance, although onStart runs
         * every time the screen returns.
         */
        private boolean firstStart = true;
        /**
         * imagePresent decides whether taking or deleting a photo asks first; imageChanged decides
         * whether accept and back save or simply close.
         */
        private boolean imagePresent = false;
        private boolean imageChanged = false;
        private boolean isPhotoEditable = true;
        /**
         * Optional checksum key from the intent, preferred over the id taken from inputImageName.
         */
        private String value;
        /**
         * Current photo, written by both the UI thread and ImageEncodeTask; null means no photo.
         */
        private Bitmap mImageBitmap;
        private String photoListenerId;
        private ProgressDialog progressDialog;
        /**
         * Folder-qualified remote name built in dialogButtonPressed and passed to the download.
         */
        private String downloadedPhotoName = "";
        /**
         * Set after a successful download so the following decode does not reject the file on
         * checksum.
         */
        private boolean downloadedFile = false;
        /**
         * True for camera shots and downloads, false for files picked from disk, so a user's own
         * file is kept after encoding.
         */
        private boolean deleteAfterEncode = true;

        /**
         * Only the positive button acts; any other answer leaves the screen unchanged.
         */
        @Override
        public void dialogButtonPressed(final int dialogId, final int whichButton) {
                switch (dialogId) {
                case SimpleFormImageScreen.DIALOG_MAKE_PHOTO_ID:
                        if (whichButton == Dialog.BUTTON_POSITIVE) {
                                this.showCameraScreen();
                        }
                        break;
                case SimpleFormImageScreen.DIALOG_DELETE_ID:
                        if (whichButton == Dialog.BUTTON_POSITIVE) {
                                this.deleteCurrentImage();
                        }
                        break;
                case SimpleFormImageScreen.DIALOG_SAVE_PHOTO_ID:
                        if (whichButton == Dialog.BUTTON_POSITIVE) {
                                // save photo here
                                new ImageEncodeTask(this, ImageEncodeTask.MODE_ENCODE).execute();
                        }
                        break;
                case SimpleFormImageScreen.DIALOG_DOWNLOAD_PHOTO_ID:
                        if (whichButton == Dialog.BUTTON_POSITIVE) {
                                // Looks up the stored name for the id in the second
                                // slash-separated part of inputImageName, so that name must
                                // contain a slash or split()[1] throws.
                                final Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                                                .rawQuery("select DTB_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?",
 new String[] {this.inputImageName.split("/")[1]});
                                if (cur.moveToFirst()) {
                                        this.downloadedPhotoName = cur.getString(0);
                                        // Keeps the folder part: folder/57 with a stored name of
                                        // pic.jpg becomes folder/pic.jpg, which FileDownloadTask
                                        // fetches and fileDownloaded later renames back to
                                        // inputImageName.
                                        this.downloadedPhotoName = this.inputImageName.split("/")[0] + "/"
                                                        + this.downloadedPhotoName;
                                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                                        "remoteFileName: " + this.downloadedPhotoName);
                                        new FileDownloadTask(this, this, this.downloadedPhotoName).execute();
                                } else {
                                        // No row for the id means nothing can be downloaded.
                                        Toast.makeText(this, R.string.photo_download_error, Toast.LENGTH_LONG).show();
                                }
                                // Closed in both branches.
                                cur.close();
                        }
                        break;
                }
        }

        /**
         * Builds decode options that shrink the image to about the view size divided by powerInt.
         * A 1080x1920 view with powerInt 2 gives a 540x960 target; a 4000x3000 photo then gets
         * min(4000/540, 3000/960) = min(7, 3) = 3 as sample size. The bounds pass reads only
         * dimensions, so it works from a file path or from bytes.
         */
        private BitmapFactory.Options getBitmapOptions(final String fileName, final byte[] imgByte,
                        final int powerInt) {
                // Get the dimensions of the View
                final int targetW = this.imageView.getWidth();
                final int targetH = this.imageView.getHeight();
                int width = 0;
                int height = 0;
                // Before layout the view reports zero size; measure(0, 0) with unspecified specs
                // gives its preferred size instead.
                if (targetW == 0 || targetH == 0) {
                        this.imageView.measure(0, 0);
                        width = this.imageView.getMeasuredWidth() / powerInt;
                        height = this.imageView.getMeasuredHeight() / powerInt;
                } else {
                        width = targetW / powerInt;
                        height = targetH / powerInt;
                }

                // Get the dimensions of the bitmap
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Bounds-only decode fills outWidth and outHeight without allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                if (imgByte == null) {
                        BitmapFactory.decodeFile(fileName, bmOptions);
                } else {
                        BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, bmOptions);
                }
                final int photoW = bmOptions.outWidth;
                final int photoH = bmOptions.outHeight;
                // Determine how much to scale down the image
                final int scaleFactor = Math.min(photoW / width, photoH / height);
                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "scaleFactor " + scaleFactor);
                // Decode the image file into a Bitmap sized to fill the view
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                return bmOptions;
        }

        /**
         * Saving-mode options: the sample size is exactly powerInt and ignores the view, so
         * counter 0 decodes the file at full resolution.
         */
        private BitmapFactory.Options getBitmapOptionsForSaving(final String fileName, final int powerInt) {
                // Get the dimensions of the bitmap
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, bmOptions);
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = powerInt;
                bmOptions.inPurgeable = true;
                return bmOptions;
        }

        /**
         * Shows the placeholder and marks the screen changed, so accept or back will run encode
         * with a null bitmap and report an empty path and checksum.
         */
        private void deleteCurrentImage() {
                this.mImageBitmap = null;
                this.imageView.setImageResource(R.drawable.photo);
                this.imageView.setIsPhoto(false);
                this.deleteButton.setEnabled(false);
                this.imagePresent = false;
                this.imageChanged = true;
        }

        /**
         * Only RESULT_OK acts; a cancelled camera or picker leaves everything as it was.
         */
        @Override
        protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "requestCode: " + requestCode + " resultCode:" + resultCode);
                if (requestCode == SimpleFormImageScreen.MAKE_PHOTO_ACTION && resultCode == Activity.RESULT_OK) {
                        // The camera wrote into tempPhotoPath, so that file is deleted once
                        // encoded.
                        this.deleteAfterEncode = true;
                        this.loadPhotoToView();
                } else if (requestCode == SimpleFormImageScreen.LOAD_PHOTO_ACTION
                                && resultCode == Activity.RESULT_OK) {
                        // The picker returns the chosen path in this extra; it becomes the source
                        // for display and for later encoding.
                        final String filePath = data.getStringExtra("sfaFileExplorer_selected_file_path");
                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "loaded file: " + filePath);
                        this.tempPhotoPath = new File(filePath);
                        this.deleteAfterEncode = false;
                        this.loadPhotoToView();
                }
        }

        /**
         * Display-mode decode of tempPhotoPath from full scale. On success the photo counts as
         * present and changed; on failure only a toast is shown and the flags stay as they were.
         */
        private void loadPhotoToView() {
                final int result = this.loadPhotoToBitmap(0, null, true);
                if (result < 0) {
                        Toast.makeText(this, R.string.to_big_photo_saving_failed, Toast.LENGTH_LONG).show();
                } else {
                        this.imageView.setImageBitmap(this.mImageBitmap);
                        this.imageView.setIsPhoto(true);
                        this.deleteButton.setEnabled(true);
                        this.imagePresent = true;
                        this.imageChanged = true;
                }
        }

        /**
         * Same rule as the accept button: a registry value of 0 saves silently, any other value
         * (default 1) asks first, and an unchanged photo just closes.
         */
        @Override
        public void onBackPressed() {
                if (this.imageChanged) {
                        if (SysRegistryUtils.getInstance().getRegistryValue("camera_confirm_save_on_exit", 1) == 0) {
                                // saving without questions
                                new ImageEncodeTask(this, ImageEncodeTask.MODE_ENCODE).execute();
                        } else {
                                DialogFactory.getYesNoAlertDialog(this,
                                                this.getString(R.string.photo_item_save_label),
                                                SimpleFormImageScreen.DIALOG_SAVE_PHOTO_ID, this).show();
                        }
                } else {
                        // if no changes then close
                        this.finish();
                }
        }

        @Override
        public void onClick(final View imageCaptureButton) {
                // Replacing an existing photo asks first; the positive answer opens the camera
                // through dialogButtonPressed.
                if (imageCaptureButton == this.makePhotoButton) {
                        if (this.imagePresent) {
                                DialogFactory.getYesNoAlertDialog(this,
                                                this.getString(R.string.photo_item_remove_warning_label),
                                                SimpleFormImageScreen.DIALOG_MAKE_PHOTO_ID, this).show();
                        } else {
                                this.showCameraScreen();
                        }
                } else if (imageCaptureButton == this.deleteButton) {
                        if (this.imagePresent) {
                                DialogFactory.getYesNoAlertDialog(this,
                                                this.getString(R.string.photo_item_delete_label),
                                                SimpleFormImageScreen.DIALOG_DELETE_ID, this).show();
                        } else {
                                // With no photo the reset runs directly, which still marks the
                                // screen as changed.
                                this.deleteCurrentImage();
                        }
                } else if (imageCaptureButton == this.loadPhotoButton) {
                        // The picker result returns through onActivityResult with
                        // LOAD_PHOTO_ACTION.
                        final Intent intent = new Intent(this, SfaFileExplorer.class);
                        intent.putExtra("explorer_extension_mode", SfaFileExplorer.PHOTO_MODE);
                        this.startActivityForResult(intent, SimpleFormImageScreen.LOAD_PHOTO_ACTION);
                } else if (imageCaptureButton == this.acceptPhotoButton) {
                        // Same save rule as onBackPressed.
                        if (this.imageChanged) {

                                if (SysRegistryUtils.getInstance().getRegistryValue("camera_confirm_save_on_exit", 1) == 0) {
                                        // saving without questions
                                        new ImageEncodeTask(this, ImageEncodeTask.MODE_ENCODE).execute();
                                } else {
                                        DialogFactory.getYesNoAlertDialog(this,
                                                        this.getString(R.string.photo_item_save_label),
                                                        SimpleFormImageScreen.DIALOG_SAVE_PHOTO_ID, this).show();
                                }
                        } else {
                                // if no changes then close
                                this.finish();
                        }
                }
        }

        /**
         * Wires the buttons and reads the intent extras; loading the stored photo waits for
         * onStart and the storage permission.
         */
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                this.setContentView(R.layout.simple_form_image_item);
                final ActionBar actionBar = this.getSupportActionBar();
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(R.drawable.ic_launcher);
                this.deleteButton = (ImageButton) this.findViewById(R.id.imageItemButtonDelete);
                this.deleteButton.setOnClickListener(this);
                // Enabled later, once a photo is present.
                this.deleteButton.setEnabled(false);
                this.makePhotoButton = (ImageButton) this.findViewById(R.id.imageItemButtonPhoto);
                this.makePhotoButton.setOnClickListener(this);
                this.loadPhotoButton = (ImageButton) this.findViewById(R.id.imageItemButtonLoad);
                this.loadPhotoButton.setOnClickListener(this);
                this.acceptPhotoButton = (ImageButton) this.findViewById(R.id.imageItemAcceptPhoto);
                this.acceptPhotoButton.setOnClickListener(this);
                this.imageView = (TouchScreen) this.findViewById(R.id.imageItemImageView);
                this.isPhotoEditable = this.getIntent().getBooleanExtra(SimpleFormImageScreen.PHOTO_EDITABLE, true);
                this.inputImageName = this.getIntent().getStringExtra(SimpleFormImageScreen.INPUT_IMAGE_NAME);
                this.value = this.getIntent().getStringExtra(SimpleFormImageScreen.INPUT_VALUE);
                this.photoListenerId = this.getIntent().getStringExtra(SimpleFormImageScreen.PHOTO_LISTENER_ID);
                // Camera and disk buttons are disabled when no app handles image capture or the
                // intent marks the photo read-only.
                if (!this.isPhotoAvailable() || !this.isPhotoEditable) {
                        this.makePhotoButton.setEnabled(false);
                        this.loadPhotoButton.setEnabled(false);
                } else {
                        this.makePhotoButton.setEnabled(true);
                        // Picking from disk is offered only when the registry value is exactly 1;
                        // otherwise its whole layout is hidden.
                        if (SysRegistryUtils.getInstance().getRegistryValue("camera_image_from_disk_allowed", 0) != 1) {
                                ((LinearLayout) this.findViewById(R.id.imageItemLayoutLoad)).setVisibility(View.GONE);
                        } else {
                                this.loadPhotoButton.setEnabled(true);
                        }
                }
                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "input image name:" + this.inputImageName);
        }

        @Override
        protected void onStart() {
                super.onStart();
                // With permission already granted loading starts now; otherwise it continues only
                // from onRequestPermissionsResult.
                if (PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)) {
                        this.proceedStart();
                }
        }

        private void proceedStart() {
                // Guards the decode so it runs once per instance, even though both onStart and the
                // permission callback call here.
                if (this.firstStart) {
                        this.firstStart = false;
                        if (this.inputImageName != null && !this.inputImageName.equals("")) {
                                new ImageEncodeTask(this, ImageEncodeTask.MODE_DECODE).execute();
                                // Delete is enabled only for editable photos, while imagePresent
                                // is set before the decode finishes, so taking a new photo asks
                                // before replacing.
                                if (this.isPhotoEditable) {
                                        this.deleteButton.setEnabled(true);
                                }
                                this.imagePresent = true;
                        }
                }
        }

        private boolean isPhotoAvailable() {
                final PackageManager packageManager = this.getPackageManager();
                final List<ResolveInfo> activities = packageManager
                                .queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                                                PackageManager.MATCH_DEFAULT_ONLY);
                // True when at least one activity resolves the image capture intent.
                final boolean isIntentSafe = activities.size() > 0;
                return isIntentSafe;
        }

        @Override
        public void fileDownloaded(final int result, final String remoteFileName, final Activity act) {
                // download finished successfully
                if (result == FileDownloadTask.DOWNLOAD_OK) {
                        // The local File hides the boolean field of the same name, which is
                        // reached through this below.
                        final File downloadedFile = new File(Environment.getExternalStorageDirectory(),
                                        "SFA/pdata/" + remoteFileName);
                        // Moves the download to the name decode reads, so the retry opens the same
                        // path that was missing or mismatched.
                        downloadedFile.renameTo(new File(Environment.getExternalStorageDirectory(),
                                        "SFA/pdata/" + this.inputImageName));
                        // Makes the retry skip the checksum rejection, and deleteAfterEncode lets
                        // a later encode remove the downloaded source.
                        this.downloadedFile = true;
                        this.deleteAfterEncode = true;
                        new ImageEncodeTask(this, ImageEncodeTask.MODE_DECODE).execute();

                // the downloaded blob is empty
                } else if (result == FileDownloadTask.DOWONLOAD_EMPTY_FILE) {
                        // An empty download is removed so it is not decoded later.
                        final File file = new File(Environment.getExternalStorageDirectory(),
                                        "SFA/pdata/" + remoteFileName);
                        if (file.exists()) {
                                file.delete();
                        }
                        Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.binary_file_empty,
                                        Toast.LENGTH_LONG).show();
                } else {
                        Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.photo_download_error,
                                        Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Decodes into mImageBitmap, retrying one power of two smaller after an exception, an
         * OutOfMemoryError, a null bitmap or, in display mode, a size above maxResolution. Returns
         * the counter that worked, e.g. 0 when full scale fit, or
         * PHOTO_LOADING_INTO_BITMAP_FAILURE once the counter reaches MAX_SCALE_COUNTER. different
         * true is display mode, sized to the view; false is saving mode, sized only by
         * 2^scaleCounter.
         */
        public int loadPhotoToBitmap(int scaleCounter, final byte[] data, final boolean different) {
                boolean success = false;
                while (scaleCounter < SimpleFormImageScreen.MAX_SCALE_COUNTER && !success) {
                        try {
                                if (different) {
                                        if (data == null) {
                                                this.mImageBitmap = BitmapFactory.decodeFile(
                                                                this.tempPhotoPath.getAbsolutePath(),
                                                                this.getBitmapOptions(
                                                                                this.tempPhotoPath.getAbsolutePath(),
                                                                                null, (int) Math.pow(2, scaleCounter)));
                                        } else {
                                                this.mImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                                                                this.getBitmapOptions(null, data,
                                                                                (int) Math.pow(2, scaleCounter)));
                                        }
                                        final int width = this.mImageBitmap.getWidth();

                                        final int height = this.mImageBitmap.getHeight();
                                        final int[] max = this.maxResolution();
                                        // With a 2048x2048 limit, a 3000x2000 decode fails on
                                        // width and is retried at the next scale.
                                        if (width > max[0] || height > max[1]) {
                                                // go to the catch block to increase scaleCounter
                                                throw new Exception(
                                                                "Photo has to high resolution. Try scaling down.");
                                        }
                                } else {
                                        this.mImageBitmap = BitmapFactory.decodeFile(
                                                        this.tempPhotoPath.getAbsolutePath(),
                                                        this.getBitmapOptionsForSaving(
                                                                        this.tempPhotoPath.getAbsolutePath(),
                                                                        (int) Math.pow(2, scaleCounter)));
                                }

                        } catch (final Exception | OutOfMemoryError exception) {
                                scaleCounter++;
                                Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG, "decodeByteArray exception: " + exception
                                                .getMessage());
                                success = false;
                                // The counter is already raised, so the loop condition ends the
                                // retries at MAX_SCALE_COUNTER.
                                continue;

                        }
                        // A null bitmap counts as a failed decode and is retried at the next
                        // scale.
                        if (this.mImageBitmap == null) {
                                scaleCounter++;
                                success = false;
                                continue;
                        }
                        success = true;
                        Bpower2Logs.Companion.i(SimpleFormImageScreen.TAG,
                                        "photoSize uploaded to bitmap: " + this.mImageBitmap.getRowBytes()
                                                        * this.mImageBitmap.getHeight()
                                                        + " counter " + scaleCounter);
                }
                // A counter that starts at or above MAX_SCALE_COUNTER never enters the loop and
                // returns failure.
                return success ? scaleCounter : SimpleFormImageScreen.PHOTO_LOADING_INTO_BITMAP_FAILURE;
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                        final int[] grantResults) {
                // Granted: loading proceeds; denied or an empty result closes the screen, as the
                // photo cannot be read without storage access.
                if (requestCode == PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                this.proceedStart();
                        } else {
                                this.finish();
                        }
                }
        }

        /**
         * The camera writes its full-size output to tempPhotoPath through a FileProvider content
         * URI, and the result returns to onActivityResult with MAKE_PHOTO_ACTION.
         */
        private void showCameraScreen() {
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final Uri apkURI = FileProvider.getUriForFile(SFARuntime.getInstance().getAppContext(),
                                "pl.sellero.sfa.provider",
                                this.tempPhotoPath);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, apkURI);
                this.startActivityForResult(intent, SimpleFormImageScreen.MAKE_PHOTO_ACTION);
        }

        /**
         * Parses the registry value as width x height, so 4096x2048 gives [4096, 2048]; a missing
         * part or non-numeric text gives 2048 for both.
         */
        private int[] maxResolution() {
                final int[] results = new int[2];
                final String[] maxResString = SysRegistryUtils.getInstance()
                                .getStringRegistryValue("system_image_texture_size_px", "2048x2048").split("x");
                try {
                        results[0] = Integer.parseInt(maxResString[0]);
                        results[1] = Integer.parseInt(maxResString[1]);
                } catch (final Exception e) {
                        results[0] = SimpleFormImageScreen.MAX_TEXTURE_RESOLUTION;
                        results[1] = SimpleFormImageScreen.MAX_TEXTURE_RESOLUTION;
                }

                return results;
        }

}
