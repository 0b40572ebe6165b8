/*
 * Reads a Base64-encoded image file from the external-storage data folder on a background thread
 * and decodes it into a downsampled Bitmap for a listener. onPreExecute shows a progress dialog.
 * doInBackground records its outcome in modeDecodeResult and mBitmap. onPostExecute dismisses the
 * dialog and passes mBitmap on. The listener gets only the bitmap, which stays null whenever
 * reading or decoding failed, and it is called only while the activity is not finishing.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DecodeImageTask extends AsyncTask<Void, Void, Void> {

    public static final String TEMP_DIR = "temp";
    private final static String TAG = "DecodeImageTask";

    private String inputImageName;
    private Bitmap mBitmap;

    /**
     * Outcome codes for modeDecodeResult: any value other than MODE_DECODE_OK stops the pipeline
     * before BitmapFactory runs.
     */
    private static final int MODE_DECODE_OK = 2;
    private static final int MODE_DECODE_FILE_NOT_FOUND = -2;
    private static final int MODE_DECODE_FAIL = -1;
    private static final int MODE_DECODE_WRONG_CHECKSUM = -4;
    private static final int MODE_DECODE_OUT_OF_MEMORY = -3;
    private int modeDecodeResult;

    private Activity act;
    private ProgressDialog progressDialog;


    DecodeImageListener listener;

    public DecodeImageTask(Activity act, String inputImageName, DecodeImageListener listener) {
        this.act = act;
        this.inputImageName = inputImageName;
        this.listener = listener;
    }


    public interface DecodeImageListener {

        void onImageDecoded(Bitmap bitmap);
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if (act != null && !act.isFinishing()) {
            progressDialog = ProgressDialog.show(act, "", act.getString(R.string.message_please_wait), true);
        }

    }

    @Override
    protected Void doInBackground(Void... voids) {
        modeDecodeResult = MODE_DECODE_OK;
        byte[] imageBytes = null;
        Base64 base64 = new Base64();

        FileInputStream fis = null;
        try {
            // Resolves under the external storage root. For example, the name "a/b.jpg" gives
            // <root>/SFA/pdata/a/b.jpg, the same layout FileDownloadTask writes to.
            String inputImagePath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + inputImageName;
            try {
                fis = new FileInputStream(inputImagePath);
            } catch (FileNotFoundException e) {
                modeDecodeResult = MODE_DECODE_FILE_NOT_FOUND;
                Bpower2Logs.Companion.e(TAG, "error::photo file not found on disk: " + e.getMessage());
            }
            // This guard is what keeps fis from being read when it stayed null after a missing
            // file.
            if (modeDecodeResult != MODE_DECODE_FILE_NOT_FOUND) {
                try {
                    ByteArrayOutputStream encodedImgStream = new ByteArrayOutputStream();
                    byte[] bufferStream = new byte[1024];
                    int bytesCount;
                    while ((bytesCount = fis.read(bufferStream)) != -1) {
                        encodedImgStream.write(bufferStream, 0, bytesCount);
                    }
                    encodedImgStream.flush();
                    // The file holds Base64 text, so its bytes become a String in the platform
                    // default charset before decoding to binary. The whole file is held in memory
                    // several times over, which is why OutOfMemoryError is caught.
                    String encodedStringImage = new String(encodedImgStream.toByteArray());
                    encodedImgStream.close();
                    imageBytes = base64.decode(encodedStringImage);
                } catch (IOException e) {
                    modeDecodeResult = MODE_DECODE_FAIL;
                    Bpower2Logs.Companion.e(TAG, "IOexception while reading photo file: " + e.getMessage());
                } catch (Exception | OutOfMemoryError e) {
                    Bpower2Logs.Companion.e(TAG, "out of memory: file to big " + e.getMessage());
                    modeDecodeResult = MODE_DECODE_OUT_OF_MEMORY;
                }

                if (modeDecodeResult == MODE_DECODE_OK) {

                    Bpower2Logs.Companion.i(TAG, "loadPhotoToBitmap(0, imageBytes)");
                    // BitmapFactory returns null for bytes it cannot decode, so mBitmap can still
                    // be null with MODE_DECODE_OK.
                    mBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, getBitmapOptions(imageBytes));

                }
            }
        } catch (OutOfMemoryError e) {
            Bpower2Logs.Companion.e(TAG, "out of memory: file to big " + e.getMessage());
            modeDecodeResult = MODE_DECODE_OUT_OF_MEMORY;
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "error during reading coded photo file: " + e.getMessage());
            modeDecodeResult = MODE_DECODE_FAIL;
        } finally {
            // Runs on every path, so the file handle is released; errors while closing are
            // ignored.
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e2) {

            }
        }

        return null;
    }


    protected void onPostExecute(Void param) {

        // If the activity finished during decoding, the dialog is not dismissed and the listener
        // is not called.
        if (act != null && !act.isFinishing()) {
            if (progressDialog != null)
                progressDialog.dismiss();

            listener.onImageDecoded(mBitmap);
        }
    }


    /**
     * Decodes in two passes: this first pass uses inJustDecodeBounds to read only the dimensions,
     * and the returned options make the real decode subsample.
     */
    private BitmapFactory.Options getBitmapOptions(byte[] imageBytes) {

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Integer division. For example, 1024x768 gives min(4, 3) = 3. Any side under 256 gives 0,
        // which BitmapFactory treats like 1, meaning no scaling. The decoder also rounds the
        // sample size down to a power of two.
        int scaleFactor = Math.min(photoW / 256, photoH / 256);
        Bpower2Logs.Companion.i(TAG, "scaleFactor " + scaleFactor);

        // Options for decoding the image scaled down by the computed factor
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return bmOptions;

    }
}
