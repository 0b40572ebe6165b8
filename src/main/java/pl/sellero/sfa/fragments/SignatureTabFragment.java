/*
 * Displays a document's signature image, held as a Base64 text file under SFA/pdata on external
 * storage. The file's relative path arrives in the fragment arguments. Once the storage-permission
 * check passes in onStart, a task reads the file, decodes the Base64 text and then the image, and
 * shows the bitmap. If the file is missing, the user is asked whether to download it. On yes, the
 * stored file name is looked up in DANE_TRANS_BLOB and fetched with FileDownloadTask.
 * fileDownloaded moves the result to the expected path and loads again.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Fragment przedstwiający grafikę podpisu
 *
 */
public class SignatureTabFragment extends Fragment implements DialogFactoryListener, FileDownloadTask.FileDownloadListener {
	
	/**
	 * Identifies the download question dialog so dialogButtonPressed can tell which dialog
	 * answered.
	 */
	public static final int DIALOG_DOWNLOAD_SIGNATURE_ID = 100;
	
	
	public static final String DOC_SIGNATURE_PATH = "doc_signature_path";
	/**
	 * The path is relative to SFA/pdata. For a download it must contain at least two "/"-separated
	 * parts: "dir/42" gives the DTB_ID "42" and a remote path of "dir/" plus the stored name.
	 */
	private String signaturePath = "";
	
	/**
	 * Result code: plik wczytano poprawnie
	 */
	public static final int RESUL_OK = 1;
	/**
	 * Result code: błąd podczas wczytywania pliku
	 */
	public static final int RESULT_FAIL = -1;
	/**
	 * Result code: błąd podczas wczytywania pliku - plik nie istnieje
	 */
	public static final int RESULT_FILE_NOT_FOUND = -2;
	
	private static final String TAG = "SignatureTabFragment";
	public static final int REQUEST_EXTERNAL_STOREGE_PERMISSION_SIGNATURE_TAB = 501;

	Activity mActivity;
	View fragmentView;
	/**
	 * Written by the background task and read in onPostExecute. It holds one of RESUL_OK,
	 * RESULT_FAIL or RESULT_FILE_NOT_FOUND.
	 */
	int loadingFileRes;
	
	private ImageView imageView;
	
