/*
 * Writes rows into local SQLite tables and, for most writes, also stores a snapshot of each
 * written or deleted row in scn_upload, tagged upload_insert, upload_update or upload_delete with
 * an is_main_table flag. New identifiers come from the rep's ZAKRES row. A slownik lookup first
 * confirms that the target table is tied to the given range key. Then ZAK_MIN is incremented,
 * checked against ZAK_MAX, written back and queued as an upload_update. Most writers open a
 * transaction on the writable database, write the data row first, read it back through the runtime
 * database helper to build the queued fields, and commit only when every write succeeds. Most
 * methods are synchronized on one shared instance and report RESULT_OK, a negative code or a
 * boolean.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Holds no state besides the singleton reference; every method reaches storage through the app
 * runtime, so all calls share its database helper and the rep_id kept in its persistence.
 */
public class DatabaseUtils {

	public static final String TAG = "DatabaseUtils";

	// okreslenie wyniku operacji
	public static final int RESULT_OK = 1;
	/**
	 * Negative codes are failures and RESULT_OK is success.
	 */
	public static final int RESULT_FAIL = -1;
	/**
	 * Returned when the slownik lookup finds no single matching row or a different range key, when
	 * ZAKRES lacks min or max, or when the incremented ZAK_MIN passes ZAK_MAX.
	 */
	public static final int RESULT_LIMIT_ERROR = -2;
	/**
	 * Codes -3 to -7 come only from saveToTableWithRange and name its failing step: the ZAKRES
	 * replace, queuing the ZAKRES update, the data replace, queuing the data insert, or an
	 * exception inside its transaction.
	 */
	public static final int RESULT_FAIL_UPDATE_RANGE = -3;
	public static final int RESULT_FAIL_RANGE_UPLOAD = -4;
	public static final int RESULT_FAIL_INSERT_DATA = -5;
	public static final int RESULT_FAIL_INSERT_UPLOAD_DATA = -6;
	public static final int RESULT_FAIL_INSERT_EXCEPTION = -7;
	/**
	 * Codes -8 to -10 come only from updateInTable: the data replace failed, queuing the update
	 * failed, or an exception was thrown.
	 */
	public static final int RESULT_FAIL_UPDATE_DATA = -8;
	public static final int RESULT_FAIL_UPDATE_UPLOAD_DATA = -9;
	public static final int RESULT_FAIL_UPDATE_EXCEPTION = -10;

	/**
	 * Created lazily by getInstance; the synchronized methods all lock on this one object.
	 */
	private static DatabaseUtils instance;

