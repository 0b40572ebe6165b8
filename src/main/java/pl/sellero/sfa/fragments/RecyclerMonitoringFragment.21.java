package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener
		,View.OnClickListener
		,VisitFormDataTaskListener
		,  AdapterView.OnItemSelectedListener
		, CompoundButton.OnCheckedChangeListener
		, SimpleFormItem.SimpleFormItemListener
		, DialogFactoryListener
		, AuditMonitoringScreen.MonitoringIterface
		,NewFormDataTask.FormDataTaskListener
		{

	private static final String TAG = RecyclerMonitoringFragment.class.getSimpleName();
	/**
	 * This is static, so it is shared by every instance and survives this fragment.
	 */
	public static boolean dataHasChanged = false;


	private int screenMode;

	private MainRecyclerAdapter mainRecyclerAdapter;
	private FixedColumnAdapter fixedColumnAdapter;
	private Hashtable<String, Boolean> selectedProducts;
	Vector<String[]> products;
	private int customerId;
	private Vector<SimpleFormItem> formItems, dataFormItems;
	//key-product id, value- vector with product attribute values. One vector element corresponds to one row.
	private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;

	private View l1Layout;


	private boolean useExtendedVat =false;

	/** Field number for additional quantity data **/
	private int specialQuantityFieldNum =0;

	boolean hasTargetField = false;
	private boolean searchAndAddSubMode=false;
	private boolean showOnlyNotEmpty =false;
	private boolean showOnlyNotEmptyChange=false;
	/** Set true to check quantity in store **/
	private boolean checkStoreQuantity=false;
	private boolean hasPositionFieldNum = false;

	private boolean searchByWordChanged=false;

	private String searchWord="";
	private int shelfSelectedPos=-1;
	private int searchResultsLimit = 0;
	private int stockType = -1;
	private String priceListId = "";

	/** Product discounts list, key productId value discount **/
	private Hashtable<String, String> productDiscounts;

	Activity mActivity =null;

	private class SaveDialogFormTask extends AsyncTask<String, Void, Void> {

		private boolean changeQuantity = false;
		private  String productId ="0";
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {

			productId = params[0];

			String prodId = ProdInfoParser.cleanProductIdToProdinfoForm(productId);
			Bpower2Logs.Companion.i(TAG,"Saving start");
			Bpower2Logs.Companion.i(TAG,"productId:" + productId + " pureProductId:"+ prodId);
			Hashtable<Integer, String> values = getProductData(productId);

			if(values==null){
				Bpower2Logs.Companion.i(TAG,"No previous data");
				values = new Hashtable<>();
				Vector<Hashtable<Integer, String>> prodVector = visibleScreenFormValues.get(prodId);
				if(prodVector==null){
					prodVector = new Vector<>();
				}

				// A plain id with no suffix always owns row 0 of its product's vector, so it
				// replaces that row. A suffixed id adds one more row under the same cleaned key.
				if (prodId.equals(productId)) {
					if(prodVector.size()==0)
						prodVector.add(values);
					else
						prodVector.set(0, values);
				}else{
					prodVector.add(values);
				}

				visibleScreenFormValues.put(prodId, prodVector);
			}else{
				Bpower2Logs.Companion.i(TAG,"Previous data exists");
			}
			// From here on, UOM, store and order lookups use the cleaned id. The row lookup above
			// has already used the full id.
			if (hasTargetField) {
				productId = prodId;
			}

			boolean uomIsEditable = false;
			for (int i=0; i<formItems.size(); ++i) {
				int fieldNum = formItems.get(i).getFieldNum();
				if ((fieldNum == 208) && (formItems.get(i).isEditable()))
					uomIsEditable = true;
				String val = formItems.get(i).getValue();

				// A field that is missing from the row counts as a change. On a product's first
				// save, every field therefore raises the flag.
				if(values.get(fieldNum)!=null){
					if(!values.get(fieldNum).equals(val)){
						dataHasChanged=true;
					}
				}else{
					dataHasChanged=true;
				}
				Bpower2Logs.Companion.i(TAG,"fieldNum:" +fieldNum+ " val:" + val);

				// Hashtable does not accept null values, so an empty field is stored as "".
				if (val != null) {
					values.put(fieldNum, val);
				} else {
					values.put(fieldNum, "");
				}

				if(fieldNum==104){
					Bpower2Logs.Companion.i(TAG,"batchId:" +val);
					String sql="";
					// A registry value of 1 shows the batch description. Any other value shows the
					// batch number.
					int showBatchDesc = SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0);
					if (showBatchDesc == 1)
						 sql = "select PRT_OPIS from PARTIA where PRT_ID = ?";
					else
						sql = "select PRT_NUMER from PARTIA where PRT_ID = ?";

					SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
					Cursor cur = db.rawQuery(sql, new String[]{val});
					String prt_numer = "";
					if(cur.moveToFirst()){
						prt_numer = cur.getString(0);
					}
					cur.close();
					Bpower2Logs.Companion.i(TAG,"prtNumer:" +prt_numer );
					// Key 100104 holds the batch text that is shown for the batch id kept under
					// 104. It stays "" when the batch row is not found.
					values.put(100000+104, prt_numer);

				}

			}
			if(checkStoreQuantity){
				checkProductsQuantityInStore(values);
			}
			// Positions run from 1 across all products in list order. A suffixed id (a dash after
			// the first character) takes one number. A plain id numbers every row in its vector.
			// Example: a plain product with 2 rows, then a suffixed one, gives 1, 2 and 3.
			if(hasPositionFieldNum){
				int pos =1;
				for(int k =0; k<products.size();k++){
					String pId = products.get(k)[0];
					if(pId.indexOf("-")>0){
						Hashtable<Integer, String> prodLineData =  getProductData(pId);
						if(prodLineData!=null){
							prodLineData.put(101, String.valueOf(pos));
							Bpower2Logs.Companion.i(TAG,"prodLineData " + prodLineData);
							pos++;
						}
					}else {
						if(visibleScreenFormValues.get(pId)!=null){
							for(int m =0 ; m< visibleScreenFormValues.get(pId).size();m++){
								Hashtable<Integer, String> prodLineData =  visibleScreenFormValues.get(pId).get(m);

								if(prodLineData!=null){
									prodLineData.put(101, String.valueOf(pos));
									pos++;
								}
							}
						}
					}
				}
			}



			for(int i=0;i<dataFormItems.size();i++){
				// The price is only filled from the UOM list when the UOM field is not editable.
				// The price is taken from element 2 of the UOM whose element 0 matches field 215.
				// If no UOM matches, 208 is left as it was.
				if ((dataFormItems.get(i).getFieldNum() == 208) && (!uomIsEditable)) {
					Vector<String[]> uoms = ProductsList.getInstance().getProductUOM(productId);
					String currentUOMID = values.get(215);
					for (int j = 0; j < uoms.size(); ++j) {
						if (uoms.get(j)[0].equals(currentUOMID)) {
							String price = "0";
							try {
								price =  uoms.get(j)[2];
							} catch (Exception e) {
								Bpower2Logs.Companion.i(TAG,"There is no price for UOM with ID:" + currentUOMID);
							}
							values.put(208, price);
							break;
						}
					}
				}

				if(dataFormItems.get(i).getFieldNum() == 106)
				{
					if(useExtendedVat){
						values.put(106,String.valueOf(ProductsList.getInstance().getVatForProduct(prodId, String.valueOf(customerId))));
					}
				}

			}

			if(screenMode == 4 || screenMode == 6){
				countCurrentOrderValue();
			}
			Bpower2Logs.Companion.i(TAG,"Saving end:"+ uomIsEditable);

			return null;
		}

		private void checkProductsQuantityInStore(
				Hashtable<Integer, String> values) {
			Bpower2Logs.Companion.i(TAG,"checkProductsQuantityInStore");
			int quantityI = 0,quantityCheckI=0, storeQuantityI=0;
			float uomFactorF = 0;
			try{
				if(specialQuantityFieldNum>0){
					quantityI = Integer.parseInt(values.get(specialQuantityFieldNum));
				}else{
					quantityI = Integer.parseInt(values.get(101));
				}
			}catch(Exception e){}

			String currentUOMID= "";
			try{
				currentUOMID = values.get(215);
			}catch(Exception e){}
			Bpower2Logs.Companion.i(TAG,"currentUOMID:" +currentUOMID);
			if(quantityI>0){
				String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
				storeQuantityI = ProductsList.getInstance().currentStorageQuantity( productId, stockType,repId);
				Bpower2Logs.Companion.i(TAG,"storeQuantity:" +storeQuantityI);
				// The entered quantity is scaled by the UOM factor before the stock check. Any cap
				// is converted back and truncated. Example: 5 units at factor 12 is 60, more than
				// a stock of 50, so the quantity becomes (int)(50/12) = 4.
				if(storeQuantityI>0){
					uomFactorF =1;
					if(currentUOMID != null && !currentUOMID.equals("")){
						uomFactorF = ProductsList.getInstance().getUOMsFactor(productId, currentUOMID);
						quantityCheckI =  (int) ((float)quantityI*uomFactorF);
					}else{
						quantityCheckI = quantityI;
					}
					if(quantityCheckI>storeQuantityI){
						quantityCheckI = (int) ((float)storeQuantityI/uomFactorF);
						changeQuantity = true ;
					}

				}else{
					changeQuantity = true ;
				}
				// changeQuantity is never reset, so it also triggers the toast in onPostExecute.
				if(changeQuantity){
					if(specialQuantityFieldNum>0){
						values.put(specialQuantityFieldNum, String.valueOf(quantityCheckI));
					}else{
						values.put(101, String.valueOf(quantityCheckI));
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// UI updates are skipped once the activity is finishing, because the task can outlive
			// it.
			if (mActivity != null && !mActivity.isFinishing()) {
				mainRecyclerAdapter.notifyDataSetChanged();
				fixedColumnAdapter.notifyDataSetChanged();
				dismissProgress();

				if (changeQuantity) {
					Toast.makeText(SFARuntime.getInstance().getAppContext(),
							R.string.message_quantity_in_form_changed, Toast.LENGTH_LONG)
							.show();
				}

				if(screenMode == 4 || screenMode == 6){
					updateOrderValues(productId);
				}
			}
		}
	}

	private class MonitoringDataManager extends AsyncTask<Integer, Void, Void> {

		public static final int DELETE_SELECTED = 0;
		public static final int ADD_SELECTED = 1;
		public static final int SEARCH_PRODUCTS = 2;
		public static final int RE_FILTER_PRODUCTS = 3;

		private int mode = 0;

		@Override
		protected void onPreExecute() {
			if (mActivity != null && !mActivity.isFinishing()) {
				showProgress();
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			mode = params[0];

			if (mode == DELETE_SELECTED) {
				// keep only the products that were not selected
				Vector<String> idsToKeep = new Vector<>();
				Vector<String[]> productsToShow = ProductsList.getInstance().getProductsToShow();
				for (int i = 0; i < productsToShow.size(); i++) {
					// selectedProducts is keyed by product id. A product with no entry is kept.
					if (selectedProducts.get(productsToShow.get(i)[0]) == null) {
						idsToKeep.add(productsToShow.get(i)[0]);
					}
				}
				ProductsList.getInstance().setDelimitProductsToIds(idsToKeep);
			} else if (mode == ADD_SELECTED) {
				Enumeration<String> selectedIds = selectedProducts.keys();
				while (selectedIds.hasMoreElements()) {
					ProductsList.getInstance().addProductToShow(selectedIds.nextElement());
				}
			} else if (mode == SEARCH_PRODUCTS) {
				// Name, description and external id are matched as substrings. The barcode must
				// match exactly.
				String likeWord = "%" + searchWord + "%";
				Vector<String> foundIds = new Vector<>();
				String orderColumn;
				if (SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1) {
					orderColumn = "TO3_OPIS";
				} else {
					orderColumn = "TO3_NAZWA";
				}
				String sql;
				String[] args;
				if (priceListId != null && !priceListId.equals("")) {
					// GROUP BY removes the duplicate product rows that appear when one product has
					// several UOM barcodes. Only the order column is concatenated, and it is one
					// of two fixed names.
					sql = "select TO3_ID from TOW3_CENNIK left join TOWAR3 ON T3CK_ID_TOW3 = TO3_ID left join TOW3_JEDNOSTKA on TO3_ID = TJD_ID_TOW3 where T3CK_ID_CENNIK = ? AND T3CK_AKTYW = 1 AND (TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ?) GROUP BY TO3_ID ORDER BY "
							+ orderColumn + " limit ?";
					args = new String[]{priceListId, likeWord, likeWord, likeWord, searchWord,
							String.valueOf(searchResultsLimit)};
				} else {
					sql = "select TO3_ID from TOWAR3 left join TOW3_JEDNOSTKA on TO3_ID = TJD_ID_TOW3 where TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ? GROUP BY TO3_ID ORDER BY "
							+ orderColumn + " limit ?";
					args = new String[]{likeWord, likeWord, likeWord, searchWord,
							String.valueOf(searchResultsLimit)};
				}
				Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, args);
				Bpower2Logs.Companion.i(TAG, "search by: " + searchWord + " results:" + cur.getCount());
				while (cur.moveToNext()) {
					foundIds.add(cur.getString(0));
				}
				cur.close();
				ProductsList.getInstance().setSearchResultProductsIds(foundIds);
				// In search-and-add mode, found products must appear even if they have no entered
				// data.
				if (searchAndAddSubMode) {
					showOnlyNotEmpty = false;
				}
				filterListPrepareProducts();
				if (screenMode == 4) {
					productDiscounts = new Hashtable<>();
					getDiscountForProducts(products);
				}
			} else if (mode == RE_FILTER_PRODUCTS) {
				// This stays true while refiltering and is cleared in onPostExecute.
				showOnlyNotEmptyChange = true;
				if (searchAndAddSubMode) {
					showOnlyNotEmpty = true;
					// Leaving search-and-add clears the search results and shows only products
					// that have data.
					ProductsList.getInstance().setSearchResultProductsIds(null);
				}
				shelfSelectedPos = -1;
				filterListPrepareProducts();
			}

			// After a delete or add, the selection is cleared and the list is reloaded from
			// ProductsList.
			if (mode == DELETE_SELECTED || mode == ADD_SELECTED) {
				selectedProducts.clear();
				products = ProductsList.getInstance().getProductsToShow();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mActivity != null && !mActivity.isFinishing()) {
				makeTableHeader();
				// Delete and add do not filter in the background, so filtering runs here on the UI
				// thread.
				if (mode != SEARCH_PRODUCTS && mode != RE_FILTER_PRODUCTS) {
					filterList();
				} else {
					if (mode == SEARCH_PRODUCTS && searchAndAddSubMode) {
						l1Layout.setVisibility(View.VISIBLE);
					}
					filterListRefreshScreen();
				}
				searchByWordChanged = false;
				if (mode == RE_FILTER_PRODUCTS) {
					showOnlyNotEmptyChange = false;
				}
				dismissProgress();
			}
		}
	}

	private class MonitoringDataParser extends AsyncTask<Integer, Void, Boolean> {

		public static final int READ_INPUT_DATA = 0;
		public static final int MAKE_OUTPUT_DATA = 1;

		private int mode;
		private String dataString;
		private List<ContentValues> cvList = null;
		private List<ContentValues> shelvesCvList = null;
		private String signaturePath = null;
		private Activity act;

		public MonitoringDataParser(Activity act) {
			super();
			this.act = act;
		}
	}

}
