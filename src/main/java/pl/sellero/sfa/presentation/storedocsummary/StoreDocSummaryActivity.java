/*
 * Displays a stored warehouse document as an HTML summary in a WebView, captures a signature, and
 * returns the outcome to the calling screen. The chain starts in onStart, which reads the document
 * id and runs LoadMagDocProducts in the background. That task fills productTable,
 * dateFieldsIndexes, docType and the voucher maps, then validates vouchers on the UI thread and
 * starts SimpleFormBuilderTask for the document form. Its formReady callback fills each form item
 * from the DOKUMENT_MAG row and calls showSummaryDoc to render the page. Accepting asks for
 * confirmation and checks storage permission, then saves the signature and finishes with its path;
 * backing out asks before finishing canceled.
 */
package pl.sellero.sfa.presentation.storedocsummary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.MonitoringFragment;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.screens.SignatureScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Acts as click listener for the two buttons, receiver of yes/no dialog answers and receiver of
 * the built document form. The caller gets RESULT_OK with SIGNATURE_PATH, or RESULT_CANCELED; in
 * both cases RETURN_DOC_ID is added when the document id is nonzero.
 */
public class StoreDocSummaryActivity extends BaseActivity implements View.OnClickListener, DialogFactoryListener, SimpleFormBuilderTaskListener {

	private final static String LOG_TAG = StoreDocSummaryActivity.class.getSimpleName();

	/**
	 * Result intent keys. The document id is returned as a string, not an int.
	 */
	public final static String RETURN_DOC_ID = "return_doc_id";
	public final static String SIGNATURE_PATH = "signature_path";
	/**
	 * Input extra read once in onStart; absent or 0 closes the screen with RESULT_CANCELED before
	 * anything loads.
	 */
	public final static String MAG_DOC_ID = "mag_doc_id";
	/**
	 * Tell dialogButtonPressed which of the two yes/no dialogs answered.
	 */
	private static final int DIALOG_CONFIRM_ID = 100;
	private static final int DIALOG_CANCEL_ID = 101;

	public static final String MODE = "store_doc_summary_mode";
	public static final int STORE_DOC_SUMMARY = 0;

	/**
	 * Customer id extra, default 0, passed on to the voucher status and origin lookups.
	 */
	public static final String CUSTOMER_ID = "customer_id";
	/**
	 * When true the buttons and signature are hidden, no listeners are attached, and back simply
	 * finishes.
	 */
	public static final String SUMMARY_PREVIEW_MODE = "store_doc_summary_preview_mode";
	public static final int DTB_ENUM_TYP_WAREHOUSE_DOCUMENT_SIGNATURE = 5;

	WebView summaryTextView;
	Button acceptButton;
	Button clearButton;
	SignatureScreen signature;

	/**
	 * Row 0 holds the column labels; each later row is one product position with quantity above 0.
	 * Cells follow the visible document form items except fields 98 and 208. Filled on the
	 * background thread and read later by showSummaryDoc.
	 */
	ArrayList<ArrayList<String>> productTable = new ArrayList<ArrayList<String>>();
	ArrayList<SimpleFormItem> summaryFormItems;
	int magDocId;
	// list of indexes in table corresponding to columns with date field
	Set<Integer> dateFieldsIndexes = new HashSet<Integer>();

	/**
	 * Product id to number of positions. It stays null unless the document form has a visible
	 * field 106, and being non-null is what enables the voucher section.
	 */
	Map<String,Integer> voucherCounterMap;
	/**
	 * Voucher number to extra value. Each map is created only when the form shows field 95 or 96
	 * respectively.
	 */
	private Map<String,String> vouchersStatus;
	private Map<String,String> vouchersOrigin;

	/**
	 * Makes loading happen on the first onStart only, not again when the activity returns to the
	 * foreground.
	 */
	boolean firstStart = true;
	boolean previewMode = false;

	private int customerId;
	private ProgressDialog progressDialog;

	/**
	 * Pairs a form field number with the DOKUMENT_MAG column whose value fills it.
	 */
	private class ColumnMap {
		private int colID;
		private String colName;
		public ColumnMap(int id, String name){
			colID = id;
			colName = name;
		}

		public int getID(){ return colID; }
		public String Name() { return colName; }
	}

