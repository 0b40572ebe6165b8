/*
 * Converts product-info records between two forms: a map from product id to rows of
 * field-number-to-text cells, and one fixed-width string. changeRedableFormToProdInfoData walks
 * each product key, each of its rows, and each form item with field number 3 or above 97, writing
 * every cell with changeValueToString. changeProdInfoDataToReadableForm cuts the string back into
 * rows and reads the cells with getValueFromSource, which consumes the front of the shared
 * StringBuilder. Cells carry no separators, so both directions must use the same item list in the
 * same order. Image cells first pass through prepareDataForSaving, which moves the photo file
 * under the pdata folder and writes, updates or deletes its DANE_TRANS_BLOB row.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.ChecksumManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Has only static methods and is abstract, so it is used without instances.
 */
public abstract class ProdInfoParser {
	
	private static final String TAG = "ProdInfoParser";

	/**
	 * Encodes without a visit or object id; the -1 values are stored as "0" in any blob row
	 * written for an image cell.
	 */
	public static String changeRedableFormToProdInfoData(Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues, int productIdLen, Vector<SimpleFormItem> sourceFormItems)
	{
		return changeRedableFormToProdInfoData(prodInfoDataValues, productIdLen, sourceFormItems, -1, -1);
	}

	/**
	 * Rows are written in the map's iteration order, and cells in sourceFormItems order. The
	 * caller's map is changed: an image cell that gets a new blob id is written back into its row.
	 * A null map or item list gives an empty string.
	 */
	public static String changeRedableFormToProdInfoData(Map<String, Vector<Hashtable<Integer, String>>> prodInfoDataValues, int productIdLen, Vector<SimpleFormItem> sourceFormItems, int visitID, int objectID)
	{
		StringBuilder result = new StringBuilder();
		if(sourceFormItems != null && prodInfoDataValues != null)
		{
			Bpower2Logs.Companion.i(TAG, "prodInfoDataValues size:"+prodInfoDataValues.size());
			Iterator<String> it = prodInfoDataValues.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Vector<Hashtable<Integer, String>> objVector = prodInfoDataValues.get(key);
				// Each row of a product yields one record, so a product with three rows repeats
				// its id three times.
				for(int i=0; i<objVector.size(); i++)
				{
					Hashtable<Integer, String> hash = objVector.get(i);
					for(int j=0; j<sourceFormItems.size(); j++)
					{
						SimpleFormItem item = sourceFormItems.get(j);
						// field 3 is the product id, fields above 97 are the product info columns
						if(item.getFieldNum() == 3 || item.getFieldNum() > 97)
						{
							if(item.getFieldNum() == 3)
							{
								// Drops the batch suffix after the first '-', e.g. "123-7" is
								// written as "123", so decoding groups every batch of a product
								// under one key.
								key = cleanProductIdToProdinfoForm(key);
								// The id is written as a zero-padded integer of productIdLen, e.g.
								// "123" with length 6 becomes "000123".
								result.append(ProdInfoParser.changeValueToString(key, productIdLen, 0, SimpleFormItem.TYPE_INTEGER, item.isSpecialZeroValueProcessing()));
							}	
							else
							{
								// A missing cell becomes "", which text types pad with spaces and
								// numeric types with zeros; field 98 is always written as 0,
								// whatever the row holds.
								String value = hash.get(item.getFieldNum());
								if(item.getFieldNum() == 98)
									value = "0";
								else if(value == null)
									value = "";
								
								// The photo file name comes from field 100204 of the row, the same
								// key for every image column; without it the cell keeps its stored
								// blob id.
								String blobNameValue = hash.get(100204);
								if(item.getType() == SimpleFormItem.TYPE_IMAGE && blobNameValue != null)
								{
									// A null result means the file could not be found or moved,
									// and the old value is then kept.
									String savedValue = prepareDataForSaving(visitID, objectID, value, blobNameValue, item.getDefaultValue(), item.getType());
									if(savedValue != null)
									{
										value = savedValue;
										hash.put(item.getFieldNum(), value);
									}
								}
								
								result.append(ProdInfoParser.changeValueToString(value, item.getLen1(), item.getLen2(), item.getType(), item.isSpecialZeroValueProcessing()));
							}
						}
					}
				}
			}
		}
		else
			Bpower2Logs.Companion.i(TAG,"sourceFormItems is null");
		return result.toString();
	}

	/**
	 * Each row is productIdLen plus len1 of every item above 97, e.g. id length 6 and items of 5
	 * and 8 give 19-character rows. The input must hold whole rows, otherwise substring throws.
	 * sourceValues is emptied as cells are read. Empty input, or a productIdLen of 0 or less,
	 * returns an empty map.
	 */
	public static Map<String, Vector<Hashtable<Integer, String>>> changeProdInfoDataToReadableForm(StringBuilder sourceValues, int productIdLen, Vector<SimpleFormItem> sourceFormItems)
	{
		int rowLen = 0;
		Map<String, Vector<Hashtable<Integer, String>>> prodInfoObjectsDataMap = new LinkedHashMap<String, Vector<Hashtable<Integer, String>>>();
		if(sourceValues != null && sourceValues.length()>0 && productIdLen >0)
		{
			rowLen += productIdLen;
			for(int i=0; i<sourceFormItems.size(); i++)
				if(sourceFormItems.get(i).getFieldNum() != 3 && sourceFormItems.get(i).getFieldNum() > 97)
					rowLen += sourceFormItems.get(i).getLen1();

			Bpower2Logs.Companion.i(TAG, "changeProdInfoDataToReadableForm rowLen:"+rowLen);
			String sourceStr = sourceValues.toString();
			// sourceStr only cuts rows and gives the id, while cell values come from sourceValues,
			// which shrinks by each cell's width; the two stay in step only when exactly one item
			// has field number 3.
			while(sourceStr.length() > 0)
			{
				String rowStr = sourceStr.substring(0, rowLen);
				sourceStr = sourceStr.substring(rowLen);
				String prodId = rowStr.substring(0, productIdLen);
				// Leading zeros are stripped, so "000123" gives key "123".
				prodId = getIdFromRowStringId(prodId);
				Hashtable<Integer, String> prodObjCellsDataMap = new Hashtable<Integer, String>();
				for(int i=0; i<sourceFormItems.size(); i++)
				{
					if(sourceFormItems.get(i).getFieldNum() == 3 || sourceFormItems.get(i).getFieldNum() > 97)
					{
						SimpleFormItem item = sourceFormItems.get(i);
						int len = item.getLen1();
						if(item.getFieldNum() == 3)
							len = productIdLen;
						// The id cell is decoded with the item's own type, so the stored field-3
						// value is whatever that type yields.
						String value = ProdInfoParser.getValueFromSource(sourceValues, len, item.getLen2(), item.getType());
						prodObjCellsDataMap.put(item.getFieldNum(), value);
					}
				}

				// Rows with the same id go into one vector, and the LinkedHashMap keeps ids in the
				// order they first appear.
				Vector<Hashtable<Integer, String>> prodObjectsDataMapVector = prodInfoObjectsDataMap.get(prodId);
				if(prodObjectsDataMapVector == null)
					prodObjectsDataMapVector = new Vector<Hashtable<Integer, String>>();
				
				prodObjectsDataMapVector.add(prodObjCellsDataMap);
				prodInfoObjectsDataMap.put(prodId, prodObjectsDataMapVector);
			}
		}
		return prodInfoObjectsDataMap;
	}

	/**
	 * Skips characters until the first one that is neither '0' nor empty, then keeps the rest; an
	 * all-zero id gives "".
	 */
	private static String getIdFromRowStringId(String prodId)
	{
		String splitedProductId[] = prodId.split("");
		boolean isFirstNoZero = false;
		String result = "";
		for(int i=0; i<splitedProductId.length; i++)
		{
			if(!splitedProductId[i].equals("0") && !splitedProductId[i].equals("") && !isFirstNoZero)
				isFirstNoZero = true;
			if(isFirstNoZero)
				result += splitedProductId[i];
		}
		return result;
	}

	/**
	 * Encodes one value as a len1-wide cell by type. Text-like types are right-padded with spaces,
	 * code-like types left-padded with zeros, and decimals and integers zero-padded after the
	 * sign. Date and time types lose their separators and are right-padded with zeros. Any other
	 * type gives "". The value must not be null.
	 */
	public static String changeValueToString(String value, int len1, int len2, int type, boolean specialZeroValueProcessing)
	{
		String result = "";
		int j,k;
		String sourceValue = value;
		String integerPart = "";
		String fractionPart = "";
		String stringToconc;
		String resultTemp;

		// Longer input is cut first, e.g. "ABCDEFG" with len1 5 becomes "ABCDE".
		if(value.length()>len1)
			value = value.substring(0, len1);
		switch(type)
		{
		case SimpleFormItem.TYPE_TEXT:
		case SimpleFormItem.TYPE_CHIEF:
		case SimpleFormItem.TYPE_LONG_TEXT:
		case SimpleFormItem.TYPE_IMAGE:
		case SimpleFormItem.TYPE_SUBFORM:
			// E.g. "AB" with len1 5 becomes "AB   ".
			j= len1-value.length();
			if( j>0)
				for(int i=0; i<j; i++)
					value += " ";
			result +=value;
			break;
		case SimpleFormItem.TYPE_SLOWNIK:
		case SimpleFormItem.TYPE_BOOL:
		case SimpleFormItem.TYPE_REJON:
		case SimpleFormItem.TYPE_CUSTOMER:
		case SimpleFormItem.TYPE_UOM:
		case SimpleFormItem.TYPE_CENTRALA:
		case SimpleFormItem.TYPE_PLATNIK:
			// E.g. "7" with len1 3 becomes "007".
			j= len1-value.length();
			if( j>0)
				for(int i=0; i<j; i++)
					value = "0"+value;
			result = value;
			break;
		case SimpleFormItem.TYPE_DEC:
			// A decimal scale of 0 is treated as 2 places.
			if(len2 == 0)
				len2= 2;
			// Either '.' or ',' is accepted as the separator; the output always uses '.'.
			int pointIntex = value.indexOf(".");
			if(pointIntex<0)
				pointIntex = value.indexOf(",");
			if(pointIntex<0)
			{
				fractionPart = "";
				for(k=0;k<len2;k++)
					fractionPart += "0";
				integerPart = value;
			}
			else
			{
				integerPart = value.substring(0,pointIntex);
				fractionPart = value.substring(pointIntex+1);
				// The fraction is cut or padded to len2, e.g. "3,14159" with len2 2 gives "3.14",
				// and "5" gives "5.00".
				if(fractionPart.length()>len2)
					fractionPart = fractionPart.substring(0,len2);
				if(fractionPart.length()<len2)
				{
					j = len2-fractionPart.length();
					for(k=0;k<j;k++)
						fractionPart +="0";
				}
			}

			// Only an empty value stays empty here; the integer step below then pads it with
			// zeros.
			if( integerPart.equals("") && pointIntex < 0  ){
				value = "";	
			}else{
				value = integerPart+"."+fractionPart;
			}
			// the currency value continues as a signed number
		case SimpleFormItem.TYPE_INTEGER:
			String expPLus = "";
			// Padding is counted on the full value, sign included, before the '-' moves to the
			// front, so "-5" with len1 4 becomes "-005" and keeps its width.
			j = len1-value.length();
			k = value.indexOf("-");
			if(k==0)
			{
				value = value.substring(1);
				expPLus = "-";
			}
			if(j>0)
				for(int i=0; i<j; i++)
					expPLus += "0";
			// With specialZeroValueProcessing, a zero is written as a marker that
			// getValueFromSource turns back into zero: for an integer, a value of "0"; for a
			// decimal, an integer part of "0" and a zero fraction.
			if(specialZeroValueProcessing && ((value.equals("0") && type == SimpleFormItem.TYPE_INTEGER) || (integerPart.equals("0") && Integer.parseInt(fractionPart) ==0 && type == SimpleFormItem.TYPE_DEC ) ))
			{
				// Above width 10 the marker is Integer.MIN_VALUE zero-padded after the sign, e.g.
				// len1 12 gives "-02147483648"; otherwise it is '-' and len1-1 nines, e.g. len1 4
				// gives "-999".
				if(len1 > 10)
				{
					stringToconc = "-";
					for(k=len1 - String.valueOf(Integer.MIN_VALUE).length();k>0;k--)
						stringToconc += "0";

					stringToconc += String.valueOf(Integer.MIN_VALUE).substring(1);
				}
				else
				{
					stringToconc = "-";
					for(k=1;k<len1;k++)
						stringToconc +="9";
				}
				resultTemp = "";
				resultTemp += stringToconc;
			}
			else
			{
				resultTemp = expPLus +value;
			}
			
			result +=resultTemp;
			break;
		case SimpleFormItem.TYPE_DATE_TIME:
		case SimpleFormItem.TYPE_DATE:
		case SimpleFormItem.TYPE_TIME:
			// Separators are removed from the untruncated input, so "YYYY-MM-DD HH:MM" (16
			// characters) still fits len1 12 as "YYYYMMDDHHMM".
			resultTemp = sourceValue.replace(" ", "");
			resultTemp = resultTemp.replace("-", "");
			resultTemp = resultTemp.replace(":", "");
			resultTemp.trim();
			if(resultTemp.length()>len1)
				resultTemp =resultTemp.substring(0,len1);
			j=len1-resultTemp.length();
			if(j>0)
			{
				for(int i=0; i<j; i++)
					resultTemp +="0";
			}
			result +=resultTemp;
			break;
		}
		return result;
	}

	/**
	 * Uses the item's current value with its own width, scale, type and zero flag.
	 */
	public static String changeValueToString(SimpleFormItem item)
	{
		return changeValueToString(item.getValue(), item.getLen1(), item.getLen2(), item.getType(), item.isSpecialZeroValueProcessing());
	}

	/**
	 * Decodes with the item's own width, scale and type.
	 */
	public static  String getValueFromSource(StringBuilder sourceValues, SimpleFormItem item)
	{
		return getValueFromSource(sourceValues, item.getLen1(), item.getLen2(), item.getType());
	}

	/**
	 * Reads one len1-wide cell from the front of sourceValues and deletes it, so repeated calls
	 * walk a record cell by cell. The buffer must hold enough characters, otherwise substring
	 * throws. For any other type, nothing is consumed and "" is returned.
	 */
	public static  String getValueFromSource(StringBuilder sourceValues, int len1, int len2, int type)
	{
		boolean firstFlag = false;
		String sourceStr = sourceValues.toString();
		String result = "";
		String tempStr = "";
		String splitedSource[];
		switch(type)
		{
		case SimpleFormItem.TYPE_TEXT:
		case SimpleFormItem.TYPE_CHIEF:
		case SimpleFormItem.TYPE_LONG_TEXT:
		case SimpleFormItem.TYPE_IMAGE:
		case SimpleFormItem.TYPE_SUBFORM:
			tempStr = sourceStr.substring(0,len1);
			splitedSource = tempStr.split("");
			sourceValues.delete(0, len1);
			// Trailing spaces are dropped by finding the last non-space character, and a cell of
			// only spaces gives "".
			for(int i=splitedSource.length-1; i>=0; i--)
			{
				if(!splitedSource[i].equals(" ") && !splitedSource[i].equals(""))
				{
					result = tempStr.substring(0, i + 1);
					break;
				}
			}
			break;
		case SimpleFormItem.TYPE_SLOWNIK:
		case SimpleFormItem.TYPE_INTEGER:
		case SimpleFormItem.TYPE_BOOL:
		case SimpleFormItem.TYPE_REJON:
		case SimpleFormItem.TYPE_DEC:
		case SimpleFormItem.TYPE_CUSTOMER:
		case SimpleFormItem.TYPE_UOM:
		case SimpleFormItem.TYPE_CENTRALA:
		case SimpleFormItem.TYPE_PLATNIK:
			tempStr = sourceStr.substring(0,len1);
			splitedSource = tempStr.split("");
			sourceValues.delete(0, len1);
			// Leading zeros are skipped and a '-' is kept, so "-005" gives "-5" and "00042" gives
			// "42"; an all-zero cell gives "".
			for(int i=0; i<splitedSource.length; i++)
			{
				if(!splitedSource[i].equals("0") && !splitedSource[i].equals("-")&& !splitedSource[i].equals("") && !firstFlag)
					firstFlag = true;

				if(splitedSource[i].equals("-"))
					result += "-";
				if(firstFlag)
					result += splitedSource[i];
			}

			// value written for a special zero
			String expectedMinIntegerValue ="";
			if(len1>10)
				expectedMinIntegerValue = String.valueOf(Integer.MIN_VALUE);
			else
			{
				expectedMinIntegerValue = "-";
				for(int i=1; i<len1; i++)
					expectedMinIntegerValue +="9";
			}
			// Turns the zero marker back into "0", or into "0." and len2 zeros for decimals, e.g.
			// "-999" with len1 4 and len2 2 gives "0.00"; "-02147483648" has already lost its
			// padding zero above.
			if(result.equals(expectedMinIntegerValue))
				if(type == SimpleFormItem.TYPE_DEC)
				{
					if(len2>0)
					{
						result = "0"+".";
						for(int i=len2;i>0;i--)
							result = result+"0";
					}
					else result = "0";
				}
				else if(type == SimpleFormItem.TYPE_INTEGER)
					result = "0";
			// A decimal below one loses its integer zero when zeros are skipped, so ".50" comes
			// back as "0.50".
			if(type == SimpleFormItem.TYPE_DEC && result.length()>0 && result.indexOf(".") == 0)
				result = "0"+result;
			break;
		case SimpleFormItem.TYPE_DATE_TIME:
			String date ,time;
			tempStr = sourceStr.substring(0,len1);
			sourceValues.delete(0, len1);
			// Expects the first 12 characters as "YYYYMMDDHHMM" and returns "YYYY-MM-DD HH:MM".
			date = tempStr.substring(0, 4)+"-"+tempStr.substring(4, 6)+"-"+tempStr.substring(6, 8);
			time = tempStr.substring(8, 10)+":"+tempStr.substring(10, 12);
			result =date+" ";
			result +=time;
			break;
		case SimpleFormItem.TYPE_DATE:
			tempStr = sourceStr.substring(0,len1);
			sourceValues.delete(0, len1);
			// Expects the first 8 characters as "YYYYMMDD" and returns "YYYY-MM-DD".
			result =tempStr.substring(0, 4)+"-"+tempStr.substring(4, 6)+"-"+tempStr.substring(6, 8);
			break;
		case SimpleFormItem.TYPE_TIME:
			tempStr = sourceStr.substring(0,len1);
			sourceValues.delete(0, len1);
			// Expects the first 4 characters as "HHMM" and returns "HH:MM".
			result = tempStr.substring(0, 2)+":"+tempStr.substring(2, 4);
			break;
		}
		return result;
	}

	/**
	 * Returns the part before the first '-', e.g. "123-7" gives "123"; a key without '-' is
	 * returned unchanged.
	 */
	public static String cleanProductIdToProdinfoForm(String key)
	{
		if(key.indexOf("-")>-1)
		{
			return key.substring(0, key.indexOf("-"));
		}
		return key;
	}

	/**
	 * Returns the part after the first '-', e.g. "123-7" gives "7", or "" when there is none.
	 */
	public static String getBatchIdFromProdId(String productId)
	{
		String result = "";
		if(productId.indexOf("-")>-1)
		{
			result = productId.substring(productId.indexOf("-")+1);
		}
		return result;
	}

	/*** prepare data to saving in db when type is blob or photo
	 * 
	 * @param visitID
	 * @param objectID
	 * @param fieldValue - current blob id of the field
	 * @param photoName - name of the new file, empty when the photo was removed
	 * @param defaultValue default photo value
	 * @param type field type
	 * 
	 * @return new blob id after insert, empty string after removal, null on failure, fieldValue otherwise
	 */
	public static String prepareDataForSaving(int visitID, int objectID, String fieldValue, String photoName, String defaultValue,  int type)
	{
		String visitIDString, objectIDString;
		String crc32 = "";
		
		// -1 means no visit or object and is stored as "0".
		visitIDString = visitID == -1 ? "0" : String.valueOf(visitID);
		objectIDString = objectID == -1 ? "0" : String.valueOf(objectID);

		try
		{
			// The checksum covers the Base64-decoded file contents; any IOException, including a
			// missing file, leaves crc32 as "".
			String tempPath = Environment.getExternalStorageDirectory() +"/SFA/pdata/" +photoName;
			File f = new File(tempPath);
			FileInputStream is = new FileInputStream(f);
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			byte[] temparr = new byte[1024];
			for (int len=0;-1 != (len=is.read(temparr));) {
				aos.write(temparr,0,len);
			}
			is.close();
			aos.flush();
			String cont = new String(aos.toByteArray());
			aos.close();
			
			Base64 base64 = new Base64();

			byte[] kk2 = base64.decode(cont);
			crc32 =  ChecksumManager.getCRC32FromByte(kk2);
		}catch(IOException e){}
		
		if(photoName.length() >0 )
		{
			File imgFile;
			String tempPath;
			String photoExt = ".jpg";
			// Binary names carry their extension, e.g. "doc.pdf" gives ".pdf" and file name "doc";
			// other types always get ".jpg".
			if(type == SimpleFormItem.TYPE_BINARY)
			{
				photoExt = "." +photoName.split("\\.")[1];
				photoName = photoName.split("\\.")[0];
			}

			tempPath = Environment.getExternalStorageDirectory() +"/SFA/pdata/" +photoName;

			imgFile = new File(tempPath);

			int savingResult = -1;
			if(imgFile.exists())
			{
				ContentValues updateValues = new ContentValues();
				updateValues.put("DTB_ID_OBIEKT1", visitIDString);
				if(objectIDString.length() >0)
					updateValues.put("DTB_ID_OBIEKT2", objectIDString);

				String selectClientsSQL = "SELECT wiz_id_klient FROM wizyta WHERE wiz_id = ?";
				// The client is looked up with the raw visitID, and DTB_ID_KLIENT is left out when
				// no visit row matches.
				Cursor visitCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(selectClientsSQL, new String[]{String.valueOf(visitID)});
				int clientID = 0;
				if(visitCursor.moveToFirst())
					clientID = visitCursor.getInt(0);
				visitCursor.close();
				if(clientID != 0)
					updateValues.put("DTB_ID_KLIENT", clientID);

				// rep_id must be stored as an integer string, otherwise parseInt throws
				// NumberFormatException.
				updateValues.put("DTB_ID_DODAL", Integer.parseInt(SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "")));

				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				updateValues.put("DTB_CZAS_DOD", sdf.format(date));
				date = new Date();
				updateValues.put("DTB_CZAS_UTW", sdf.format(date));

				updateValues.put("DTB_ROZMIAR", imgFile.length());
				updateValues.put("DTB_ENUM_TYP", 1);
				updateValues.put("DTB_SORT", 0);
				updateValues.put("DTB_AKTYW", 1);
				updateValues.put("DTB_BLOB", "");

				if(fieldValue.length()>0 && !fieldValue.equals(defaultValue)) // exist in repository for edit or changed for add
				{
					tempPath = "";
					String selectImagePathSQL = "select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?";
					Cursor imageCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(selectImagePathSQL, new String[]{fieldValue});
					if(imageCursor.moveToFirst())
					{
						tempPath = imageCursor.getString(0);
						Bpower2Logs.Companion.i(TAG, "currentPhotoPath: " +tempPath);
					}
					imageCursor.close();

					File oldPhoto = new File(Environment.getExternalStorageDirectory() +"/SFA/pdata/" +tempPath);
					if(oldPhoto.exists())
					{
						if(!oldPhoto.delete())
						{
							Bpower2Logs.Companion.i(TAG, "deleting old photo error");
						}
					}

					// The stored path is expected as "folder/name", as the insert branch writes
					// it; the new file replaces the old one in that folder, and the row keeps its
					// id and path.
					String[] fileTokens = tempPath.split("/");

					String filePathToSave = Environment.getExternalStorageDirectory() + "/SFA/pdata/" +fileTokens[0]; 
					File pathFile = new File(filePathToSave);
					if(!pathFile.isDirectory())
						pathFile.mkdirs();

					String newFilePath;
					if(type == SimpleFormItem.TYPE_IMAGE)
						newFilePath = filePathToSave +"/" +fieldValue;
					else
						newFilePath = filePathToSave +"/" +fileTokens[1];

					// A failed move returns null, so the row is not updated and the caller keeps
					// its value.
					if(!imgFile.renameTo(new File(newFilePath)))
					{
						Bpower2Logs.Companion.i(TAG, "moving file failed: " +newFilePath);
						return null;
					}

					Bpower2Logs.Companion.i(TAG, "update file new path: " +filePathToSave +"/" +fieldValue);
					updateValues.put("DTB_PLIK_NAZWA", tempPath);
					if(type == SimpleFormItem.TYPE_IMAGE)
						updateValues.put("DTB_NAZWA", fieldValue +photoExt);
					else
						updateValues.put("DTB_NAZWA", fileTokens[1] +photoExt);
					updateValues.put("DTB_CRC", crc32);
					Bpower2Logs.Companion.i(TAG, "checkSum: " +crc32);
					// The update is keyed on DTB_ID, so fieldValue must be a numeric id.
					savingResult = DatabaseUtils.getInstance().updateInTable(Integer.parseInt(fieldValue), "DANE_TRANS_BLOB", updateValues, "DTB_ID");
				}
				else
				{
					// New blobs go into a date folder under the next id of range "144", saved
					// without an extension; the extension appears only in DTB_NAZWA.
					String date2 = new SimpleDateFormat("yyyMMdd").format(new Date()) +"/";
					String newID = String.valueOf(DatabaseUtils.getInstance().getNextRangeId("144", "DANE_TRANS_BLOB"));

					String filePathToSave = Environment.getExternalStorageDirectory() + "/SFA/pdata/" +date2; 
					File pathFile = new File(filePathToSave);
					if(!pathFile.isDirectory())
						pathFile.mkdirs();

					if(imgFile.renameTo(new File(filePathToSave +newID)))
					{
						updateValues.put("DTB_PLIK_NAZWA", date2 +newID);
						updateValues.put("DTB_NAZWA", newID +photoExt);
						updateValues.put("DTB_CRC", crc32);
						Bpower2Logs.Companion.i(TAG, "checkSum: " +crc32);
						savingResult =  DatabaseUtils.getInstance().saveToTableWithRange("144", "DANE_TRANS_BLOB", updateValues, "DTB_ID");
						// Only a positive save result replaces the returned value with the new id;
						// otherwise the previous fieldValue comes back.
						if(savingResult >0 )
							fieldValue = newID;
					}
					else
					{
						Bpower2Logs.Companion.i(TAG, "moving file failed: " +filePathToSave +newID);
						return null;
					}
				}
			}
			else
			{
				Bpower2Logs.Companion.i(TAG, "image file not found " +imgFile.getPath());
				return null;
			}

			if(savingResult >0 )
				imgFile.delete();
		}
		else if(fieldValue.length() >0 && photoName.length() == 0 /*removed*/)
		{
			// An empty photo name with a stored id means removal: the file and its DANE_TRANS_BLOB
			// row are deleted and "" is returned.
			String currentPhotoPath = "";
			String selectImagePathSQL = "select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?";
			Cursor imageCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(selectImagePathSQL, new String[]{fieldValue});
			if(imageCursor.moveToFirst())
			{
				currentPhotoPath = imageCursor.getString(0);
				Bpower2Logs.Companion.i(TAG, "currentPhotoPath: " +currentPhotoPath);
			}

			imageCursor.close();

			File oldPhoto = new File(Environment.getExternalStorageDirectory() +"/SFA/pdata/" +currentPhotoPath);
			if(oldPhoto.exists())
			{
				if(!oldPhoto.delete())
					Bpower2Logs.Companion.i(TAG, "deleting old photo error");
				else
					Bpower2Logs.Companion.i(TAG, "usuwam z dysku plik: " +currentPhotoPath);
			}
			DatabaseUtils.getInstance().deleteFormTable(fieldValue, "DANE_TRANS_BLOB", "DTB_ID");
			fieldValue = "";
		}

		// With no photo name and no stored id, the value comes back unchanged.
		return fieldValue;
	}
}
