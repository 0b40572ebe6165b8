/*
 * Validates and applies a zipped JSON sync package from external storage, and builds or reads the
 * JSON used for order upload. isDataCorrect reads each entry's header (error, timestamp,
 * numberOfTables) and deletes a rejected file. processFile then walks each table block, passing
 * schema and rows to processTableData, which upserts rows through InsertHelper or deletes them by
 * a built WHERE clause inside one transaction. numberOfTables and serverSynchTime are only set by
 * isDataCorrect, so it must run first for progress totals and last_download_time to be right. The
 * static parseOrderData and readJsonFile build an order request and parse its response file,
 * looking up external ids in SQLite.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import kotlin.text.Charsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.SynchronizationTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Class for parsing data from downloaded file
 */
public class DataParser {
	private static final String TAG = "DataParser";
	/**
	 * Status codes returned by processFile and processTableData; only PROCESS_SUCCEDED lets
	 * processFile move on to the next table block.
	 */
	public static final int PROCESS_SUCCEDED = 1;
	public static final int PROCESS_FAILED = -2;
	public static final int SQL_ERROR = -1;
	/**
	 * Event names that select upsert or delete handling for a table's rows; they are matched
	 * exactly.
	 */
	private static final String EVENT_DOWNLOAD = "download_cursor";
	private static final String EVENT_DOWNLOAD_DELETE = "download_delete_cursor";

	/**
	 * Reader for the zip entry being parsed; reassigned for each entry in both isDataCorrect and
	 * processFile.
	 */
	private JsonReader fileReader;
	private String fileName;
	/**
	 * Filled from the header's "timestamp" or "download_time" and saved as last_download_time only
	 * after processFile succeeds.
	 */
	private String serverSynchTime;
	private SynchronizationTask synchTask;
	/**
	 * Total used for progress messages; stays 0 if the header lacks numberOfTables or
	 * isDataCorrect was not called.
	 */
	private int numberOfTables = 0;
	private static final String PRODUCT_ID_KEY = "product_id";

	/**
	 * Constructor
	 * @param synchTask  task owner object
	 * @param fileName name of received file
	 */
	public DataParser(SynchronizationTask synchTask, String fileName) {
		// Only stores references; the file is resolved later against the external storage root by
		// both public methods.
		this.synchTask = synchTask;
		this.fileName = fileName;
	}
	