	/**
	 * Built during field initialisation and searched by getColNameByFieldID.
	 */
	List<ColumnMap> colID2colName = buildColMap();
	/**
	 * Set from DMG_SLO_DOK_TYP during background loading; stays 0 until then. It forms the
	 * per-type registry keys for mandatory signature and OCR.
	 */
	int docType;
	/**
	 * Pixels subtracted from the display width when sizing the signature view.
	 */
	private static final  int SCROL_STRIP_WIDTH = 40;
	/**
	 * Voucher numbers from the document's positions, collected only outside preview mode and
	 * validated in onPostExecute.
	 */
	private List<String> voucherString = new ArrayList<>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_doc_summary);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name));

        // Defaults to 0 when the caller passes no customer.
        customerId = getIntent().getIntExtra(CUSTOMER_ID, 0);

		// The display size is read here to size the signature view; onConfigurationChanged repeats
		// this after rotation.
		Display display = getWindowManager().getDefaultDisplay();

		int dispWidth, dispHeight;

			dispWidth = display.getWidth();
			dispHeight = display.getHeight();


		Bpower2Logs.Companion.i("SignatureScreen", "dispWidth " + dispWidth +" dispHeight " + dispHeight );

		summaryTextView = (WebView) findViewById(R.id.storeDocSummaryText);
			summaryTextView.setWebChromeClient(new WebChromeClient());
		summaryTextView.getSettings();

		previewMode = getIntent().getBooleanExtra(SUMMARY_PREVIEW_MODE, false);

		acceptButton = (Button) findViewById(R.id.storeDocSummaryConfirm);
		clearButton = (Button) findViewById(R.id.storeDocSummaryClear);
		signature = (SignatureScreen) findViewById(R.id.storeDocSummarySignature);
		// The signature gets the full display height and the display width minus the scroll strip.
		signature.setLayoutParams(new LinearLayout.LayoutParams(dispWidth - SCROL_STRIP_WIDTH, dispHeight));

		// In preview mode the buttons never get click listeners, and the white background sets the
		// preview apart from the light gray editable view.
		if (previewMode) {
			acceptButton.setVisibility(View.GONE);
			clearButton.setVisibility(View.GONE);
			signature.setVisibility(View.GONE);
			summaryTextView.setBackgroundColor(Color.WHITE);
		} else {
			acceptButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			summaryTextView.setBackgroundColor(Color.LTGRAY);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing the flag first keeps later onStart calls from starting a second load.
		if (firstStart) {
			firstStart = false;
			Bpower2Logs.Companion.i(LOG_TAG, "MODE_CONFIRM_SAVED");
			magDocId = getIntent().getIntExtra(MAG_DOC_ID, 0);
			if (magDocId != 0) {
				Bpower2Logs.Companion.i(LOG_TAG, "magDocId " + magDocId);
				// The task's onPostExecute continues to loadMagDocForm, whose formReady callback
				// finally renders the page.
				new LoadMagDocProducts(magDocId, this).execute();
			} else {
				// Without a document id there is nothing to show, so the caller gets a canceled
				// result with no extras.
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Accept only opens the confirmation; saving happens in dialogButtonPressed after a
		// positive answer.
		if (v == acceptButton) {
			DialogFactory.getYesNoAlertDialog(this, getString(R.string.message_store_document_in_accept_confirmation), DIALOG_CONFIRM_ID,
                    this).show();
		} else if (v == clearButton) {
            signature.clear();
		}
	}

	@Override
	public void dialogButtonPressed(int dialogID, int buttonID) {
		// Only positive answers act; any other button is ignored. If the permission check returns
		// false, nothing is saved here, and onRequestPermissionsResult with the same request code
		// runs the save once it is granted.
		if (dialogID == DIALOG_CONFIRM_ID && buttonID == DialogInterface.BUTTON_POSITIVE) {
			if(PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)) {
				proceedSignatureSave();
			}
		} else if (dialogID == DIALOG_CANCEL_ID && buttonID == DialogInterface.BUTTON_POSITIVE) {
			cancelConfitmation();
		}
	}

	/**
	 * Handles the three outcomes of confirmSignature. On null, a toast is shown and the screen
	 * stays. On "" for a document type whose registry key is set to 1, a toast is shown and the
	 * screen stays. Otherwise the activity finishes with RESULT_OK, even when the path is "". For
	 * docType 7 the key read is "warehouse_doc_signature_is_mandatory_for_type_7".
	 */
	private void proceedSignatureSave(){
		String signaturePath = confirmSignature();
		if (signaturePath == null) {
			Toast.makeText(this, R.string.signature_save_failure, Toast.LENGTH_LONG).show();
			return;
		} else if (signaturePath.length() == 0
				&& SysRegistryUtils.getInstance().getRegistryValue(
				"warehouse_doc_signature_is_mandatory_for_type_" + docType, 0) == 1) {
			Toast.makeText(this, R.string.magazine_doc_signature_necessary, Toast.LENGTH_LONG).show();
			return;
		}
		Intent result = new Intent();
		if (magDocId != 0) {
			result.putExtra(RETURN_DOC_ID, String.valueOf(magDocId));
		}
		result.putExtra(SIGNATURE_PATH, String.valueOf(signaturePath));
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The canceled result still carries the document id so the caller knows which document was
	 * abandoned.
	 */
	private void cancelConfitmation() {
		Intent result = new Intent();
		if (magDocId != 0) {
			result.putExtra(RETURN_DOC_ID, String.valueOf(magDocId));
		}
		setResult(RESULT_CANCELED, result);
		finish();
	}

	/**
	 * @return null if image saving failed, "" if no image saved, path to image if image saved successfully.
	 */
	public String confirmSignature() {
		String signaturePath = "";
		String path = Environment.getExternalStorageDirectory() + "/SFA/pdata/temp/";
		// The current time in milliseconds makes each save a new file name in the temp directory.
		String name = "sign_" + String.valueOf(System.currentTimeMillis()) + ".jpg" ;
		int state = signature.saveSignature(path, name);
		if (state == 1) {
			signaturePath = path + name;
		} else if (state == -1) {
			signaturePath = "";
		} else {
			signaturePath = null;
		}

		return signaturePath;
	}

	@Override
	public void onBackPressed() {
		// Finishing without setResult leaves the default RESULT_CANCELED. Outside preview, the
		// user is asked first, and a positive answer goes to cancelConfitmation.
		if (previewMode) {
			finish();
		} else {
			DialogFactory.getYesNoAlertDialog(this, getString(R.string.store_doc_summary_screen_on_back_pressed), DIALOG_CANCEL_ID,
                    this).show();
		}
	}

	/**
	 * Maps voucher product id to its type name from SLOWNIK. It is called only through
	 * prepareVoucherInfo, so voucherCounterMap is non-null here.
	 */
	private Map<String, String> getVoucherTypesNames() {
		Map<String, String> result = new HashMap<>();
		// Returning early on an empty map avoids trimming the bare "(" below, since substring(0,
		// -1) would throw.
		if (voucherCounterMap.isEmpty()) {
			return result;
		}
		// Product ids are written straight into an IN list. For keys "12" and "40" the text
		// becomes "(12, 40)" once the trailing ", " is cut.
		StringBuilder query = new StringBuilder("(");
		for (String voucherId : voucherCounterMap.keySet()) {
			query.append(voucherId).append(", ");
		}
		StringBuilder sb = new StringBuilder(query.substring(0, query.length() - 2)).append(")");

		query = new StringBuilder("select ")
				.append("T3D_ID_TOW3, ")
				.append("SLO_NAZWA ")
				.append("FROM TOWAR3_DANE join SLOWNIK on T3D_SLO = SLO_ID ")
				.append("where T3D_NR_UIO = 103 and T3D_ID_TOW3 in ")
				.append(sb);

		// If a product has several rows, the last one read wins.
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query.toString(), null);
		while (cursor.moveToNext()) {
			result.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();

		return result;
	}

    /**
     * Builds two HTML tables: one row per voucher product, then totals per type name. Both end
     * with the same grand total, voucherSum, which counts positions, not quantities.
     */
    private String prepareVoucherInfo() {
		StringBuilder sb = new StringBuilder();
		List<String> voucherProductIds = new ArrayList<String>(voucherCounterMap.keySet());
		// The sort is by string, so "10" comes before "9".
		Collections.sort(voucherProductIds);
		sb.append("<br>").append("<b>").append(getString(R.string.products_summary_label)).append(":</b> ").append("<br>");
		sb.append("<table style=\"border:1px solid black; border-collapse:collapse; padding: 3px\" >");

		Integer voucherSum = 0;
		sb.append("<tr>");
		sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.product_label)).append("</th>");
		sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.voucher_type_label)).append("</th>");
		sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.quantity_label)).append("</th>");
		sb.append("</tr>");

		Map<String, String> voucherTypesNames = getVoucherTypesNames();

		// Sums counts per type name. For example, product A with 2 and product B with 3, both of
		// type X, give X → 5, and voucherSum is 5.
		Map<String, Integer> typesMap = new HashMap<>();

		for (String voucherProductId : voucherProductIds) {
			Integer voucherAmount = voucherCounterMap.get(voucherProductId);
			String voucherType = voucherTypesNames.get(voucherProductId);

			Integer amount = typesMap.get(voucherType);
			if (amount == null) {
				typesMap.put(voucherType, voucherAmount);
			} else {
				amount += voucherAmount;
				typesMap.put(voucherType, amount);
			}

			sb.append("<tr>");
			// The product row index is stored as a string in ProductsList and parsed here.
			int productIndex = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(voucherProductId));
			String productName = ProductsList.getInstance().getProducts().get(productIndex)[1];
			sb.append("<th align=\"left\" style=\"border:1px solid black; font-weight: normal;\">").append(productName).append("</th>");
			sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(voucherTypesNames.get(voucherProductId)).append("</th>");
			sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(voucherAmount).append("</th>");
			voucherSum += voucherAmount;
			sb.append("</tr>");
		}

		sb.append("<tr>");
		// The sum label spans the product and type columns, so the total lands under the quantity
		// column.
		sb.append("<th colspan=\"2\" align=\"left\" style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.sum_label)).append("</th>");
		sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(voucherSum).append("</th>");
		sb.append("</tr>");
		sb.append("</table>");

		//summary of voucher types
		if (!isWarehouseDocEnableImageOcr()) {
			sb.append("<br>").append("<b>").append(getString(R.string.types_summary_label)).append(":</b> ").append("<br>");
			sb.append("<table style=\"border:1px solid black; border-collapse:collapse; padding: 3px\" >");
			sb.append("<tr>");
			sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.voucher_type_label)).append("</th>");
			sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.quantity_label)).append("</th>");
			sb.append("</tr>");
		}

		// Type rows are sorted alphabetically by name.
		List<String> typeNames = new ArrayList<>(typesMap.keySet());
		if (!typeNames.isEmpty()) {
			Collections.sort(typeNames);
			for (String typeName : typeNames) {
				sb.append("<tr>");
				sb.append("<th align=\"left\" style=\"border:1px solid black; font-weight: normal;\">").append(typeName).append("</th>");
				sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(typesMap.get(typeName)).append("</th>");
				sb.append("</tr>");
			}
		}

		// This sum row closes the type table, with the same total as the product table.
		sb.append("<tr>");
		sb.append("<th align=\"left\" style=\"border:1px solid black; font-weight: normal;\">").append(getString(R.string.sum_label)).append("</th>");
		sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(voucherSum).append("</th>");
		sb.append("</tr>");
		sb.append("</table>");


		return sb.toString();
	}

    /**
     * Assembles the whole page in this order: information lines from summaryFormItems, the
     * products table from productTable, then the voucher section when enabled. It is called from
     * formReady once every item has its value.
     */
    public void showSummaryDoc() {
		StringBuilder sb = new StringBuilder();

        Bpower2Logs.Companion.i(LOG_TAG, "showSummarydoc");

        //information section header (fixed)
		sb.append("<b>").append(getString(R.string.information_label)).append(":</b> <br>");

        //information section
        if (summaryFormItems != null) {
            for (SimpleFormItem sfItem : summaryFormItems) {
                if (sfItem.isVisible()) {
					Bpower2Logs.Companion.i(LOG_TAG,
							"pole: " + sfItem.getLabel() + sfItem.getValue() + " def " + sfItem.getDefaultValue());
					// The "(-)" and "(*)" markers are removed from labels before display.
					sb.append(sfItem.getLabel().replace("(-)", "").replace("(*)", ""));
					// 1 - dictionary field, 3 - checkbox field
					if (sfItem.getType() == SimpleFormItem.TYPE_SLOWNIK) {
						// Shows the dictionary name for the stored id, or nothing after the colon
						// when the lookup finds no active entry.
						sb.append(": ").append(getDictionaryValue(sfItem));
					} else if (sfItem.getType() == SimpleFormItem.TYPE_BOOL) {
						// Only the value "1" shows the true text; any other value shows the false
						// text.
						if (sfItem.getValue().equals("1")) {
							sb.append(": ").append(getString(R.string.simple_form_item_checkbox_true_value));
						} else {
							sb.append(": ").append(getString(R.string.simple_form_item_checkbox_false_value));
						}
					} else {
						// Runs of tabs and line breaks become one space, so "a\n\nb" shows as "a
						// b". With neither a value nor a default, only the label is written.
						if (sfItem.getValue() != null) {
							sb.append(": ").append(sfItem.getValue().replaceAll("[\\t\\n\\r]+", " "));
						} else if(sfItem.getDefaultValue() != null) {
							sb.append(": ").append(sfItem.getDefaultValue());
						}
					}
					sb.append("<br>");
				}

			}
		}

		sb.append("<br><b>").append(getString(R.string.products_label)).append(":</b> ");

		//products section
		if (productTable != null) {

			sb.append("<br>").append("<table style=\"border:1px solid black; border-collapse:collapse; padding: 3px\" >");
			for (ArrayList<String> row : productTable) {
				sb.append("<tr>");

                for (int colIndex = 0; colIndex < row.size(); colIndex++) {
					String textValue = row.get(colIndex);
					// Hyphens in date columns become non-breaking hyphens so a date cell does not
					// wrap at them.
					if (dateFieldsIndexes.contains(colIndex)) {
						textValue = textValue.replaceAll("-", "&#8209;"); //non breaking hyphen
					}
					sb.append("<th style=\"border:1px solid black; font-weight: normal;\">").append(textValue).append("</th>");
				}

				sb.append("</tr>");

			}
			sb.append("</table>");
			// The voucher section is added only when the form had a voucher number field and OCR
			// is off for this document type.
			if (addedVoucherInfo()) {
				sb.append(prepareVoucherInfo());

			}
		}

		// The format-detection meta tag stops the WebView from treating numbers in the summary as
		// phone numbers.
		summaryTextView.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><head><meta name=\"format-detection\" content=\"telephone=no\" /></head>" + sb, "text/html; charset=UTF-8", null);


    }

    /**
     * Callback from the SimpleFormBuilderTask started in loadMagDocForm. Values must be set before
     * showSummaryDoc, which reads them.
     */
    @Override
	public void formReady(Vector<SimpleFormItem> itemsVector) {
        summaryFormItems = new ArrayList<SimpleFormItem>(itemsVector);
        for(int i=0; i<summaryFormItems.size(); i++) {
		    // Each call runs its own query for the same DOKUMENT_MAG row.
		    setFormItemValue(summaryFormItems.get(i));
        }
        showSummaryDoc();

	}

	/**
	 * Fills one item from the document row, using the column mapped to its field number. Numbers
	 * outside 1–39 map to an empty column name. A null row leaves the item unchanged.
	 */
	public void setFormItemValue(SimpleFormItem sfItem) {
		Bpower2Logs.Companion.i("LoadMagDocData", "setFormItemValue getFieldNum-> " + sfItem.getFieldNum());
		Bpower2Logs.Companion.i("LoadMagDocData", "setFormItemValue getFieldName-> " + sfItem.getFieldName());
		Bpower2Logs.Companion.i("LoadMagDocData", "setFormItemValue getDefaultValue-> " + sfItem.getDefaultValue());
		String query = "select * from DOKUMENT_MAG where dmg_id = " + magDocId;
		// Row keys are looked up by lower-case column name, hence toLowerCase on the mapped names.
		Hashtable result = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
		if(result!=null) {
			// document status field of an opened document; a previewed accepted one keeps its code
			if (sfItem.getFieldNum() == 23 && "1".equals(result.get(getColNameByFieldID(23).toLowerCase()))) {
				sfItem.setValue(getString(R.string.store_document_state_opened));
			} else {
				sfItem.setValue((String) result.get(getColNameByFieldID(sfItem.getFieldNum()).toLowerCase()));
			}

		}
	}

	/**
	 * Linear search returning the first match, or "" when no entry has that number.
	 */
	private String getColNameByFieldID(int id) {
		String colName = "";
		for (int i = 0; i < colID2colName.size(); i++) {
			if ((colID2colName.get(i)).getID() == id) return (colID2colName.get(i)).Name();
		}
		return colName;
	}

    /**
     * Field numbers 1 to 39 map in order to DOKUMENT_MAG columns; field 23 is DMG_FLAGA1, the
     * status checked in setFormItemValue.
     */
    private List<ColumnMap> buildColMap (){
		 List<ColumnMap> colList = new ArrayList<ColumnMap>();
		colList.add(new ColumnMap(1, "DMG_ID"));
		colList.add(new ColumnMap(2, "DMG_ENUM_SYNCH"));
		colList.add(new ColumnMap(3, "DMG_EXID"));
		colList.add(new ColumnMap(4, "DMG_SLO_DOK_TYP"));
		colList.add(new ColumnMap(5, "DMG_DOK_NAZWA"));
		colList.add(new ColumnMap(6, "DMG_DOK_ZEWN"));
		colList.add(new ColumnMap(7, "DMG_ID_REP"));
		colList.add(new ColumnMap(8, "DMG_ID_REP1"));
		colList.add(new ColumnMap(9, "DMG_ID_REP2"));
		colList.add(new ColumnMap(10, "DMG_ID_KLIENT"));
		colList.add(new ColumnMap(11, "DMG_ID_KLIENT1"));
		colList.add(new ColumnMap(12, "DMG_ID_KLIENT2"));
		colList.add(new ColumnMap(13, "DMG_DATA_WYSTAW"));
		colList.add(new ColumnMap(14, "DMG_DATA_REAL"));
		colList.add(new ColumnMap(15, "DMG_UPUST"));
		colList.add(new ColumnMap(16, "DMG_UPUST_LOG"));
		colList.add(new ColumnMap(17, "DMG_WART_BRUTTO"));
		colList.add(new ColumnMap(18, "DMG_SLO_PLATNOSC"));
		colList.add(new ColumnMap(19, "DMG_SLO_POWOD"));
		colList.add(new ColumnMap(20, "DMG_POWOD_INFO"));
		colList.add(new ColumnMap(21, "DMG_OSOBA"));
		colList.add(new ColumnMap(22, "DMG_UWAGI"));
		colList.add(new ColumnMap(23, "DMG_FLAGA1"));
		colList.add(new ColumnMap(24, "DMG_FLAGA2"));
		colList.add(new ColumnMap(25, "DMG_FLAGA3"));
		colList.add(new ColumnMap(26, "DMG_FLAGA4"));
		colList.add(new ColumnMap(27, "DMG_FLAGA5"));
		colList.add(new ColumnMap(28, "DMG_FLAGA6"));
		colList.add(new ColumnMap(29, "DMG_FLAGA7"));
		colList.add(new ColumnMap(30, "DMG_FLAGA8"));
		colList.add(new ColumnMap(31, "DMG_RODZIC"));
		colList.add(new ColumnMap(32, "DMG_DZIECKO"));
		colList.add(new ColumnMap(33, "DMG_NUM1"));
		colList.add(new ColumnMap(34, "DMG_NUM2"));
		colList.add(new ColumnMap(35, "DMG_NUM3"));
		colList.add(new ColumnMap(36, "DMG_NUM4"));
		colList.add(new ColumnMap(37, "DMG_DEC1"));
		colList.add(new ColumnMap(38, "DMG_DEC2"));
		colList.add(new ColumnMap(39, "DMG_TIMESTAMP"));

		return colList;
	}

	/**
	 * Keeps the dialog in progressDialog so dismissDialog can close it.
	 */
	private void showProgress() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait),
				true);
	}

	/**
	 * Builds the document form with the given form id in a task whose result arrives in formReady.
	 */
	private void loadMagDocForm(int magDocFormId) {
		showProgress();
		SimpleFormBuilderTask task = new SimpleFormBuilderTask(magDocFormId, this, false);
		task.execute();
		dismissDialog();
	}

    /**
     * The null check and reset make repeated calls harmless.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;

        }
    }

    /**
     * Reads the document's product data off the UI thread and fills productTable,
     * dateFieldsIndexes, docType, voucherString and the voucher maps of the activity.
     */
    private class LoadMagDocProducts extends AsyncTask<Void, Void, Void> {
		int magDocumentId;
		String proinfoText = "";
		int rowLength = 0;
		int prod_form_id_db = 0;
        int formId;

        /**
         * Checked in onPostExecute so nothing is shown on an activity that is already finishing.
         */
        Activity act;

        LoadMagDocProducts(int magDocId, Activity activity) {
			magDocumentId = magDocId;
            act = activity;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
			Bpower2Logs.Companion.i("LoadMagDocProducts", "onPreExecute " + magDocumentId);
		}

		@Override
		protected Void doInBackground(Void... parms) {
			// Only the first row is used: uin_num2 is the product-info form id, uin_id the
			// document form id, and DMG_SLO_DOK_TYP the document type.
			String query = "select u.uin_num2, p.pig_txt, u.uin_id, d.DMG_SLO_DOK_TYP"
					+ " from DOKUMENT_MAG d"
					+ " left join PRODINFO_DM p"
					+ " on d.DMG_ID=p.PIG_ID_DOK_MAG"
					+ " left join ui_nazwa u"
					+ " on d.DMG_SLO_DOK_TYP=u.uin_rodzaj"
					+ " left join slownik s"
					+ " on s.SLO_ID=u.UIN_RODZAJ"
					+ " where d.DMG_ID = " + magDocumentId
					+ " order by p.PIG_NR";

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			int prodInfoFormId = 0;
			// With no row, both form ids stay 0 and docType keeps its previous value.
			if (cursor.moveToNext()) {
				prodInfoFormId = cursor.getInt(0);
                formId = cursor.getInt(2);
			    docType = cursor.getInt(3);


            } else {
				Bpower2Logs.Companion.i("LoadMagDocProducts", "err selectCursorEmpty ");
			}
			cursor.close();

			// From the product-info form row, uin_rodzaj is the form id that filters PRODINFO_DM
			// and builds the item list, and uin_num2 is the row length passed to the parser.
			query = "select uin_rodzaj, uin_num2 from ui_nazwa where uin_id = " + prodInfoFormId;
			Cursor cursorRowLen = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			if (cursorRowLen.moveToNext()) {
				prod_form_id_db = cursorRowLen.getInt(0);
				rowLength = cursorRowLen.getInt(1);

			} else {
				Bpower2Logs.Companion.i("LoadMagDocProducts", "err rowLenCursor empty ");
			}
			cursorRowLen.close();

			// The product text is stored in chunks; joining them in PIG_NR order rebuilds it, so
			// "ab" then "cd" give "abcd".
			query = "select PIG_TXT as TXT, PIG_NR from PRODINFO_DM"
					+ " where PIG_ID_DOK_MAG = ? and PIG_ID_UIN = ? order by PIG_NR";
			Cursor cursorTxt = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[] {
                String.valueOf(magDocumentId), String.valueOf(prod_form_id_db)});

			while (cursorTxt.moveToNext()) {
				proinfoText = proinfoText + cursorTxt.getString(0);
			}
			cursorTxt.close();

			Bpower2Logs.Companion.i("LoadMagDocProducts", "parsing prodinfo " + proinfoText + " length " + rowLength +
					" prod_form_id_db " + prod_form_id_db + " uinNum2 " + prodInfoFormId + " formId " + formId);
			getDataFromProdInfoForm(prod_form_id_db, prodInfoFormId, proinfoText, rowLength, ""+ docType);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after loading; a finishing activity skips voucher checks and
			// form loading.
			if (act != null && !act.isFinishing()) {
				dismissDialog();

				// Vouchers are collected only outside preview mode, so a preview is never blocked
				// here.
				if (voucherString.size() > 0) {
					String validateMess = MonitoringFragment.validateVouchers(voucherString.toArray(new String[voucherString.size()]),
							"" + docType);
					if (validateMess.length() > 0) {
						// The [XXX] placeholder in the message is replaced with the validation
						// text. Pressing the alert's button cancels and finishes, so the form is
						// never loaded.
						String mess = getString(R.string.voucher_already_used_in_confirmation_msg).replace("[XXX]", validateMess);
						DialogFactory.getAlertDialog(act, mess, 12345, (dialogID, buttonID) -> cancelConfitmation()).show();
						return;
					}
				}
                // formId is the document form id read in doInBackground, or 0 if that query
                // returned nothing.
                loadMagDocForm(formId);
			}
		}


		/**
		 * Two item lists are involved: the productsFormId items tell the parser how to read the
		 * text, and the magDocFormId items decide which columns appear and in what order.
		 */
		protected void getDataFromProdInfoForm(int productsFormId, int magDocFormId, String proInfoText, int rowLength, String param) {

			Vector<SimpleFormItem> formItemsVector = new Vector<SimpleFormItem>();
			SimpleFormBuilderTask.buildFormItems(productsFormId, formItemsVector);

			ArrayList<String> dataValueRow = new ArrayList<String>();

			Vector<SimpleFormItem> magFormItems = new Vector<SimpleFormItem>();
			SimpleFormBuilderTask.buildFormItems(magDocFormId, magFormItems);

			// Counts only the columns actually added, so the stored date indexes match cell
			// positions in every row.
			int fieldPos = 0;

			// row names; quantity label (98) and UOM label (208) fields get no column
			for (SimpleFormItem sfItem : magFormItems) {
				if (sfItem.isVisible()) {
					if (sfItem.getFieldNum() != 98 && sfItem.getFieldNum() != 208) {
						dataValueRow.add(sfItem.getLabel().replace("(-)", "").replace("(*)", ""));
						Bpower2Logs.Companion.i("StoreDocScreenTask", "dataValueRow.add(sfItem.getLabel())" + sfItem.getLabel());
						// 7 - date field
						if (sfItem.getType() == SimpleFormItem.TYPE_DATE) {
							dateFieldsIndexes.add(fieldPos);
						}
						fieldPos++;

					}
					// voucher number field
					if (sfItem.getFieldNum() == 106) {
						voucherCounterMap = new HashMap<>();
					}
					// voucher status field
					if (sfItem.isVisible() && sfItem.getFieldNum() == 95){
						vouchersStatus = new HashMap<>();
					}
					// voucher origin field
					if (sfItem.isVisible() && sfItem.getFieldNum() == 96){
						vouchersOrigin = new HashMap<>();
					}
				}
			}
			// The label row goes first, so it becomes the table's header.
			productTable.add(dataValueRow);

			// Product id to its positions; each position maps field number to raw value.
			Map<String, Vector<Hashtable<Integer, String>>> formData = ProdInfoParser.changeProdInfoDataToReadableForm(new StringBuilder(proInfoText), rowLength, formItemsVector);

			// Status and origin are fetched for every barcode at once; lookups below use the
			// position's field 106 value as the key.
			if(vouchersStatus != null) {
				vouchersStatus
						.putAll(RecyclerMonitoringFragment
								.loadVoucherExtraData(95, RecyclerMonitoringFragment
										.getAllBarcodesAsString(formData), magFormItems, customerId));
			}

			if(vouchersOrigin != null) {
				vouchersOrigin.putAll(RecyclerMonitoringFragment.loadVoucherExtraData(96, RecyclerMonitoringFragment
						.getAllBarcodesAsString(formData), magFormItems, customerId));
			}

			ProductsList.getInstance().setDelimitProductsToIds(null);
			// Field number of the item commented ITEM_NUMBER; the last match wins, and it stays 0
			// if none is found.
			int itemNumberIndex = 0;
			for (int i = 0; i < formItemsVector.size(); i++) {
				if (formItemsVector.get(i).getFieldNumComment().equals("ITEM_NUMBER")) {
					itemNumberIndex = formItemsVector.get(i).getFieldNum();
				}
			}
			// Flattening positions from every product lets them be ordered by item number across
			// products.
			List<ProductPositionHolder> holderList = new ArrayList<>();
			for (String productId : formData.keySet()) {
				Vector<Hashtable<Integer, String>> productHashes = formData.get(productId);
				for (int i = 0; i < productHashes.size(); i++) {
					ProductPositionHolder productHolder = new ProductPositionHolder();
					productHolder.productId = productId;
					productHolder.position = productHashes.get(i).get(itemNumberIndex);
					productHolder.vectorIndex = i;
					holderList.add(productHolder);
				}
			}
			Collections.sort(holderList);

			for (ProductPositionHolder productHolder : holderList) {
				Hashtable<Integer, String> recentHashData = formData.get(productHolder.productId).get(productHolder.vectorIndex);
				int quantity = 0;
				// Parsing a missing or non-numeric quantity throws, so it stays 0; rows with zero
				// or negative quantity are left out.
				try {
					// 102 - quantity field
					quantity = Integer.parseInt(recentHashData.get(102));
				} catch (NumberFormatException nfe) {
					//skip whole row without quantity data
				}
				if (quantity > 0) {
					ArrayList<String> tempReadableRow = new ArrayList<String>();

					// Each shown position adds one to its product, whatever its quantity: two
					// positions of quantities 5 and 3 count as 2.
					if (voucherCounterMap != null) {
						Integer amount = voucherCounterMap.get(productHolder.productId);
						if (amount == null) {
							amount = 0;
						}
						amount++;
						voucherCounterMap.put(productHolder.productId, amount);
					}

					// Uses the same visibility and 98/208 filter as the label row, so cells stay
					// aligned with headers.
					for (SimpleFormItem sfItem : magFormItems) {
						if (sfItem.isVisible()) {
							if (sfItem.getFieldNum() != 98 && sfItem.getFieldNum() != 208) {
								String temp = recentHashData.get(sfItem.getFieldNum());

								// 12 - unit of measure field, values depend on the product
							    if(sfItem.getType() == SimpleFormItem.TYPE_UOM){
									// The UOM list comes from the product, and a stored code is
									// replaced by its display name; an unmatched code is shown as
									// is.
									sfItem.setSloValues(ProductsList.getInstance().getProductUOM(productHolder.productId));
									for (int i = 0; i < sfItem.getSloValues().size() ; i++){
										if (temp.equals(sfItem.getSloValues().get(i)[0])) {
											temp = sfItem.getSloValues().get(i)[1];
											break;
										}
									}
								}
							 // 104 - batch field
							 else if (sfItem.getFieldNum() == 104 && temp != null && !temp.equals("")) {
									 Cursor cursor = null;
									 String query = null;
									 // The registry flag chooses between the batch description and
									 // the batch number; if no batch row is found, the stored id
									 // is shown.
									 if (SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0) == 1) {
										 query = "select PRT_OPIS from PARTIA where PRT_ID = ?";
									 } else {
										 query = "select PRT_NUMER from PARTIA where PRT_ID = ?";
									 }
									 cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
											 .rawQuery(query, new String[]{temp});
									 if(cursor.moveToNext()){
										 temp = cursor.getString(0);
									 }
									 cursor.close();
							 }
								// 3 - product name field
								else if(sfItem.getFieldNum() == 3){
									// Any failure in the product lookup leaves this cell empty
									// instead of stopping the row.
									try {
										int index = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(productHolder.productId));
										temp = ProductsList.getInstance().getProducts().get(index)[1];
									} catch (Exception e) {
										Bpower2Logs.Companion.i("StoreDocSUmmaryTask", "getProductIdToIndex() exception: " + e.getMessage());
										temp = "";
									}
								}
								else if (sfItem.getFieldNum() == 106) {
									// The voucher number is shown unchanged and only recorded for
									// validation.
									if (!previewMode) {
										voucherString.add(temp);
									}
								}
								else if (sfItem.getType() == SimpleFormItem.TYPE_SLOWNIK) {
									// A dictionary code is replaced by its name; an unmatched code
									// is kept.
									for (int y = 0; y < sfItem.getSloValues().size(); y++) {
										if (temp.equals(sfItem.getSloValues().get(y)[0])) {
											temp = sfItem.getSloValues().get(y)[1];
											break;
										}
									}
								}
								else if (sfItem.getFieldNum() == 96 && vouchersOrigin != null) {
									String value = vouchersOrigin.get(recentHashData.get(106));
									if (value != null) {
										temp = value;
									}
								}
								else if (sfItem.getFieldNum() == 95 && vouchersStatus != null) {
									String value = vouchersStatus.get(recentHashData.get(106));
									if (value != null) {
										if (value.equals("1")) {
											temp =  getString(R.string.simple_form_item_checkbox_true_value);
										} else {
											temp = getString(R.string.simple_form_item_checkbox_false_value);
										}
									} else {
										temp = getString(R.string.simple_form_item_checkbox_false_value);
									}
								}
								// Turning null into "" keeps every row the same length as the
								// label row.
								if (temp == null) {
									temp = "";
								}
								tempReadableRow.add(temp);
							}
						}
					}
					productTable.add(tempReadableRow);
				}
			}
		}

	}

	/**
	 * Points to one position in formData: the product id plus the index in its list, with the raw
	 * item number used for ordering.
	 */
	private class ProductPositionHolder implements Comparable<ProductPositionHolder> {
		public String productId;
		public String position;
		public int vectorIndex;

		@Override
		public int compareTo(@NonNull ProductPositionHolder o) {
			Integer pos1 = 0;
			Integer pos2 = 0;
			int result = 0;
			if (position != null && o.position != null) {
				try {
					pos1 = Integer.parseInt(this.position);
				} catch (Exception e) {
					// own position not numeric: treated as equal
					return 0;
				}
				try {
					pos2 = Integer.parseInt(o.position);
				} catch (Exception e) { }
				result = pos1.compareTo(pos2);
			} else {
				result = 0;
			}
			return result;
		}
	}


	/**
	 * True only when a voucher number field was found and OCR is disabled for this document type.
	 */
	private boolean addedVoucherInfo() {
        return voucherCounterMap != null && !isWarehouseDocEnableImageOcr();
    }

	/**
	 * Looks up the active SLOWNIK name for the item's value within its category. No match or any
	 * exception gives "".
	 */
	String getDictionaryValue(SimpleFormItem sfItem) {
        Cursor cursor = null;
        String result = "";
		try {
            String query = "select SLO_NAZWA from SLOWNIK"
                    + " where SLO_ID_KATEG = " + sfItem.getSloKatId() + " and SLO_ID = ?"
                    + " and SLO_AKTYW = 1";

            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{sfItem.getValue()});

            if(cursor.moveToFirst()){
                result = cursor.getString(0);
            }
            cursor.close();
		} catch(Exception ex) {
		}

		return result;
    }

    /**
     * After rotation the signature view is resized to the new display size; both branches size it
     * the same way.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        // Get screen orientation
        super.onConfigurationChanged(newConfig);
        Display display;
        int dispWidth, dispHeight;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Bpower2Logs.Companion.i("Store doc summ", "ORIENTATION_LANDSCAPE");

            display = getWindowManager().getDefaultDisplay();
            super.onConfigurationChanged(newConfig);

            dispWidth = display.getWidth();

            dispHeight = display.getHeight();

            signature.setLayoutParams(new LinearLayout.LayoutParams(dispWidth - SCROL_STRIP_WIDTH, dispHeight));
        } else {
            Bpower2Logs.Companion.i("Store doc summ", "ORIENTATION_PORTRAIT");
            display = getWindowManager().getDefaultDisplay();
            super.onConfigurationChanged(newConfig);

            dispWidth = display.getWidth();

            dispHeight = display.getHeight();

            signature.setLayoutParams(new LinearLayout.LayoutParams(dispWidth - SCROL_STRIP_WIDTH, dispHeight));
        }
    }

	/**
	 * Reads a per-type registry flag, default 0; for docType 3 the key is
	 * "warehouse_doc_enable_image_ocr_for_type_3".
	 */
	private boolean isWarehouseDocEnableImageOcr() {
		return SysRegistryUtils.getInstance().getBooleanRegistryValue("warehouse_doc_enable_image_ocr_for_type_" + docType, 0);
    }


	/**
	 * Continues the save postponed in dialogButtonPressed. If the permission is denied, the screen
	 * stays open and nothing is saved.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
			proceedSignatureSave();
		}
	}
}