	/**
	 * Lets the inner task pass this fragment as the dialog listener.
	 */
	SignatureTabFragment thisFragment = this;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments carrying DOC_SIGNATURE_PATH must be set before the fragment is created.
		signaturePath = getArguments().getString(DOC_SIGNATURE_PATH);
		Bpower2Logs.Companion.i(TAG, "signaturePath " + signaturePath);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// If the check fails, nothing is loaded here. loadSignature is public and can start the
		// load later.
		if (PermissionManager.checkExternalStoragePermission(mActivity, REQUEST_EXTERNAL_STOREGE_PERMISSION_SIGNATURE_TAB)) {
			loadSignature();
		}
	}
	
	public void loadSignature() {
		new LoadSignatureTask(signaturePath, mActivity).execute();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Registers this tab with the details screen, when that is the host.
		if (mActivity instanceof StoreDocumentDetailsMain) {
			((StoreDocumentDetailsMain)mActivity).setSignatureTab(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.signature_tab, container, false);
			imageView = (ImageView) fragmentView.findViewById(R.id.signatureTabImageView);
		}
		
		return fragmentView;
	}
	
	/**
	 * Ustawia grafikę do wyświetlenia.
	 * @param bitmap grafika
	 */
	public void setSignatureForImageView(Bitmap bitmap) {
		System.err.println("imageView " + (imageView == null) + " " + (bitmap == null));
		// imageView is set in onCreateView, so this works only after the view exists.
		imageView.setImageBitmap(bitmap);
	}
	
	/**
	 * Task ładujący plik z podpisem z karty SD i wyświetlający go na ekranie
	 *
	 */
	private class LoadSignatureTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		/** Podpis do załadowania */
		String signatureToLoad = "";
		private Bitmap signatureBitmap = null;
		
		Activity act;

		LoadSignatureTask(String signatureToLoad, Activity act) {
			this.signatureToLoad = signatureToLoad;
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			if (act != null && !act.isFinishing()) {
				progressDialog = ProgressDialog.show(act, "",
						getString(R.string.message_please_wait), true);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Declared outside the try so that the finally block can close them.
			FileInputStream fileInputStream = null;
			ByteArrayOutputStream bos = null;
			Base64 b64 = new Base64();
			// Reset to OK at the start of each run. Only the catch blocks overwrite it.
			loadingFileRes = RESUL_OK;
			try {
				String sdPath = Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/";
				String sig = sdPath + signatureToLoad;
				Bpower2Logs.Companion.i("SignatureTabScreen", "signature path: " + sig);
				fileInputStream = new FileInputStream(sig);
				bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int bytesRead = 0;
				// Copies the file in 1024-byte chunks until read returns -1.
				while (-1 != (bytesRead = fileInputStream.read(b))) {
					bos.write(b, 0, bytesRead);
				}
				bos.flush();
				// The file holds Base64 text. It is turned into a String with the platform
				// charset, decoded to raw bytes, then decoded as an image. If the bytes are not an
				// image, decodeByteArray returns null and the result stays RESUL_OK.
				String encodedString = new String(bos.toByteArray());
				bos.close();

				byte[] encodeByte = b64.decode(encodedString);
				Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
						encodeByte.length, null);
				signatureBitmap = bitmap;
			} catch (FileNotFoundException fnfe) {
				Bpower2Logs.Companion.e("SignatureTabScreen",
						"error:: file not found on disk: "
								+ fnfe.getMessage());
				loadingFileRes = RESULT_FILE_NOT_FOUND;
			} catch (Exception e) {
				Bpower2Logs.Companion.e("SignatureTabScreen",
						"error during reading coded file: "
								+ e.getMessage());
				loadingFileRes = RESULT_FAIL;
			} finally {
				try {
					fileInputStream.close();
					bos.close();
				} catch (Exception e) {

				}
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			if (act != null && !act.isFinishing()) {
				// For RESULT_FAIL, nothing is shown apart from closing the progress dialog.
				if (loadingFileRes == RESUL_OK) {
					setSignatureForImageView(signatureBitmap);
				} else if (loadingFileRes == RESULT_FILE_NOT_FOUND) {
					DialogFactory.getYesNoAlertDialog(
							act, 
							act.getString(R.string.signature_download_question), 
							DIALOG_DOWNLOAD_SIGNATURE_ID, thisFragment).show();
				}
				progressDialog.dismiss();
			} 
		}
	}

	@Override
	public void dialogButtonPressed(int dialogId, int result) {
		if (dialogId == DIALOG_DOWNLOAD_SIGNATURE_ID && result == Activity.RESULT_OK) {
			// ściągnij plik z podpisem z serwera
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			String query = "select DTB_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?";
			// The second segment of signaturePath is used as DTB_ID.
			Cursor cursor = db.rawQuery(query, new String[] {signaturePath.split("/")[1]});
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(0);
				// Joins the first segment of the local path with the file name stored in the
				// database to form the remote path.
				String filePath = signaturePath.split("/")[0] + "/" + fileName;
				Bpower2Logs.Companion.i("SignatureTabScrenn", "remoteFileName: " + filePath);
				new FileDownloadTask(mActivity, thisFragment, filePath).execute();
			} else {
				Toast.makeText(mActivity, R.string.signature_download_error, Toast.LENGTH_LONG).show();
			}
			cursor.close();
		}
	}

	
	@Override
	public void fileDownloaded(int status, String svcDir, Activity act) {
		// Status 1 is treated as success. Any other value shows the download error.
		if (status == 1) {
			File downloadedSignature = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + svcDir);
			File localSignature = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + signaturePath);
			// Moves the file saved under svcDir onto signaturePath so that the reload below finds
			// it where LoadSignatureTask looks.
			downloadedSignature.renameTo(localSignature);
			new LoadSignatureTask(signaturePath, mActivity).execute();
		} else {
			Toast.makeText(mActivity, R.string.signature_download_error, Toast.LENGTH_LONG).show();
		}
	}
}
