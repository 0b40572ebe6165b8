package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import androidx.core.view.GestureDetectorCompat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FlingDetector;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTaskListener;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
		View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
		AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

	private int screenMode;

	private int customerId;

	private Vector<SimpleFormItem> formItems;

	private SyncRecyclerView monitoringList;

	private boolean showLastVisitData = false;

	private int tableColumnWidth;

	private LinearLayout headerLayout;

	private List<String> productsAvailableDuringLastVisit;

	private boolean useExtendedVat = false;

	List<Integer> columnsWidth;

	List<ProductsShelf> orderShelves;

	private Hashtable<String, Boolean> selectedProducts;

	private Map<String, String> ecodData;

	private Map<String, String> vouchersStatus;

	private Map<String, String> vouchersOrigin;

	private Hashtable<String, String> defaultStorageQuantitiesInUoms;

	private Hashtable<String, String> mainStorageQuantity;

	private Hashtable<String, String> mainAvailableQuantity;

	/**
	 * This is shown in the field 105 cell of every row that has no stored data.
	 */
	private String sourceStorageValue = "0";

	Activity mActivity = null;

	int lastVisitCellWidth = 0;

	private SyncRecyclerView fixedColumnList;


    /**
     * This stores its width in the fragment-wide lastVisitCellWidth, so resizing one last-visit
     * header changes the width used for every later last-visit cell and every non-mode-3 selection
     * checkbox.
     */
    private class LastVisistResizeListener extends ResizeCellListener {

		public LastVisistResizeListener(TextView cell) {
			super(cell);
		}

		@Override
		protected void setWith(int width) {
			lastVisitCellWidth = width;
		}

		@Override
		protected int getWidth() {
			return lastVisitCellWidth;
		}

	}

    /**
     * This toggles the row's selection checkbox and its selectedProducts entry together. In mode 2
     * the key is "productId-formUniqueId", the same key addCheckBoxToRow reads the checked state
     * from.
     */
    private class OnItemClickDeleteListener implements View.OnClickListener {
		private CheckBox checkbox;
		private String fullId;

		public OnItemClickDeleteListener(CheckBox checkbox, String fullId) {
			this.checkbox = checkbox;
			this.fullId = fullId;
		}

		public void onClick(View v) {
			if (selectedProducts.get(fullId) != null) {
				// setChecked fires this fragment's onCheckedChanged, because addCheckBoxToRow
				// registers it as the listener.
				checkbox.setChecked(false);
				selectedProducts.remove(fullId);
			} else {
				checkbox.setChecked(true);
				selectedProducts.put(fullId, true);
			}

		}
	}

	/**
	 * Only modes 5 and 0 get a gesture detector, and only when some form item has type 4 or 15. A
	 * new detector is created for each matching item, and the last one stays on both lists.
	 */
	private void checkisMonitoringWithTextFiled() {
		if (screenMode == 5 || screenMode == 0) {
			for (SimpleFormItem item : formItems) {
				if (item.getType() == 4 || item.getType() == 15) {
					// Both synced lists share one fling-aware gesture detector
					GestureDetectorCompat detector = new GestureDetectorCompat(mActivity,
							new FlingDetector(mActivity));
					fixedColumnList.setmDetector(detector);
					monitoringList.setmDetector(detector);
				}
			}
		}
	}

	/**
	 * This returns true only in mode 7, and only when a form item has field number 108.
	 */
	private boolean isMonitoringWithVoucherTarget() {

		if (screenMode == 7) {
			for (SimpleFormItem item : formItems) {
				if (item.getFieldNum() == 108) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The header cell width comes from columnsWidth at index i, which matches the form item index
	 * used for the row cells below.
	 */
	private TextView makeTableHeaderField(int i) {
		TextView cell = new TextView(mActivity);
		cell.setTextColor(Color.WHITE);
		System.err.println("set column header field width "
				+ String.valueOf(columnsWidth.get(i)));
		cell.setLayoutParams(new LayoutParams(columnsWidth.get(i), LayoutParams.MATCH_PARENT));
		try {

			float fontScale = Settings.System.getFloat(
					mActivity.getContentResolver(),
					Settings.System.FONT_SCALE);

			// setTextSize takes sp, which Android multiplies by the system font scale, so dividing
			// by fontScale cancels it. At fontScale 1.3, 14 / 1.3 ≈ 10.77 sp still draws like 14
			// sp at scale 1. If the setting is missing, 14 sp is used unscaled.
			cell.setTextSize(14 / fontScale);

		} catch (SettingNotFoundException e) {

			cell.setTextSize(14);

		}
		cell.setGravity(Gravity.CENTER);
		cell.setBackgroundResource(R.drawable.table_header_bg);
		cell.setMaxLines(2);
		cell.setMinLines(2);
        // The resize listener gets the column index so a drag can change the width of that column.
        cell.setOnTouchListener(new ResizeListener(cell, i));
		return cell;
	}

	private void addCellHeader(String colName) {
		TextView cell = new TextView(mActivity);

		// The last-visit header shares lastVisitCellWidth with the last-visit cells and the mode-2
		// checkboxes, so they stay aligned.
		cell.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
		cell.setTextColor(Color.WHITE);
		cell.setGravity(Gravity.CENTER);
		cell.setBackgroundResource(R.drawable.table_header_bg);
		cell.setMaxLines(2);
		cell.setMinLines(2);
		cell.setText(colName);
		cell.setOnTouchListener(new LastVisistResizeListener(cell));
		try {

			float fontScale = Settings.System.getFloat(
					mActivity.getContentResolver(),
					Settings.System.FONT_SCALE);

			cell.setTextSize(14 / fontScale);

		} catch (SettingNotFoundException e) {

			cell.setTextSize(14);

		}
		headerLayout.addView(cell);

	}


	/**
	 * This builds one table row. Mode 2 starts the row with a selection checkbox. Mode 3 shows
	 * only the name plus a trailing checkbox. Other modes add one cell per visible form item, and
	 * any mode can append the last-visit column.
	 */
	private void setProductRow(String productId, String productName,
			String uom , String measureUnit, String formUniqueId, String netto,
			String fieldValue, String fieldValue2, String fieldRemark,
			LinearLayout productRow) {
		CheckBox cb = null;
		if (screenMode == 2) {
			cb = addCheckBoxToRow(productRow, productId + "-" + formUniqueId);
		}
		if (screenMode == 3) {
			// In mode 3, the name takes 80% of three column widths and the checkbox takes the
			// other 20%. With tableColumnWidth 100, that is 240 and 60.
			int columnWidth = (int) (tableColumnWidth * 3 * 0.8);
			LayoutParams layoutParams = new LayoutParams(columnWidth,
                    LayoutParams.MATCH_PARENT);
			TextView cell = new TextView(mActivity);
			cell.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			cell.setLayoutParams(layoutParams);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(), Settings.System.FONT_SCALE);
				cell.setTextSize(14 / fontScale);
			} catch (SettingNotFoundException e) {
				cell.setTextSize(14);
			}
			cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			cell.setMaxLines(2);
			cell.setMinLines(2);
			cell.setText(productName);
			cell.setTag(R.string.tag_product_id, productId);
			cell.setTag(R.string.tag_product_name_field, "1");
			cell.setOnClickListener(this);
			registerForContextMenu(cell);
			productRow.addView(cell);
		} else {
			Hashtable<Integer, String> prevValue = null;
			prevValue = getProductData(productId, formUniqueId);
			if (formItems != null) {
				// Index 0 of formItems never gets a cell. columnsWidth is read with the same index
				// i, so it must have an entry for every visible item position.
				for (int i = 1; i < formItems.size(); i++) {
					if (formItems.get(i).isVisible()) {
						SimpleFormItem item = formItems.get(i);
						CheckBox cb2 = null;
						TextView cell = null;
						// Type 3 items are drawn as checkboxes that do not take clicks themselves.
						// In mode 2 their clicks are routed to the row's selection toggle below.
						if (item.getType() == 3) {
							cb2 = new CheckBox(mActivity);

							cb2.setClickable(false);
							cb2.setLayoutParams(new LayoutParams(
									columnsWidth.get(i),
									LayoutParams.MATCH_PARENT));
							cb2.setBackgroundResource(R.drawable.table_cell_bg);
							cb2.setGravity(Gravity.CENTER);
						} else {
							cell = new TextView(mActivity);

							cell.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));

							cell.setLayoutParams(new LayoutParams(
									columnsWidth.get(i),
									LayoutParams.MATCH_PARENT));

							try {
								float fontScale = Settings.System
										.getFloat(
												mActivity.getContentResolver(),
												Settings.System.FONT_SCALE);

								cell.setTextSize(14 / fontScale);

							} catch (SettingNotFoundException e) {

								cell.setTextSize(14);

							}
							// The product-name field keeps its default gravity; every other field
							// is centred.
							if (item.getFieldNum() != 3) {
								cell.setGravity(Gravity.CENTER);
							}
							cell.setBackgroundResource(R.drawable.table_cell_bg);
							cell.setMaxLines(2);
							cell.setMinLines(2);
						}
						if (prevValue != null
								&& prevValue.get(item.getFieldNum()) != null) {
							String val = prevValue.get(item.getFieldNum());
							// Type 7 values are cut to their first 10 characters, so a
							// 16-character value keeps only 10.
							if (item.getType() == 7
									&& val.length() > 10) {
								val = val.substring(0, 10);
							}
							// Field 104 shows the value stored under key 100104, not under its own
							// field number.
							if (item.getFieldNum() == 104) {
								val = prevValue
										.get(100104);
							}

							Vector<String[]> values = item.getSloValues();
							// Field 215 looks up its label in the product's own unit list instead
							// of the item's slo values. The list is matched on entry [0] and entry
							// [1] is shown. If nothing matches, the cell stays blank.
							if (item.getFieldNum() == 215) {
								values = ProductsList.getInstance()
										.getProductUOM(productId);
							}

							if (values != null) {
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(val)) {
										cell.setText(values.get(j)[1]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}

										break;
									}
								}
							} else if (cb2 != null) {
								// Without a value list, a checkbox item is checked only for the
								// stored value "1".
								cb2.setChecked(val.equals("1"));
							} else if (item.getFieldNum() == 3) {
								cell.setText(productName);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								cell.setPadding(10, 0, 5, 0);
								cell.setTypeface(null, Typeface.BOLD);

								cell.setTag(R.string.tag_product_name_field,
										"1");
								cell.setTag(R.string.tag_product_id, productId);
								// The first shelf that lists the product decides the colour, which
								// is stored as hex without the leading '#'. If no shelf matches,
								// color stays null and "#null" fails to parse, so the text falls
								// back to black, as it does for any unparsable value.
								if (orderShelves != null && orderShelves.size() > 0) {
									String color = null;
									for (ProductsShelf shelf : orderShelves) {
										if (shelf.getShelfProductsList().contains(productId)) {
											color = shelf.getColor();
											break;
										}
									}
									int colorToApply = Color.BLACK;
									try {
										colorToApply = Color.parseColor("#" + color);
									} catch (Exception e) {
										//Nothing to do
									}
									cell.setTextColor(colorToApply);
								}
									registerForContextMenu(cell);
							} else {
								cell.setText(val);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
						} else {
							// No stored value exists for this product. Every field starts empty or
							// unchecked, and the blocks below may then fill in computed defaults.
							if (item.getFieldNum() == 3) {
								cell.setText(productName);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								cell.setPadding(10, 0, 5, 0);
								cell.setTypeface(null, Typeface.BOLD);
								cell.setTag(R.string.tag_product_name_field,
										"1");
								cell.setTag(R.string.tag_product_id, productId);
								if (orderShelves != null && orderShelves.size() > 0) {
									String color = null;
									for (ProductsShelf shelf : orderShelves) {
										if (shelf.getShelfProductsList().contains(productId)) {
											color = shelf.getColor();
											break;
										}
									}

									int colorToApply = Color.BLACK;
									try {
										colorToApply = Color.parseColor("#" + color);
									} catch (Exception e) {
										//Nothing to do
									}
									cell.setTextColor(colorToApply);
								}
									registerForContextMenu(cell);

							} else if (cb2 != null) {
								cb2.setChecked(false);
							} else {
								cell.setText("");
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 105) {
								cell.setText(sourceStorageValue);
								try {
									float fontScale = Settings.System
											.getFloat(mActivity
													.getContentResolver(),
													Settings.System.FONT_SCALE);
									cell.setTextSize(14 / fontScale);
								} catch (SettingNotFoundException e) {
									cell.setTextSize(14);
								}
							}
							if (item.getFieldNum() == 215) {

								Vector<String[]> values = ProductsList
										.getInstance().getProductUOM(productId);
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(uom)) {
										cell.setText(values.get(j)[1]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}
										break;
									}
								}
							}

							if (item.getFieldNum() == 208) {
								Vector<String[]> values = ProductsList
										.getInstance().getProductUOM(productId);
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(uom)) {
										// Field 208 shows entry [2] of the matching unit, where
										// field 215 shows entry [1]. Both are matched against the
										// row's uom, not a stored value.
										cell.setText(values.get(j)[2]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}
										break;
									}
								}
							}

							if (item.getFieldNum() == 98) {
								if (defaultStorageQuantitiesInUoms != null) {
									// When default storage data is loaded, a product missing from
									// it shows "0".
									cell.setText("0");
									try {
										float fontScale = Settings.System
												.getFloat(mActivity
														.getContentResolver(),
														Settings.System.FONT_SCALE);
										cell.setTextSize(14 / fontScale);
									} catch (SettingNotFoundException e) {
										cell.setTextSize(14);
									}
								}
							}

							// This must run after the block above. That block first resets the
							// cell to "0", and this one replaces it only when the product has a
							// default storage quantity.
							if (item.getFieldNum() == 98
									&& defaultStorageQuantitiesInUoms != null) {
								if (defaultStorageQuantitiesInUoms.get(productId) != null) {
									cell.setText(defaultStorageQuantitiesInUoms
											.get(productId));
								}
							}

							if (item.getFieldNum() == 91
									&& mainStorageQuantity != null) {
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								// A product absent from the quantity map shows "0" instead of an
								// empty cell.
								if (mainStorageQuantity.get(productId) != null) {
									cell.setText(mainStorageQuantity
											.get(productId));
								} else {
									cell.setText("0");
								}

							}

							if (item.getFieldNum() == 92
									&& mainAvailableQuantity != null) {
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								if (mainAvailableQuantity.get(productId) != null) {
									cell.setText(mainAvailableQuantity
											.get(productId));
								} else {
									cell.setText("0");
								}

							}

							// The VAT is filled in only when extended VAT is on, and it depends on
							// both the product and the customer.
							if (item.getFieldNum() == 106
									&& useExtendedVat) {
								cell.setText(String.valueOf(ProductsList
										.getInstance().getVatForProduct(
												productId,
												String.valueOf(customerId))));
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}

							if (item.getFieldNum() == 104) {
								cell.setText(netto);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 6) {
								cell.setText(fieldValue);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 102
									&& fieldValue2 != null) {
								cell.setText(fieldValue2);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								// This writes the value back into the shared form item, so after a
								// full table build the item holds the value of the last row that
								// had fieldValue2.
								item.setValue(fieldValue2);
							}
						}
						// In mode 2 every cell in the row toggles the same leading checkbox, so
						// tapping anywhere selects or deselects the row.
						if (cb2 != null) {
							if (screenMode == 2) {
								if (cb != null) {
									cb2.setOnClickListener(new OnItemClickDeleteListener(
											cb, productId + "-" + formUniqueId));
								}
							}

							productRow.addView(cb2);
						} else {

							if (screenMode == 2) {
								if (cb != null) {
									cell.setOnClickListener(new OnItemClickDeleteListener(
											cb, productId + "-" + formUniqueId));
								}
							}
							productRow.addView(cell);
						}

						// The fields from here on are set after the cell is added to the row. They
						// apply whether or not stored data existed, so they override anything set
						// above.
						if (item.getFieldNum() == 94) {
							cell.setText(fieldRemark);
							try {

								float fontScale = Settings.System
										.getFloat(
												mActivity
														.getContentResolver(),
												Settings.System.FONT_SCALE);

								cell.setTextSize(14 / fontScale);

							} catch (SettingNotFoundException e) {

								cell.setTextSize(14);

							}
						}
						if (item.getFieldNum() == 93) {
							if (ecodData != null) {
								String ecodValue = ecodData.get(productId);
								if (ecodValue != null) {
									cell.setText(ecodValue);
									try {

										float fontScale = Settings.System
												.getFloat(
														mActivity
																.getContentResolver(),
														Settings.System.FONT_SCALE);

										cell.setTextSize(14 / fontScale);

									} catch (SettingNotFoundException e) {

										cell.setTextSize(14);

									}
								}
							}
						}

						// Voucher origin and status are keyed by formUniqueId, not productId, so
						// each form instance of the same product can differ.
						if (item.getFieldNum() == 96) {
							String voucherOrigin = vouchersOrigin
									.get(formUniqueId);
							if (voucherOrigin != null) {
								cell.setText(voucherOrigin);
								try {
									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);
									cell.setTextSize(14 / fontScale);
								} catch (SettingNotFoundException e) {
									cell.setTextSize(14);
								}
							}
						}

						if (item.getFieldNum() == 95) {
							String voucherTarget = vouchersStatus
									.get(formUniqueId);
							// The voucher status is shown on the checkbox cell cb2; only "1"
							// counts as checked.
							cb2.setChecked(voucherTarget != null
									&& voucherTarget.equals("1"));
						}
					}
				}
			}
		}

		// The mode-3 checkbox is keyed by productId alone, unlike the mode-2 key that adds
		// formUniqueId.
		if (screenMode == 3) {
			addCheckBoxToRow(productRow, productId);
		}

		// The last-visit column shows a green mark only when the product was available at the last
		// visit. A null list shows the empty mark.
		if (showLastVisitData) {
			ImageView cb3 = new ImageView(mActivity);
			cb3.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
			cb3.setBackgroundResource(R.drawable.table_cell_bg);

			if (productsAvailableDuringLastVisit != null
					&& productsAvailableDuringLastVisit.contains(productId)) {
				cb3.setImageResource(R.drawable.check_mark_green);
			} else {
				cb3.setImageResource(R.drawable.check_mark_empty);
			}
			productRow.addView(cb3);
		}

	}

	/**
	 * This adds a selection checkbox whose initial state comes from selectedProducts. It is kept
	 * non-focusable so it does not take focus from the row.
	 */
	private CheckBox addCheckBoxToRow(LinearLayout productRow,
			String productId) {
		CheckBox cb = new CheckBox(mActivity);
		cb.setFocusable(false);

		// The null check comes before unboxing the Boolean, so a missing key counts as unchecked.
		if (selectedProducts.get(productId) != null
				&& selectedProducts.get(productId)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		if (screenMode == 3) {
			// 20% of three column widths fits next to the 80% name cell in mode 3.
			int columnWidth = (int) (tableColumnWidth * 3 * 0.2);
			cb.setLayoutParams(new LayoutParams(columnWidth,
                    LayoutParams.MATCH_PARENT));
		} else {
			cb.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
		}

		cb.setGravity(Gravity.CENTER);
		cb.setTag(R.string.tag_product_id, productId);
		cb.setOnCheckedChangeListener(this);
		productRow.addView(cb);
		return cb;
	}
}
