package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.VisitFormPriceData;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.GetPlanogramTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
		View.OnClickListener, VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
		AuditMonitoringScreen.MonitoringIterface,
        NewFormDataTask.FormDataTaskListener {

	List<Integer> columnsWidth;
	private MainRecyclerAdapter mainRecyclerAdapter;
	private FixedColumnAdapter fixedColumnAdapter;
	private int screenMode;
	private int formId;
	private int customerId;

	private boolean showPriceCNN = false;
	private boolean showPriceWPP = false;
    private boolean showPricePW = false;
	private final List<VisitFormPriceData> visitFormPriceDataList = new ArrayList<>();
	private boolean isUomChangeAvailable = false;
    private String signaturePath = null;
	public static boolean dataHasChanged;

    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
	private ArrayList<Planogram> planograms;
	private boolean isGlobalStoreDoc = false;
	private Hashtable<String, String> productDiscounts;
	private Hashtable<String, Boolean> selectedProducts;

	Vector<String[]> products;

	List<ProductsShelf> orderShelves;
	Activity mActivity = null;

	public View fragmentView = null;
    private boolean showInactiveProdMessage = true;
	private boolean isNotProcessBlueSharkData = true;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;

	private class OnMonitoringRowClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The position tag is set when a row is bound. Check it against the current list,
			// because the list may have been replaced with a shorter one since then.
			int itemPosition = (int) v.getTag(R.string.recycler_view_item_position_tag);
			// Index 0 of a product row is the product id. It is the same key used for discounts,
			// selection and the product id tag.
			if (products != null && products.size() > 0 && products.size() > itemPosition && products.get(itemPosition).length > 0) {
				setCurrentProductInfo(products.get(itemPosition)[0]);
			}
		}
	}

	/**
	 * Holds the whole inflated monitoring_row. Its child layouts are looked up again on every
	 * bind.
	 */
	public static class RowHolder extends RecyclerView.ViewHolder {
		public View rowView;

		public RowHolder(View itemView) {
			super(itemView);
			rowView = itemView;
		}
	}

	private class RecyclerHolder extends RecyclerView.ViewHolder {

		public RecyclerHolder(View itemView) {
			super(itemView);
		}

	}

	private class FixedColumnHolder extends RecyclerView.ViewHolder {
		public TextView nameTextView;
		public LinearLayout lineLayout;
		public View convertView;

		public FixedColumnHolder(View itemView) {
			super(itemView);
			convertView = itemView;
			// The first column width comes from columnsWidth[0] when that list is non-empty.
			// Otherwise it comes from getFixedColumnWidth(), so the name cell still gets a width
			// before the widths are known.
			lineLayout = (LinearLayout) itemView.findViewById(R.id.monitoringRowLineLayout);

			nameTextView = (TextView) itemView.findViewById(R.id.static_monitoring_row_textview);
			nameTextView.setVisibility(View.VISIBLE);
			nameTextView.setPadding(10, 0, 5, 0);
			nameTextView.setTypeface(null, Typeface.BOLD);

			int customerFieldWidth;
			if (columnsWidth != null && columnsWidth.size() > 0) {
				customerFieldWidth = columnsWidth.get(0);
			} else {
				customerFieldWidth = getFixedColumnWidth();
			}

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					customerFieldWidth, LinearLayout.LayoutParams.FILL_PARENT);
			nameTextView.setLayoutParams(lparams);
			nameTextView.setTextSize(14);
			nameTextView.setBackgroundResource(R.drawable.table_cell_bg);
			nameTextView.setMaxLines(2);
			nameTextView.setMinLines(2);
			nameTextView.setGravity(Gravity.CENTER_VERTICAL);
			// Each name cell is registered for the fragment's context menu as soon as it is
			// created.
			RecyclerMonitoringFragment.this.registerForContextMenu(nameTextView);

		}
	}

	private class MonitoringAdapter extends BaseAdapter {
		private Vector<String[]> products = new Vector<String[]>();

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public int getCount() {
			// setData keeps the given Vector itself rather than a copy. Changes made to it
			// elsewhere show up on the next getCount.
			return this.products.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			View view;
			if(v == null){
				view = mActivity.getLayoutInflater().inflate(R.layout.monitoring_row, null);
			} else {
				view = v;
			}

			// With an empty list the recycled view is returned unchanged.
			if (products.size() > 0) {

				LinearLayout mainLayout = (LinearLayout) view
						.findViewById(R.id.monitoringRowMainLayout);
				LinearLayout lineLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowLineLayout);
				if(separeteByLine(pos)){
					lineLayout.setVisibility(View.VISIBLE);
				} else {
					lineLayout.setVisibility(View.GONE);
				}

				LinearLayout formLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowFormLayout);
				formLayout.removeAllViews();

				// Modes 0 and 5 read only indices 0, 1, 3 and 4 of a product row. Every other mode
				// also reads 8 to 11, so those rows need at least 12 entries.
				if (screenMode == 0 || screenMode == 5) {

					setMonitoringProductRow(products.get(pos)[0],
							products.get(pos)[1], products.get(pos)[3],
							products.get(pos)[4], formLayout);

					// pos is final and captured by the listener, so a click always refers to the
					// row this view was last bound to.
					formLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {


							setCurrentProductInfo(products.get(pos)[0]);

						}
					});

				} else {
					if (productDiscounts != null) {
						setProductRow(products.get(pos)[0],
								products.get(pos)[1], products.get(pos)[3],
								products.get(pos)[4], products.get(pos)[8],
								products.get(pos)[9], products.get(pos)[10],
								productDiscounts.get(products.get(pos)[0]),
								products.get(pos)[11], formLayout);
					} else {
						setProductRow(products.get(pos)[0],
								products.get(pos)[1], products.get(pos)[3],
								products.get(pos)[4], products.get(pos)[8],
								products.get(pos)[9], products.get(pos)[10],
								null, products.get(pos)[11], formLayout);
					}
				}
				// Resource id 0 clears any background set on the form layout.
				formLayout.setBackgroundResource(0x00000000);
			}
			return view;
		}
	}

	private class FixedColumnAdapter extends
			RecyclerView.Adapter<FixedColumnHolder> {
		private Vector<String[]> products = new Vector<String[]>();
		private OnRowClickedListener onClickListener;

		public FixedColumnAdapter() {
			// One listener is shared by all name cells. The row is found through the position tag
			// that setDocProductName stores.
			onClickListener = new OnRowClickedListener();
		}

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public FixedColumnHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without a parent, so the layout params from the XML root are dropped.
			// FixedColumnHolder sets the width explicitly.
			View view = mActivity.getLayoutInflater().inflate(R.layout.fixed_cell_row, null);
			return new FixedColumnHolder(view);
		}

		@Override
		public int getItemCount() {
			return products.size();
		}

		@Override
		public void onBindViewHolder(FixedColumnHolder holder, int position) {

			if(separeteByLine(position)){
				holder.lineLayout.setVisibility(View.VISIBLE);
			} else {
				holder.lineLayout.setVisibility(View.GONE);
			}

			if (screenMode == 0 || screenMode == 5) {
				setMonitoringProductName(holder.nameTextView, products.get(position)[1], products.get(position)[0], position);
			} else {
				setDocProductName(holder.nameTextView, products.get(position)[1], products.get(position)[0], position);
			}
		}

		private void setMonitoringProductName(TextView productNameField, String productName, String productCode, final int position) {
			productNameField.setText(productName);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(),
						Settings.System.FONT_SCALE);
				// Dividing by the system font scale cancels it out, so the cell keeps a fixed
				// size. With a scale of 1.3, 14 / 1.3 ≈ 10.8sp, which renders like 14sp at scale
				// 1.0.
				productNameField.setTextSize(14 / fontScale);

			} catch (Settings.SettingNotFoundException e) {

				productNameField.setTextSize(14);

			}

			String shelfColorTxt = ProductsList.getInstance().getShelfColorByProductId(productCode);
			if (shelfColorTxt != null && !shelfColorTxt.equals("")) {
				// The stored shelf color is hex digits without the leading '#'.
				productNameField.setTextColor(Color.parseColor("#" + shelfColorTxt));
			} else {
				productNameField.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			}

			// Tags mark the view as a product name cell and carry its product id.
			productNameField.setTag(R.string.tag_product_name_field, "1");
			productNameField.setTag(R.string.tag_product_id, productCode);

			if (columnsWidth != null) {
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						columnsWidth.get(0), LinearLayout.LayoutParams.FILL_PARENT);
				productNameField.setLayoutParams(lparams);
			}
			productNameField.setOnClickListener(v -> {

                setCurrentProductInfo(products.get(position)[0]);

			});
		}

		private void setDocProductName(TextView productNameField, String productName, String productCode, int position) {
			productNameField.setText(productName);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(),
						Settings.System.FONT_SCALE);
				productNameField.setTextSize(14 / fontScale);

			} catch (Settings.SettingNotFoundException e) {

				productNameField.setTextSize(14);

			}

			productNameField.setTag(R.string.tag_product_name_field, "1");
			productNameField.setTag(R.string.tag_product_id, productCode);

			if (columnsWidth != null && !columnsWidth.isEmpty()) {
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						columnsWidth.get(0), LinearLayout.LayoutParams.FILL_PARENT);
				productNameField.setLayoutParams(lparams);
			}

			if (orderShelves != null && orderShelves.size() > 0) {
				String colorTxt = null;
				for (ProductsShelf shelf : orderShelves) {
					// The first shelf that lists the product decides its color.
					if (shelf.getShelfProductsList().contains(productCode)) {
						colorTxt = shelf.getColor();
						break;
					}
				}
				// Falls back to black when the product is on no shelf or the color is invalid
				int shelfColor = Color.BLACK;
				try {
					shelfColor = Color.parseColor("#" + colorTxt);
				} catch (Exception e2) {
				}
				productNameField.setTextColor(shelfColor);
			}
			productNameField.setOnClickListener(onClickListener);
			productNameField.setTag(R.string.recycler_view_item_position_tag, position);
		}
	}

	private class MainRecyclerAdapter extends
			RecyclerView.Adapter<RowHolder> {
		private Vector<String[]> products = new Vector<String[]>();
		private View.OnClickListener onClickListener;

		public MainRecyclerAdapter() {
			// The click behaviour is fixed when the adapter is created. screenMode must already be
			// set by then, because a later change does not swap the listener.
			if (screenMode == 0 || screenMode == 5) {
				onClickListener = new OnMonitoringRowClickedListener();
			} else {
				onClickListener = new OnRowClickedListener();
			}
		}

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mActivity.getLayoutInflater().inflate(R.layout.monitoring_row, null);
			view.setOnClickListener(onClickListener);
			return new RowHolder(view);
		}

		@Override
		public int getItemCount() {
			return products.size();
		}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Once isNotProcessBlueSharkData() returns false, this bind and all later ones leave the
		// row view as it was. Neither its content nor its position tag is updated.
		if (isNotProcessBlueSharkData) {
			createRowView(holder.rowView, position);
			holder.rowView.setTag(R.string.recycler_view_item_position_tag, position);
			isNotProcessBlueSharkData = isNotProcessBlueSharkData();
		}
	}

		private void createRowView(View rootView, int position) {
			LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.monitoringRowMainLayout);
			LinearLayout lineLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowLineLayout);
			if (separeteByLine(position)) {
				lineLayout.setVisibility(View.VISIBLE);
			} else {
				lineLayout.setVisibility(View.GONE);
			}

			LinearLayout formLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowFormLayout);
			formLayout.removeAllViews();

			if (screenMode == 0 || screenMode == 5) {

				setMonitoringProductRow(products.get(position)[0],
						products.get(position)[1], products.get(position)[3],
						products.get(position)[4], formLayout);

			} else {
				if (productDiscounts != null) {
					setProductRow(products.get(position)[0],
							products.get(position)[1], products.get(position)[3],
							products.get(position)[4], products.get(position)[8],
							products.get(position)[9], products.get(position)[10],
							productDiscounts.get(products.get(position)[0]),
							products.get(position)[11], formLayout);
				} else {
					setProductRow(products.get(position)[0],
							products.get(position)[1], products.get(position)[3],
							products.get(position)[4], products.get(position)[8],
							products.get(position)[9], products.get(position)[10],
							null, products.get(position)[11], formLayout);
				}
			}
			formLayout.setBackgroundResource(0x00000000);
			// This may rebuild the same view for the following rows, so it has to run after this
			// row's content is set.
			processBlueSharkData(rootView, position);
		}

		private void processBlueSharkData(View rootView, int position) {
			FormLauncher launcher = FormLauncher.getInstance();
			// While data can still be inserted through the launcher, the same root view is rebuilt
			// for the next position. The recursion can go as deep as the number of remaining
			// products.
			if (position < products.size() - 1) {
				boolean insertingData = insertDataFromBlueSharkByFormLauncher(launcher);
				if (insertingData) {
					createRowView(rootView, position + 1);
				}
			}
			// The last row finishes the pass. After a launcher insert it clears fields, fills
			// prices and clears the launcher. Otherwise it falls back to the direct insert and
			// alerts only if that succeeded.
			if (position == products.size() - 1) {
				if (insertDataFromBlueSharkByFormLauncher(launcher)) {
					clearFieldsData(getProductAvailabilityMap());
					insertPriceToRow();
					launcher.clear();
				} else {
					if (insertDataFromBlueShark()) {
						showInsertDataFromBlueSharkAlertDialog();
					}
				}
			}
		}
	}

	private class MonitoringDataParser extends
			AsyncTask<Integer, Void, Boolean> {
        private List<ContentValues> cvList = null;
        private List<ContentValues> shelvesCvList = null;
        private String dataString;
		private String signaturePath = null;
		private int mode;
		private Activity act;

		@Override
		protected void onPostExecute(Boolean result) {

			// Mode 0 loads the customer's planograms and refreshes the screen. Any other mode
			// saves the collected form data.
			if (mode == 0) {
                new GetPlanogramTask(customerId){
					@Override
					protected void onPostExecute(ArrayList<Planogram> planograms) {
						RecyclerMonitoringFragment.this.planograms = planograms;
						Planogram showPlanogram = null;
						// Only the first planogram with showGraph == 1 is shown. The loop still
						// marks the fields of every planogram.
						for (Planogram p : planograms) {
							if (p.showGraph == 1) {
								if (showPlanogram == null) {
									showPlanogram = p;
								}
							}
							for (PlanogramField f : p.fields) {
								// A field is marked only when its row has values and the first
								// value set of that row holds valueOn under the field number. A
								// row with no values leaves the field unmarked.
								if (visibleScreenFormValues.get(String.valueOf(f.row)) == null) {
									f.marked = false;
								} else {
									if (f.valueOn.equals(visibleScreenFormValues.get(String.valueOf(f.row)).get(0).get(f.number))) {
										f.marked = true;
									} else {
										f.marked = false;
									}
								}
							}
						}

						boolean needToRefreshProductList = false;

                        // Voucher stock types in modes 1 and 7 skip filtering. Both adapters get
                        // the same list and are refreshed together so the fixed column and the
                        // rows stay aligned.
                        if ((screenMode == 1 || screenMode == 7)
                                && isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
							addProductDataForVouchers();
							mainRecyclerAdapter.setData(products);
							fixedColumnAdapter.setData(products);
							mainRecyclerAdapter.notifyDataSetChanged();
							fixedColumnAdapter.notifyDataSetChanged();
						} else {
							needToRefreshProductList = filterList();
						}

						// Modes 4 and 6 recompute the order totals after the list has been
						// filtered.
						if (screenMode == 4 || screenMode == 6) {
							countCurrentOrderValue();
							updateOrderValues(null);
						}

						if (needToRefreshProductList) {
							dataHasChanged = true;
							if(showInactiveProdMessage) {
								String message;
								// Mode 4 gets its own wording for the inactive-products message.
								if (screenMode == 4) {
									message = act.getString(R.string.inactive_products_were_deleted_info);
								} else {
									message = act.getString(R.string.inactive_products_deleted_from_form);
								}

								DialogFactory.getAlertDialog(act, message).show();
							}
						}

						if (showPlanogram != null) {
							showPlanogram();
						} else {
							// Without a planogram to show, the form items are reset here and the
							// progress indicator is dismissed.
							monitoringFormItems = new Hashtable<String, Vector<SimpleFormItem>>();
							dismissProgress();
						}

				           if(RecyclerMonitoringFragment.this.isUomChangeAvailable){
				        	   // countCurrentOrderValue is not involved here.
				        	   // countQuantityAndVolume returns the quantity at index 0 and the
				        	   // volume at index 1.
				        	   String[] QuantityCalc = countQuantityAndVolume();
				        	   String monitoringAmountSummaryTxt = getString(R.string.quantity_label) + ": " + QuantityCalc[0] + ", "
				        		   + getString(R.string.volume_label) + ": " + QuantityCalc[1] + " " + getString(R.string.volume_unit_label);
				        	   TextView amountSummaryTextView = (TextView) fragmentView.findViewById(R.id.amountSummaryTextView);
				        	   amountSummaryTextView.setText(monitoringAmountSummaryTxt);
				           }
					}
				}.execute(formId);
			} else {
                saveMonitoring(dataString, cvList, shelvesCvList, signaturePath);
			}

		}

		public void setSignaturePath(String signaturePath) {
			this.signaturePath = signaturePath;
		}

		private void addDataToVisitFormPriceDataList() {
			// The temp price table is read only when at least one price column is shown. Rows are
			// appended, and entries already in the list are kept.
			if (showPriceCNN || showPriceWPP || showPricePW) {
				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT * FROM TEMP_VISIT_FORM_PRICE_DATA", null);
				while (cursor.moveToNext()) {
					visitFormPriceDataList.add(new VisitFormPriceData(
							cursor.getString(cursor.getColumnIndex("PRD_ID")),
							cursor.getString(cursor.getColumnIndex("PRICE_CNN")),
							cursor.getString(cursor.getColumnIndex("PRICE_WPP")),
							cursor.getString(cursor.getColumnIndex("PRICE_CNN_MIN")),
							cursor.getString(cursor.getColumnIndex("PRICE_PW")),
							cursor.getString(cursor.getColumnIndex("PRICE_PW_MIN"))
					));
				}
				cursor.close();
			}

		}
	}

	private class OnItemClickDeleteListener implements View.OnClickListener {
		private CheckBox checkbox;
		private String fullId;

		public OnItemClickDeleteListener(CheckBox checkbox, String fullId) {
			this.checkbox = checkbox;
			this.fullId = fullId;
		}

		// Toggles the product's selection together with its checkbox
		@Override
		public void onClick(View v) {
			// Presence of the key means the product is selected. The stored value is always true,
			// so the checkbox and the map change together.
			if (selectedProducts.get(fullId) != null) {
				checkbox.setChecked(false);
				selectedProducts.remove(fullId);
			} else {
				checkbox.setChecked(true);
				selectedProducts.put(fullId, true);
			}
		}
	}
}