	/**
	 * Method checks if downloaded file contains correct data (error = "")
	 * @return  returns true if correct false if not
	 */
	public boolean isDataCorrect() {
		// Becomes true as soon as any entry has an empty "error"; a later entry with a non-empty
		// error does not reset it, and a header with no "error" key leaves it false.
		boolean resultIsCorrect = false;
		Bpower2Logs.Companion.i(TAG, "isDataCorrect() start");
		File file = new File(Environment.getExternalStorageDirectory() + "/"	+ fileName);

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			// Each entry is read as one top-level JSON object; header values from later entries
			// overwrite earlier ones.
			Enumeration<ZipArchiveEntry> entriesEnum = zipFile.getEntries();
			while(entriesEnum.hasMoreElements()) {
				ZipArchiveEntry entry = entriesEnum.nextElement();
				InputStream is = zipFile.getInputStream(entry);
				fileReader = new JsonReader(new InputStreamReader(is, Charsets.UTF_8));
				if(fileReader != null) {
					fileReader.beginObject();
					while (fileReader.hasNext()) {
						String name = fileReader.nextName();
						Bpower2Logs.Companion.i(TAG, "name:" + name);
						if (name.equals("error")) {
							String error = fileReader.nextString();

							if (error.equals("")) {
								resultIsCorrect = true;
							} else if (error.equals("111")) {
								synchTask.makeTechMessage(SFARuntime
										.getInstance().getAppContext()
										.getString(R.string.synch_error_download_not_allowed));
							} else if (error.equals("113")) {
								synchTask.makeTechMessage(SFARuntime
										.getInstance().getAppContext()
										.getString(R.string.synch_error_no_more_concurrent_requests_allowed));
							} else {
								synchTask.makeTechMessage(SFARuntime
										.getInstance().getAppContext()
										.getString(R.string.synch_error_message_prefix)
										+ " " + error);
							}
						} else if (name.equals("timestamp")
								|| name.equals("download_time")) {
							serverSynchTime = fileReader.nextString();
						} else if (name.equals("numberOfTables")) {
							numberOfTables = fileReader.nextInt();
						} else {
							// Everything else, including the "data" array, is skipped so the
							// reader stays aligned on the next name.
							fileReader.skipValue();
						}
					}
					fileReader.endObject();
				}
			}
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "isDataCorrect error:" + ex.getMessage());
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
				fileReader.close();
				// A rejected package is removed so it cannot be processed; an accepted one stays
				// on disk for processFile.
				if (!resultIsCorrect) {
					file.delete();
				}
				
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "file reader close error:" + e.getMessage());
			}
		}
		return resultIsCorrect;
	}
	
	/**
	 * Method reads data from downloaded file and save it to database
	 * @return return processing status. on success PROCESS_SUCCEDED (1)
	 */
	public int processFile() {
		// Starts as failed; a run becomes successful only through the file deletion in the finally
		// block.
		int processingResult = PROCESS_FAILED;
		boolean stopProcessing = false;
		File file = new File(Environment.getExternalStorageDirectory() + "/"
				+ fileName);

		SQLiteDatabase sqldb = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		// Notices are cleared first so only records found in this run are collected by
		// putValueForFilterCondition.
		SyncNoticeManager.getInstance().clear();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			Enumeration<ZipArchiveEntry> entriesEnum = zipFile.getEntries();
			while(entriesEnum.hasMoreElements()) {
				ZipArchiveEntry entry = entriesEnum.nextElement();
				InputStream is = zipFile.getInputStream(entry);
				InputStreamReader reader = new InputStreamReader(is, Charsets.UTF_8);
				
				// Rows from this entry are written inside the transaction, which the finally block
				// either commits or rolls back.
				sqldb.beginTransaction();
				fileReader = new JsonReader(reader);
				Bpower2Logs.Companion.i(TAG, "start processing file");
				if(fileReader != null) {
					fileReader.beginObject();
					String tableName = "";
					String eventName = "";
					Vector<String> tableFieldsNames = new Vector<String>();
					Vector<Class<?>> tableFieldsTypes = new Vector<Class<?>>();

					Bpower2Logs.Companion.i(TAG, "numberOfTables:"	+ numberOfTables);
					int processedTables = 0;
	
					// Only the top-level "data" array is applied; header keys were already
					// consumed by isDataCorrect.
					while (fileReader.hasNext()) {
						String name = fileReader.nextName();
						if(name.equals("data")) {
							fileReader.beginArray();
							// Each element is one table block; "table", "event" and "schema" must
							// come before "data", because processTableData uses whatever has been
							// read when "data" is met.
							while(fileReader.hasNext()) {
								fileReader.beginObject();
								// Reset per block so one table's schema or event never carries
								// into the next.
								tableFieldsNames = new Vector<String>();
								tableFieldsTypes = new Vector<Class<?>>();
								eventName = "";
								tableName = "";
								
								while(fileReader.hasNext()) {
									name = fileReader.nextName();
									if(name.equals("event")) {
										eventName = fileReader.nextString();
									} else if(name.equals("table")) {
										tableName = fileReader.nextString();
										Bpower2Logs.Companion.i(TAG, "start processing table " + tableName);
									} else if(name.equals("schema")) {
										parseSchema(fileReader, tableFieldsNames, tableFieldsTypes);
									} else if(name.equals("data")) {
										// processingResult always holds the result of the most
										// recently applied data block.
										processingResult = processTableData(tableName, eventName, fileReader, tableFieldsNames, tableFieldsTypes, sqldb);
									} else {
										fileReader.skipValue();
									}
								} // end dla Table
								Bpower2Logs.Companion.i(TAG, tableName + " " + eventName + " done with result:" + processingResult);
								processedTables++;
								synchTask.makeProgressMessage(numberOfTables, processedTables);
								// A failed table sets stopProcessing, which also leaves the outer
								// loop and keeps the commit and deletion in finally from running.
								if (processingResult != PROCESS_SUCCEDED) {
									stopProcessing = true;
									break;
								}
								fileReader.endObject();
							}
							fileReader.endArray();
						} else {
							fileReader.skipValue();
						}
						if(stopProcessing) {
							break;
						}
					} // end object
					fileReader.endObject();
				} 
				
				
			}
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "processFile error:" + ex.getMessage());
			processingResult = PROCESS_FAILED;
			// a failed file is neither committed nor deleted
			stopProcessing = true;
		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
				fileReader.close();
				// Without a stop, the file is deleted and the commit is marked. If the delete
				// fails, the data is still committed but the result is PROCESS_FAILED, so
				// last_download_time is not advanced. A package with no "data" key also reaches
				// this point and succeeds.
				if(!stopProcessing) {
					processingResult = file.delete() ? PROCESS_SUCCEDED : PROCESS_FAILED;
					sqldb.setTransactionSuccessful();
				}
				// Commits if setTransactionSuccessful ran, otherwise rolls back every row written
				// in this run.
				sqldb.endTransaction();
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "file reader close error:" + e.getMessage());
			}
		}
		
		// last_download_time moves forward only after a successful run that carried a non-empty
		// server time.
		if (processingResult == PROCESS_SUCCEDED) {
			if ((serverSynchTime != null) && (!serverSynchTime.equals(""))) {
				Bpower2Logs.Companion.i(TAG, "serverSynchTime:" + serverSynchTime);
				SFARuntime.getInstance().getSfaPersistence().setString("last_download_time", serverSynchTime);
			}
		}
		
		
		return processingResult;

	}
	
	/**
	 * Method reads data rows from JsonReader and updates or deletes rows in database
	 * @param tableName name of DB table for processing
	 * @param eventName event describes action required for record
	 * @param reader JSonReader object with data
	 * @param tableFieldsNames DB table field names
	 * @param tableFieldsTypes DB table field types
	 * @param sqldb reference for database object
	 */
	private int processTableData(String tableName, String eventName, JsonReader reader, Vector<String> tableFieldsNames, Vector<Class<?>> tableFieldsTypes, SQLiteDatabase sqldb) {
		// Starts as success, so a block with no rows, or with a schema that fails the check below,
		// reports success.
		int wynik = PROCESS_SUCCEDED;
		int numberOfRows = 0;
		Bpower2Logs.Companion.i(TAG, "processTableData:" + tableName);
		// Decides once per table whether new records should be reported as notices.
		boolean sprawdzNauka = SyncNoticeManager.shouldMakeNoticeForTable(tableName);

		// Names and types must be non-empty and of equal length; otherwise no rows are read and
		// success is returned.
		if ((tableFieldsNames.size() > 0) && (tableFieldsNames.size() == tableFieldsTypes.size())) {
			// Bound to this table; replace performs insert-or-replace, and the helper is closed in
			// finally.
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqldb, tableName);
			try {
				String whereQuery = "";
				reader.beginArray();
				
				while(reader.hasNext()) {
					// Line = table row
					reader.beginArray();
					numberOfRows++;
					// Row values map to schema fields by position; schema [ID integer, NAME char]
					// with row [5,"A"] yields ID=5, NAME="A". A row longer than the schema throws
					// on get and fails the table.
					if(eventName.equals(EVENT_DOWNLOAD)) {
						int fieldIndex = 0;
						ContentValues cv = new ContentValues();
						while(reader.hasNext()) {
							// A JSON null is stored as the four-character string "null", not as
							// SQL NULL.
							if(reader.peek() == JsonToken.NULL) {
								cv.put(tableFieldsNames.get(fieldIndex), "null");
								reader.skipValue();
							} else {
								// Only integer-typed fields use nextInt; "char" and unknown types
								// are read with nextString.
								if(tableFieldsTypes.get(fieldIndex) == Integer.class) {
									cv.put(tableFieldsNames.get(fieldIndex), reader.nextInt());
								} else {
									cv.put(tableFieldsNames.get(fieldIndex), reader.nextString());
								}
							}
							fieldIndex++;
						}
						// The existence check must run before replace, so only records not yet in
						// the table produce a notice.
						if(sprawdzNauka) {
							String[] primaryKey = getPrimaryFieldName(tableName);
							String[] fieldsValue = getFieldValues(cv, primaryKey);
							String buildedQuery = buildQuery(tableName, primaryKey);
							if(!recordExists(buildedQuery, fieldsValue)) {
								putValueForFilterCondition(tableName, cv);
							}
						}
						long insertedRow = -1;

						try {
							// A thrown SQL error is logged and leaves insertedRow at -1, which the
							// next check turns into SQL_ERROR.
							insertedRow = ih.replace(cv);
						} catch (Exception sqlError) {
							Bpower2Logs.Companion.e(TAG, "processTableData sql command error:" + sqlError.getMessage());
						}
						
						// The first failing row ends the table; earlier rows are rolled back
						// because processFile then skips the commit.
						if(insertedRow < 0) {
							wynik = SQL_ERROR;
							break;
						}
						// Cancellation is checked after each upserted row; delete events are not
						// checked.
						if(synchTask.isCancelled()) {
							wynik = PROCESS_FAILED;
							break;
						}
					} else if(eventName.equals(EVENT_DOWNLOAD_DELETE)) {
						// Non-null fields are ANDed into an equality filter; schema [ID integer,
						// CODE char] with row [7,null] gives "ID"=7, so null fields do not narrow
						// the delete.
						int fieldIndex = 0;
						whereQuery = "";
						while(reader.hasNext()) {
							if(reader.peek() == JsonToken.NULL) {
								reader.skipValue();
							} else {
								if(!whereQuery.equals("")) {
									whereQuery += " and ";
								}
								if(tableFieldsTypes.get(fieldIndex) == Integer.class) {
									whereQuery += quoteIdentifier(tableFieldsNames.get(fieldIndex)) + "=" + reader.nextInt();
								} else {
									// String values go through sqlEscapeString and column names
									// through quoteIdentifier before joining the clause.
									whereQuery += quoteIdentifier(tableFieldsNames.get(fieldIndex)) + "=" + DatabaseUtils.sqlEscapeString(reader.nextString());
								}
							}
							fieldIndex++;
						}
						
						// A row whose values are all null deletes nothing instead of matching
						// every row.
						if(!whereQuery.equals("")) {
							Bpower2Logs.Companion.i(TAG, "whereQuery:" + whereQuery);
							SFARuntime.getInstance().getSfaDb().deleteRowQuery(quoteIdentifier(tableName), whereQuery);
						}
 					}
					// The row array must be fully consumed here, or endArray throws and the table
					// fails.
					reader.endArray();
				}
				reader.endArray();
				Bpower2Logs.Companion.i(TAG, "processedRows:" + numberOfRows);
			} catch (Exception ex) {
				wynik = PROCESS_FAILED;
				Bpower2Logs.Companion.e(TAG, "processTableData error:" + ex.getMessage());
			} finally {
				ih.close();
			}
		}

		return wynik;
	}
	
	/**
	 * Wraps a name in double quotes and doubles any quote inside it, for example a"b becomes
	 * "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Method reads table field names and types from JsonReader
	 * 
	 * @param reader
	 *            - JSonReader object
	 * @param tableFieldsNames
	 *            - field names
	 * @param tableFieldsTypes
	 *            - field types
	 */
	private void parseSchema(JsonReader reader, Vector<String> tableFieldsNames, Vector<Class<?>> tableFieldsTypes) {
		// Fields are appended in array order, so positions match the row arrays; "char" maps to
		// String, "integer" to Integer, and anything else to Object, which processTableData reads
		// as a string. A field object without "type" leaves the vectors unequal, so the table is
		// skipped. Errors are logged and the vectors are left partly filled.
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("name")) {
						tableFieldsNames.add(reader.nextString());
					} else if (name.equals("type")) {
						String type = reader.nextString();
						if (type.equals("char")) {
							tableFieldsTypes.add(String.class);
						} else if (type.equals("integer")) {
							tableFieldsTypes.add(Integer.class);
						} else {
							tableFieldsTypes.add(Object.class);
						}
					} else {
						reader.skipValue();
					}
				}

				reader.endObject();
			}
			reader.endArray();
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, "parseSchema error:" + e.getMessage());
		}
	}
	/**
	 * Builds {"orderData":{...},"productData":{...}} for the order request. An exception outside
	 * the inner handlers skips both final adds, so the result is then "{}".
	 */
	public static String parseOrderData(List<SimpleFormItem> simpleValues, Map<String, Vector<Hashtable<Integer, String>>> productValues, String customerFormId) {
		JsonObject completeJson = new JsonObject();
		try {
			JsonObject orderObject = new JsonObject();
			String orderStatus = "";
			for(SimpleFormItem value : simpleValues) {
				if(value.getFieldName() != null && value.getFieldName().toUpperCase().equals("ZSP_DATA_WYSTAW")) {
					String dateString = value.getValue();
					// Only the date part is kept, so a value with a time part reduces to
					// yyyy-MM-dd. Six fraction digits above 999 are not read as milliseconds; the
					// strict parse fails, a plain date is tried, and if both fail an empty string is sent.
					SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
					dataFormat.setLenient(false);
					SimpleDateFormat dataFormat2 = new SimpleDateFormat("yyyy-MM-dd");
					String stringDate = "";
					Date tmpDate;
					try {
						tmpDate = dataFormat.parse(dateString);
						stringDate = dataFormat2.format(tmpDate);
					} catch (ParseException ex) {
						Bpower2Logs.Companion.e(TAG, "date parsing1 ex " + ex.getMessage());
						try {
							stringDate = dataFormat2.format(dataFormat2.parse(dateString));
						} catch (ParseException ex2) {
							Bpower2Logs.Companion.e(TAG, "date parsing2 ex " + ex2.getMessage());
						}
					}
					orderObject.addProperty(value.getFieldName(), stringDate);
				} else {
					// The document-type value is remembered for the registry key below. The form
					// loop finishes before the customer loop, so its position in the list does not
					// matter.
					if(value.getFieldName() != null && value.getFieldName().toUpperCase().equals("ZSP_SLO_DOK_TYP")) {
						orderStatus = value.getValue();
					}
					orderObject.addProperty(value.getFieldName(), value.getValue());
				}
			}
		
			try {
				List<CustomerFormItem> customerValues = CustomersList.getInstance().getCustomerForm(customerFormId);
		
				for(CustomerFormItem wspolny : customerValues) {
					Bpower2Logs.Companion.i(TAG, "check:" + wspolny.getFieldName() + " - " + wspolny.getUipBdNr() + " - " + wspolny.getCustomerCardFieldId());
					// For the listed UipBdNr codes, the customer value is translated through
					// OBIEKT_EXID with type "3" and sent as BD_<code>.
					if(wspolny.getUipBdNr() != null && (wspolny.getUipBdNr().equals("1001") || wspolny.getUipBdNr().equals("1002") || wspolny.getUipBdNr().equals("10000015") || wspolny.getUipBdNr().equals("105"))) {
						orderObject.addProperty("BD_" + wspolny.getUipBdNr(), getExidParam(wspolny.getValue(), "3"));
					} else if(wspolny.getFieldName().toLowerCase().equals("kli_exid")) {
						orderObject.addProperty("KLI_EXID", wspolny.getValue());
					} else if(wspolny.getFieldName().toLowerCase().equals("kli_slo_typ")) {
						// A non-empty registry override for this order status wins; otherwise the
						// dictionary name for SLO_ID is sent, or an empty string if none is found.
						String sloTyp = SysRegistryUtils.getInstance().getStringRegistryValue("webservice_override_order_distribution_channel_" + orderStatus, "");
						String sloTypName = ""; 
						if(sloTyp.length() != 0) {
							orderObject.addProperty("KLI_SLO_TYP", sloTyp);
						} else {
							sloTyp = wspolny.getValue();
							SQLiteDatabase sqlDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
							Cursor typeObject = sqlDb.rawQuery("select SLO_NAZWA from SLOWNIK where SLO_ID = ?", new String[]{sloTyp});
							if(typeObject.moveToFirst()) {
								sloTypName = typeObject.getString(0);
							}
							typeObject.close();
							orderObject.addProperty("KLI_SLO_TYP", sloTypName);
						}
					}
				}
			} catch (Exception ex) {
				Log.d(TAG, ex.getMessage());
			}

	
			SQLiteDatabase sqlDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			String query = "select REP_EXID from REP where REP_ID = ?";
			// REP_EXID comes from the stored rep_id and is an empty string when no row matches.
			Cursor repObject = sqlDb.rawQuery(query, new String[]{SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "")});
			if(repObject.moveToFirst()) {
				orderObject.addProperty("REP_EXID", repObject.getString(0));
			} else {
				orderObject.addProperty("REP_EXID", "");
			}
			repObject.close();
			
			JsonObject productObject = new JsonObject();
			
			for(String produkt : productValues.keySet()) {
				JsonArray wiersze = new JsonArray();
				Vector<Hashtable<Integer, String>> wierszeProdukt = productValues.get(produkt);
				for(int j = 0; j < wierszeProdukt.size(); j++) {
					Hashtable<Integer, String> cell = wierszeProdukt.get(j);
					String ilosc = cell.get(101);
					// Only rows whose key-101 value parses to a positive integer are sent; a
					// missing or non-numeric value throws NumberFormatException, and that row is
					// skipped.
					try {
						if(Integer.parseInt(ilosc) > 0) {
							// Each cell entry becomes its own single-key object, for example
							// 101→"3" becomes {"101":"3"}. Entries follow Hashtable enumeration
							// order, not key order, and a key-215 entry is followed by its
							// jed_nazwa from OBIEKT_EXID type "6".
							Enumeration<Integer> keyEnum2 = cell.keys();
							while(keyEnum2.hasMoreElements()) {
								Integer key = keyEnum2.nextElement();
								JsonObject cellObject = new JsonObject();
								cellObject.addProperty(String.valueOf(key), cell.get(key));
								wiersze.add(cellObject);
								//adding product jed name to cell
								if(key == 215) {
									JsonObject jednObj = new JsonObject();
									jednObj.addProperty("jed_nazwa", getExidParam(cell.get(key), "6"));
									wiersze.add(jednObj);
								}
							}
							
							
							sqlDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
							// to3_exid is appended to each sent row. The caller's cell also gets
							// key 6 set to the exid without leading zeros, so "000120" becomes
							// "120" and "000" becomes "0".
							Cursor to3Obj = sqlDb.rawQuery("select TO3_EXID from TOWAR3 where TO3_ID = ?", new String[]{produkt});
							JsonObject exidObj = new JsonObject();
							if(to3Obj.moveToFirst()) {
								exidObj.addProperty("to3_exid", to3Obj.getString(0));
								cell.put(6, to3Obj.getString(0).replaceFirst("^0+(?!$)", ""));
							} else {
								exidObj.addProperty("to3_exid", "");
								cell.put(6, "");
							}
							to3Obj.close();
							wiersze.add(exidObj);
							// wiersze is created once per product, so all sent rows of a product
							// end up in one flat array; re-adding it under the same name replaces
							// the property with that same array.
							productObject.add(produkt, wiersze);
						}
					} catch (NumberFormatException ex) {
						Bpower2Logs.Companion.e(TAG, "Parsing order quantity ex " + ex.getMessage());
					}
				}
			}
	
			completeJson.add("orderData", orderObject);
			completeJson.add("productData", productObject);
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "parseOrderData exception " + ex.getMessage());
			ex.printStackTrace();
		}
		
		Bpower2Logs.Companion.i(TAG, "completeJson " + completeJson);
		return completeJson.toString();
	}

	
	/**
	 * Returns a map from product id to rows of field number to value, and fills orderData as a
	 * side effect. The file is deleted in every case; null is returned on any exception or when
	 * productData is empty.
	 */
	public static Hashtable<String, Vector<Hashtable<Integer, String>>> readJsonFile(String fileName, Map<String, String> orderData) {
		Hashtable<String, Vector<Hashtable<Integer, String>>> result = null;
		Bpower2Logs.Companion.i(TAG, "readJsonFile");
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
		Hashtable<String, Vector<Hashtable<Integer, String>>> dataMap = 
				new Hashtable<String, Vector<Hashtable<Integer, String>>>();
		
		File f = new File(fileName);
		JsonReader reader = null;
		try {
			reader = new JsonReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			
			reader.beginObject();
			String orderNo = "";
			String orderError = "";
			String orderDesc = "";
			while(reader.hasNext()) {
				String elementName = reader.nextName();
				Bpower2Logs.Companion.i(TAG, "Object name:" + elementName);
				if(elementName.equals("productData")) {
					reader.beginObject();
					// An empty productData returns null at once; the finally block still deletes
					// the file and closes the reader.
					if(!reader.hasNext()) {
						return null;
					}
					while (reader.hasNext()) {
						String productId = reader.nextName();
						Bpower2Logs.Companion.i(TAG, "prodId:" + productId);
						reader.beginArray();
						Hashtable<Integer, String> tmp = new Hashtable<Integer, String>();
						// Each array element must be an object with exactly one name/value pair; a
						// non-integer name is logged and dropped, and an extra pair makes
						// endObject throw, so the whole read returns null.
						while (reader.hasNext()) {
							
							reader.beginObject();
							String fieldNum = reader.nextName();
							String fieldValue = reader.nextString();
							Bpower2Logs.Companion.i(TAG, "fieldNum:" + fieldNum + " fieldValue:" + fieldValue);
							try {
									tmp.put(Integer.parseInt(fieldNum), fieldValue);
							} catch(Exception ex) {
									Bpower2Logs.Companion.i(TAG, "Nowe pole " + fieldNum);
							}
							reader.endObject();
						}
						reader.endArray();
						// A product id that appears again in the file adds another row map to its
						// list.
						if (dataMap.get(productId) != null) {
							dataMap.get(productId).add(tmp);
						} else {
							Vector<Hashtable<Integer, String>> vec = new Vector<Hashtable<Integer, String>>();
							vec.add(tmp);
							dataMap.put(productId, vec);
						}
					}
					reader.endObject();
				} else if(elementName.equals("orderData")) {
					reader.beginObject();
					// An empty orderData leaves the map untouched. Otherwise orderNo, orderError
					// and orderDesc are always written, empty if absent, while the other three are
					// written only when present, under the key names shown.
					if(!reader.hasNext()) {
						reader.endObject();
						continue;
					}
					while(reader.hasNext()) {
						String name = reader.nextName();
						if(name.equals("orderNo")) {
							orderNo = reader.nextString();
						} else if(name.equals("orderError")) {
							orderError = reader.nextString();
						} else if(name.equals("orderDesc")) {
							orderDesc = reader.nextString(); 
						} else if(name.equals("orderCurrency")) {
							orderData.put("orderCurrency", reader.nextString());
						} else if(name.equals("coutryId")) {
							orderData.put("countryId", reader.nextString());
						} else if(name.equals("reqDate")) {
							orderData.put("dataReal", reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					orderData.put("orderNo", orderNo);
					orderData.put("orderError", orderError);
					orderData.put("orderDesc", orderDesc);
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			result = dataMap;
		} catch(Exception ex) {
			Bpower2Logs.Companion.i(TAG, "readJsonFile ex " + ex.getMessage());
			result = null;
		} finally {
			try {
				// Deletion does not depend on whether parsing succeeded.
				if(f.exists()) {
					f.delete();
				}
				reader.close();
			} catch(Exception e) {
			}
		}
		
		return result;
	}
	
   private static String getExidParam(String param, String enumType) {
    	// Returns OEX_EXID for the given type and object id, or an empty string when no row
    	// matches.
    	SQLiteDatabase baza = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
    	String zwr = "";
    	Cursor oexCursor = baza.rawQuery("select OEX_EXID from OBIEKT_EXID where oex_enum_typ = ? and oex_id_obiekt = ?", new String[]{enumType, param});
    	if(oexCursor.moveToFirst()) {
    		zwr = oexCursor.getString(0);
    	}
    	oexCursor.close();
    	return zwr;
    }
   
	/**
	 * For each of the listed tables, passes the new record's id or owner column to the matching
	 * SyncNoticeManager adder; any other table is ignored.
	 */
	private void putValueForFilterCondition(String tableName, ContentValues cvObject) {
		switch (tableName) {
		case "TRASA_NAZWA":
			SyncNoticeManager.getInstance().addNewWorkPlan(cvObject.getAsString("TRN_ID_REP"));
			break;
		case "KLIENT":
			SyncNoticeManager.getInstance().addClient(cvObject.getAsString("KLI_ID"));
			break;
		case "TOWAR3":
			SyncNoticeManager.getInstance().addNewProduct(cvObject.getAsString("TO3_ID"));
			break;
		case "PLAN_DEF":
			SyncNoticeManager.getInstance().addNewDpcfPlan(cvObject.getAsString("PLD_ID_WYKONAWCA"));
			break;
		case "UI_FORMULARZ":
			SyncNoticeManager.getInstance().addNewForm(cvObject.getAsInteger("UIF_ID"));
			break;
		case "UI_NAZWA":
			SyncNoticeManager.getInstance().addOldForm(cvObject.getAsInteger("UIN_ID"));
			break;
		case "PLAN_SPRZEDAZY_KLI":
			SyncNoticeManager.getInstance().addClientSalePlan(cvObject.getAsInteger("PSK_ID_KLIENT"));
			break;
		case "PLAN_SPRZEDAZY_REP":
			SyncNoticeManager.getInstance().addNewSalePlan(cvObject.getAsString("PSR_ID_WYKONAWCA"));
			break;
		case "SMS":
			SyncNoticeManager.getInstance().addMessage(cvObject.getAsInteger("SMS_ID"));
			break;
		case "DOKUMENT_MAG":
			SyncNoticeManager.getInstance().addMagDoc(cvObject.getAsString("DMG_ID_REP1"));
			break;
		default:
			break;
		}
	}
	
	private String[] getPrimaryFieldName(String tableName) {
		// Returns a one-element key array; for a table not listed, that element is null.
		String[] reuslt = new String[1];
		switch (tableName) {
		case "TRASA_NAZWA":
			reuslt[0] = "TRN_ID";
			break;
		case "KLIENT":
			reuslt[0] = "KLI_ID";
			break;
		case "TOWAR3":
			reuslt[0] = "TO3_ID";
			break;
		case "PLAN_DEF":
			reuslt[0] = "PLD_ID";
			break;
		case "UI_FORMULARZ":
			reuslt[0] = "UIF_ID";
			break;
		case "UI_NAZWA":
			reuslt[0] = "UIN_ID";
			break;
		case "PLAN_SPRZEDAZY_KLI":
			reuslt[0] = "PSK_ID";
			break;
		case "PLAN_SPRZEDAZY_REP":
			reuslt[0] = "PSR_ID";
			break;
		case "SMS":
			reuslt[0] = "SMS_ID";
			break;
		case "DOKUMENT_MAG":
			reuslt[0] = "DMG_ID";
			break;
		default:
			break;
		}
		return reuslt;
	}
	
	private String[] getFieldValues(ContentValues cvObject, String[] fieldNames) {
		String[] reuslt = new String[fieldNames.length];
		for(int i = 0; i < fieldNames.length; i++) {
			reuslt[i] = cvObject.getAsString(fieldNames[i]);
		}
		return reuslt;
	}
	
	private String buildQuery(String tableName, String[] primaryKeyFields) {
		// For TOWAR3 with [TO3_ID], this builds "select * from TOWAR3 where TO3_ID = ? and ", and
		// cutting four characters leaves "select * from TOWAR3 where TO3_ID = ? ".
		StringBuilder strBuild = new StringBuilder();
		strBuild.append("select * from ");
		strBuild.append(tableName);
		strBuild.append(" where ");
		for(int i = 0; i < primaryKeyFields.length; i++) {
			strBuild.append(primaryKeyFields[i]);
			strBuild.append(" = ? and ");
		}
		return strBuild.substring(0, strBuild.length() - 4);
	}
	
	private boolean recordExists(String query, String[] values) {
		// Values bind to the placeholders in order; true when the query returns at least one row.
		boolean result = false;
		SQLiteDatabase baza = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = baza.rawQuery(query, values);
		if(cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}
}
