package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.LastVisitRowData;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubformManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
		View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
		AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
	private static final String TAG;
	/**
	 * This flag is static and shared across all instances. It is set when mandatory shelf rows are
	 * added.
	 */
	public static boolean dataHasChanged = false;
	private int visitId;
	private int formId;
	private int dataFormId;
	private int customerId;
	private Vector<SimpleFormItem> formItems;
	private Vector<SimpleFormItem> dataFormItems;
	Vector<String[]> products;
	private Hashtable<String, String> defaultStorageQuantitiesInUoms;
	private Hashtable<String, String> mainStorageQuantity;
	private Hashtable<String, String> mainAvailableQuantity;
	private Map<String, String> ecodData;
	private Map<String, String> vouchersStatus;

	private Map<String, String> vouchersOrigin;
	private int specialQuantityFieldNum = 0;
	private StringBuilder source = new StringBuilder();

	private boolean showField01Column;
	private boolean showField02Column;
	private boolean showField03Column;
	private LastVisitTextColumnHelper lastVisitTextColumnHelper;
	private int merchantId;
	private List<String> productsAvailableDuringLastVisit;
	private int rowIdLen;
	private int screenMode;
	private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;
	private Date startDate;
	private List<NewFormData> subForms;
	private boolean useListings;
	private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
	private int lastVisitFieldNum = 0;
	private boolean showMandatoryDataAsSet = true;
	private boolean showLastVisitData = false;
	private boolean showPriceCNN = false;
	private boolean showPriceWPP = false;
	private boolean showPricePW = false;
	private boolean isDataCorrection = false;
	private boolean hasPositionFieldNum = false;
	private boolean hasOldQuantityFieldNum = false;
	private boolean hasUomFieldNum = false;
	private List<LastVisitRowData> lastVisitRowDataList = new ArrayList<>();
	Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;
	private String windowId = null;
	/**
	 * This stays "0" unless a field 105 item finds a source storage for the rep.
	 */
	private String sourceStorageValue = "0";
	private boolean inverseShelfPresent = false;
	private boolean copyValuesFromOldOrder = false;
	int docType = 0;
	private boolean kosModeShowOnly = false;
	private boolean isGlobalStoreDoc = false;
	Activity mActivity = null;

	/**
	 * Loads (mode 0) or prepares for saving (mode 1) the monitoring screen data in the background.
	 */
	private class MonitoringDataParser extends AsyncTask<Integer, Void, Boolean> {
		private String dataString;
		private int mode;
		private List<ContentValues> cvList = null;
		private List<ContentValues> shelvesCvList = null;

		@Override
		protected Boolean doInBackground(Integer... params) {
			this.mode = params[0];
			boolean cutFlag = false;

			// A dataFormId of 0 means the main form items describe the stored data.
			Vector<SimpleFormItem> formItemsInUse = (dataFormId == 0) ? formItems : dataFormItems;

			switch (mode) {
			case 0:
				boolean useBatch = false;

				for (int i = 0; i < formItemsInUse.size(); i++) {
					if (formItemsInUse.get(i).getFieldNumComment().equals("ITEM_NUMBER")) {
						hasPositionFieldNum = true;
					}
					if (formItemsInUse.get(i).getFieldNum() == 215) {
						hasUomFieldNum = true;
					}
					if (formItemsInUse.get(i).getFieldNumComment().equals("QUANTITY")) {
						// If several items are commented QUANTITY, the last one wins.
						specialQuantityFieldNum = formItemsInUse.get(i).getFieldNum();
					}
					if (formItemsInUse.get(i).getFieldNum() == 104) {
						useBatch = true;
					}

					// Field 103 counts as an old quantity field only when its type is not 7.
					if (formItemsInUse.get(i).getFieldNum() == 103
							&& formItemsInUse.get(i).getType() != 7) {
						hasOldQuantityFieldNum = true;
					}
				}
				// Values are parsed only when there is source text with a positive row id length,
				// UI data, or a last visit or price column to show. Otherwise
				// visibleScreenFormValues keeps its previous value.
				if (((source != null && source.length() > 0) && rowIdLen > 0)
						|| uiData != null
						|| (showLastVisitData || showPriceCNN || showPriceWPP || showPricePW)) {
					// Stored UI data takes precedence. The prodinfo text is parsed only when
					// readUiData returns null.
					visibleScreenFormValues = readUiData(formItemsInUse);

					if (visibleScreenFormValues == null) {
						visibleScreenFormValues = ProdInfoParser.changeProdInfoDataToReadableForm(source, rowIdLen, formItemsInUse);
					}

					// cutFlag records that stored values were found. It later blocks the shelf
					// availability marking.
					if (visibleScreenFormValues != null && visibleScreenFormValues.size() > 0) {
						cutFlag = true;
					}

					if (copyValuesFromOldOrder) {
						Vector<String[]> allShopProducts = ProductsList.getInstance().getOrderedProducts();
						String fieldsToCopyString = SysRegistryUtils.getInstance().getStringRegistryValue("doc_item_copy_fields_nums_order_" + docType, "");
						Bpower2Logs.Companion.i(TAG, "fieldsToCopyString " + fieldsToCopyString);
						// Entries that do not parse as integers are logged and skipped.
						String[] fieldsToCopy = fieldsToCopyString.split(",");
						Set<Integer> allFieldNumsToCopy = new HashSet();

						for (String fieldNum : fieldsToCopy) {
							try {
								allFieldNumsToCopy.add(Integer.parseInt(fieldNum));
							} catch (NumberFormatException e) {
								Bpower2Logs.Companion.e(TAG, e.getMessage());
							}
						}

						// fields that are not copied are cleared and refilled with the current product data
						for (String[] productData : allShopProducts) {
							if (visibleScreenFormValues.get(productData[0]) != null) {
								for (Hashtable<Integer, String> row : visibleScreenFormValues.get(productData[0])) {
									Iterator<Map.Entry<Integer, String>> it = row.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry<Integer, String> entry = it.next();
										if (allFieldNumsToCopy.contains(entry.getKey())) {
											Bpower2Logs.Companion.i(TAG, "copy fieldnum " + entry.getKey());
											// Copied fields keep their value. Every other field is
											// cleared first and then refilled below only if it is
											// one of the listed field numbers.
											continue;
										} else {
											entry.setValue("");
										}

										// Refilling reads the ordered product row up to index 10,
										// so each row must hold at least 11 entries when field 6
										// is present.
										if (entry.getKey() == 3) {
											entry.setValue(productData[1]);
										}
										if (entry.getKey() == 215) {
											entry.setValue(productData[3]);
										}
										if (entry.getKey() == 208) {
											Vector<String[]> productUomInfo = ProductsList.getInstance().getProductUOM(productData[0]);

											for (int i = 0; i < productUomInfo.size(); i++) {
												if (productUomInfo.get(i)[0].equals(row.get(215))) {
													entry.setValue(productUomInfo.get(i)[2]);
													break;
												}
											}
										}
										if (entry.getKey() == 106) {
											entry.setValue(String.valueOf(ProductsList.getInstance()
													.getVatForProduct(
															ProdInfoParser.cleanProductIdToProdinfoForm(productData[0]), String.valueOf(customerId))));
										}
										// Stock fields get the product's stored quantity, or "0"
										// when the product has none. They stay cleared while their
										// map is null.
										if (entry.getKey() == 98
												&& defaultStorageQuantitiesInUoms != null) {
											if (defaultStorageQuantitiesInUoms.get(productData[0]) != null) {
												entry.setValue(defaultStorageQuantitiesInUoms.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 91 && mainStorageQuantity != null) {
											if (mainStorageQuantity.get(productData[0]) != null) {
												entry.setValue(mainStorageQuantity.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 92 && mainAvailableQuantity != null) {
											if (mainAvailableQuantity.get(productData[0]) != null) {
												entry.setValue(mainAvailableQuantity.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 104) {
											entry.setValue(productData[8]);
										}
										if (entry.getKey() == 100104) {
											entry.setValue(productData[9]);
										}
										if (entry.getKey() == 6) {
											entry.setValue(productData[10]);
										}

										if (entry.getKey() == 102) {
											String prodDiscount = getDiscountForProduct(productData[0]);

											if (prodDiscount != null) {
												entry.setValue(prodDiscount);
											} else {
												entry.setValue("0");
											}
										}
									}
								}
							}
						}
					}

					Bpower2Logs.Companion.i(TAG, "visibleScreenFormValues after prodinfo parser:" + visibleScreenFormValues.size());
					// In show-only mode the values are not published to the shared product list. A
					// window id selects per-window storage.
					if (!kosModeShowOnly) {
						if (windowId != null) {
							ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues, windowId);
						} else {
							ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues);
						}
					}

					if (isDataCorrection || useBatch) {
						for (String key : visibleScreenFormValues.keySet()) {
							Vector<Hashtable<Integer, String>> data = visibleScreenFormValues.get(key);
							for (int i = 0; i < data.size(); i++) {
								if (isDataCorrection) {
									// the quantity becomes the previous state and is reset
									String tempVal = data.get(i).get(101);
									data.get(i).put(101, "0");
									data.get(i).put(103, tempVal);
								}

								if (useBatch) {
									String batchDesc = "";
									// Field 104 holds the PRT_ID used for the lookup. If no row
									// matches, an empty description is stored in 100104.
									String partitionId = data.get(i).get(104);
									String sql = "select PRT_NUMER from PARTIA where PRT_ID = ?";
									// A registry value of 1 shows the batch description instead of
									// the batch number.
									if (SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0) == 1) {
										sql = "select PRT_OPIS from PARTIA where PRT_ID = ?";
									}
									Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
											.rawQuery(sql, new String[] { partitionId });
									if (cursor.moveToFirst()) {
										batchDesc = cursor.getString(0);
									}
									cursor.close();
									data.get(i).put(100104, batchDesc);
								}

							}
						}
					}
				}

				// This loop checks formItems rather than formItemsInUse. The quantity, code and
				// voucher maps are created only for visible fields, and a non-null map is what
				// triggers each load below.
				for (int i = 0; i < formItems.size(); i++) {
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 98) {
						defaultStorageQuantitiesInUoms = new Hashtable<>();
					}
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 91) {
						mainStorageQuantity = new Hashtable<>();
					}
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 92) {
						mainAvailableQuantity = new Hashtable<>();
					}

					// This runs whether or not the field is visible. sourceStorageValue keeps "0"
					// when the query finds no row.
					if (formItems.get(i).getFieldNum() == 105) {
						String rep_id = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
						Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery("select R1KR_ID_KLIENT from R1KLI_REP where R1KR_SORT = 100 and R1KR_ID_REP = ?",
										new String[] { rep_id });
						if (cursor.moveToFirst()) {
							sourceStorageValue = cursor.getString(0);
						}
						cursor.close();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 93) {
						ecodData = new HashMap<>();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 95) {
						vouchersStatus = new HashMap<>();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 96) {
						vouchersOrigin = new HashMap<>();
					}
				}
				if (ecodData != null) {
					loadEcod();
				}

				if (vouchersStatus != null) {
					vouchersStatus.putAll(loadVoucherExtraData(95, getAllBarcodesAsString(visibleScreenFormValues), formItems,
							customerId));
				}
				if (vouchersOrigin != null) {
					vouchersOrigin.putAll(loadVoucherExtraData(96, getAllBarcodesAsString(visibleScreenFormValues),
							formItems, customerId));
				}

				if (defaultStorageQuantitiesInUoms != null) {

					String additionalWhereStatement = "";
					// Ids are joined with commas straight into the SQL text, so each one must
					// already be in cleaned prodinfo form.
					for (int j = 0; j < products.size(); j++) {
						if (j > 0) {
							additionalWhereStatement += ",";
						}
						additionalWhereStatement += ProdInfoParser.cleanProductIdToProdinfoForm(products.get(j)[0]);
					}

					String stockQuery = "";

					String rep_id = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

					// For barcode or card code stock, only rows of type 5 are summed. Unless this
					// is a global store document, the id list is rebuilt from the keys of the
					// visible values instead of the product list.
					if (isBarcodeOrCardCodeStockType()) {
						if (!isGlobalStoreDoc) {
							additionalWhereStatement = "";
							int counter = 0;
							for (String prodId : visibleScreenFormValues.keySet()) {
								if (counter > 0) {
									additionalWhereStatement += ",";
								}
								additionalWhereStatement += prodId;
								counter++;
							}
						}

						stockQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia from MAGAZYN where mag_id_rep = " + rep_id + " and mag_enum_typ = 5"
								+ " and mag_id_tow3 in(" + additionalWhereStatement + ") group by mag_id_tow3";

					} else if (useBatch && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice")) {
						stockQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia from MAGAZYN where mag_ilosc > 0 and mag_id_tow3 in("
								+ additionalWhereStatement + ")" + " and mag_id_rep = " + rep_id + " group by mag_id_tow3,mag_id_partia";
					} else {
						stockQuery = "select mag_id_tow3, sum(mag_ilosc), '0' from MAGAZYN where mag_id_tow3 in(" + additionalWhereStatement + ")"
								+ " and mag_id_rep = " + rep_id + " group by mag_id_tow3";
					}

					Bpower2Logs.Companion.i(TAG, "storageQuery:" + stockQuery);
					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(stockQuery, null);
					while (cursor.moveToNext()) {
						String prodId = cursor.getString(0);
						String quantityValue = cursor.getString(1);
						String batchValue = cursor.getString(2);

						// The batch id is appended only when stock is not of the barcode or card
						// code type, or when this is a global store document, and the batch is not
						// null, "null", empty or "0". For example, product 12 with batch 7 is
						// stored under the key "12-7".
						if ((isNotBarcodeOrCardCodeStockType() || isGlobalStoreDoc) && (batchValue != null && !batchValue.equals("null"))
								&& !batchValue.equals("") && !batchValue.equals("0")) {
							prodId += "-" + batchValue;
						}

						Hashtable<Integer, String> prodData = getProductData(prodId);

						if (prodData == null) {

							prodData = new Hashtable<>();

						}
						Bpower2Logs.Companion.i(TAG, "value from store:" + quantityValue + " for prod ID:" + prodId);

						// The base unit comes from field 215 of the product's row if it has one.
						// Otherwise, barcode or card code stock reads index 3 of the product data
						// and falls back to "10" on any exception. All other stock looks up the
						// product's index, first by the raw id and then by the cleaned id, and
						// skips the row if the product is not found or the index is past the end
						// of products.
						String baseUom = prodData.get(215);
						if (baseUom == null) {
							if (isBarcodeOrCardCodeStockType()) {
								try {
									baseUom = ProductsList.getInstance().getProductDataById(ProdInfoParser.cleanProductIdToProdinfoForm(prodId))[3];
								} catch (Exception e) {
									Bpower2Logs.Companion.e(TAG, "Exception uom for voucher not found, setting defoult voucher uom");
									baseUom = "10";

								}

							} else {
								int indexInOrder = -1;
								try {
									indexInOrder = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(prodId));
								} catch (Exception e) {
									Bpower2Logs.Companion.i(TAG, "product with ID:" + prodId + " not found");
								}

								if (indexInOrder == -1) {
									try {
										indexInOrder = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex()
												.get(ProdInfoParser.cleanProductIdToProdinfoForm(prodId)));
									} catch (Exception e) {
										Bpower2Logs.Companion.i(TAG,
												"product with ID:" + ProdInfoParser.cleanProductIdToProdinfoForm(prodId) + " not found");
									}
								}

								if (indexInOrder != -1 && indexInOrder < products.size()) {
									baseUom = products.get(indexInOrder)[3];
									Bpower2Logs.Companion.i(TAG, "set for prodId:" + prodId + " currentProductUOMId:" + baseUom + " data prod ID:"
											+ products.get(indexInOrder)[0]);
								} else {
									continue;
								}
							}
						}

						Bpower2Logs.Companion.i(TAG, "start uomId for prodId:" + prodId + " - " + baseUom);

						// The summed stock is divided by the unit factor and truncated to an int.
						// For example, 25 with a factor of 12 is stored as "2".
						float uomFactor = ProductsList.getInstance().getUOMsFactor(prodId, baseUom);
						String quantityInUom = String.valueOf((int) (Float.parseFloat(quantityValue) / uomFactor));
						defaultStorageQuantitiesInUoms.put(prodId, quantityInUom);
					}
					cursor.close();
				}

				if (mainStorageQuantity != null || mainAvailableQuantity != null) {
					// The warehouse id comes from the registry and is 0 when it is not set.
					int main_warehouse = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
					String additionalSQLWhere = "";
					// If only one of the two maps is wanted, rows are filtered to its storage
					// type. If both are wanted, no filter is applied and each row is routed by its
					// type below.
					if (mainStorageQuantity != null && mainAvailableQuantity == null) {
						additionalSQLWhere = " and mag_enum_typ = 101 ";
					} else if (mainStorageQuantity == null && mainAvailableQuantity != null) {
						additionalSQLWhere = " and mag_enum_typ = 102 ";
					}
					String storageQuery = "";
					if (useBatch && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice")) {
						storageQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia, mag_enum_typ from MAGAZYN where mag_ilosc > 0 and mag_id_rep = "
								+ main_warehouse + additionalSQLWhere + " group by mag_id_tow3, mag_id_partia, mag_enum_typ";
					} else {
						storageQuery = "select mag_id_tow3, sum(mag_ilosc), '0', mag_enum_typ from MAGAZYN where mag_id_rep = " + main_warehouse
								+ additionalSQLWhere + " group by mag_id_tow3, mag_enum_typ";
					}

					Bpower2Logs.Companion.i(TAG, "mainStorageQuery:" + storageQuery);
					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(storageQuery, null);
					while (cursor.moveToNext()) {
						String prodId = cursor.getString(0);
						String quantityValue = cursor.getString(1);
						String batchValue = cursor.getString(2);
						String storageType = cursor.getString(3);

						if (!batchValue.equals("") && !batchValue.equals("0")) {
							prodId += "-" + batchValue;
						}

						// A quantity is converted to units only if the product has a row with
						// field 215. Otherwise the raw sum is stored as read.
						Hashtable<Integer, String> prodData = getProductData(prodId);

						if (prodData != null) {
							String currentProductUOMId = prodData.get(215);

							if (currentProductUOMId != null) {
								float uomFactor = ProductsList.getInstance().getUOMsFactor(prodId, currentProductUOMId);
								quantityValue = String.valueOf((int) (Float.parseFloat(quantityValue) / uomFactor));
							}
						}

						if (storageType.equals("101")) {
							mainStorageQuantity.put(prodId, quantityValue);
						} else if (storageType.equals("102")) {
							mainAvailableQuantity.put(prodId, quantityValue);
						}
					}
					cursor.close();
				}

				if (showLastVisitData) {
					String lastVisitActivityTypeIds = SysRegistryUtils.getInstance().getStringRegistryValue("klient_ostatnia_wizyta_bez_stanowisk", "");
					StringBuilder lastVisitSource = new StringBuilder();

					// This selects the newest other visit of the same customer, by a rep whose
					// type is not listed in the registry, that has a first prodinfo chunk for this
					// form.
					String lastVisitDataQuery = "SELECT PIM_TXT, PIM_ID_WIZYTA FROM WIZYTA JOIN REP ON REP_ID = WIZ_ID_REP JOIN PRODINFO_MERCH ON PIM_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? AND REP_SLO_RODZAJ NOT IN (?) AND WIZ_ID <> ? AND PIM_ID_UIN = ? AND PIM_NR = 1 ORDER BY WIZ_DZIEN DESC limit 1";
					String[] lastVisitDataQueryData = new String[] { String.valueOf(customerId), lastVisitActivityTypeIds, String.valueOf(visitId),
							String.valueOf(formId) };

					Cursor sqlCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(lastVisitDataQuery, lastVisitDataQueryData);
					Bpower2Logs.Companion.i(TAG, "lastVisitDataQuery:" + lastVisitDataQuery);
					Bpower2Logs.Companion
							.i(TAG,
									"query data:" + String.valueOf(customerId) + " - " + lastVisitActivityTypeIds + " - "
											+ String.valueOf(visitId));
					if (sqlCursor.moveToFirst()) {
						Bpower2Logs.Companion.i(TAG, "lastVisitId:" + sqlCursor.getString(1));
						String lastVisitId = sqlCursor.getString(1);
						Cursor lvCursor = SFARuntime
								.getInstance()
								.getSfaDb()
								.getReadableDatabase()
								.rawQuery(
										"select * from PRODINFO_MERCH where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ? order by PIM_NR",
										new String[] { lastVisitId, String.valueOf(formId) });
						// The chunks are concatenated in PIM_NR order to rebuild the full prodinfo
						// text.
						while (lvCursor.moveToNext()) {
							lastVisitSource.append(lvCursor.getString(lvCursor.getColumnIndex("PIM_TXT")));
						}

						lvCursor.close();

					}
					sqlCursor.close();

					if (lastVisitSource.length() > 0) {
						productsAvailableDuringLastVisit = new ArrayList<>();
						Map<String, Vector<Hashtable<Integer, String>>> lastVisitData = ProdInfoParser.changeProdInfoDataToReadableForm(lastVisitSource,
								rowIdLen, formItemsInUse);

						for (String prodKey : lastVisitData.keySet()) {
							Vector<Hashtable<Integer, String>> values = lastVisitData.get(prodKey);
							for (int i = 0; i < values.size(); i++) {
								Hashtable<Integer, String> row = values.get(i);
								// A product counts as available last visit if any of its rows has
								// "1" in the last visit field. The break adds each product at most
								// once.
								if (row.get(lastVisitFieldNum) != null && row.get(lastVisitFieldNum).equals("1")) {
									// In screen mode 5, only products present in the current
									// product index are kept.
									if (screenMode == 5) {
										if (ProductsList.getInstance().getProductIdToIndex().get(prodKey) != null) {
											productsAvailableDuringLastVisit.add(prodKey);
										}
									} else {
										productsAvailableDuringLastVisit.add(prodKey);
									}
									break;
								}
							}
						}

					} else {
						Bpower2Logs.Companion.i(TAG, "there is no data for last visit");
					}

				}

				addDataToVisitFormPriceDataList();

				/*
				 * prepare last visit columns data
				 * */
				if (lastVisitTextColumnHelper.showLastVisitValues(showField01Column, showField02Column, showField03Column)) {
					lastVisitRowDataList = lastVisitTextColumnHelper.getLastVisitRowDataList();
				}

				// The registry key ends with the form id. A value of 0 or less turns off the
				// mandatory shelf handling.
				int verifyUinum = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_pole_nr_uinum" + formId, 0);
				if ((screenMode == 5 || screenMode == 0)
						&& verifyUinum > 0) {
					Vector<String> currentShelvesIDs = ProductsList.getInstance().getCurrentlySetShelves();
					Date currentDate = Calendar.getInstance().getTime();
					final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
					try {
						// Formatting and reparsing drops the time of day, so the comparison with
						// the shelf's begin and end dates works on whole days.
						currentDate = sd.parse(sd.format(currentDate));
					} catch (ParseException e) {
						Bpower2Logs.Companion.e(TAG, e.getMessage());
					}

					for (int afd = 0; afd < ProductsList.getInstance().getAllShelves().size(); afd++) {
						ProductsShelf tmpShelf = ProductsList.getInstance().getAllShelves().get(afd);

						// check date range
						if (currentDate.before(tmpShelf.getBeginDate()) || currentDate.after(tmpShelf.getEndDate())) {
							continue;
						}
						// A shelf is used only if it is among the currently set shelves. A null
						// list skips every shelf.
						if (currentShelvesIDs == null || !currentShelvesIDs.contains(tmpShelf.getId())) {
							continue;
						}

						if (tmpShelf.isInverseMandatory()) {
							inverseShelfPresent = true;
						}

						if (tmpShelf.isMandatory() && showMandatoryDataAsSet) {
							// mandatory shelf products missing on the screen get a row with the verify field set
							for (int afd2 = 0; afd2 < tmpShelf.getShelfProductsList().size(); afd2++) {
								String prodKey = tmpShelf.getShelfProductsList().get(afd2);
								if (visibleScreenFormValues.get(prodKey) == null) {
									Hashtable<Integer, String> formItemValues = new Hashtable<Integer, String>();
									for (int i = 0; i < formItemsInUse.size(); i++) {
										String sValTmp = "";
										if (formItemsInUse.get(i).getFieldNum() == verifyUinum) {
											sValTmp = "1";
											dataHasChanged = true;
										} else {
											if (formItemsInUse.get(i).getType() == 12) {
												String productIndex = ProductsList.getInstance().getProductIdToIndex().get(prodKey);
												if (productIndex != null) {
													sValTmp = products.get(Integer.parseInt(productIndex))[3];
												}

											}
											// Field 3 receives the product key only if the product
											// is in the current index. Every other field stays
											// empty.
											if (formItemsInUse.get(i).getFieldNum() == 3) {
												String productIndex = ProductsList.getInstance().getProductIdToIndex().get(prodKey);
												if (productIndex != null) {
													sValTmp = prodKey;
												}
											} else {
												sValTmp = "";
											}
										}

										formItemValues.put(formItemsInUse.get(i).getFieldNum(), sValTmp);
									}
									Vector<Hashtable<Integer, String>> vValTmp = visibleScreenFormValues.get(prodKey);
									if (vValTmp == null) {
										vValTmp = new Vector<Hashtable<Integer, String>>();
									}
									if (vValTmp.size() == 0) {
										vValTmp.add(formItemValues);
									} else {
										vValTmp.set(0, formItemValues);
									}
									visibleScreenFormValues.put(prodKey, vValTmp);
								}
							}
							// Availability is marked only when no stored values were loaded and
							// listings are in use. Every shelf product must have a list in
							// shelfAvailabilityMap.
							if (!cutFlag && useListings) {
								for (String key : tmpShelf.getShelfProductsList()) {
									List<ShelfAvailabilityItem> items = shelfAvailabilityMap.get(key);
									for (ShelfAvailabilityItem item : items) {
										if (item.shelfId.equals(tmpShelf.getId())) {
											item.available = true;
											break;
										}
									}
								}
							}
						}
					}
				}

				break;

			case 1:

				// A visit is created only when none exists yet. A result of -2 leaves visitId at
				// 0.
				if (visitId == 0) {
					CustomerVisit cv = new CustomerVisit(customerId, merchantId);
					int arc = cv.addVisit(startDate);
					if (arc != -2) {
						visitId = cv.getVisitId();
					}
				}

				if (subForms != null && !subForms.isEmpty()) {
					for (NewFormData nfd : subForms) {
						nfd.formReferenceId = visitId;
						NewFormDataTask nfdTask = new NewFormDataTask(RecyclerMonitoringFragment.this);
						nfdTask.execute(nfd);
						int prodInfoId = nfdTask.getProdInfo();
						// A result of -1 means nothing was stored for the subform, and its form is
						// left unchanged.
						if (prodInfoId != -1) {
							int uiDataFormId = 0;
							if (nfdTask.getUiFormWynikId() != null) {
								uiDataFormId = nfdTask.getUiFormWynikId().intValue();
							}

							SubformManager.SubformListener sfl = SubformManager.getInstance().getRegisteredListener(nfd.subformListenerId);
							if (sfl instanceof SimpleFormItem) {
								SimpleFormItem sfi = (SimpleFormItem) sfl;
								int fieldNum = sfi.getFieldNum();

								View sfiView = sfi.buildView(mActivity);
								String currentProdId = (String) sfiView.getTag(R.string.tag_product_id);

								// The UI form result id is preferred when it is positive. The id
								// is written into the first row of the product taken from the
								// view's tag, so that product needs at least one row.
								if (uiDataFormId > 0) {
									visibleScreenFormValues.get(currentProdId).get(0).put(fieldNum, Integer.toString(uiDataFormId));
								} else {
									visibleScreenFormValues.get(currentProdId).get(0).put(fieldNum, Integer.toString(prodInfoId));
								}

							}

							nfd.currentFormValuesId = prodInfoId;
							nfd.uiFormWynikId = uiDataFormId;
						}
					}
				}

				// Rows are cleared before serialization so the cleanup reaches the saved data.
				if (screenMode == 0 || screenMode == 5) {
					clearRowsWithJustUom();
				}

				SysRegistryUtils sru = SysRegistryUtils.getInstance();
				// A registry value of 0 saves only the text form, 2 saves only ContentValues, and
				// 1 saves both. Any other value prepares neither.
				int save_ui_form_result = sru.getRegistryValue("system_save_ui_form_result", 0);
				if (save_ui_form_result == 0) {
					dataString = ProductsList.getScreenFormValue(visibleScreenFormValues, formItemsInUse, rowIdLen, visitId, formId);
				} else if (save_ui_form_result == 2) {
					cvList = prepareUiData(visibleScreenFormValues, formItemsInUse, visitId, formId, true);
				} else if (save_ui_form_result == 1) {
					dataString = ProductsList.getScreenFormValue(visibleScreenFormValues, formItemsInUse, rowIdLen, visitId, formId);
					cvList = prepareUiData(visibleScreenFormValues, formItemsInUse, visitId, formId, false);
				}

				if ((screenMode == 5 || screenMode == 0) && useListings) {
					shelvesCvList = prepareShelvesUiData();
				}

				if (showLastVisitData) {
					SimpleFormItem krfi = null;

					// The check runs only when the registry enables it and the last visit field is
					// visible.
					if (SysRegistryUtils.getInstance().getRegistryValue("dostepnosc_brak_produktu_sprawdz", 0) > 0) {
						for (int i = 0; i < formItemsInUse.size(); i++) {
							if (formItemsInUse.get(i).isVisible() && formItemsInUse.get(i).getFieldNum() == lastVisitFieldNum) {
								krfi = formItemsInUse.get(i);
								break;
							}
						}

						if (krfi != null && productsAvailableDuringLastVisit != null) {
							// Products marked "1" now are removed, leaving those that were
							// available at the last visit but are not marked on this one.
							for (String prodKey : visibleScreenFormValues.keySet()) {

								if (getProductData(prodKey).get(lastVisitFieldNum) != null && getProductData(prodKey).get(lastVisitFieldNum).equals("1")) {
									productsAvailableDuringLastVisit.remove(prodKey);
								}
							}
						}
					}
				}

				break;
			}

			return true;
		}
	}

}
