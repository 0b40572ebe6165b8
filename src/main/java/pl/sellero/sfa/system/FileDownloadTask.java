/*
 * Downloads one file from the configured server into the external-storage data folder on a
 * background thread and reports the outcome to a FileDownloadListener. onPreExecute may show a
 * progress dialog. doInBackground builds the request parameters from stored publication and login
 * settings and hands the transfer to ServerRequest. onPostExecute classifies the result from
 * connect's return value and the size of the written file. The activity is held weakly: once it is
 * collected, the request is skipped and no callback is made.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;

public class FileDownloadTask extends AsyncTask<Void, Void, Void> {

	public static final int DOWNLOAD_OK = 1;
	public static final int DOWONLOAD_FAIL= -1;
	public static final int DOWONLOAD_EMPTY_FILE= -2;

	private String serverImagePath;
	private String downloadData = null;
	private String fileName;
	private boolean showProgress = true;

	private WeakReference<Activity> activity;
	private FileDownloadListener fDL;
	private ProgressDialog progressDialog;

	public FileDownloadTask(Activity activity, FileDownloadListener fDL, String fileName) {
		this.activity = new WeakReference<>(activity);
		serverImagePath = activity.getString(R.string.SERVER_IMAGE_PATH);
		this.fileName = fileName;
		this.fDL = fDL;
	}

	public FileDownloadTask(Activity activity, FileDownloadListener fDL, String fileName, boolean showProgress) {
		this.activity = new WeakReference<>(activity);
		serverImagePath = activity.getString(R.string.SERVER_IMAGE_PATH);
		this.fileName = fileName;
		this.fDL = fDL;
		this.showProgress = showProgress;


	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		if (activity.get() != null && showProgress)
			progressDialog = ProgressDialog.show(activity.get(), "", activity.get().getString(R.string.message_please_wait), true);

	}

	@Override
	protected Void doInBackground(Void... params) {

		Hashtable<String, String> nameValuePairs = new Hashtable<>();

		SFAPersistence sfaPersistence = SFARuntime.getInstance().getSfaPersistence();

		nameValuePairs.put("publication_name", sfaPersistence.getString("publication_name", ""));
		nameValuePairs.put("remote_name", sfaPersistence.getString("remote_name", ""));
		nameValuePairs.put("user_name", sfaPersistence.getString("login", ""));
		nameValuePairs.put("user_pass", sfaPersistence.getString("password", ""));
		// fileName must look like "dir/name": "photos/p1.jpg" gives dir "photos" and file_name
		// "p1.jpg". Without a slash, paths[1] throws ArrayIndexOutOfBoundsException. Further
		// segments are left out of file_name but kept in outPath.
		String[] paths = fileName.split("/");
		nameValuePairs.put("dir", paths[0]);
		nameValuePairs.put("file_name", paths[1]);
		String dirPdata = "SFA/pdata/" + paths[0];

		File extDir = new File(Environment.getExternalStorageDirectory(), dirPdata);

		// Creates the target folder, with any parents, before ServerRequest writes into it.
		if (!extDir.isDirectory()) {
			extDir.mkdirs();
		}
		String outPath = "SFA/pdata/" + fileName;

		// If the activity is already gone, no request is sent and downloadData stays null, which
		// is later reported as DOWONLOAD_FAIL.
		if (activity.get() != null) {

			// The URL is built from stored settings as address, colon, port, slash, then the
			// SERVER_IMAGE_PATH resource string.
			String connectUrl = sfaPersistence.getString("server_address", "") + ":" + sfaPersistence.getString("server_port", "") + "/" + serverImagePath;
			ServerRequest serverRequest = new ServerRequest(connectUrl, nameValuePairs, outPath);
			downloadData = serverRequest.connect();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		if (activity.get() != null) {
			if (showProgress)
				progressDialog.dismiss();

			// Any non-null return from connect counts as a transfer. The file's length then
			// separates the outcomes, and a missing file also reports length 0, so it yields
			// DOWONLOAD_EMPTY_FILE.
			if (downloadData != null) {

				File extDir = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + fileName);

				long length = extDir.length();
				if (length == 0) {
					fDL.fileDownloaded(DOWONLOAD_EMPTY_FILE, fileName, activity.get());
				} else {
					fDL.fileDownloaded(DOWNLOAD_OK, fileName, activity.get());
				}

			} else {
				// On failure the listener receives an empty file name instead of the requested
				// one.
				fDL.fileDownloaded(DOWONLOAD_FAIL, "", activity.get());
			}
		}
	}

	public interface FileDownloadListener {

		void fileDownloaded(int result, String fileName, Activity activity);
	}
}
