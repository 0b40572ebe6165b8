/*
 * Keeps a rolling dump of logcat output in a file on external storage while the service runs.
 * onCreate posts one runnable to a Handler, and the runnable reposts itself every 10 seconds until
 * onDestroy removes it. On each tick checkLogFileSize first trims the file to its newest part if
 * it has reached logMaxSize, and then logToFile appends a fresh logcat dump. onStartCommand sets
 * logMaxSize from an intent extra, or to 750000 bytes when the intent is null.
 */
package pl.sellero.sfa.system;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class LogbookService extends Service
{
	private static final String TAG = LogbookService.class.getSimpleName();
	/**
	 * Rebuilt from scratch on each logToFile call and holds the text of one dump only.
	 */
	private StringBuilder log;
	public static final String LOG_DIRECTORY_PATH = "SFA/sfa_log";
	public static final String LOGFILE_NAME = "logcat.tmp";
	/**
	 * Limit in bytes, compared directly with File.length().
	 */
	private int logMaxSize;
	/**
	 * Extras key read in onStartCommand; a Bundle without it gives getInt's default of 0.
	 */
	public static final String MAX_LOG_SIZE = "max_log_size";
	/**
	 * Created during construction without an explicit looper, so it binds to the main thread, and
	 * the runnable, the logcat reading and the file I/O all run there.
	 */
	private Handler delayHandler = new Handler();
	/**
	 * One shared instance, so that removeCallbacks in onDestroy matches the exact object that
	 * run() keeps reposting.
	 */
	private MyThread loggingThread = new MyThread();
	@Override
	public IBinder onBind(final Intent arg0)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}
	@Override
	public void onCreate()
	{
		delayHandler.post(loggingThread);
	}
	@Override
	public void onDestroy()
	{
		// Removes only the pending post; a run that is already executing still finishes.
		delayHandler.removeCallbacks(loggingThread);
		super.onDestroy();
	}
	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId)
	{
		// The system redelivers a START_STICKY restart with a null intent, so the default limit is
		// applied then.
		if (i == null)
		{
			logMaxSize = 750000;
		} else
		{
			logMaxSize = i.getExtras().getInt(MAX_LOG_SIZE);
		}
		Bpower2Logs.Companion.i(TAG, "logMaxSize " + logMaxSize);
		// Asks the system to recreate the service after it is killed, which comes back through the
		// null-intent branch above.
		return START_STICKY;
	}
	private class MyThread implements Runnable
	{
		@Override
		public void run()
		{
			// Trimming runs before appending, so between ticks the file can grow past the limit by
			// up to one dump.
			checkLogFileSize();
			delayHandler.postDelayed(loggingThread, 10000);
		}
	}
	private void logToFile()
	{
		Process process;
		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
		try
		{
			// -d dumps the buffer and exits, so readLine below reaches end of stream. -v time
			// prefixes timestamps, *:D sets Debug as the minimum level for all tags, and each
			// listed tag is silenced with :S.
			process = Runtime.getRuntime().exec("logcat -d -v time *:D ONCRPC:S ww:S WifiService:S PowerManagerService:S" +
					" KeyguardUpdateMonitor:S wpa_supplicant:S StatusBarPolicy:S VoldCmdListener:S " +
					"ActivityManager:S dun_service:S Adreno200-EGL:S KeyguardViewMediator:S");
			isr = new InputStreamReader(process.getInputStream());
			bufferedReader = new BufferedReader(isr);
			final String lineSep = "\n\r";
			// clear the logcat buffer so the next dump only contains new entries
			Runtime.getRuntime().exec("logcat -c");
			log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				// Every line, including the last, gets lineSep appended.
				log.append(line + lineSep);
			}
		} catch (IOException e)
		{
			Bpower2Logs.Companion.e(TAG, "logToFile IOException " + e.getMessage());
		} finally
		{
			try
			{
				if(isr != null) {
					isr.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception ex){
				Bpower2Logs.Companion.e(TAG, "logToFile1 closing resources ex "+ex.getMessage());
			}
		}
		FileWriter fileWriter = null;
		BufferedWriter out = null;
		try
		{
			File direcorty = new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY_PATH);
			if (!direcorty.exists())
			{
				direcorty.mkdirs();
			}
			// The second argument opens the file in append mode, so each dump is added after the
			// previous ones.
			fileWriter = new FileWriter(Environment.getExternalStorageDirectory() + "/"
					+ LOG_DIRECTORY_PATH + "/" + LOGFILE_NAME, true);
			out = new BufferedWriter(fileWriter);
			out.write(log.toString());
		} catch (FileNotFoundException e)
		{
			Bpower2Logs.Companion.e(TAG, "logToFile FileNotFoundException " + e.getMessage());
		} catch (IOException e)
		{
			Bpower2Logs.Companion.e(TAG, "logToFile IOException2 " + e.getMessage());
		} finally
		{
			try
			{
				if(out != null) {
					out.close();
				}
				if (fileWriter!=null) {
					fileWriter.close();
				}
			} catch (Exception ex){
				Bpower2Logs.Companion.e(TAG, "logToFile2 closing resources ex "+ex.getMessage());
			}
		}
	}
	private void checkLogFileSize()
	{
		File logFile = new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY_PATH + "/" + LOGFILE_NAME);
		// Example: with logMaxSize 750000 and a file of 800000 bytes, 750000 / 3 * 2 = 500000, so
		// the seek lands at 300000 and the last 500000 bytes are kept. The division comes before
		// the multiplication in integer arithmetic.
		if (logFile.length() >= logMaxSize)
		{
			Bpower2Logs.Companion.i(TAG, "logfile to big: " + logFile.length() + " max " + logMaxSize);
			FileOutputStream out = null;
			RandomAccessFile raf = null;
			File newFile = null;
			boolean rafCopied = false;
			try
			{
				// keep only the last two thirds of the allowed size
				raf = new RandomAccessFile(logFile, "r");
				raf.seek(logFile.length() - (logMaxSize / 3 * 2));
				// The temporary copy is written one level up, in the SFA directory, not inside the
				// log directory.
				newFile = new File(Environment.getExternalStorageDirectory(), "SFA/logcatTemp.txt");
				out = new FileOutputStream(newFile);
				byte[] data = new byte[1024];
				int bytesRead;
				while ((bytesRead = raf.read(data)) != -1)
				{
					out.write(data, 0, bytesRead);
				}
				// Set only after the copy loop finishes without an exception; it gates the replace
				// step below.
				rafCopied = true;
			} catch (Exception ex)
			{
				Bpower2Logs.Companion.e(TAG, "checkLogFileSize Exception " + ex.getMessage());
			}
			finally {
				try
				{
					raf.close();
					out.close();
				} catch (Exception ex){
					Bpower2Logs.Companion.e(TAG, "checkLogFileSize closing resources ex "+ex.getMessage());
				}
			}
			// The old file is deleted and the copy renamed into its place only after a complete
			// copy; after a failed copy the oversized file is left as it is.
			if (rafCopied && newFile != null) {
				logFile.delete();
				newFile.renameTo(new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY_PATH + "/" + LOGFILE_NAME));
			}
		}
		// Runs on every tick, whether or not trimming happened.
		logToFile();
	}
}