	private DatabaseUtils() {
	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static DatabaseUtils getInstance() {
		if (instance == null)
			instance = new DatabaseUtils();
		return instance;
	}

	/*
	 * nadanie nastepnego wolnego identyfikatora
	 */
	public synchronized int saveToTableWithRange(String rangeKey, String tableName, ContentValues tableData,
			String identifierName) {
		// Takes the next identifier from the rep's ZAKRES row and inserts tableData under it in
		// identifierName. In one transaction it bumps ZAK_MIN, writes it back, queues the ZAKRES
		// row as upload_update, replaces the data row and queues it as upload_insert. Only the
		// last queue write leads to a commit; any failing step leaves its code in result and the
		// inner finally rolls everything back. Example: ZAK_MIN 100 and ZAK_MAX 199 give id 101,
		// and ZAKRES then holds 101.
		Bpower2Logs.Companion.i(TAG, "saveToTableWithRange " + tableName);
		int result = RESULT_OK;

		// rep_id and rangeKey are placed as-is, unquoted, into the ZAKRES select text below.
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		Cursor cursor = null;
		String query = "";

		try {
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			// The lookup uses LIKE, so % or _ in tableName act as wildcards; exactly one row with
			// slo_id_kateg 55 and slo_aktyw 1 must match, and its slo_num1 must equal rangeKey, or
			// the method returns RESULT_LIMIT_ERROR without writing.
			cursor = db.rawQuery("select slo_num1 from slownik "
					+ "where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[] { tableName });
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				String rkey = cursor.getString(0);
				if (rkey.equals(rangeKey)) {
					// Closed before the write transaction starts; the outer finally closes it
					// again.
					if (cursor != null)
						cursor.close();
					query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId
							+ " and ZAK_TABELA = " + rangeKey;
					db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();

					// From here the inner finally always ends the transaction, and without
					// setTransactionSuccessful that rolls back the ZAKRES update and every queued
					// entry.
					db.beginTransaction();
					InsertHelper zakIH = new InsertHelper(db, "ZAKRES");
					InsertHelper scnIH = new InsertHelper(db, "scn_upload");
					InsertHelper dataIH = new InsertHelper(db, tableName);
					try {
						// pobierz aktualna wartosc zakresu
						Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb()
								.selectRowQuery(query, null);
						Bpower2Logs.Companion.i(TAG, "min:" + data.get("zak_min") + " max:" + data.get("zak_max")
								+ " zak:" + data.get("zak_tabela"));
						// parseInt throws on a missing or non-numeric value, which the inner catch
						// turns into RESULT_FAIL_INSERT_EXCEPTION.
						int _min = Integer.parseInt(data.get("zak_min"));
						int _max = Integer.parseInt(data.get("zak_max"));

						// ZAK_MIN holds the last id this code assigned; the new id is one more and
						// stays valid up to and including ZAK_MAX, so with ZAK_MAX 199 the value
						// 199 is still accepted and 200 is not.
						_min++;

						// sprawdz czy zakres nie zostal wyczerpany
						if (_min <= _max) {
							// zapisz zmienione dane
							ContentValues zakContentValues = new ContentValues();
							zakContentValues.put("ZAK_TABELA", data.get("zak_tabela"));
							zakContentValues.put("ZAK_ID_REP", repId);
							zakContentValues.put("ZAK_MIN", String.valueOf(_min));
							zakContentValues.put("ZAK_MAX", data.get("zak_max"));
							// replace writes the whole ZAKRES row, so all four columns are put,
							// with zak_tabela and zak_max copied back unchanged;
							// InsertHelper.replace returns -1 on failure, hence the > -1 checks.
							long dataId = zakIH.replace(zakContentValues);
							if (dataId > -1) {
								// dodaj komende do kolejki upload
								String fieldsToUpdate = SFARuntime.getInstance().getSfaDb()
										.selectRowQueryAsString("select * from ZAKRES where ZAK_ID_REP = " + repId
												+ " and ZAK_TABELA = " + rangeKey);
								// The queued fields are read from ZAKRES after the replace, so
								// they carry the incremented ZAK_MIN.
								ContentValues scnContentValues = new ContentValues();
								scnContentValues.put("table_name", "ZAKRES");
								scnContentValues.put("fields", fieldsToUpdate);
								scnContentValues.put("type", "upload_update");
								scnContentValues.put("is_main_table", "0");

								long scndataId = scnIH.replace(scnContentValues);
								if (scndataId > -1) {
									// zapisz dane
									tableData.put(identifierName, _min);
									// The id was just put into the caller's own ContentValues, so
									// tableData still holds it after the call.
									// InsertHelper.replace performs INSERT OR REPLACE: a row with
									// a clashing key is removed and the new one inserted, so
									// columns absent from tableData take their defaults.
									dataId = dataIH.replace(tableData);
									if (dataId > -1) {
										// jesli zapisano dodaj informacje o
										// zmianach do scn_upload
										String query1 = "select * from " + tableName + " where " + identifierName
												+ " = " + _min;
										// The data row is read back by its new id; it is queued
										// with is_main_table 1, while the ZAKRES entry above
										// carries 0.
										String result1 = SFARuntime.getInstance().getSfaDb()
												.selectRowQueryAsString(query1);

										ContentValues scnContentValues2 = new ContentValues();
										scnContentValues2.put("table_name", tableName);
										scnContentValues2.put("fields", result1);
										scnContentValues2.put("type", "upload_insert");
										scnContentValues2.put("is_main_table", "1");
										scndataId = scnIH.replace(scnContentValues2);
										if (scndataId > -1) {
											// Reached only when all four writes returned row ids.
											db.setTransactionSuccessful();
										} else {
											result = RESULT_FAIL_INSERT_UPLOAD_DATA;
										}
									} else {
										result = RESULT_FAIL_INSERT_DATA;
									}
								} else {
									result = RESULT_FAIL_RANGE_UPLOAD;
								}
							} else {
								Bpower2Logs.Companion.e(TAG, "saveToTableWithRange error, code: "
										+ RESULT_FAIL_UPDATE_RANGE);
								result = RESULT_FAIL_UPDATE_RANGE;
							}
						} else {
							Bpower2Logs.Companion.e(TAG, "saveToTableWithRange error, code: " + RESULT_LIMIT_ERROR);
							result = RESULT_LIMIT_ERROR;
						}
					} catch (Exception ex) {
						// Catches parse errors and exceptions from the helper queries; the finally
						// still rolls back.
						Bpower2Logs.Companion.e(TAG, "saveToTableWithRange error, code: "
								+ RESULT_FAIL_INSERT_EXCEPTION);
						Bpower2Logs.Companion.i(TAG,
								"error during saving data in table:" + tableName + " : " + ex.getMessage());
						result = RESULT_FAIL_INSERT_EXCEPTION;
					} finally {
						zakIH.close();
						dataIH.close();
						scnIH.close();
						db.endTransaction();
					}
				} else {
					Bpower2Logs.Companion.e(TAG, "saveToTableWithRange eror differen range found for " + tableName
							+ " " + rangeKey);
					// Returns before any write, with no transaction started; the outer finally
					// closes the cursor.
					return RESULT_LIMIT_ERROR;
				}

				// Runs after the inner finally, so the transaction has already been committed or
				// rolled back.
				return result;
			} else {
				Bpower2Logs.Companion.e(TAG, "saveToTableWithRange error no range found for " + tableName + " "
						+ rangeKey);
				return RESULT_LIMIT_ERROR;
			}
		} catch (Exception ex) {
			// Exceptions before the transaction, such as from the slownik query or getString, are
			// logged and fall through to RESULT_FAIL.
			Bpower2Logs.Companion.e(TAG, "saveToTableWithRange eror " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return RESULT_FAIL;
	}

	/*
	 * zapisanie danych w dedykowanej tabeli z kluczem
	 */
	public synchronized int saveToTableWithoutRange(String tableName, ContentValues tableData, String[] identifiersKeys) {
		// Replaces tableData into tableName and queues the stored row as upload_insert with
		// is_main_table 1, assigning no id. The values of identifiersKeys inside tableData locate
		// the row for the read-back. Commits and returns RESULT_OK only when both writes succeed;
		// otherwise RESULT_FAIL and a rollback.
		int result = RESULT_FAIL;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		InsertHelper dataIH = new InsertHelper(db, tableName);
		try {
			long dataId = dataIH.replace(tableData);
			if (dataId > -1) {

				String selectPartQuery = " where ";

				for (int i = 0; i < identifiersKeys.length; i++) {
					if (i != 0) {
						selectPartQuery += " and ";
					}
					// sqlValue quotes each key value, so keys A and B with values 5 and "x" give "
					// where A = '5' and B = 'x'".
					selectPartQuery += identifiersKeys[i] + " = " + sqlValue(tableData.get(identifiersKeys[i]));
				}

				String resultSyncDataQuery = "select * from " + tableName + selectPartQuery;

				Bpower2Logs.Companion.i(TAG, "saveToTableWithoutRange syncDataQuery: " + resultSyncDataQuery);

				String syncData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery);

				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", tableName);
				scnContentValues.put("fields", syncData);
				scnContentValues.put("type", "upload_insert");
				scnContentValues.put("is_main_table", "1");

				long scndataId = scnIH.replace(scnContentValues);
				if (scndataId > -1) {
					db.setTransactionSuccessful();
					result = RESULT_OK;
				}
			}
		} catch (Exception ex) {
			// Exceptions are logged at info level and leave RESULT_FAIL; the finally rolls back.
			Bpower2Logs.Companion.i(TAG,
					"saveToTableWithoutRange error during saving data in table:" + tableName + " : " + ex.getMessage());
		} finally {
			dataIH.close();
			scnIH.close();
			db.endTransaction();
		}

		return result;
	}

	/*
	 * uaktualnienie danych w dedykowanej tabeli w przypadku zlozonych kluczy
	 */
	public synchronized int updateInTableWithMultiplePids(String tableName, ContentValues tableData, String[] identifiersKeys) {
		// Same steps as saveToTableWithoutRange, but the row is queued as upload_update with
		// is_main_table 0; because replace is used, a key combination with no existing row is
		// inserted rather than rejected.
		int result = RESULT_FAIL;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		InsertHelper dataIH = new InsertHelper(db, tableName);
		try {
			long dataId = dataIH.replace(tableData);
			if (dataId > -1) {

				String selectPartQuery = " where ";

				for (int i = 0; i < identifiersKeys.length; i++) {
					if (i != 0) {
						selectPartQuery += " and ";
					}
					selectPartQuery += identifiersKeys[i] + " = " + sqlValue(tableData.get(identifiersKeys[i]));
				}

				String resultSyncDataQuery = "select * from " + tableName + selectPartQuery;

				Bpower2Logs.Companion.i(TAG, "updateInTableWithMultiplePids syncDataQuery: " + resultSyncDataQuery);

				String syncData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery);

				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", tableName);
				scnContentValues.put("fields", syncData);
				scnContentValues.put("type", "upload_update");
				scnContentValues.put("is_main_table", "0");

				long scndataId = scnIH.replace(scnContentValues);
				if (scndataId > -1) {
					db.setTransactionSuccessful();
					result = RESULT_OK;
				}
			}
		} catch (Exception ex) {
			// Logs only the message; the result stays RESULT_FAIL and the finally rolls back.
			Bpower2Logs.Companion.i(TAG, ex.getMessage());
		} finally {
			dataIH.close();
			scnIH.close();
			db.endTransaction();
		}

		return result;
	}

	/**
	 * dodanie identyfikatora uaktualnionego wiersza do tabeli scn_upload
	 */
	public synchronized boolean updateDataForUpload(int idToUpdate, String tableName, String idName) {
		// Queues a snapshot of the row whose idName equals idToUpdate as upload_update with
		// is_main_table 0, without changing the row and without opening a transaction. Returns
		// true when the scn_upload write returned a row id.
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		String query = "select * from " + tableName + " where " + idName + " = " + idToUpdate;
		String fieldsToUpdate = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query);
		Bpower2Logs.Companion.i(TAG, "fieldsToUpdate:" + fieldsToUpdate);
		ContentValues scnContentValues = new ContentValues();
		scnContentValues.put("table_name", tableName);
		scnContentValues.put("fields", fieldsToUpdate);
		scnContentValues.put("type", "upload_update");
		scnContentValues.put("is_main_table", "0");

		long dataId = scnIH.replace(scnContentValues);
		if (dataId > -1) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * uaktualnienie informacji w danej tabeli
	 */
	public synchronized int updateInTable(int pid, String tableName, ContentValues tableData, String identifierName) {
		// Writes tableData as the row with identifierName = pid and queues it as upload_update
		// with is_main_table 0, in one transaction. Starts from RESULT_OK and switches to -8, -9
		// or -10 at the failing step; only full success commits. Because replace is used, a pid
		// with no existing row is inserted.
		Bpower2Logs.Companion.i(TAG, "updateInTable");
		int result = RESULT_OK;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		InsertHelper dataIH = new InsertHelper(db, tableName);
		try {
			// zapisz dane
			tableData.put(identifierName, pid);
			// The pid put just above overwrites any identifierName value the caller set, and the
			// caller's tableData keeps it.
			long dataId = dataIH.replace(tableData);
			if (dataId > -1) {
				// dodaj komende do kolejki upload

				String query = "select * from " + tableName + " where " + identifierName + " = " + pid;

				String fieldsToUpdate = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query);
				Bpower2Logs.Companion.i(TAG, "fieldsToUpdate:" + fieldsToUpdate);

				ContentValues scnContentValues2 = new ContentValues();
				scnContentValues2.put("table_name", tableName);
				scnContentValues2.put("fields", fieldsToUpdate);
				scnContentValues2.put("type", "upload_update");
				scnContentValues2.put("is_main_table", "0");

				long scndataId = scnIH.replace(scnContentValues2);
				if (scndataId > -1) {
					db.setTransactionSuccessful();
				} else {
					result = RESULT_FAIL_UPDATE_UPLOAD_DATA;
					Bpower2Logs.Companion.e(TAG, "updateInTable error, code: " + RESULT_FAIL_UPDATE_UPLOAD_DATA);
				}
			} else {
				result = RESULT_FAIL_UPDATE_DATA;
				Bpower2Logs.Companion.e(TAG, "updateInTable error, code: " + RESULT_FAIL_UPDATE_DATA);
			}
		} catch (Exception ex) {
			result = RESULT_FAIL_UPDATE_EXCEPTION;
			Bpower2Logs.Companion.e(TAG, "updateInTable error, code: " + RESULT_FAIL_UPDATE_EXCEPTION);
			Bpower2Logs.Companion.i(TAG, ex.getMessage());
		} finally {
			dataIH.close();
			scnIH.close();
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Stores one name/value entry for the current rep in USER_REGISTRY and queues it, returning
	 * true only when both writes succeed and the transaction commits.
	 */
	public synchronized boolean saveUserRegistryData(String name, String value) {
		Bpower2Logs.Companion.i(TAG, "Saving " + name + " :: " + value + " in USER_REGISTRY");
		boolean result = false;
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper dataIH = new InsertHelper(db, "USER_REGISTRY");
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		try {
			// The existence check must run before the replace, because afterwards the row always
			// exists: a first entry is queued as upload_insert with is_main_table 1, a later one
			// as upload_update with 0.
			Cursor cursor = db.rawQuery(
					"select * from USER_REGISTRY where REU_ENTRY_NAME = ? AND REU_ID_REP = ?",
					new String[] { name, repId });
			boolean firstData = false;
			if (!cursor.moveToFirst()) {
				firstData = true;
			}
			cursor.close();
			ContentValues userRegistryContentValues = new ContentValues();
			userRegistryContentValues.put("REU_ID_REP", repId);
			userRegistryContentValues.put("REU_ENTRY_NAME", name);
			userRegistryContentValues.put("REU_ENTRY_VALUE", value);
			long dataId = dataIH.replace(userRegistryContentValues);
			if (dataId > -1) {
				// name goes through sqlEscapeString, which single-quotes it and doubles inner
				// quotes, while repId is placed unquoted.
				String resultSyncDataQuery = "select * from USER_REGISTRY where REU_ID_REP = " + repId
						+ " and REU_ENTRY_NAME = " + android.database.DatabaseUtils.sqlEscapeString(name);
				String syncData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery);

				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", "USER_REGISTRY");
				scnContentValues.put("fields", syncData);
				if (firstData) {
					scnContentValues.put("type", "upload_insert");
					scnContentValues.put("is_main_table", "1");
				} else {
					scnContentValues.put("type", "upload_update");
					scnContentValues.put("is_main_table", "0");
				}
				long scndataId = scnIH.replace(scnContentValues);
				if (scndataId > -1) {
					Bpower2Logs.Companion.i(TAG, name + " updated");
					db.setTransactionSuccessful();
					result = true;
				}
			}
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "error during saving " + name + " in USER_REGISTRY: " + ex.getMessage());
		} finally {
			dataIH.close();
			scnIH.close();
			db.endTransaction();
		}
		return result;
	}

