package pl.sellero.sfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;

import org.jetbrains.annotations.NotNull;

import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.SfaRuntime;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SettingsManager;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * An entry point for all singletons in whole SFA. It's good practice to access all singletons via SFARuntime class.
 * It's initialized from application onCreate.
 */
public class SFARuntime implements SfaRuntime {


	/**
	 * Set once by init(); getInstance() throws until then.
	 */
	private static SFARuntime instance = null;
	
	/**
	 * The minimum megabytes storage available in the system storage needed for storing data files.
	 */
	public static final float MINIMUM_MEMORY_FOR_DATA_FILE = 50f; // in MB
	
	/**
	 * The minimum megabytes storage available in the system storage needed for storing database.
	 * Below it the external storage is used for a new database.
	 */
	public static final float MINIMUM_MEMORY_FOR_DB = 150f; // in MB

	private Context appContext;
	private SFALocationManager sfaLocationManager;
	private float internalMemoryAvailable;
	private float externalMemoryAvailable;
	private float sdcardMemoryAvailable;
	private SfaDatabase sfaDb;
	private SFAPersistence sfaPersistence;

	
	/**
	 * Init singleton - must be invoked in the initialization method of the application. 
	 * @param appContext application context object
	 */
	public static synchronized void init(final Context appContext){
		// Repeated init() calls are ignored, so the context from the first call is kept.
		if (instance == null) {
			instance = new SFARuntime(appContext);
		}
	}


	/**
	 * Access singleton
	 * @return the only instance of SFARuntime
	 */
	public static synchronized SFARuntime getInstance() {
		if (instance == null) {
			throw new IllegalStateException("SFARuntime is uninitialized! Have you run init from application onCreate?");
		}
		return instance;
	}

	/**
	 * Runtime creates classes that are relating to Application Context or might be used from other classes without dependency injection
	 */
	private SFARuntime(final Context context) {
		appContext = context;
		
		// checking the available memory
		internalMemoryAvailable = megabytesAvailable(Environment.getDataDirectory());
		externalMemoryAvailable = megabytesAvailable(Environment.getExternalStorageDirectory());
		// When /mnt/sdcard is absent, sdcardMemoryAvailable stays 0.
		if (new File("/mnt/sdcard").exists()){
			sdcardMemoryAvailable = megabytesAvailable(new File("/mnt/sdcard"));
		}
		
		// checking internal and external db path
		boolean internalDbFileExists = false;
		boolean externalDbFileExists = false;
		// Existence is probed by opening the file: any failure, missing or unreadable, counts as
		// no file.
		try {
			FileInputStream fis = new FileInputStream(SfaDatabase.getDbPath(context) + "sfa_db");
			fis.close();
			internalDbFileExists = true;
		} catch (Exception e) {
		}
		// External is probed only when no internal file exists, so internal wins if both exist.
		if (!internalDbFileExists) {
			try {
				FileInputStream fis = new FileInputStream(SfaDatabase.DATABASE_EXTERNAL_PATH + "sfa_db");
				try {
					fis.close();
				} catch (Exception e) {
				}
				externalDbFileExists = true;
			} catch (Exception e) {
			}
		}
		
		Bpower2Logs.Companion.i(SFARuntime.class.getSimpleName(), "internalDbFileExists:" + internalDbFileExists + " externalDbFileExists:" + externalDbFileExists);
		// An existing database file fixes the path. Free space decides only when there is none.
		// The test is strictly greater, so exactly 150 MB internal still picks external storage.
		if (internalDbFileExists) {
			SfaDatabase.DATABASE_PATH = SfaDatabase.getDbPath(context);
		} else if (externalDbFileExists) {
			SfaDatabase.DATABASE_PATH =  SfaDatabase.DATABASE_EXTERNAL_PATH;
		} else { // there is no file of db
			if (internalMemoryAvailable > MINIMUM_MEMORY_FOR_DB) {
				SfaDatabase.DATABASE_PATH = SfaDatabase.getDbPath(context);
			} else {
				SfaDatabase.DATABASE_PATH =  SfaDatabase.DATABASE_EXTERNAL_PATH;
			}
		}
		// DATABASE_PATH must be assigned above before the database object is created.
		sfaDb = new SfaDatabase(context);
		sfaPersistence = new SFAPersistence(appContext, SettingsManager.Companion.getInstance());
		
		Bpower2Logs.Companion.i(SFARuntime.class.getSimpleName(), "internalMemoryAvailable:" + internalMemoryAvailable + " externalMemoryAvailable:" + externalMemoryAvailable + " sdcardMemoryAvailable:" + sdcardMemoryAvailable);

		sfaLocationManager = new SFALocationManager(appContext);
	}


	@Override
	@NotNull
	public SfaDatabase getSfaDb() {
		return sfaDb;
	}

	@Override
	@NonNull
	public SFAPersistence getSfaPersistence() {
		return sfaPersistence;
	}

	public Context getAppContext() {
		return appContext;
	}

	public SFALocationManager getSfaLocationManager() {
		return sfaLocationManager;
	}
	
	public float getInternalMemoryAvailable() {
		return internalMemoryAvailable;
	}
	
	public float getExternalMemoryAvailable() {
		return externalMemoryAvailable;
	}
	
	public float getSDCardMemoryAvailable() {
		return sdcardMemoryAvailable;
	}
	
	/**
	 * Returns 0 when the path is missing or StatFs cannot be created.
	 */
	private float megabytesAvailable(File f) {
		if (!f.exists()) {
			return 0;
		}
		StatFs stat = null;
		try {
			stat = new StatFs(f.getPath());
		} catch (Exception e) {
			Bpower2Logs.Companion.e(SFARuntime.class.getSimpleName(), e.getMessage());
		}
		if (stat != null) {
			// The long cast keeps the byte product from overflowing int. For example, 4096-byte
			// blocks × 25600 available blocks = 104857600 bytes = 100 MB.
			return stat.getBlockSize() * ((long)stat.getAvailableBlocks()) / 1048576.0f; // 1024 * 1024 = 1 048 576
		} else {
			return 0;
		}
	}

    @NonNull
    @Override
    public String getCurrentUser() {
        // Returns an empty string when no login is stored.
        final SharedPreferences settings = appContext.getSharedPreferences("SFASettings", Context.MODE_PRIVATE);
        return settings.getString("login", "");
    }
}