	/*
	 * pobranie wartosci kolejnego wolnego identyfikatora z zakresu
	 */
	public synchronized int getNextRangeId(String rangeKey, String rangeName) {
		// Previews the next id without changing ZAKRES by returning ZAK_MIN + 1, so ZAK_MIN 41
		// gives 42. The slownik check matches the writers', but a count other than one or a
		// different key returns 0 rather than RESULT_LIMIT_ERROR, and a lookup exception returns
		// RESULT_FAIL. ZAK_MAX is not read, so the value is not compared with the limit.
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		Cursor cursor = null;
		String query = "";
		boolean rangeMatches;

		try {
			cursor = SFARuntime.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery("select slo_num1 from slownik "
							+ "where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?",
							new String[] { rangeName });
			if (cursor.getCount() != 1) {
				return 0;
			}
			cursor.moveToFirst();
			String rkey = cursor.getString(0);
			rangeMatches = rkey.equals(rangeKey);
		} catch (Exception ex) {
			// Returns from inside the catch; the finally still closes the cursor.
			return RESULT_FAIL;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (!rangeMatches) {
			return 0;
		}

		query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId
				+ " and ZAK_TABELA = " + rangeKey;

		Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb()
				.selectRowQuery(query, null);

		// A missing zak_min counts as 0, so the preview becomes 1; a non-numeric value makes
		// parseInt throw out of the method.
		String minValue = data.get("zak_min");
		if (minValue == null) {
			minValue = "0";
		}

		int _min = Integer.parseInt(minValue);

		return _min + 1;
	}

	/*
	 * pobranie wszystkich identyfikatorow z danej tabeli
	 */
	public List<String[]> getAllKeyFieldValues(String tableName, String[] fieldsNames, String selectFieldName,
			String selectFieldValue) {
		// Returns the fieldsNames columns of every row whose selectFieldName equals
		// selectFieldValue, one String[] per row in fieldsNames order; no match gives an empty
		// list. Not synchronized and opens no transaction.
		List<String[]> results = new ArrayList<String[]>();

		// fieldsNames {"A","B"} with selectFieldName "C" build "select A, B from T where C = ?";
		// only the value is bound, and the names go in as-is.
		String query = "select ";
		for (int i = 0; i < fieldsNames.length; i++) {
			query += (i > 0) ? ", " : "";
			query += fieldsNames[i];
		}

		query += " from " + tableName;
		query += " where " + selectFieldName + " = ?";

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

		Cursor cursor = db.rawQuery(query, new String[] { selectFieldValue });

		while (cursor.moveToNext()) {
			String[] result = new String[fieldsNames.length];
			for (int i = 0; i < fieldsNames.length; i++) {
				result[i] = cursor.getString(i);
			}
			results.add(result);
		}

		cursor.close();

		return results;
	}

	/**
	 * Queues an upload_delete for every matching row, then deletes those rows, all in one
	 * transaction. Returns RESULT_OK or RESULT_FAIL.
	 */
	public synchronized int deleteAllRowsFromKey(String tableName, String[] keysIdentifiers, String[] values,
			boolean isMainTable) {
		// values pairs with keysIdentifiers by position: fewer entries make values[i] throw, which
		// the catch turns into RESULT_FAIL, and extra entries are dropped by Arrays.copyOf before
		// binding.
		int ret = RESULT_OK;
		String selectDataQuery = "";

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		try {
			selectDataQuery = "";
			for (int i = 0; i < keysIdentifiers.length; i++) {
				selectDataQuery += (i > 0) ? " and " : "";
				// The snapshot select inlines values quoted by sqlValue, while the delete below
				// binds the same values as ? arguments in the same key order.
				selectDataQuery += keysIdentifiers[i] + " = " + sqlValue(values[i]);
			}

			selectDataQuery = "select * from " + tableName + " where " + selectDataQuery;

			Bpower2Logs.Companion.i(TAG, "deleteAllRowsFromKey selectDataQuery " + selectDataQuery);

			// Every matching row is snapshotted before the delete, because the rows can no longer
			// be read afterwards.
			List<String> fields = SFARuntime.getInstance().getSfaDb().selectMultipleRowsAsString(selectDataQuery);

			// With no matching rows nothing is queued or deleted, no commit happens, and RESULT_OK
			// is still returned.
			if (fields.size() > 0) {
				for (String data : fields) {
					// 1 is RESULT_OK; after the first failed queue write the remaining rows are
					// skipped and no delete runs.
					if (ret == 1) {
						ContentValues scnContentValues = new ContentValues();
						scnContentValues.put("table_name", tableName);
						scnContentValues.put("fields", data);
						// When isMainTable is false, is_main_table is not put at all, so it is
						// left to the scn_upload column default rather than set to 0.
						if (isMainTable) {
							scnContentValues.put("is_main_table", "1");
						}
						scnContentValues.put("type", "upload_delete");
						long dataId = scnIH.replace(scnContentValues);
						if (dataId < 0) {
							ret = RESULT_FAIL;
						}
					}
				}
				if (ret == 1) {
					String deleteQuery = "";
					for (int i = 0; i < keysIdentifiers.length; i++) {
						deleteQuery += (i > 0) ? " and " : "";
						deleteQuery += keysIdentifiers[i] + " = ?";
					}

					// Commits only when the delete removed at least one row; otherwise the queued
					// entries are rolled back.
					if (db.delete(tableName, deleteQuery, Arrays.copyOf(values, keysIdentifiers.length)) > 0) {
						Bpower2Logs.Companion.i(TAG, "deleteAllRowsFromKey deleted where: " + deleteQuery);
						db.setTransactionSuccessful();
					}
				}
			}

		} catch (Exception ex) {
			Bpower2Logs.Companion.e(TAG, "deleteAllRowsFromKey exception " + ex.getMessage());
			Bpower2Logs.Companion.i(TAG, ex.getMessage());
			ret = RESULT_FAIL;
		} finally {
			scnIH.close();
			db.endTransaction();
		}

		return ret;
	}

	public synchronized int deleteFormTableWithMultipleKeys(String tableName, String[] keysIdentifiers, String[] values,
			boolean isMainTable) {
		// Queues one upload_delete snapshot for the key combination and then deletes every
		// matching row, in one transaction. Unlike deleteAllRowsFromKey, it queues a single entry
		// built by selectRowQueryAsString. It returns RESULT_FAIL, rolling back that entry, when
		// the delete removes nothing.
		int ret = RESULT_OK;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		try {
			String whereString = "";
			String selectWhereString = "";
			// Two where clauses are built side by side: placeholders for the delete and quoted
			// literals for the snapshot, so keys {"A","B"} with values {"1","x"} give "A = ? and B
			// = ?" and "A = '1' and B = 'x'".
			for (int i = 0; i < keysIdentifiers.length; i++) {
				whereString += (i > 0) ? " and " : "";
				whereString += keysIdentifiers[i] + " = ?";
				selectWhereString += (i > 0) ? " and " : "";
				selectWhereString += keysIdentifiers[i] + " = " + sqlValue(values[i]);
			}

			String selectDataQuery = "select * from " + tableName + " where " + selectWhereString;

			System.err.println("deleteFormTableWithMultipleKeys " + selectDataQuery);

			String fieldsToUpdate = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectDataQuery);

			ContentValues scnContentValues = new ContentValues();
			scnContentValues.put("table_name", tableName);
			scnContentValues.put("fields", fieldsToUpdate);
			if (isMainTable) {
				scnContentValues.put("is_main_table", "1");
			}
			scnContentValues.put("type", "upload_delete");
			long dataId = scnIH.replace(scnContentValues);
			if (dataId > -1) {
				// Arrays.copyOf sizes the bind array to the key count so it matches the
				// placeholders.
				if (db.delete(tableName, whereString, Arrays.copyOf(values, keysIdentifiers.length)) > 0) {
					Bpower2Logs.Companion.i(TAG, "usunieto z bazy: " + selectWhereString);
					db.setTransactionSuccessful();
				} else {
					ret = RESULT_FAIL;
				}
			} else {
				ret = RESULT_FAIL;
			}

		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, ex.getMessage());
			ret = RESULT_FAIL;
		} finally {
			scnIH.close();
			db.endTransaction();
		}

		return ret;
	}

	/**
	 * Delegates with isMainTable false, so the queued entry gets no is_main_table value.
	 */
	public synchronized int deleteFormTable(String pid, String tableName, String pidKeyField) {
		return deleteFormTable(pid, tableName, pidKeyField, false);
	}

	public synchronized int deleteFormTable(String pid, String tableName, String pidKeyField, boolean isMainTable) {
		// Single-key form of deleteFormTableWithMultipleKeys: queue first, then delete, committing
		// only when a row was removed. Returns RESULT_OK or RESULT_FAIL.
		int ret = RESULT_OK;

		Bpower2Logs.Companion.i(TAG, "deleteFromTable: " + pid);

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		try {
			// The snapshot select inlines pid as a quoted literal, while the delete binds it.
			String query = "select * from " + tableName + " where " + pidKeyField + " = " + sqlValue(pid);

			String fieldsToUpdate = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query);

			ContentValues scnContentValues = new ContentValues();
			scnContentValues.put("table_name", tableName);
			scnContentValues.put("fields", fieldsToUpdate);
			if (isMainTable) {
				scnContentValues.put("is_main_table", "1");
			}
			scnContentValues.put("type", "upload_delete");
			// The queue write comes first; if the delete then removes no row, the missing commit
			// also drops the queued entry.
			long dataId = scnIH.replace(scnContentValues);
			if (dataId > -1) {
				if (db.delete(tableName, pidKeyField + " = ?", new String[] { pid }) > 0) {
					Bpower2Logs.Companion.i(TAG, "usunieto z bazy: " + pid);
					db.setTransactionSuccessful();
				} else {
					ret = RESULT_FAIL;
				}
			} else {
				ret = RESULT_FAIL;
			}

		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, ex.getMessage());
			ret = RESULT_FAIL;
		} finally {
			scnIH.close();
			db.endTransaction();
		}

		return ret;
	}

	/*
	 * nadanie i zapis nowego identyfikatora, zapisy wykonywane rowniez w tabele
	 * podrzednych
	 */
	public synchronized int insertToMultipleTablesWithRange(List<TableDataContainer> datas, String range) {
		// Delegates without collecting the new id.
		return insertToMultipleTablesWithRange(datas, null, range);
	}

	/*
	 * nadanie i zapis nowego identyfikatora, zapisy wykonywane rowniez w tabele
	 * podrzednych
	 */
	public synchronized int insertToMultipleTablesWithRange(List<TableDataContainer> datas, List<Integer> newIds,
			String range) {
		// Assigns the next ZAKRES id to a group of rows and saves them through
		// saveToMultipleTablesWithRange. The container flagged isMainTable names the table checked
		// against slownik; with none flagged, the method returns RESULT_FAIL. The new id is also
		// appended to newIds when that list is non-null.
		int result = RESULT_FAIL;

		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		Cursor cursor = null;
		String query = "";

		// miedzy innymi do sprawdzenia czy zapisujemy do poprawnej tabeli
		TableDataContainer mainTableContainer = null;

		// Only the first flagged container counts; any later container flagged isMainTable is
		// skipped both here and by the child loop of saveToMultipleTablesWithRange.
		for (TableDataContainer data : datas) {
			if (data.isMainTable) {
				mainTableContainer = data;
				break;
			}
		}

		if (mainTableContainer != null) {
			try {
				cursor = SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery("select slo_num1 from slownik "
								+ "where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?",
								new String[] { mainTableContainer.tableName });
				// Same slownik rule as saveToTableWithRange: one active row matched by LIKE, with
				// slo_num1 equal to range, or RESULT_LIMIT_ERROR.
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					String rkey = cursor.getString(0);
					if (!rkey.equals(range)) {
						Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(),
								"table doesnt match range table");
						return RESULT_LIMIT_ERROR;
					}
				} else {
					Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(), "range not defined for table "
							+ mainTableContainer.tableName);
					return RESULT_LIMIT_ERROR;
				}
			} catch (Exception ex) {
				return RESULT_FAIL;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} else {
			Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(), "insertToMultipleTablesWithRange mainTableContainer==null");
			return RESULT_FAIL;
		}
		query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId + " and ZAK_TABELA = "
				+ range;

		// These reads sit outside any try: a missing range row gives RESULT_LIMIT_ERROR, a
		// non-numeric zak_min throws out to the caller.
		Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
		Bpower2Logs.Companion.i(TAG, "min:" + data.get("zak_min") + " max:" + data.get("zak_max") + " zak:"
				+ data.get("zak_tabela"));
		if (data.get("zak_min") == null || data.get("zak_max") == null)
			return RESULT_LIMIT_ERROR;
		int _min = Integer.parseInt(data.get("zak_min"));

		// _min becomes the new id, so ZAK_MIN 500 gives 501, which is accepted while ZAK_MAX is at
		// least 501.
		_min++;

		// This method opens no transaction around the ZAKRES replace and its queue entry. The
		// transaction in saveToMultipleTablesWithRange covers only the row writes, so a failed row
		// save does not by itself undo the ZAKRES bump made here.
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		InsertHelper zakIH = null;
		InsertHelper scnIH = null;
		try {
			zakIH = new InsertHelper(db, "ZAKRES");
			scnIH = new InsertHelper(db, "scn_upload");

			int _max = Integer.parseInt(data.get("zak_max"));

			// sprawdz czy zakres nie zostal wyczerpany
			if (_min <= _max) {
				// zapisz zmienione dane
				ContentValues zakContentValues = new ContentValues();
				zakContentValues.put("ZAK_TABELA", data.get("zak_tabela"));
				zakContentValues.put("ZAK_ID_REP", repId);
				zakContentValues.put("ZAK_MIN", String.valueOf(_min));
				zakContentValues.put("ZAK_MAX", data.get("zak_max"));
				long dataId = zakIH.replace(zakContentValues);
				if (dataId > -1) {
					// dodaj komende do kolejki upload
					String fieldsToUpdate = SFARuntime.getInstance().getSfaDb()
							.selectRowQueryAsString("select * from ZAKRES where ZAK_ID_REP = " + repId
									+ " and ZAK_TABELA = " + range);
					ContentValues scnContentValues = new ContentValues();
					scnContentValues.put("table_name", "ZAKRES");
					scnContentValues.put("fields", fieldsToUpdate);
					scnContentValues.put("type", "upload_update");
					scnContentValues.put("is_main_table", "0");

					long scndataId = scnIH.replace(scnContentValues);
					if (scndataId > -1) {
						// Called in insert mode, so the main row is queued as upload_insert.
						result = saveToMultipleTablesWithRange(db, datas, _min, false);
					} else {
						result = RESULT_FAIL;
					}

				} else {
					result = RESULT_FAIL;
				}
			} else {
				Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(), "range limit error");
				result = RESULT_LIMIT_ERROR;
			}
		} catch (Exception ex) {
			Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(), "insertToMultipleTablesWithRange ex " + ex.getMessage());
		} finally {
			if (zakIH != null)
				zakIH.close();
			if (scnIH != null)
				scnIH.close();
		}

		// dodaj nowy identyfiaktor do listy zwracanej
		if (newIds != null) {
			// newIds receives _min whatever result holds, including RESULT_LIMIT_ERROR and
			// RESULT_FAIL from the block above; only the earlier returns skip it.
			newIds.add(_min);
		}
		return result;
	}

	/*
	 * aktualizacja tabel powiazanych
	 */
	public synchronized int updateMultipleTablesWithRange(List<TableDataContainer> datas, int pid) {
		// Rewrites the grouped rows under an existing pid with no ZAKRES change; the main row is
		// queued as upload_update, while each child's type still depends on whether its row
		// existed.
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		return saveToMultipleTablesWithRange(db, datas, pid, true);
	}

	/*
	 * zapisanie nowych rekordow do bazy danych oraz dodanie nowych rekordow do
	 * wspolnej tabeli upload
	 */
	public synchronized int saveToMultipleTablesWithRange(SQLiteDatabase db, List<TableDataContainer> datas, int pId,
			boolean update) {
		// Writes the main container and each other container under pId in one transaction on the
		// given db, queuing a snapshot of each. datas must contain a container with isMainTable
		// set. Any failed write sets RESULT_FAIL and stops the loop. Because nothing is then
		// committed, the main row is rolled back too.
		int result = RESULT_OK;
		Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(), "saveToMultipleTablesWithRange");
		// miedzy innymi do sprawdzenia czy zapisujemy do poprawnej tabeli
		TableDataContainer mainTableContainer = null;

		// update decides only the main row's queue type; each child picks its own type from an
		// existence check.
		String uploadMode = "upload_insert";

		if (update) {
			uploadMode = "upload_update";
		}

		InsertHelper scnIH = null, mainIH = null, dataIH = null;

		scnIH = new InsertHelper(db, "scn_upload");
		for (TableDataContainer data : datas) {
			if (data.isMainTable) {
				mainTableContainer = data;
				break;
			}
		}

		try {
			db.beginTransaction();
			String syncData = "";
			// The key is set in the caller's container, and the read-back below selects by that
			// same value.
			mainTableContainer.rowValues.put(mainTableContainer.mainTableFieldId, pId);

			mainIH = new InsertHelper(db, mainTableContainer.tableName);
			long dataId = mainIH.replace(mainTableContainer.rowValues);

			if (dataId > -1) {
				Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
						"saveToMultipleTablesWithRange maintable save OK");
				String resultSyncDataQuery = "select * from " + mainTableContainer.tableName + " where "
						+ mainTableContainer.mainTableFieldId + " = "
						+ mainTableContainer.rowValues.get(mainTableContainer.mainTableFieldId);
				syncData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery);

				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", mainTableContainer.tableName);
				scnContentValues.put("fields", syncData);
				scnContentValues.put("type", uploadMode);
				scnContentValues.put("is_main_table", "1");

				dataId = scnIH.replace(scnContentValues);
				if (dataId > -1) {
					Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
							"saveToMultipleTablesWithRange maintable sync save OK");
					for (TableDataContainer data : datas) {
						if (!data.isMainTable) {

							if (dataIH != null) {
								dataIH.close();
							}
							dataIH = new InsertHelper(db, data.tableName);

							// Each child's mainTableFieldId is set to pId, linking it to the main
							// row; its other key columns come from its own rowValues.
							data.rowValues.put(data.mainTableFieldId, pId);
							String uploadMode2 = "upload_insert";
							// mainTableFieldId X_ID, pId 501 and one other key LP with value 3
							// give " where X_ID = 501 and LP = '3'".
							String whereString = " where " + data.mainTableFieldId + " = " + pId;

							for (String otherPK : data.otherPrimaryKeyField) {
								whereString += " and ";
								whereString += otherPK + " = " + sqlValue(data.rowValues.get(otherPK));
							}

							String childSyncDataQuery = "select * from " + data.tableName + whereString;
							Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
									"saveToMultipleTablesWithRange tdc table name " + data.tableName
											+ "select query " + childSyncDataQuery);
							// Checked before the replace because the row always exists afterwards;
							// a non-empty result selects upload_update, otherwise the child stays
							// upload_insert.
							if (SFARuntime.getInstance().getSfaDb()
									.selectRowQueryAsString(childSyncDataQuery).length() > 0) {
								uploadMode2 = "upload_update";
							}
							Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
									"saveToMultipleTablesWithRange tdc table name " + data.tableName
											+ "uploadMode " + uploadMode2);
							dataId = dataIH.replace(data.rowValues);
							if (dataId > -1) {
								Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
										"saveToMultipleTablesWithRange " + data.tableName + " OK");
								syncData = SFARuntime.getInstance().getSfaDb()
										.selectRowQueryAsString(childSyncDataQuery);

								scnContentValues = new ContentValues();
								scnContentValues.put("table_name", data.tableName);
								scnContentValues.put("fields", syncData);
								scnContentValues.put("type", uploadMode2);
								// Children are queued with is_main_table 1, the same flag as the
								// main row.
								scnContentValues.put("is_main_table", "1");

								dataId = scnIH.replace(scnContentValues);
								if (dataId > -1) {
									Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(),
											"saveToMultipleTablesWithRange " + data.tableName + " sync OK");
									// continue skips the failure lines, so reaching them means the
									// child replace or its queue write failed.
									continue;
								}

							}
							result = RESULT_FAIL;
							break;
						}
					}
					// result stays RESULT_OK only when every child succeeded, so a partly written
					// group is never committed.
					if (result == RESULT_OK) {
						db.setTransactionSuccessful();
					}
				} else {
					result = RESULT_FAIL;
				}
			} else {
				result = RESULT_FAIL;
			}
		} catch (Exception ex) {
			result = RESULT_FAIL;
			Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(),
					"error during saving data with maintable name:" + mainTableContainer.tableName + " : "
							+ ex.getMessage());
		} finally {
			Bpower2Logs.Companion.i(DatabaseUtils.class.getSimpleName(), "Done saving data");
			// A failing close is logged and endTransaction still runs.
			try {
				if (scnIH != null) {
					scnIH.close();
				}
				if (mainIH != null) {
					mainIH.close();
				}
				if (dataIH != null) {
					dataIH.close();
				}
			} catch (Exception ex) {
				Bpower2Logs.Companion.e(DatabaseUtils.class.getSimpleName(), ex.getMessage());
			}
			db.endTransaction();
		}

		return result;
	}

	/*
	 * serie wstawien z kluczem zlozonym bez przydzialu zakresu do wszystkich
	 * tabel
	 */
	public boolean saveMultipleRowsWithoutRange(List<TableDataContainer> datas) {
		// Saves each container as its own row in one transaction, with no id assignment and no
		// main/child link. Each row is located only by its otherPrimaryKeyField columns and queued
		// with is_main_table 0. The first failed write stops the loop, and the whole group is
		// rolled back. An empty list commits an empty transaction and returns true. Not
		// synchronized, and catches no exceptions.
		boolean result = true;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper scnIH = new InsertHelper(db, "scn_upload");
		InsertHelper dataIH = null;

		for (TableDataContainer data : datas) {
			dataIH = new InsertHelper(db, data.tableName);

			// otherPrimaryKeyField must be non-empty for the clause to hold a condition; keys A
			// and B with values 1 and x give " where A = '1' and B = 'x'".
			String whereString = " where ";
			int i = 0;

			for (String otherPK : data.otherPrimaryKeyField) {
				if (i > 0) {
					whereString += " and ";
				}
				whereString += otherPK + " = " + sqlValue(data.rowValues.get(otherPK));
				i++;
			}

			String resultSyncDataQuery = "select * from " + data.tableName + whereString;
			Bpower2Logs.Companion.i(TAG, "saveMultipleRowsWithoutRange tdc table name " + data.tableName + "select query "
					+ resultSyncDataQuery);

			String uploadMode = "upload_insert";

			// The existence check precedes the replace, so the queue type reflects the table
			// before this write.
			if (SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery).length() > 0) {
				uploadMode = "upload_update";
			}
			Bpower2Logs.Companion
					.i(TAG, "saveMultipleRowsWithoutRange tdc table name " + data.tableName + "uploadMode " + uploadMode);

			long dataId = dataIH.replace(data.rowValues);

			if (dataId > -1) {
				Bpower2Logs.Companion.i(TAG, "saveMultipleRowsWithoutRange " + data.tableName + " OK");

				String syncData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(resultSyncDataQuery);

				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", data.tableName);
				scnContentValues.put("fields", syncData);
				scnContentValues.put("type", uploadMode);
				scnContentValues.put("is_main_table", "0");
				dataId = scnIH.replace(scnContentValues);

				if (dataId > -1) {
					Bpower2Logs.Companion.i(TAG, "saveMultipleRowsWithoutRange " + data.tableName + " sync OK");
					// Closed on each successful iteration; the next table gets a new helper.
					dataIH.close();
					continue;
				}
				// else break main loop
				Bpower2Logs.Companion.e(TAG, "saveMultipleRowsWithoutRange error saving to table: scn_upload data from table: "
						+ data.tableName);
				result = false;
				break;
			}
			// else break main loop
			Bpower2Logs.Companion.e(TAG, "saveMultipleRowsWithoutRange error saving to table: " + data.tableName);
			result = false;
			break;
		}

		if (result)
			db.setTransactionSuccessful();
		db.endTransaction();

		// After a failed write the loop breaks with the last helper still open, so it is closed
		// here, after the transaction has ended.
		if (dataIH != null) {
			dataIH.close();
		}
		scnIH.close();

		return result;
	}

	/**
	 * Updates a table record using an SQL update statement
	 * 
	 * @param tableName
	 *            The name of the table containing the field to update
	 * @param values
	 *            The values to write to the database
	 * @param keyValue
	 *            The identifier of the row to update
	 * @param keyName
	 *            The name of the column identifying the row to update
	 * @return True in case of success, false otherwise
	 */
	public boolean updateRow(String tableName, ContentValues values, String keyName, int keyValue) {
		// Runs a plain UPDATE keyed by keyValue, then queues the row through updateDataForUpload.
		// The two steps share no transaction, so false can follow an update that already took
		// effect when only the queue write failed. Zero updated rows return false with nothing
		// queued.
		int numUpdated = SFARuntime.getInstance().getSfaDb().getWritableDatabase()
				.update(tableName, values, keyName + " = ?", new String[] { keyValue + "" });
		boolean result = false;
		// The update request succeeded
		if (numUpdated > 0) {
			return updateDataForUpload(keyValue, tableName, keyName);
		}
		return result;
	}

	/**
	 * Increases a given range
	 * 
	 * @param rangeKey
	 *            The table on which the range exists
	 * @param rangeName
	 *            The range name
	 * @return The new key value, 0 if the range could not be increased, -2 if no
	 *         matching range is defined, or -1 in case of error
	 */
	public int increaseRange(String rangeKey, String rangeName) {
		// Advances the rep's ZAKRES by one and queues it as upload_update, without writing any
		// data row; the slownik check matches saveToTableWithRange. Example: ZAK_MIN 10 with
		// ZAK_MAX 10 gives 11, above the limit, so 0 is returned and ZAKRES is unchanged.
		Cursor cursor = null;
		int _min = 0;
		String query = "";

		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

		try {
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			cursor = db.rawQuery("select slo_num1 from slownik"
					+ " where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[] { rangeName });
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				String rkey = cursor.getString(0);
				if (rkey.equals(rangeKey)) {
					if (cursor != null) {
						cursor.close();
					}
					query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId
							+ " and ZAK_TABELA = " + rangeKey;
					db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();

					db.beginTransaction();
					InsertHelper zakIH = new InsertHelper(db, "ZAKRES");
					InsertHelper scnIH = new InsertHelper(db, "scn_upload");

					try {
						// pobierz aktualna wartosc zakresu
						Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb()
								.selectRowQuery(query, null);
						Bpower2Logs.Companion.i(TAG, "min:" + data.get("zak_min") + " max:" + data.get("zak_max")
								+ " zak:" + data.get("zak_tabela"));
						// _min is returned at the end of the method, so every failure path below
						// sets it back to 0.
						_min = Integer.parseInt(data.get("zak_min"));
						int _max = Integer.parseInt(data.get("zak_max"));

						_min++;

						// sprawdz czy zakres nie zostal wyczerpany
						if (_min <= _max) {
							// zapisz zmienione dane
							ContentValues zakContentValues = new ContentValues();
							zakContentValues.put("ZAK_TABELA", data.get("zak_tabela"));
							zakContentValues.put("ZAK_ID_REP", repId);
							zakContentValues.put("ZAK_MIN", String.valueOf(_min));
							zakContentValues.put("ZAK_MAX", data.get("zak_max"));
							long dataId = zakIH.replace(zakContentValues);
							if (dataId > -1) {
								// dodaj komende do kolejki upload
								String fieldsToUpdate = SFARuntime.getInstance().getSfaDb()
										.selectRowQueryAsString("select * from ZAKRES where ZAK_ID_REP = " + repId
												+ " and ZAK_TABELA = " + rangeKey);
								ContentValues scnContentValues = new ContentValues();
								scnContentValues.put("table_name", "ZAKRES");
								scnContentValues.put("fields", fieldsToUpdate);
								scnContentValues.put("type", "upload_update");
								scnContentValues.put("is_main_table", "0");

								long scndataId = scnIH.replace(scnContentValues);
								// Returns from inside the try: the finally ends the transaction
								// without a commit, so the ZAKRES replace above is rolled back.
								if (scndataId == -1) {
									_min = 0;
									return _min;
								}
							} else {
								_min = 0;
								return _min;
							}
						} else {
							_min = 0;
							return _min;
						}
						// commit
						db.setTransactionSuccessful();
					} catch (Exception ex) {
						// An exception also yields 0, and the rollback undoes any ZAKRES write.
						_min = 0;
						Bpower2Logs.Companion.e(TAG, "increaseRange ex " + ex.getMessage());
					} finally {
						zakIH.close();
						scnIH.close();
						db.endTransaction();
					}

				} else {
					Bpower2Logs.Companion
							.e(TAG, "saveToTableWithRange eror differen range found for " + rangeName + " " + rangeKey);
					return RESULT_LIMIT_ERROR;
				}
			} else {
				Bpower2Logs.Companion.e(TAG,
						"saveToTableWithRange error no range found for " + rangeName + " " + rangeKey);
				return RESULT_LIMIT_ERROR;
			}
		} catch (Exception ex) {
			Bpower2Logs.Companion.e(DatabaseUtils.TAG, "saveToTableWithRange eror " + ex.getMessage());
			// Exceptions from the slownik lookup give RESULT_FAIL, while those inside the write
			// block are caught there and give 0.
			return RESULT_FAIL;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return _min;
	}

	/*
	 * zapisanie nowych rekordow do bazy danych
	 */
	public int insertLocallyWithoutRange(List<TableDataContainer> datas, int pId) {
		// Writes the main container and the other containers under pId in one transaction; nothing
		// here queues them to scn_upload. Any failed replace rolls back the whole group and
		// returns RESULT_FAIL. datas must contain a container with isMainTable set. Not
		// synchronized.
		int result = RESULT_OK;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		InsertHelper mainIH = null;
		InsertHelper dataIH = null;

		TableDataContainer mainTableContainer = null;
		for (TableDataContainer data : datas) {
			if (data.isMainTable) {
				mainTableContainer = data;
				break;
			}
		}

		try {
			mainTableContainer.rowValues.put(mainTableContainer.mainTableFieldId, pId);
			mainIH = new InsertHelper(db, mainTableContainer.tableName);
			if (mainIH.replace(mainTableContainer.rowValues) > -1) {
				for (TableDataContainer data : datas) {
					if (!data.isMainTable && result == RESULT_OK) {
						if (dataIH != null) {
							dataIH.close();
						}
						dataIH = new InsertHelper(db, data.tableName);
						// Children take pId in mainTableFieldId as in
						// saveToMultipleTablesWithRange; their other key columns are not used,
						// since nothing is read back.
						data.rowValues.put(data.mainTableFieldId, pId);
						if (dataIH.replace(data.rowValues) > -1) {
							continue;
						}
						result = RESULT_FAIL;
						break;
					}
				}

				if (result == RESULT_OK) {
					db.setTransactionSuccessful();
				}
			} else {
				result = RESULT_FAIL;
			}
		} catch (Exception ex) {
			result = RESULT_FAIL;
			Bpower2Logs.Companion.e(DatabaseUtils.TAG,
					"insertOnlyLocally error for maintable name:" + mainTableContainer.tableName + " : "
							+ ex.getMessage());
		} finally {
			try {
				if (mainIH != null) {
					mainIH.close();
				}
				if (dataIH != null) {
					dataIH.close();
				}
			} catch (Exception ex) {
				Bpower2Logs.Companion.e(DatabaseUtils.TAG,
						"closing resources exception " + ex.getMessage());
			}
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Updates a locally inserted row for synchronization
	 * 
	 * @param tableName
	 *            The name of the table in which the row exists
	 * @param values
	 *            The values to replace the existing values
	 * @param keyName
	 *            The name of the column identifying the row to update
	 * @param fullKeyName
	 *            The current key value of the row to update
	 * @param isUpdate
	 *            true if this became an update after first insert, false if it
	 *            remained simply first insert
	 * @return true if the row was updated and queued for upload, false otherwise
	 */
	public boolean updateLocallyInsertForSync(String tableName, ContentValues values, String keyName,
			String fullKeyName, boolean isUpdate) {

		// When values sets keyName, the row carries the new key after the update, so the read-back
		// must search by it. Example: keyName ID, fullKeyName "7" and values ID "120": the update
		// matches ID = '7' and the select then matches ID = '120'.
		String actualFullKeyVal = values.getAsString(keyName) != null ? values.getAsString(keyName) : fullKeyName;

		boolean result = false;
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		InsertHelper scnIH = null;
		try {

		// Zero updated rows leave result false, so nothing is queued and nothing is committed.
		int numUpdated = db.update(tableName, values, keyName + " = ?", new String[] { fullKeyName + "" });

		// The update request succeeded
		if (numUpdated > 0) {
			result = true;
		}

		// Queue the resulting row for synchronization

		if (result) {
			// Extract the row corresponding to the updated ID
			String selectQuery = "select * from " + tableName + " where " + keyName + " = ?";
			// Get the separator between pairs of key/values
			String separator = SFARuntime.getInstance().getAppContext()
					.getString(R.string.synchronization_data_value_separator);
			// Retrieve the row data
			cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(selectQuery, new String[] { actualFullKeyVal });
			scnIH = new InsertHelper(db, "scn_upload");
			// For each of the cursor's results
			while (cursor.moveToNext() && result) {

				// Builds the fields string by hand from the upper-cased column name, the separator
				// from resources and the value, with pairs joined by "|". A NULL column appears as
				// the text "null" through string concatenation.
				String resultString = "";
				// For each of the row's columns
				for (int i = 0; i < cursor.getColumnCount(); i++) {

					if (!resultString.equals("")) {
						resultString += "|";
					}

					resultString += cursor.getColumnName(i).toUpperCase();
					resultString += separator;
					resultString += cursor.getString(i);

				}

				// isUpdate picks upload_update or upload_insert; is_main_table is always 1 here.
				ContentValues scnContentValues = new ContentValues();
				scnContentValues.put("table_name", tableName);
				scnContentValues.put("fields", resultString);
				scnContentValues.put("type", isUpdate ? "upload_update" : "upload_insert");
				scnContentValues.put("is_main_table", "1");
				// insert is used rather than replace, so each matching row adds its own scn_upload
				// entry; a -1 stops the loop and blocks the commit.
				long dataId = scnIH.insert(scnContentValues);
				if (dataId == -1) {
					result = false;
				}
			}

			cursor.close();
			if (result) {
				db.setTransactionSuccessful();
			}
			try {
				scnIH.close();
			} catch (Exception ex) {
				Bpower2Logs.Companion.e(DatabaseUtils.TAG,
						"closing resources exception " + ex.getMessage());
			}
		}

		} finally {
			// Closes the cursor and helper again in case an exception skipped the closes above,
			// and always ends the transaction; with no catch, exceptions reach the caller after
			// the rollback.
			if (cursor != null) {
				cursor.close();
			}
			if (scnIH != null) {
				scnIH.close();
			}
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Deletes a table record without modifying the server database (e.g. if it
	 * was locally inserted)
	 * 
	 * @param tableName
	 *            The name of the table containing the field to delete
	 * @param keysNames
	 *            The names of the columns in the row to identify the object to
	 *            delete
	 * @param keysValues
	 *            The values to use to identify the row
	 */
	public void localDelete(String tableName, String[] keysNames, String[] keysValues) {
		// Build the query string
		String whereString = "";
		// Builds "k1 = ? and k2 = ?" from keysNames and binds keysValues by position; no
		// scn_upload entry is written and the delete count is not checked. Arrays.copyOf drops
		// extra values and pads a shorter keysValues with nulls.
		for (int i = 0; i < keysNames.length; i++) {
			whereString += (i > 0) ? " and " : "";
			whereString += keysNames[i] + " = ?";
		}

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();

		db.delete(tableName, whereString, Arrays.copyOf(keysValues, keysNames.length));
	}

	/**
	 * Renders a value as SQL literal text through the platform helper: null becomes NULL, a
	 * Boolean becomes 1 or 0, and anything else is turned into a string and single-quoted with
	 * inner quotes doubled, so 5 becomes '5' and a'b becomes 'a''b'.
	 */
	private static String sqlValue(Object value) {
		StringBuilder sb = new StringBuilder();
		android.database.DatabaseUtils.appendValueToSql(sb, value);
		return sb.toString();
	}
}
