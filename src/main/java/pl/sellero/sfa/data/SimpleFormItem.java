/*
 * Models one field of a dynamic form. It holds the field's type code, label, current, original and
 * default values and its dictionary rows, builds the matching Android widget in buildView, and
 * receives that widget's callbacks itself through the listener interfaces it implements. An edit
 * moves from a callback into value; setIsValueChanged then compares it with originalValue. The
 * change is then passed on to visibility and dependent child fields, SfiDependency actions, the
 * registered SimpleFormItemListener and the observers. Image and binary fields stage files under
 * SFA/pdata on external storage, and prepareDataForSaving later moves those files and writes
 * DANE_TRANS_BLOB rows. Most handlers cast formView to the widget buildView created, so buildView
 * has to run before them.
 */
package pl.sellero.sfa.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.common.utils.ViewUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.exceptions.PhotoSavingException;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.fragments.RepositoryDocsListFragment;
import pl.sellero.sfa.functions.ContextMenuEditText;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.exception.AssetNotFoundException;
import pl.sellero.sfa.functions.exception.BreakExecutionException;
import pl.sellero.sfa.functions.exception.NoCustomerContractException;
import pl.sellero.sfa.functions.exception.SumTooHighException;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.interfaces.FormItemObserver;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.DateTimeDialog;
import pl.sellero.sfa.screens.SfaFileExplorer;
import pl.sellero.sfa.screens.SimpleFormImageScreen;
import pl.sellero.sfa.system.ChecksumManager;
import pl.sellero.sfa.system.DatePickerStyler;
import pl.sellero.sfa.system.DecodeImageTask;
import pl.sellero.sfa.system.DependancyActionListener;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.ResizableImageView;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * One instance serves as the listener for its own text, checkbox, spinner, picker, dialog,
 * customer, photo, file and subform callbacks. Which of these fire depends on the view buildView
 * created for the current type, so a handler for one type can assume formView is that type's
 * widget.
 */
public class SimpleFormItem implements TextWatcher, CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		DateTimeDialog.DateTimeDialogListener, CustomersListFragment.OnCustomerSelectedListener,
		DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener, PhotoManager.PhotoListener,
		FileDownloadTask.FileDownloadListener, Parcelable, PhotoManager.BinaryfileListener,
		DependancyActionListener, SubformManager.SubformListener, FormItemObserver {

	private static final String TAG = "SimpleFormItem";

	private static final String EMPTY_VALUE = "";
	/**
	 * Field type codes kept in type. buildView, prepareDictionaryValues, the click listener and
	 * validateValue all branch on them. The numbers are not contiguous, so a new type needs a
	 * value that no constant here already uses.
	 */
	public static final int TYPE_SLOWNIK = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_BOOL = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_DATE_TIME = 5;
	public static final int TYPE_REJON = 6;
	public static final int TYPE_DATE = 7;
	public static final int TYPE_TIME = 8;
	public static final int TYPE_DEC = 9;
	public static final int TYPE_CHIEF = 10;
	public static final int TYPE_CUSTOMER = 11;
	public static final int TYPE_UOM = 12;
	public static final int TYPE_LISTINGS = 34;
	public static final int TYPE_DOSTAWCA_KONTAKT = 35; // DOSTAWCA
														// KONTAKT/OSOBA
	public static final int TYPE_CENTRALA = 18; // sieć/centrala
	public static final int TYPE_PLATNIK = 19;
	public static final int TYPE_DOSTAWCA = 20;
	public static final int TYPE_PRICELIST = 21;
	public static final int TYPE_SLOWNIK_MULTI = 23;
	public static final int TYPE_SQL_QUERY = 99;
	public static final int TYPE_IMAGE = 29;
	public static final int TYPE_LONG_TEXT = 15;
	public static final int TYPE_AUTOCOMPLETE = 1001;
	public static final int TYPE_BINARY = 30;
	public static final int TYPE_SUBFORM = 33; // SUBFORMULARZ

	public static final int TYPE_STATIC_TEXT = 28;
	/**
	 * Values for photoStatus. DELETED makes buildView draw an empty image even while value still
	 * holds a blob id; photoSaved sets it when it receives an empty path.
	 */
	public static final int PHOTO_STATUS_DOES_NOT_APPLY = -1;
	public static final int PHOTO_STATUS_DELETED = 1;

	private int uipBdNr;
	private String uipBdNazwa;
	/**
	 * Bounds for getWppLimitLabel, kept as text. A null minimum or the literal text "null" means
	 * there is no limit label.
	 */
	private String wppMin;
	private String wppMax;

	/**
	 * Set by buildView. Dialogs, toasts, the photo screen and warnings use it, so those paths need
	 * buildView to have run first.
	 */
	private Activity enClosingActivity = null;

	/**
	 * Key under which this item is registered with PhotoManager. photoSaved ignores callbacks that
	 * carry any other id.
	 */
	private String photoListenerId;

	/**
	 * Widget created by buildView: an EditText, CheckBox, Spinner, Button, TextView or ImageView,
	 * depending on type. Handlers cast it to the class they expect. It stays null until buildView
	 * runs and again after cleanView or cleanViewOnly.
	 */
	private View formView = null;
	/**
	 * When true, image fields use ResizableImageView, which is the only view class
	 * decodeImageForView loads a bitmap into.
	 */
	private boolean isImageScalable;

	/**
	 * Companion views that setViewVisibility hides and shows together with formView; any of them
	 * may be null.
	 */
	private View labelView = null;
	private View limitLabelView = null;
	private View scanBtn = null;

	private TextView hintTextView = null;
	private TextView secondHintTextView = null;

	/**
	 * Current value as text: a dictionary id for dictionary types, "1" or "0" for checkboxes,
	 * comma-wrapped ids such as ",3,5," for multi-select, yyyy-MM-dd for dates, and a
	 * DANE_TRANS_BLOB id for image and binary fields.
	 */
	private String label = "";
	private String value = "";

	/**
	 * originalValue is the baseline for isValueChanged. setValue sets value and originalValue
	 * together, while the widget handlers change only value, so their edits show up as changes.
	 */
	private String defaultValue = "";
	private String originalValue = "";

	private int businessId;

	private String sqlQuery = "";

	private int fieldNum = 0;
	private String fieldNumComment = "";

	private int type = 0;
	private boolean isMandatory = false;
	private boolean isEditable = false;
	/**
	 * prepareDataForSaving does nothing unless isValueChanged is true. Handlers set it either by
	 * comparing with originalValue or unconditionally.
	 */
	private boolean isValueChanged = false;
	private boolean isDefaultValueSet = false;
	private boolean isVisible = true;
	private boolean isSpecialZeroValueProcessing = false;
	private boolean isMinusSignAllowed = false;
	private boolean isNewFormField = false;

	/**
	 * The parent ids name the fields that control this one's visibility and its dictionary.
	 * parentCurrenValue holds the controlling field's current value; prepareDictionaryValues
	 * filters SLOWNIK rows on SLO_NUM1 with it.
	 */
	private int parentVisibilityFieldId = 0;
	private int parentDependentFieldId = 0;
	private String parentCurrenValue = null;

	/**
	 * Run by afterTextChanged after each text change, separately from the actions in
	 * dependantFieldsList.
	 */
	public SfiDependency parentDefinedAction;

	/**
	 * Raised when a date, photo or subform change arrives; callers read it through
	 * isRevalidateForm and clear it with setRevalidateForm.
	 */
	private boolean revalidateForm = false;

	/**
	 * Fields whose visibility follows this field's value; each child is sent
	 * setVisibilityParentValue when the value changes.
	 */
	private Vector<SimpleFormItem> visibilityChildren;

	/**
	 * Fields whose dictionary is filtered by this field's value. Each child is sent
	 * setDependentParentValue, which reloads its rows from the database.
	 */
	private Vector<SimpleFormItem> dependentChildren;

	private int tabId = 0;

	/**
	 * Length limits turned into input filters by buildView. When len2 is positive it is the number
	 * of decimals, and len1 is the total length passed to DecimalDigitsInputFilter.
	 */
	private int len1 = 0;
	private int len2 = 0;

	/**
	 * Text size for read-only text and dictionary fields; zero keeps the widget default.
	 */
	private int disabledFontSize = 0;

	/**
	 * Dictionary category bound into the SLOWNIK query. For subform fields the same field holds
	 * the form id, which is parsed with Integer.valueOf when the subform opens.
	 */
	private String sloKatId = "";

	/**
	 * Path, relative to SFA/pdata on external storage, of a photo or binary file picked but not
	 * yet saved, or of a stored photo that buildView looked up; empty means nothing is staged.
	 * Staged binary paths point into temp/ and keep the picked file's extension.
	 */
	private String currentFilePath = "";
	/**
	 * CRC32 of the file contents, written to DTB_CRC on save. SaveBinaryFileTask computes it for
	 * binary files and photoSaved takes it from PhotoManager for photos.
	 */
	private String fileCheckSum;
	/**
	 * Set after the user deletes a binary file. It hides the delete and show options in
	 * showActionSelector until binaryFileSaved clears it.
	 */
	private boolean fileDeleted = false;

	/**
	 * When the file changed. prepareDataForSaving formats it into DTB_CZAS_UTW and, for new rows,
	 * into the folder name, so it must be set before a file is saved.
	 */
	private Date valueChangeTime;

	private String tableName;
	private String fieldName;

	private Vector<String[]> whereClause;

	/**
	 * Dictionary rows as {id, name}. Supplier rows may carry a third element that the e-mail check
	 * reads. buildView and refreshSpinnerView may insert a placeholder row at index 0, which
	 * shifts every other row by one.
	 */
	private Vector<String[]> sloValues;

	/**
	 * Checked state of multi-select rows, keyed by row index as text. buildView fills it and the
	 * multi-choice dialog callback updates it.
	 */
	private Hashtable<String, Boolean> multiSloSelection;

	/**
	 * Reference to this instance that nested listeners and tasks pass on as the
	 * FileDownloadListener.
	 */
	final SimpleFormItem sFI = this;

	private int photoStatus = PHOTO_STATUS_DOES_NOT_APPLY;

	/**
	 * JSON text that isPasteBlocked parses with Gson into FormFieldText1 to read the paste flag.
	 */
	private String text1;
	private boolean showNoEmailWarning = false; // flaga pominiecia pierwszego
												// wywolania pokazania
												// ostrzezenia o braku emaila w
												// slowniku jesli opcja
												// doc_header_check_supplier_has_email_order_
												// jest wlaczona

	private List<SfiDependency> userVaryDependencies;

	/**
	 * When set, photoSaved calls its continueAction once a non-empty photo path has been stored.
	 */
	private DependancyActionListener dependancyActionListener = null;
	/**
	 * Entries for the autocomplete box. buildView reads its size, so it must be set before an
	 * autocomplete field is built.
	 */
	List<String> suggestedResults;

	/**
	 * True when the last edit produced a value different from the previous one; afterTextChanged
	 * runs change actions and observers only in that case.
	 */
	private boolean notifyDataHasChanged = false;
	SupplierItemSelectedListener supplierItemSelectedListener;
	/**
	 * Appended to the registry key that turns on the supplier e-mail check, so the check can be on
	 * for some document types and off for others.
	 */
	private int docType;

	/**
	 * Restores only the fields writeToParcel stores; views, listeners, dictionary rows and
	 * dependencies stay unset.
	 */
	public SimpleFormItem(Parcel in) {
		readFromParcel(in);
	}

	public SimpleFormItem() {

	}

	public List<SfiDependency> getUserVaryDependencies() {
		return userVaryDependencies;
	}

	public void setUserVaryDependencies(
			List<SfiDependency> userVaryDependencies) {
		this.userVaryDependencies = userVaryDependencies;
	}

	/**
	 * Copies a field definition so a new view can be built from it. formView is not copied.
	 */
	public SimpleFormItem(SimpleFormItem sFI) {

		// The label is taken through getLabel, so it already carries the " (-)" or " (*)" suffix
		// of the source.
		this.label = sFI.getLabel();
		this.value = sFI.getValue();
		this.defaultValue = sFI.getDefaultValue();
		// The baseline starts empty, so later change checks on the copy compare against an empty
		// originalValue rather than the source's.
		this.originalValue = "";

		this.businessId = sFI.getBusinessId();
		this.fieldNum = sFI.getFieldNum();

		this.type = sFI.getType();

		this.isMandatory = sFI.isMandatory();
		this.isEditable = sFI.isEditable();
		this.isValueChanged = sFI.isValueChanged();
		this.isVisible = sFI.isVisible();

		this.tabId = sFI.getTabId();

		this.len1 = sFI.getLen1();
		this.len2 = sFI.getLen2();

		// Dictionary rows, allowed ids and the child lists are the same objects as the source's,
		// so changes made through one item are seen by the other.
		this.sloValues = sFI.getSloValues();
		this.sloKatId = sFI.sloKatId;

		this.allowedVisibilityIds = sFI.allowedVisibilityIds;
		this.parentVisibilityFieldId = sFI.parentVisibilityFieldId;

		this.visibilityChildren = sFI.visibilityChildren;
		this.dependentChildren = sFI.dependentChildren;

		this.fieldNumComment = sFI.fieldNumComment;

		this.isNewFormField = sFI.isNewFormField;

		this.isSpecialZeroValueProcessing = sFI.isSpecialZeroValueProcessing;

		this.disabledFontSize = sFI.disabledFontSize;

		// The two dependency lists are rebuilt with new SfiDependency objects instead of being
		// shared.
		this.dependantFieldsList = copyDependentFieldsList(sFI
				.getDependantFieldsList());
		this.onClickDependantFieldsList = copyDependentFieldsList(sFI.onClickDependantFieldsList);

		this.isMinusSignAllowed = sFI.isMinusSignAllowed;

		this.prevVisitValue = sFI.prevVisitValue;

		this.useDialogCombo = sFI.useDialogCombo;
		this.syncGridListener = sFI.syncGridListener;

		this.uipBdNr = sFI.uipBdNr;
		this.showScanBtn = sFI.showScanBtn;

	}

	/**
	 * Returns null for a null list; otherwise returns a new list holding a new SfiDependency built
	 * from each entry, in the same order.
	 */
	private List<SfiDependency> copyDependentFieldsList(
			List<SfiDependency> dependantFieldsList) {

		List<SfiDependency> list = null;

		if (dependantFieldsList != null) {
			list = new ArrayList<SfiDependency>();
			for (SfiDependency dependency : dependantFieldsList) {
				SfiDependency newDependency = new SfiDependency(dependency);
				list.add(newDependency);
			}
		}

		return list;

	}

	/**
	 * Loads the dictionary rows for the current type into sloValues and sloValuesAll. Each branch
	 * only builds query and its arguments; the shared block below runs the query, reading column 0
	 * as id, column 1 as name and column 2, when present, as the sort order. Types with no branch
	 * leave the rows untouched.
	 */
	public void prepareDictionaryValues(){
		
		String query = "";
		List<String> queryArgs = new ArrayList<String>();

		// --> pobieranie SLOWNIK_STALE: rejony
		if (type == TYPE_REJON) {
			// Regions come back sorted by name with no filter.
			String CONST_SELECT = "select REJ_ID, REJ_NAZWA from REJON";
			query = CONST_SELECT + " order by REJ_NAZWA";
		}
		// <-- pobieranie SLOWNIK_STALE: rejony
		// --> pobieranie SLOWNIK
		else if ((type == TYPE_SLOWNIK || type == TYPE_SLOWNIK_MULTI)
				&& !sloKatId.equals("")) {

			// While a dependent field's parent has no value, the field gets an empty list and no
			// query runs; sloValuesAll keeps its previous rows.
			if (parentDependentFieldId != 0) {
				if (parentCurrenValue == null || parentCurrenValue.length() == 0) {
					this.setSloValues(new Vector<String[]>());
					return;// nie pobieraj słownika kiedy parent jest pusty;
				}
			}

			// The category id is bound as a query argument, and only active rows are read.
			query = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = ?"
					+ " and SLO_AKTYW = 1";
			queryArgs.add(sloKatId);

			// Without a parent value the whole active category is returned; with one, only rows
			// whose SLO_NUM1 equals it.
			if (parentCurrenValue != null && parentCurrenValue.length() > 0) {
				query = query + " and SLO_NUM1 = ?";
				queryArgs.add(parentCurrenValue);
			}
			query = query + " ORDER BY SLO_SORT, SLO_NAZWA";
		}
		// <-- pobieranie SLOWNIK
		// --> pobieranie SLOWNIK_OPIEKUN
		else if (type == TYPE_CHIEF) {
			// Joins the current rep row to the row its rep_id_szef points at, so the supervisor's
			// names come back.
			query = "select "
					+ "rc.rep_imie, rc.rep_nazwisko"
					+ " from rep r left join rep rc on r.rep_id_szef = rc.rep_id where r.rep_id = "
					+ SFARuntime.getInstance().getSfaPersistence().getRepId(true);

			Hashtable<String, String> hConf = SFARuntime.getInstance().getSfaDb()
					.selectRowQuery(query, null);
			// The supervisor becomes the field's value, written as surname, a space, then first
			// name. The query is then cleared so the shared block below does not run it again.
			setValue(hConf.get("rep_nazwisko") + " " + hConf.get("rep_imie"));
			query = "";
		} else if (type == TYPE_CENTRALA) {
			String CONST_SELECT = "select CEN_ID, CEN_NAZWA from CENTRALA";
			query = CONST_SELECT + " order by CEN_NAZWA";
		} else if (type == TYPE_PLATNIK) {
			String CONST_SELECT = "select PLA_ID, PLA_NAZWA from PLATNIK where PLA_IS_DELETED = 0";
			query = CONST_SELECT + " order by PLA_NAZWA";
		} else if (type == TYPE_SQL_QUERY) {
			// A custom query may contain an object prefix; the registry pair names the text to
			// find and its replacement, and every occurrence is replaced before the query runs.
			String searchStr = SysRegistryUtils.getInstance()
					.getStringRegistryValue(
							"system_sql_object_prefix_search", "");
			String replaceStr = SysRegistryUtils
					.getInstance()
					.getStringRegistryValue(
							"system_sql_object_prefix_replace",
							"");
			query = sqlQuery.replace(searchStr, replaceStr);
		}

		// An empty query means this type has no table-backed rows, so sloValues stays as it was.
		if (!query.equals("")) {

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query,
					queryArgs.isEmpty() ? null : queryArgs.toArray(new String[0]));

			List<DictionaryField> dictionaryFields = new ArrayList<SimpleFormItem.DictionaryField>();

			while (cursor.moveToNext()) {
				DictionaryField dicField = new DictionaryField();
				dicField.id = cursor.getString(0);
				dicField.name = cursor.getString(1);

				// Only a query that returns a third column gives rows a sort order; the other rows
				// keep -1, which compareTo treats as having no order.
				if (cursor.getColumnCount() > 2) {
					dicField.sortOrder = cursor.getInt(2);
				}
				dictionaryFields.add(dicField);
			}
			cursor.close();

			// Only custom SQL rows are re-sorted in Java, through DictionaryField.compareTo; the
			// other queries rely on their own ORDER BY.
			if (type == TYPE_SQL_QUERY) {
				Collections.sort(dictionaryFields);
			}

			Vector<String[]> sloValues = new Vector<String[]>();

			for (DictionaryField field : dictionaryFields) {
				sloValues.add(new String[] { field.id, field.name });
			}

			this.setSloValues(sloValues);
			this.setSloValuesAll(sloValues);

		}

		// A supplier-contact field that still has no rows (no branch above handles that type) gets
		// a single placeholder row with id "0".
		if (this.getSloValues() == null && this.getType() == TYPE_DOSTAWCA_KONTAKT) {
			Vector<String[]> sloValues = new Vector<String[]>();
			sloValues.add(new String[] { "0", "-- brak --" });

			this.setSloValues(sloValues);

		}

	}

	/**
	 * Creates the list on first use; the same dependency can be added more than once.
	 */
	public void addUserVaryDependecy(SfiDependency dependency) {

		if (this.userVaryDependencies == null) {
			userVaryDependencies = new ArrayList<SfiDependency>();
		}

		userVaryDependencies.add(dependency);

	}

	/**
	 * One row from a dictionary query. compareTo orders rows by sortOrder when both have one, then
	 * by name using char codes, then by id. Example: (2, "B") sorts before (5, "A"). When either
	 * sortOrder is -1, "Apple" sorts before "apple" because 'A' is 65 and 'a' is 97.
	 */
	private class DictionaryField implements Comparable<DictionaryField> {
		public String id;
		public String name;
		public int sortOrder = -1;

		@Override
		public int compareTo(@NonNull DictionaryField dictionaryField) {
			int result = 0;
			if (this.sortOrder != -1 && dictionaryField.sortOrder != -1) {
				result = this.sortOrder - dictionaryField.sortOrder;
			}

			if (result == 0) {
				if (this.name != null && dictionaryField.name != null) {
					result = compareStringsCaseSensitive(this.name,
							dictionaryField.name);
				}
			}

			if (result == 0) {
				if (this.id != null && dictionaryField.id != null) {
					result = this.id.compareTo(dictionaryField.id);
				}
			}

			return result;

		}
	}

	/**
	 * Compares char codes over the common prefix and then the lengths, which gives the same result
	 * as String.compareTo: "ab" comes before "abc", and "Z" comes before "a". Both arguments must
	 * be non-null.
	 */
	private int compareStringsCaseSensitive(String str1, String str2) {

		int result = 0;

		int length = str1.length() < str2.length() ? str1.length() : str2
				.length();

		for (int i = 0; i < length; i++) {
			char c1 = str1.charAt(i);
			char c2 = str2.charAt(i);

			if (c1 != c2) {
				result = c1 - c2;
				break;
			}
		}

		if (result == 0) {
			result = str1.length() - str2.length();
		}

		return result;

	}

	/**
	 * Registers this item with PhotoManager under listenerId and puts the click handler on the
	 * image view; that handler opens the photo screen.
	 */
	public void registerPhotoListener(Activity enClosingActivity,
			String listenerId) {
		// formView->ImageView->OnClickListner()

		if (formView == null && !(formView instanceof ImageView)) {
			return;
		}

		// A read-only image field without a stored photo gets no click handler, because there is
		// nothing to show.
		if (!isEditable() && value.length() == 0) {
			return;
		}

		// Drops the earlier registration so PhotoManager does not keep calling back under the old
		// key.
		if (photoListenerId != null) {
			PhotoManager.getInstance().unregisterPhotoListener(photoListenerId);
		}

		photoListenerId = listenerId;
		ImageView iv = (ImageView) formView;

		PhotoManager.getInstance().registerPhotoListener(photoListenerId, this);
		iv.setOnClickListener(new SimpleFormItemOnClickListener(
				enClosingActivity, this));

	}

	/**
	 * Registers this item with SubformManager under listenerId so subformClosed receives the
	 * subform's result, and makes the view open the subform when clicked. Returns this so calls
	 * can be chained.
	 */
	public SimpleFormItem registerSubformListener(Activity enClosingActivity,
			String listenerId) {
		// formView->ImageView->OnClickListner()

		// throws NumberFormatException for a non-numeric listener id
		Integer.valueOf(listenerId);

		if (formView == null && !(formView instanceof ImageView)) {
			return this;
		}

		// Only one subform registration is kept per item; the previous key is unregistered first.
		if (subFormListenerId != null) {
			SubformManager.getInstance()
					.unregisterSubformListener(subFormListenerId);
		}

		this.subFormListenerId = listenerId;

		SubformManager.getInstance().registerSubformListener(subFormListenerId,
				this);

		formView.setOnClickListener(new SimpleFormItemOnClickListener(
				enClosingActivity, this));
		return this;
	}

	/**
	 * Puts the caller's click handler on the view in place of any earlier one, and returns this so
	 * calls can be chained.
	 */
	public SimpleFormItem registerListingsListener(View.OnClickListener listener) {

		if (formView == null && !(formView instanceof ImageView)) {
			return this;
		}

		formView.setOnClickListener(listener);

		return this;
	}

	/**
	 * Click handler for date, time, date-time, customer, binary, image, multi-select and subform
	 * views; it branches on the item's type. The binary-file fields hold what onBinaryFieldClick
	 * looked up for the clicked item.
	 */
	private class SimpleFormItemOnClickListener implements View.OnClickListener {

		private String directory;
		private String localFileName;
		private String extFileName;

		private String crcFromDb;

		SimpleFormItem item;
		private Activity act;

		/**
		 * Labels and checked flags for the multi-select dialog; only the four-argument constructor
		 * sets them.
		 */
		String[] items = null;
		boolean[] selections = null;

		/**
		 * tempBinaryFile means a newly picked file is staged; binaryFileOk means a stored
		 * DANE_TRANS_BLOB row was found. These two flags decide what the file menu offers and
		 * which file gets opened.
		 */
		private boolean binaryFileOk = false;
		private boolean tempBinaryFile = false;

		public SimpleFormItemOnClickListener(Activity act, SimpleFormItem item) {
			this.act = act;
			this.item = item;
		}

		public SimpleFormItemOnClickListener(Activity act, SimpleFormItem item,
				String[] items, boolean[] selections) {
			this.act = act;
			this.item = item;
			this.items = items;
			this.selections = selections;
		}

		@Override
		public void onClick(View v) {
			switch (item.getType()) {
			case TYPE_DATE:

				// A stored date whose digits are all zero, such as "0000-00-00", parses to 0, so
				// the picker opens on today. Text that is not a number falls through to
				// fromStringToDate, which also starts on today unless it finds eight digits.
				int dd[] = null;
				boolean isDefaultDate = false;

				try {
					String dateDigits = value.trim();
					dateDigits = dateDigits.replace("-", "");
					dateDigits = dateDigits.replace(" ", "");

					if (Integer.parseInt(dateDigits) == 0)
						isDefaultDate = true;

				} catch (Exception e) {
				}

				if (isDefaultDate) {
					dd = new int[3];
					Calendar c = Calendar.getInstance();
					dd[0] = c.get(Calendar.YEAR);
					dd[1] = c.get(Calendar.MONTH);
					dd[2] = c.get(Calendar.DAY_OF_MONTH);
				} else {
					dd = fromStringToDate(value);
				}

				DatePickerDialog dpd = new DatePickerDialog(act, item, dd[0],
						dd[1], dd[2]);

				// On devices older than Lollipop the dialog window background is made transparent.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					dpd.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
				}

				// Shows only the picker spinners, without the calendar view.
				dpd.getDatePicker().setCalendarViewShown(false);

				// A default that starts with ">=now" blocks past dates: the earliest allowed date
				// is today at 00:00:00 local time.
				if (defaultValue != null
						&& defaultValue.toLowerCase().startsWith(">=now")) {
					try {
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						Date currentDate = c.getTime();
						Long l = currentDate.getTime();
						dpd.getDatePicker().setMinDate(l);
					} catch (Exception e) {
						Bpower2Logs.Companion.e(TAG, "datepicker setMinDate exception " + e.getMessage());

					}

				}
				DatePickerStyler.colorizeDatePicker(dpd.getDatePicker());
				dpd.show();

				break;
			case TYPE_TIME:

				// Opens a 24-hour time picker on the stored HH:mm, or on the current time when the
				// value has another format.
				dd = fromStringToTime(value);
				TimePickerDialog tpd = new TimePickerDialog(act,
						R.style.Theme_SFA_Dialog, item, dd[0], dd[1], true);
				tpd.show();
				break;
			case TYPE_DATE_TIME:
				// fromStringToDateTime already returns a 1-based month, which is the form
				// DateTimeDialog is given here.
				dd = fromStringToDateTime(value);
				DateTimeDialog dialog = new DateTimeDialog(act, item, dd[0],
						dd[1], dd[2], dd[3], dd[4]);
				dialog.show();
				break;
			case TYPE_CUSTOMER:
				// The customer list reports back through the static listener set here, and
				// customerSelected then writes the id. The extra "mode" is passed as the value 2.
				CustomersListFragment
						.setOnCustomerSelectedListener(item);
				Intent intent = new Intent(act, CustomerListActivity.class);
				intent.putExtra("mode", 2);
				act.startActivity(intent);
				break;
			case TYPE_BINARY:

				// Goes on only when the storage permission check returns true; otherwise this
				// click does nothing more.
				if (PermissionManager
						.checkExternalStoragePermission(enClosingActivity, 1)) {
					onBinaryFieldClick();
				}
				break;
			case TYPE_IMAGE:
				startPhotoActivity();

				break;
			case TYPE_SLOWNIK_MULTI:
				// Ticking rows reaches onClick(dialog, which, isChecked) and OK reaches
				// onClick(dialog, which), both on the item; Cancel has no handler, so selections
				// ticked but not confirmed stay in multiSloSelection.
				new AlertDialog.Builder(act)
						.setTitle(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.app_name))
						.setMultiChoiceItems(items, selections, item)
						.setPositiveButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_ok_label), item)
						.setNegativeButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_cancel_label), null)
						.create().show();
				break;

			case TYPE_SUBFORM:
				// A read-only subform opens only when it is filled in. The activity gets the form
				// id from sloKatId, the visit, the edit and fill flags, the listener id from
				// registerSubformListener and the current subform data, and is started with
				// request code 1113.
				if (isEditable || isFilledIn) {
					Intent i = new Intent(act, NewFormActivity.class);
					i.putExtra("sfa_new_form_fragemnt_form_id",
							Integer.valueOf(sloKatId));
					i.putExtra("sfa_new_form_fragemnt_visit_id", visitId);
					i.putExtra("no_edit_allowed", !isEditable);
					i.putExtra("is_subform", true);
					i.putExtra("filled_in", isFilledIn);

					if (value.length() > 0) {
						// A non-empty value is sent as prod_id, so it has to be numeric.
						i.putExtra("prod_id", Integer.valueOf(value));
					}

					i.putExtra("sub_form_listener_id",
							String.valueOf(subFormListenerId));
					i.putExtra("data", subform);
					act.startActivityForResult(i, 1113);
				}
				break;
			}

		}

		/**
		 * Chooses between a newly staged file (currentFilePath set) and a stored one. For a stored
		 * file it reads the DANE_TRANS_BLOB row for value, or for defaultValue when value is
		 * empty, and splits DTB_PLIK_NAZWA into directory and localFileName. An id with no row
		 * clears value.
		 */
		private void onBinaryFieldClick() {

			// A staged file takes priority over any stored row.
			if (currentFilePath != null && currentFilePath.length() > 0) {
				tempBinaryFile = true;
			} else {
				if ((value != null && value.length() > 0)
						|| (defaultValue != null && defaultValue.length() > 0)) {

					// An empty value takes the default, so a default blob id becomes this field's
					// value from here on.
					if (value.length() == 0 && defaultValue != null) {
						value = defaultValue;
					}

					// The row gives the external file name, the local "folder/name" path and the
					// CRC that displayBinaryFile checks against.
					String query = "select DTB_NAZWA, DTB_PLIK_NAZWA, DTB_CRC from DANE_TRANS_BLOB where DTB_ID = ?";
					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
							query, new String[] { value });

					if (cursor.moveToFirst()) {
						extFileName = cursor.getString(0);
						String filePath = cursor.getString(1);
						crcFromDb = cursor.getString(2);

						// Expects exactly one slash: "abc/17" gives directory "abc" and
						// localFileName "17".
						String[] pathSplit = filePath.split("/");
						directory = pathSplit[0];
						localFileName = pathSplit[1];
						binaryFileOk = true;

					} else {
						// The id points at no row, so the field is treated as empty.
						value = "";
					}
					cursor.close();

				}
			}

			// An editable field shows the edit, delete and show menu; a read-only field opens the
			// file at once.
			if (isEditable) {
				showActionSelector();
			} else {
				if (tempBinaryFile) {
					// For a staged "temp/binary_file_9.pdf" the task reads the encoded copy
					// "temp/binary_file_9" and writes the decoded file as "binary_file_9.pdf". The
					// true argument skips the CRC check, because a staged file has no stored
					// checksum.
					String[] fileSplit = currentFilePath.split("\\.");
					String[] dirSplit = currentFilePath.split("/");
					new OpenBinaryFileTask(act, fileSplit[0], dirSplit[1], "",
							true, sFI).execute();
				} else if (binaryFileOk) {
					displayBinaryFile();
				}
			}
		}

		/**
		 * Opens a stored file from SFA/pdata/directory/localFileName, checking its CRC against
		 * DTB_CRC. When no local copy exists, asks whether to download directory/extFileName;
		 * fileDownloaded then renames the download and opens it.
		 */
		private void displayBinaryFile() {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/SFA/pdata/" + directory + "/" + localFileName);

			// A missing local copy leads to the download question rather than an error.
			if (!file.exists()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.photo_download_question)
						.setCancelable(false)
						.setPositiveButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_yes_label),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										new FileDownloadTask(act, sFI,
												directory + "/" + extFileName)
												.execute();
									}
								})
						.setNegativeButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_no_label),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// Passing false makes the task compare the CRC with the database value, and offer
				// a new download when they differ.
				new OpenBinaryFileTask(act, directory + "/" + localFileName,
						extFileName, crcFromDb, false, sFI).execute();
			}

		}

		/**
		 * Offers edit, delete and show when a file exists and has not been deleted, otherwise only
		 * edit. The branch indexes 0, 1 and 2 follow that order, so changing the order of the
		 * labels means changing the branches as well.
		 */
		private void showActionSelector() {

			CharSequence[] items;
			// A deleted file hides delete and show even while binaryFileOk is still set.
			if ((tempBinaryFile || binaryFileOk) && !fileDeleted) {
				items = new CharSequence[] {
						SFARuntime.getInstance().getAppContext().getString(
								R.string.binary_file_edit_label),
						SFARuntime.getInstance().getAppContext().getString(
								R.string.binary_file_delete_label),
						SFARuntime.getInstance().getAppContext().getString(
								R.string.binary_file_show_label) };

			} else {
				items = new CharSequence[] { SFARuntime.getInstance().getAppContext()
						.getString(R.string.binary_file_edit_label) };

			}
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle("")
					.setSingleChoiceItems(items, -1,
							(dialogFile, which) -> {

								// Edit opens the file explorer; the chosen file comes back through
								// binaryFileSaved.
								if (which == 0) {
									loadFileFromCard();
								} else if (which == 1) {
									AlertDialog.Builder builder1 = new AlertDialog.Builder(
											act);
									builder1.setMessage(
													R.string.binary_file_delete_question)
											.setCancelable(false)
											.setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_yes_label),
													(dialogFileNested, chose) -> {
														// Delete only marks the field: the staged path is
														// cleared, fileDeleted is set and the change time is
														// stamped. The stored row and file are removed later
														// by prepareDataForSaving, whose last branch handles
														// a changed field that still has an id but no staged
														// path.
														dialogFileNested.cancel();

														valueChangeTime = new Date();
														setIsValueChanged(true);
														currentFilePath = "";
														binaryFileOk = false;
														tempBinaryFile = false;
														fileDeleted = true;

														ImageView iView = (ImageView) formView;
														iView.setImageResource(R.drawable.object_document_add);
														formView = iView;
														formView.invalidate();
													})
											.setNegativeButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_no_label),
													(dialogFileNested, chose) -> dialogFileNested.cancel());
									AlertDialog alertFile = builder1.create();
									alertFile.show();

								} else if (which == 2) {
									if (tempBinaryFile) {
										String[] fileSplit = currentFilePath.split("\\.");
										String[] dirSplit = currentFilePath.split("/");
										new OpenBinaryFileTask(act, fileSplit[0], dirSplit[1], "", true, sFI).execute();
									} else if (binaryFileOk) {
										displayBinaryFile();
									}
								}

								dialogFile.dismiss();
							});
			AlertDialog alert = builder.create();
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (dialog != null)
						dialog.cancel();
				}
			});
			alert.show();
		}

		/**
		 * Registers under the field number, which binaryFileSaved compares against, and then opens
		 * the file explorer in extension mode 2.
		 */
		private void loadFileFromCard() {
			PhotoManager.getInstance().registerBinaryfileListener(
					String.valueOf(fieldNum), item);
			Intent intent = new Intent(act, SfaFileExplorer.class);
			intent.putExtra("binaryfile_listener_id",
					String.valueOf(fieldNum));
			intent.putExtra("explorer_extension_mode", 2);
			act.startActivity(intent);
		}
	}

	/**
	 * Marks a subform as already filled in; returns this so calls can be chained.
	 */
	public SimpleFormItem setFilledIn(boolean filledIn) {
		this.isFilledIn = filledIn;
		return this;
	}

	/**
	 * Drops only the view reference, so the next buildView creates a new widget while listeners
	 * stay in place.
	 */
	public void cleanViewOnly() {
		formView = null;
	}

	/**
	 * Detaches the spinner's selection listener so the old view stops sending changes to this
	 * item, and clears the item listener as well.
	 */
	public void cleanView() {
		if (formView != null && formView instanceof Spinner) {
			try {
				((Spinner) formView).setOnItemSelectedListener(null);
			} catch (Exception e) {
			}
		}

		formView = null;
		simpleFormItemListener = null;
	}

	

	/**
	 * Writes into an EditText view. setText first runs afterTextChanged, which stores the text and
	 * runs the change handling, and then value is assigned again. Views of other classes are
	 * skipped without a message.
	 */
	public void setVisibleValueInView(String value) {
		if (formView != null) {
			try {
				((EditText) formView).setText(value);
				this.value = value;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds " (-)" for a read-only field or " (*)" for a mandatory editable one; the read-only
	 * check comes first. getPlainLabel returns the bare text.
	 */
	public String getLabel() {
		if (!isEditable) {
			return label + " (-)";
		} else if (isMandatory) {
			return label + " (*)";
		} else {
			return label;
		}
	}

	public String getPlainLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getFieldNum() {
		return fieldNum;
	}

	public void setFieldNum(int fieldNum) {
		this.fieldNum = fieldNum;
	}

	public String getFieldNumComment() {
		return fieldNumComment;
	}

	public void setFieldNumComment(String fieldNumComment) {
		this.fieldNumComment = fieldNumComment;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;

	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean isReq) {
		this.isMandatory = isReq;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	public void setDisabledFontSize(int fontSize){
		disabledFontSize = fontSize;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public boolean isSpecialZeroValueProcessing() {
		return isSpecialZeroValueProcessing;
	}

	public void setSpecialZeroValueProcessing(
			boolean isSpecialZeroValueProcessing) {
		this.isSpecialZeroValueProcessing = isSpecialZeroValueProcessing;
	}

	public void setMinusSignAllowed(boolean value) {
		this.isMinusSignAllowed = value;
	}

	public boolean isNewFormField() {
		return isNewFormField;
	}

	public void setIsNewFormField(boolean isNewFormField) {
		this.isNewFormField = isNewFormField;
	}

	public int getParentVisibilityFieldId() {
		return parentVisibilityFieldId;
	}

	public void setParentVisibilityFieldId(int parentId) {
		this.parentVisibilityFieldId = parentId;
	}

	/**
	 * Stores the list of fields whose visibility follows this one; nothing is sent to them until
	 * the value changes or a layout pass happens.
	 */
	public void setVisibilityChildren(Vector<SimpleFormItem> children) {
		this.visibilityChildren = children;
	}

	/**
	 * Also pushes the current value to each child at once, which reloads the child's dictionary.
	 * The value should therefore be set before this call.
	 */
	public void setDependentChildren(Vector<SimpleFormItem> children) {
		this.dependentChildren = children;

		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				SimpleFormItem sfi = children.get(i);
				sfi.setDependentParentValue(value);
			}
		}

	}

	public Vector<String> getAllowedVisibilityIds() {
		return allowedVisibilityIds;
	}

	public void setAllowedVisibilityIds(Vector<String> ids) {
		this.allowedVisibilityIds = ids;
	}

	public int getParentDependentFieldId() {
		return parentDependentFieldId;
	}

	public void setParentDependentFieldId(int parentId) {
		this.parentDependentFieldId = parentId;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	private int visitId;

	public SimpleFormItem setVisitId(int visitId) {
		this.visitId = visitId;
		return this;
	}

	public int getVisitId() {
		return visitId;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sets the baseline together with the value, so a value set here does not count as a change;
	 * setNewValue marks a change instead.
	 */
	public void setValue(String str) {
		value = str;
		originalValue = str;
	}

	public int getTabId() {
		return tabId;
	}

	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	public int getLen1() {
		return len1;
	}

	public void setLen1(int len) {
		this.len1 = len;
	}

	public int getLen2() {
		return len2;
	}

	public void setLen2(int len) {
		this.len2 = len;
	}

	/**
	 * For date fields a ">=now" default is a picker rule rather than a value, so it reads as empty
	 * here: ">=now" returns "", while "now+3" is returned unchanged.
	 */
	public String getDefaultValue() {

		if (type == TYPE_DATE) {
			if (defaultValue != null
					&& defaultValue.toLowerCase().contains(">=now")) {
				return "";
			}
		}

		return defaultValue;
	}

	/**
	 * A boolean default "tak" or "nie", in any case, becomes "1" or "0". The conversion checks
	 * type, so type must be set before this call.
	 */
	public void setDefaultValue(String str) {
		this.defaultValue = str;

		if (type == TYPE_BOOL) {
			defaultValue = convertBoolValueToInt(defaultValue);
		}
	}

	/**
	 * Returns the text unchanged unless it equals "tak" or "nie" ignoring case.
	 */
	private String convertBoolValueToInt(String defVal) {
		String tempDefaultVal = defVal;

		if (tempDefaultVal.equalsIgnoreCase("tak")) {
			tempDefaultVal = "1";
		} else if (tempDefaultVal.equalsIgnoreCase("nie")) {
			tempDefaultVal = "0";
		}

		return tempDefaultVal;

	}

	public void setSloValues(Vector<String[]> sloValues) {
		this.sloValues = sloValues;
	}

	public Vector<String[]> getSloValues() {
		return sloValues;
	}

	public boolean isValueChanged() {
		return isValueChanged;
	}

	public void setIsValueChanged(boolean isValueChanged) {
		this.isValueChanged = isValueChanged;

	}

	public boolean isDefaultValueSet() {
		return isDefaultValueSet;
	}

	public void setIsDefaultValueSet(boolean isDefaultValueSet) {
		this.isDefaultValueSet = isDefaultValueSet;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Vector<String[]> getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(Vector<String[]> whereClause) {
		this.whereClause = whereClause;
	}

	public void setSloKatId(String sloKatId) {
		this.sloKatId = sloKatId;
	}

	public String getSloKatId() {
		return sloKatId;
	}

	private Vector<String> allowedVisibilityIds;

	/**
	 * Shows this field only when the parent's value exactly equals one of allowedVisibilityIds,
	 * and hides it otherwise. Does nothing until both the allowed ids and the view exist.
	 */
	public void setVisibilityParentValue(String parentValue) {

		Bpower2Logs.Companion.i(TAG, "parentValue:" + parentValue);

		if (allowedVisibilityIds == null || formView == null)
			return;

		boolean notFoundInArray = true;

		for (int i = 0; i < allowedVisibilityIds.size(); i++) {

			// An exact, case-sensitive match; "5" does not match "05".
			if (allowedVisibilityIds.get(i).equals(parentValue)) {
				notFoundInArray = false;
				break;
			}

		}

		setViewVisibility(notFoundInArray ? View.GONE : View.VISIBLE);

	}

	/**
	 * Multi-value form used by multi-select parents: the field is visible when any allowed id
	 * appears among the parent's values.
	 */
	public void setVisibilityParentValue(Vector<String> parentValues) {

		Bpower2Logs.Companion.i(TAG, "parentValues size:" + parentValues.size());

		if (allowedVisibilityIds == null || formView == null)
			return;

		boolean notFoundInArray = true;

		for (int i = 0; i < allowedVisibilityIds.size(); i++) {

			if (parentValues.contains(allowedVisibilityIds.get(i))) {
				notFoundInArray = false;
				break;
			}

		}
		setViewVisibility(notFoundInArray ? View.GONE : View.VISIBLE);

	}

	/**
	 * formView must be non-null; both callers check this first. The label, limit label and scan
	 * button follow the same visibility.
	 */
	private void setViewVisibility(int visibility) {
		formView.setVisibility(visibility);

		if (labelView != null) {
			labelView.setVisibility(visibility);
		}

		if (limitLabelView != null) {
			limitLabelView.setVisibility(visibility);
		}

		if (scanBtn != null) {
			scanBtn.setVisibility(visibility);
		}

	}

	/**
	 * Stores the parent's new value, reloads the dictionary and rebinds the spinner. An empty
	 * parent leaves an empty list, which refreshSpinnerView turns into the single no-value row.
	 */
	public void setDependentParentValue(String parentCurrenValue) {
		Bpower2Logs.Companion.i(TAG, "setDependentParentValue:" + parentCurrenValue);

		this.parentCurrenValue = parentCurrenValue;

		prepareDictionaryValues();

		// Types without a dictionary keep null rows and skip the rebind.
		if (sloValues != null) {
			refreshSpinnerView();
		}

	}

	/**
	 * Rebuilds the spinner entries from sloValues and keeps the current value selected. Example:
	 * value "7" with rows {3} and {5} becomes "0", the rows become {"0", no value}, {3}, {5}, and
	 * selection 0 is shown.
	 */
	public void refreshSpinnerView() {

		Vector<String> ddString = new Vector<String>();
		int ddIndex = -1;

		for (int i = 0; i < sloValues.size(); i++) {
			ddString.add(sloValues.get(i)[1]);
			if (value.equals(sloValues.get(i)[0])) {
				ddIndex = i;
			}
		}

		// The value is not among the new rows. The field resets to "0" and is flagged as changed
		// when a real value was lost.
		if (ddIndex == -1) {
			if ((value.length() > 0) && !value.equals("0")) {
				setIsValueChanged(true);
			}

			value = "0";
			// A no-value row is inserted at index 0 unless the first row already contains the
			// select-no-value text, which stops refreshes from stacking placeholders.
			if (sloValues.size() == 0
					|| !sloValues
							.get(0)[1]
							.contains(SFARuntime.getInstance().getAppContext().getString(
									R.string.form_item_select_no_value_text))) {
				String[] sw = new String[] { value,
						SFARuntime.getInstance().getAppContext().getString(
								R.string.no_value_label) };

				sloValues.add(0, sw);
				ddString.add(0, sloValues.get(0)[1]);
			}

			ddIndex = 0;
		}

		// Views that are not spinners keep their displayed content; only value and sloValues
		// change.
		if (formView instanceof Spinner) {
			Spinner spinner;
			try {
				spinner = (Spinner) formView;
				ArrayAdapter<String> dataAdapter = (ArrayAdapter<String>) spinner
						.getAdapter();
				dataAdapter.clear();

				dataAdapter.addAll(ddString);
				spinner.setSelection(ddIndex);
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG,
						"setDependentParentValue error, this is probably not dictionary field:"
								+ e.getMessage());
			}

		}

	}

	/**
	 * Rebinds the spinner from sloValues without inserting a placeholder, and applies the editable
	 * flag. An unmatched value selects index 0 but value itself is left unchanged.
	 */
	public void setSloValuesOnSpinner() {

		if (formView instanceof Spinner) {

			Vector<String> ddString = new Vector<String>();
			// Starts at 0 so an unmatched value selects the first row instead of nothing.
			int ddIndex = 0;

			for (int i = 0; i < sloValues.size(); i++) {
				ddString.add(sloValues.get(i)[1]);
				if (value.equals(sloValues.get(i)[0])) {
					ddIndex = i;
				}
			}

			Spinner spinner;
			try {
				spinner = (Spinner) formView;
				ArrayAdapter<String> dataAdapter = (ArrayAdapter<String>) spinner
						.getAdapter();
				dataAdapter.clear();

				dataAdapter.addAll(ddString);
				spinner.setSelection(ddIndex);
				spinner.setEnabled(isEditable);
				spinner.invalidate();
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG,
						"setDependentParentValue error, this is probably not dictionary field:"
								+ e.getMessage());

				// When the adapter cast fails, the matched row's name is written into the view as
				// text.
				try {
					((TextView) formView).setText(sloValues.get(ddIndex)[1]);
				} catch (Exception ee) {
				}

			}

		}

	}

	public View getLabelView() {
		return labelView;
	}

	public void setLabelView(View labelView) {
		this.labelView = labelView;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	/**
	 * Creates the widget once and caches it in formView; later calls return the same view until
	 * cleanView or cleanViewOnly clears it. The type chooses the widget. Dictionary types become a
	 * spinner or combo button when editable or when they control visibility, and a disabled text
	 * field otherwise.
	 */
	public View buildView(Activity enClosingActivity) {
		this.enClosingActivity = enClosingActivity;

		if (formView == null) {
			// types presented as a dictionary (spinner, combo or read-only text)
			boolean isDictionaryType = type == TYPE_SLOWNIK || type == TYPE_REJON
					|| type == TYPE_UOM || type == TYPE_CENTRALA
					|| type == TYPE_PLATNIK || type == TYPE_DOSTAWCA
					|| type == TYPE_PRICELIST || type == TYPE_DOSTAWCA_KONTAKT
					|| type == TYPE_SQL_QUERY;

			if (type == TYPE_TEXT || type == TYPE_LONG_TEXT
					|| type == TYPE_AUTOCOMPLETE) {
				EditText etv = null;

				if (type == TYPE_AUTOCOMPLETE) {
					// An autocomplete field shows suggestedResults, so that list must be set
					// before this point.
					SuggestionBox etvx = new SuggestionBox(enClosingActivity);
					int listSize = suggestedResults.size();
					String[] reportArr = new String[listSize];
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							enClosingActivity,
							android.R.layout.simple_dropdown_item_1line,
							suggestedResults.toArray(reportArr));
					etvx.setAdapter(adapter);

					etv = etvx;
				} else {
					ContextMenuEditText menuEtv = new ContextMenuEditText(enClosingActivity);
					// Blocks the context menu when the text1 settings forbid pasting.
					menuEtv.setContextMenuItemBlocked(isPasteBlocked());
					etv = menuEtv;
				}

				if (value != null) {
					etv.setText(new String(value.toCharArray()));
				} else {
					etv.setText("");
				}
				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));

				if (!isEditable) {
					etv.setEnabled(false);
					if (disabledFontSize > 0) {
						etv.setTextSize(disabledFontSize);
					}
				}
				etv.addTextChangedListener(this);
				// setFilters replaces the whole filter array, so when len2 is set the decimal
				// filter below takes the place of this length filter.
				if (len1 > 0) {
					etv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							len1) });
				}

				// Text fields with decimals are checked only by the decimal pattern from here on.
				if (len2 > 0) {
					etv.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
							len1, len2, false) });
				}

				formView = etv;

			} else if (type == TYPE_INTEGER || type == TYPE_DEC
					|| type == TYPE_CHIEF) {
				EditText etv = new EditText(enClosingActivity);

				try {
					if(value instanceof CharSequence){
						etv.setText(value);
					}else{
						etv.setText(new String(value.toCharArray()));
					}
				} catch (Exception e) {
					etv.setText(new String(value.toCharArray()));
				}

				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));

				if (type != TYPE_LONG_TEXT) {
					etv.setSingleLine(true);
				}

				if (!isEditable) {
					etv.setEnabled(false);
				}

				// The signed flag is included only when minus is allowed. TYPE_CHIEF gets no input
				// type of its own.
				int inputType = isMinusSignAllowed ? InputType.TYPE_NUMBER_FLAG_SIGNED
						: 0;
				if (type == TYPE_DEC) {
					inputType |= (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					etv.setInputType(inputType);
				} else if (type == TYPE_INTEGER) {
					inputType |= InputType.TYPE_CLASS_NUMBER;
					etv.setInputType(inputType);
				}

				etv.addTextChangedListener(this);

				// A positive len2 sets the number of decimals directly.
				if (len2 > 0) {

					etv.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
							len1, len2, false) });
				} else {
					if (len1 > 0) {

						// Decimal fields without len2 still get two decimals. With len1 10 the
						// filter allows up to 7 digits before the point (10 - 1 - 2) and 2 after
						// it.
						if (type == TYPE_DEC && len2 == 0) {
							etv.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
									len1, 2, false) });
						} else {
							etv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
									len1) });
						}

					}
				}

				formView = etv;

			} else if (type == TYPE_BOOL) {
				CheckBox chb = new CheckBox(enClosingActivity);
				if (value.equals("1")) {
					chb.setChecked(true);
				} else {
					chb.setChecked(false);
				}

				// The checkbox children are updated on the first layout pass, when their views
				// exist, and the listener then removes itself so it runs only once.
				final ViewTreeObserver obs = chb.getViewTreeObserver();
				obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Passes the stored "1" or "0"; setCheckboxChildrenVisibility maps it to
						// the true or false resource text that the children compare with.
						SimpleFormItem.this.setCheckboxChildrenVisibility(value);

						if (!obs.isAlive()) {
							chb.getViewTreeObserver();
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
					}
				});

				if (!isEditable) {
					chb.setClickable(false);
				}

				chb.setOnCheckedChangeListener(this);

				formView = chb;
			} else if (isDictionaryType && sloValues != null
					&& (isEditable || visibilityChildren != null)) {

				if (visibilityChildren != null) {
					System.err.println("taktaktak visibilityChildren "
							+ getLabel());
				}

				// Builds the displayed names and finds the row whose id equals the value.
				Vector<String> ddString = new Vector<String>();
				int ddIndex = -1;

				// An empty value takes the default before matching, so the default id becomes the
				// field's value.
				if (value.equals("") && !defaultValue.equals("")) {
					value = defaultValue;
				}

				for (int i = 0; i < sloValues.size(); i++) {
					ddString.add(sloValues.get(i)[1]);
					if (value.equals(sloValues.get(i)[0])) {
						ddIndex = i;
					}
				}

				// Skips the no-value row when the list's only row is already the select-no-value
				// placeholder.
				boolean isAdd = true;

				if (sloValues.size() == 1
						&& sloValues
								.get(0)[1]
								.contains(enClosingActivity
										.getString(R.string.form_item_select_no_value_text))) {
					isAdd = false;
				}

				// An unmatched value gets a no-value row at index 0 that carries the current value
				// as its id. ddIndex stays -1, so the spinner shows that first row by default.
				if (ddIndex == -1 && isAdd) {
					String[] sw = new String[] {
							value,
							enClosingActivity
									.getString(R.string.no_value_label) };

					sloValues.add(0, sw);
					ddString.add(0, sloValues.get(0)[1]);
				}

				// With useDialogCombo the spinner is replaced by a button that opens a dialog
				// list; ComboButtonListner handles the click.
				if (!useDialogCombo) {
					Spinner spinner = new Spinner(enClosingActivity);
					spinner.setOnItemSelectedListener(this);
					
					
					LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Top and bottom margins are converted with ViewUtils.getToPx before being
					// applied.
					spinnerLayoutParams.setMargins(0, ViewUtils.getToPx(10), 0, ViewUtils.getToPx(8));
					spinner.setLayoutParams(spinnerLayoutParams);
					
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
							enClosingActivity,
							R.layout.spinner_multiple_lines_item,
							android.R.id.text1, ddString);

					dataAdapter
							.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
					
					spinner.setAdapter(dataAdapter);

					
					if (ddIndex > -1) {
						spinner.setSelection(ddIndex);
					}

					if (!isEditable) {
						spinner.setEnabled(false);
						// A read-only dictionary that controls visibility keeps an edit-text
						// background while disabled.
						if (visibilityChildren != null) {
							spinner.setBackgroundResource(android.R.drawable.edit_text);
						}
					}

					formView = spinner;
				} else {
					Button dd = new Button(enClosingActivity);

					// A value that matches no row shows the first row's name on the button.
					if (ddIndex < 0) {
						ddIndex = 0;
					}

					dd.setText(sloValues.get(ddIndex)[1]);
					dd.setOnClickListener(new ComboButtonListner());
					dd.setAllCaps(false);
					dd.setTextSize(14);

					formView = dd;

				}

			} else if (isDictionaryType && sloValues != null) {
				// Read-only dictionary: shows the matching row's name, or the raw value when no
				// row matches, in a disabled text field.
				String valueToSet = value;

				if (value != null) {
					for (int i = 0; i < sloValues.size(); i++) {
						if (value.equals(sloValues.get(i)[0])) {
							valueToSet = sloValues.get(i)[1];
							break;
						}
					}
				}

				EditText etv = new EditText(enClosingActivity);

				if (this.value != null) {
					etv.setText(new String(valueToSet.toCharArray()));
				} else {
					etv.setText("");
				}

				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));
				etv.setEnabled(false);
				if (disabledFontSize > 0) {
					etv.setTextSize(disabledFontSize);
				}

				formView = etv;

			} else if (isDictionaryType) {
				// A dictionary type with no rows loaded shows the raw value, read-only.
				EditText etv = new EditText(enClosingActivity);
				etv.setText(value);
				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));
				etv.setEnabled(false);
				formView = etv;

			} else if (type == TYPE_SLOWNIK_MULTI && sloValues != null) {
				// Multi-select: a value such as ",3,5," is split on commas, and the leading empty
				// piece matches no row. Each matching row is ticked, recorded in multiSloSelection
				// and added to the label, giving for example "Name3, Name5".
				multiSloSelection = new Hashtable<String, Boolean>();
				String values[] = new String[sloValues.size()];
				boolean selections[] = new boolean[sloValues.size()];
				String labelStr = "";
				String valueVector[] = value.split(",");
				for (int i = 0; i < sloValues.size(); i++) {
					values[i] = sloValues.get(i)[1];

					for (int j = 0; j < valueVector.length; j++) {
						if (valueVector[j].equals(sloValues.get(i)[0])) {
							selections[i] = true;
							multiSloSelection.put(String.valueOf(i), true);

							if (!labelStr.equals("")) {
								labelStr = labelStr + ", ";
							}
							labelStr = labelStr + sloValues.get(i)[1];

						}
					}
				}

				// With nothing ticked the button shows the no-value text.
				if (labelStr.equals("")) {
					labelStr = SFARuntime.getInstance().getAppContext().getString(
							R.string.no_value_label);
				}

				Button multiDict = new Button(enClosingActivity);

				multiDict.setText(labelStr);
				multiDict.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				multiDict.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this, values, selections));

				// Children visibility is set from the stored selection on the first layout pass;
				// the listener then removes itself.
				final ViewTreeObserver obs = multiDict.getViewTreeObserver();
				obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						SimpleFormItem.this.setMultiSloChildrenVisibility();

						if (!obs.isAlive()) {
							multiDict.getViewTreeObserver();
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
					}
				});

				if (!isEditable) {
					multiDict.setEnabled(false);
				}

				formView = multiDict;

			} else if (type == TYPE_SLOWNIK_MULTI && sloValues != null) {

				String valueToSet = value;

				for (int i = 0; i < sloValues.size(); i++) {
					if (value.equals(sloValues.get(i)[0])) {
						valueToSet = sloValues.get(i)[1];
						break;
					}
				}

				EditText etv = new EditText(enClosingActivity);

				etv.setText(valueToSet);
				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));
				etv.setEnabled(false);

				formView = etv;

			} else if (type == TYPE_SLOWNIK_MULTI) {
				EditText etv = new EditText(enClosingActivity);
				etv.setText(value);
				etv.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
						.getColor(R.color.BLACK));
				etv.setEnabled(false);

				formView = etv;

			} else if (type == TYPE_CUSTOMER) {
				// Customer field: a button showing the customer's name, which opens the customer
				// list when clicked.
				Button button = new Button(enClosingActivity);

				// A stored id is turned into the customer's name with a lookup; an empty value
				// shows "..." until a customer is picked.
				if (!this.value.equals(EMPTY_VALUE)) {
					String query = "select KLI_NAZWA from KLIENT where KLI_ID = "
							+ this.value;
					Hashtable<String, String> hTable = SFARuntime.getInstance()
							.getSfaDb().selectRowQuery(query, null);

					button.setText(hTable.get("kli_nazwa"));
				} else {
					button.setText("...");
				}

				button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				button.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));

				if (!isEditable) {
					button.setEnabled(false);
				}

				formView = button;
			} else if (type == TYPE_DATE_TIME) {

				Button button = new Button(enClosingActivity);
				button.setText(value);
				button.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));
				button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

				if (!isEditable) {
					button.setEnabled(false);
				}

				formView = button;

			} else if (type == TYPE_DATE) {
				// Stored dates may carry a time; only the first ten characters (yyyy-MM-dd) are
				// kept.
				if (value.trim().length() > 10) {
					value = value.trim().substring(0, 10);
				}
				Button button = new Button(enClosingActivity);

				// An empty date with a default starting with "now" is filled in. "now+3" gives
				// today plus three days, while "now" or an unparsable number gives today. A
				// ">=now" default does not start with "now", so it leaves the date empty.
				if (value.equals("") && defaultValue.startsWith("now")) {
					Calendar c = Calendar.getInstance();
					int n = 0;
					// The plus sign has to come after position 0; the number after it is read as
					// whole days.
					int s = defaultValue.indexOf("+");
					if (s > 0) {
						try {
							n = Integer.parseInt(defaultValue
									.substring(s + 1).trim());
							long ltime = c.getTimeInMillis();
							long time = ltime + 1000L * 60 * 60 * 24 * n;
							c.setTimeInMillis(time);
						} catch (Exception e) {
						}
					}

					value = fromDateToString( c.get(Calendar.YEAR),
							c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

				}

				button.setText(value);
				button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				button.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));

				if (!isEditable) {
					button.setEnabled(false);
				}

				formView = button;

			} else if (type == TYPE_TIME) {

				Button button = new Button(enClosingActivity);
				button.setText(value);
				button.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));
				button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

				if (!isEditable) {
					button.setEnabled(false);
				}

				formView = button;
			} else if (type == TYPE_STATIC_TEXT) {
				TextView textView = new TextView(enClosingActivity);
				textView.setText(getPlainLabel());
				textView.setTextColor(Color.BLACK);
				formView = textView;
			} else if (type == TYPE_IMAGE) {

				// A stored photo's file path is read from DANE_TRANS_BLOB unless a staged path
				// already exists or the photo has been marked deleted.
				if (value.length() > 0 && currentFilePath.length() == 0
						&& photoStatus != PHOTO_STATUS_DELETED) {

					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
							"select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?",
							new String[] { value });

					if (cursor.moveToFirst()) {

						currentFilePath = cursor.getString(0);
						Bpower2Logs.Companion.i(TAG, "currentPhotoPath: " + currentFilePath);
					}
					cursor.close();
				}

				ImageView iView;
				if (isImageScalable) {
					iView = new ResizableImageView(enClosingActivity);
				} else {
					iView = new ImageView(enClosingActivity);
				}
				iView.setBackgroundDrawable(null);

				// A photo counts as empty when there is neither an id nor a path, or when it has
				// been deleted; the icon shows empty or add, or view or modify when a photo
				// exists.
				boolean emptyPhoto = false;

				if (value.length() == 0 && currentFilePath.length() == 0) {
					emptyPhoto = true;
				}

				// Deletion wins over a stored id, so a photo removed in this session is drawn as
				// empty before saving.
				if (photoStatus == PHOTO_STATUS_DELETED) {
					emptyPhoto = true;
				}

				if (emptyPhoto) {
					if (!isEditable) {
						iView.setImageResource(R.drawable.object_image_empty);
					} else {
						iView.setImageResource(R.drawable.object_image_add);
					}
				} else {
					if (!isEditable) {
						iView.setImageResource(R.drawable.object_image_view);
					} else {
						iView.setImageResource(R.drawable.object_image_modify);
					}
					decodeImageForView(iView, currentFilePath);
				}
				formView = iView;

				// Registration uses the field number as the listener id; registerPhotoListener
				// also sets the click handler.
				registerPhotoListener(enClosingActivity,
						String.valueOf(fieldNum));

			} else if (type == TYPE_BINARY) {

				ImageView iView = new ImageView(enClosingActivity);
				iView.setBackgroundDrawable(null);

				if (!isEditable) {
					iView.setImageResource(R.drawable.object_document_view);
				} else {
					if (value == null || value.length() == 0) {
						iView.setImageResource(R.drawable.object_document_add);
					} else {
						iView.setImageResource(R.drawable.object_document_modify);
					}
				}

				iView.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));

				formView = iView;

			} else if (type == TYPE_SUBFORM) {
				ImageView iView = new ImageView(enClosingActivity);

				// A subform counts as filled when its id is found in UI_FORM_WYNIK, or failing
				// that, in PRODINFO_FORM.
				if (!isFilledIn && value.length() > 0) {

					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
							"select * from UI_FORM_WYNIK where UFW_ID = ?",
							new String[] { value });

					if (cursor.moveToFirst()) {
						isFilledIn = true;
					}
					cursor.close();

					// The second table is checked only when the first has no row.
					if (!isFilledIn) {

						String query = "select * from PRODINFO_FORM where PIF_ID = ?";
					    cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
								query, new String[] { value });

						if (cursor.moveToFirst()) {
							isFilledIn = true;
						}
						cursor.close();
					}
				}

				// The icon shows edit, add, preview or empty, depending on whether the field is
				// editable and whether it is filled.
				if (isEditable) {
					if (isFilledIn) {
						iView.setImageResource(R.drawable.item_edit);
					} else {
						iView.setImageResource(R.drawable.item_add);
					}
				} else {
					if (isFilledIn) {
						iView.setImageResource(R.drawable.item_preview);
					} else {
						iView.setImageResource(R.drawable.item_empty);
					}

				}

				iView.setOnClickListener(new SimpleFormItemOnClickListener(
						enClosingActivity, this));
				
				formView = iView;

				// Registers only once per item, using the field number as the listener id.
				if (subFormListenerId == null) {
					registerSubformListener(enClosingActivity,
							String.valueOf(fieldNum));
				}

			} else if (type == TYPE_LISTINGS) {

				ImageView iView = new ImageView(enClosingActivity);
				// The product id is stored on the view as a tag for the listings click handler.
				iView.setTag(R.string.tag_product_id, value);
				formView = iView;


				// With shelves present, an editable field shows "all" when every shelf is
				// available, "empty" when none is, and "partial" otherwise. Without shelves no
				// image is shown.
				if (availableShelvesList != null && availableShelvesList.size() >= 1) {

					if (!isEditable) {
						iView.setImageResource(R.drawable.listing_sku_view);
					} else {

						// Both flags start true, and each shelf clears one of them.
						boolean allEmpty = true;
						boolean allFilled = true;
						for (ShelfAvailabilityItem item : availableShelvesList) {
							if (item.available) {
								allEmpty = false;
							} else {
								allFilled = false;
							}
						}

						if (allEmpty) {
							iView.setImageResource(R.drawable.listing_sku_empty);
						} else if (allFilled) {
							iView.setImageResource(R.drawable.listing_sku_all);
						} else {
							iView.setImageResource(R.drawable.listing_sku_partial);
						}
					}

				} else {
					iView.setImageDrawable(null);
				}

			}

			// Image views keep only their photo click handler; views of every other type get the
			// touch listener that starts the on-click actions.
			if (type != TYPE_IMAGE) {
				formView.setOnTouchListener(new SimpleFormItemOnTouchListener(
						enClosingActivity, this));
			}

		}



		return formView;
	}

	/**
	 * Position in onClickDependantFieldsList of the action now running. onTouch resets it, and
	 * continueAction advances it one step at a time.
	 */
	private int currentDepIdx;

	/**
	 * On finger-up with on-click actions defined, consumes the event and starts the chain at index
	 * 0. The view's own click happens only after the last action calls continueAction, which ends
	 * in performClick. Without actions the event goes on to the view's normal handling.
	 */
	private class SimpleFormItemOnTouchListener implements View.OnTouchListener {

		private Activity activity;
		private SimpleFormItem item;

		public SimpleFormItemOnTouchListener(Activity act, SimpleFormItem sfi) {
			this.activity = act;
			this.item = sfi;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// With pasting forbidden, every touch empties the clipboard and turns off selection on
			// text fields.
			if (isPasteBlocked()) {
				blockCopyAndPasteData(activity, v);
			}

			// Only the finger-up event starts the chain, so one tap runs it once.
			if (event.getAction() == MotionEvent.ACTION_UP) {

				if (onClickDependantFieldsList != null
						&& onClickDependantFieldsList.size() > 0) {
					currentDepIdx = 0;
					doSfiFunction(currentDepIdx, item);

					return true;
				}
			}

			return false;
		}

	}

	/**
	 * Runs the action at currentDepIdx. The action is expected to call continueAction when it
	 * finishes; an entry with no on-click action moves straight to continueAction. An exception
	 * thrown by an action is logged, and the chain does not advance past it.
	 */
	private void doSfiFunction(int i, SimpleFormItem sfi) {

		if (currentDepIdx < onClickDependantFieldsList.size()) {
			SfiDependency dependency = onClickDependantFieldsList
					.get(currentDepIdx);

			// An empty action text counts as no action.
			if (dependency.actionOnClick != null
					&& dependency.actionOnClick.length() > 0) {
				SfiFunction fun = SfiFunctionFactory.getFunction(
						sfi, dependency, dependency.actionOnClick);

				try {
					fun.executeFunction(SfiFunctionParser
							.getArgString(dependency.actionOnClick));
				} catch (Exception e) {
					Bpower2Logs.Companion.e("SfiOnClickListener", "Parsing function exception "
							+ e.getMessage());
				}
			} else {
				continueAction();
			}

		} else {
			continueAction();
		}

	}

	/**
	 * Opens a single-choice dialog over sloValues with no item preselected; ComboAdapter shows
	 * each row's name, and the choice goes to OnComboValueSelectedListener.
	 */
	private class ComboButtonListner implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			String[] s = new String[sloValues.size()];

			for (int i = 0; i < sloValues.size(); i++) {
				s[i] = sloValues.get(i)[1];
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					enClosingActivity);

			// The adapter works on the same row vector, so a position in the dialog is a position
			// in sloValues.
			ComboAdapter adapter = new ComboAdapter(enClosingActivity,
					android.R.layout.simple_spinner_item, sloValues);

			builder.setSingleChoiceItems(adapter, -1, new OnComboValueSelectedListener());

			AlertDialog alert = builder.create();

			alert.show();

		}

	}

	private class ComboAdapter extends ArrayAdapter<String[]> {

		public ComboAdapter(Context context, int resource, List<String[]> values) {
			super(context, resource, values);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// By using convertView, we need to do this only once.

			if (view == null) {
				// A view is inflated only when none is offered for reuse; reused views just get
				// new text.
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.combo_dialog_textview, null);
			}

			TextView tv = view.findViewById(R.id.combo_textview);
			String[] obj = getItem(position);
			tv.setText(obj[1]);

			return view;
		}

	}

	/**
	 * Shows the chosen row's name on the button, then applies the choice through
	 * dictionaryValueSelected with -1, meaning the dialog position indexes sloValues directly.
	 */
	private class OnComboValueSelectedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			((Button) formView).setText(sloValues.get(which)[1]);
			dialog.dismiss();

			// Observers are not notified on this path; only onItemSelected calls
			// onFormValueChanged.
			dictionaryValueSelected(which, -1);
			
			// When a grid sync listener is set, the sync is posted to run 20 ms later.
			if(syncGridListener != null){
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						syncGridListener.syncGrid();
					}
				}, 20);
			}
			
		}

	}

	private boolean useDialogCombo = false;
	private int rowId = 0;
	private int colId = 0;
	public List<SfiDependency> dependantFieldsList;

	public List<SfiDependency> onClickDependantFieldsList;
	private String prevVisitValue;
	private RecyclerMonitoringFragment.SyncGridListener syncGridListener;

	/**
	 * Stores the listener and notifies it at once with sloId as an int; text that is not a number
	 * is sent as 0.
	 */
	public void registerSupplierItemSelectedListener(
			SupplierItemSelectedListener supplierItemSelectedListener,
			String sloId) {

		this.supplierItemSelectedListener = supplierItemSelectedListener;

		int intSloId = 0;

		try {
			intSloId = Integer.valueOf(sloId);
		} catch (Exception e) {
			intSloId = 0;
		}

		supplierItemSelectedListener.onSuplierSelected(intSloId);

	}

	/**
	 * Passes the adapter count so dictionaryValueSelected can map the spinner position even if
	 * sloValues has gained a leading row.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		dictionaryValueSelected(position, parent.getCount());

		onFormValueChanged();

	}

	/**
	 * Maps a picked position to a row, stores its id and passes the change on to the visibility
	 * children, the dependent children (only on a real change), the item listener, the supplier
	 * check and callbacks, the batch listener, and the value-changed actions. A position outside
	 * the rows does nothing.
	 */
	private void dictionaryValueSelected(int position, int ortginalCount) {

		if (sloValues == null || position >= sloValues.size()) {
			return;
		}

		boolean isValueChanged = true;
		if (value.equals(sloValues.get(position)[0]) == false) {
			notifyDataHasChanged = true;
		}
		String oldVal = value;

		// Spinner positions are counted from the end. With count 3, position 2 and 4 rows, diff is
		// 1 and row 3 is used, so the last entry stays the last row even after a row was added at
		// the front.
		if (ortginalCount != -1) {
			int diff = ortginalCount - position;
			int p2 = sloValues.size() - diff;

			if (p2 >= sloValues.size()) {
				p2 = sloValues.size() - 1;
			}
			value = sloValues.get(p2)[0];
		} else {
			value = sloValues.get(position)[0];
		}

		isValueChanged = !value.equals(oldVal);

		// Whether the field is changed is judged against the baseline, not against the previous
		// selection.
		setIsValueChanged(!value.equals(originalValue));

		if (visibilityChildren != null && visibilityChildren.size() > 0) {
			for (int i = 0; i < visibilityChildren.size(); i++) {
				SimpleFormItem child = visibilityChildren.get(i);
				child.setVisibilityParentValue(value);

			}

			// When the field is flagged as changed, focus is briefly moved to the view and cleared
			// again, and the view's focusable-in-touch-mode setting is restored afterwards.
			if (this.isValueChanged) {
				boolean focusableInTouchMode = formView
						.isFocusableInTouchMode();
				formView.setFocusableInTouchMode(true);
				formView.requestFocus();
				formView.setFocusableInTouchMode(focusableInTouchMode);
				formView.clearFocus();
			}
		}

		// Dependent children reload only when the id really changed, so selecting the same row
		// again causes no database reads.
		if (isValueChanged) {

			Bpower2Logs.Companion.i(TAG, "onItemSelected dependentChildren:"
					+ (dependentChildren != null));

			if (dependentChildren != null) {
				for (int i = 0; i < dependentChildren.size(); i++) {
					SimpleFormItem child = dependentChildren.get(i);
					child.setDependentParentValue(value);
				}
			}
		}

		// The item listener is called on every selection, changed or not.
		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}

		// The e-mail check is switched on per document type through the registry key.
		if (getType() == TYPE_DOSTAWCA) {
			boolean showWarning = SysRegistryUtils.getInstance()
					.getRegistryValue(
							"doc_header_check_supplier_has_email_order_"
									+ docType, 0) == 1;

			if (showWarning) {
				// After the first selection, a row whose third element is missing or is not a
				// valid e-mail brings up a warning dialog.
				if (showNoEmailWarning) {

					boolean isValid;

					// Rows with only two elements fail the check.
					if (this.sloValues.get(position).length > 2
							&& this.sloValues.get(position)[2] != null) {
						isValid = checkContactEmail(this.sloValues
								.get(position)[2]);
					} else {
						isValid = false;
					}

					if (!isValid) {
						DialogFactory.getAlertDialog(
								enClosingActivity,
								enClosingActivity
										.getString(R.string.missing_email_order_warning))
								.show();
					}
				} else {
					showNoEmailWarning = true;
				}
			}

			// Supplier callbacks receive the new id as an int, or 0 when it is not numeric.
			if (isValueChanged) {
				if (supplierItemSelectedListener != null) {
					int supId = 0;
					try {
						supId = Integer.valueOf(value);
					} catch (Exception e) {
						supId = 0;
					}
					supplierItemSelectedListener.onSuplierSelected(supId);
				}
			}
		}

		// The batch listener receives the new id only when it changed.
		if (isValueChanged) {
			if (batchChangedListener != null) {
				batchChangedListener.onBatchNumChanged(value);
			}
		}

		executeOnValueChangedActions();
	}

	/**
	 * Runs each dependency's value-changed action asynchronously and handles failures by type.
	 * NoCustomerContractException is passed to the new-form access, SumTooHighException shows a
	 * warning naming the columns and the total, and other errors are logged. A
	 * BreakExecutionException adds the action text to a set, and later dependencies with the same
	 * text are then skipped.
	 */
	@SuppressLint("CheckResult")
	public void executeOnValueChangedActions() {

		if (dependantFieldsList != null) {
			// The set is per call and is filled only from error callbacks, so it affects only
			// entries checked after such an error has been delivered.
			Set<String> functions = new HashSet<String>();
			for (SfiDependency dependency : dependantFieldsList) {
				if (dependency.actionOnValueChanged != null
						&& !functions
								.contains(dependency.actionOnValueChanged)) {
					SfiFunction fun = SfiFunctionFactory.getFunction(SimpleFormItem.this,
							dependency, dependency.actionOnValueChanged);
					if (fun != null) {

						fun.executeFunctionAsync(
								SfiFunctionParser
										.getArgString(dependency.actionOnValueChanged))
								.subscribe(() -> {
                                    Bpower2Logs.Companion.i(SimpleFormItem.class.getSimpleName(),
                                            "Successfully executed function");
                                }, (e) -> {
									// The new-form access may be unset, in which case this error
									// is dropped.
									if (e instanceof NoCustomerContractException) {
										if (newFormAccesss != null) {
											newFormAccesss
													.onNoCustomerContract();
										}
									} else if (e instanceof SumTooHighException){

										SumTooHighException ex = (SumTooHighException)e;
										String s = enClosingActivity.getString(R.string.sum_too_high_on_edit_warning, ex.getColumnFieldNames(), ex.getTotalFieldName());
										DialogFactory.getAlertDialog(enClosingActivity, s).show();
									}
									else if (e instanceof BreakExecutionException)
                                    {
										functions.add(dependency.actionOnValueChanged);
                                    }
									else {
										Bpower2Logs.Companion.e(SimpleFormItem.class.getSimpleName(),
												"executeOnValueChangedActions actionOnValueChanged exception: " + e.getMessage());
									}
								});
					}
				}
			}
		}
	}

	/**
	 * Uses the platform's Patterns.EMAIL_ADDRESS; null is not valid.
	 */
	public boolean checkContactEmail(String value) {
		return value != null ? Patterns.EMAIL_ADDRESS.matcher(value).matches()
				: false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Stores "1" or "0", then notifies observers and children, runs the value-changed actions and
	 * calls the item listener, in that order.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Bpower2Logs.Companion.i(TAG, "onCheckedChanged");
		value = isChecked ? "1" : "0";

		setIsValueChanged(!value.equals(originalValue));
		onFormValueChanged();
		// Children compare against the resource strings for true and false, not against "1" or
		// "0".
		setCheckboxChildrenVisibility(value);

		executeOnValueChangedActions();

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Runs on every edit of a text or number field. Change actions and observers run only when the
	 * text differs from value. Visibility children, the item listener and parentDefinedAction run
	 * on every call.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Compares with the value before this edit; setVisibleValueInView stores the same text
		// afterwards, so its second assignment finds nothing new.
		notifyDataHasChanged = !value.equals(s.toString());

		// stepBackValue keeps the last value that was neither blank nor "0". Typing "5" and then
		// clearing the field leaves "5" there.
		if (!value.trim().isEmpty() && !value.trim().equals("0")) {
			stepBackValue = value;
		}

		value = s.toString();

		setIsValueChanged(!value.equals(originalValue));

		// Unchanged text, such as setText with the same value, skips the change actions and
		// observers.
		if (notifyDataHasChanged) {
			executeOnValueChangedActions();
			onFormValueChanged();
		}

		// Children are sent the raw text; they show themselves only when it exactly equals one of
		// their allowed ids.
		if (visibilityChildren != null) {
			for (int i = 0; i < visibilityChildren.size(); i++) {
				SimpleFormItem child = visibilityChildren.get(i);
				child.setVisibilityParentValue(value);
			}
		}

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}

		// The parent's action gets this item as its field. An exception from it, including a
		// missing function, is logged and the edit stays.
		if (parentDefinedAction != null
				&& parentDefinedAction.actionOnValueChanged != null) {
			SfiFunction fun = SfiFunctionFactory.getFunction(this,
					parentDefinedAction,
					parentDefinedAction.actionOnValueChanged);

			try {
				fun.executeFunction(SfiFunctionParser
						.getArgString(parentDefinedAction.actionOnValueChanged));
			} catch (Exception e) {
				
				Bpower2Logs.Companion.e(TAG, "afterTextChanged actionOnValueChanged exception " + e.getMessage());
			}
		}

	}

	/**
	 * The picker's month is zero-based, so one is added before formatting as yyyy-MM-dd.
	 */
	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
			int dayOfMonth) {
		value = fromDateToString(year, monthOfYear + 1, dayOfMonth);
		((Button) formView).setText(value);
		setIsValueChanged(true);
		onFormValueChanged();

		if (simpleFormItemListener != null) {
			// The form is asked to revalidate only when an item listener is present to act on it.
			revalidateForm = true;
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}

	}

	/**
	 * Stores the time as HH:mm, shows it on the button and flags the field as changed.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		value = fromTimeToString(hourOfDay, minute);
		((Button) formView).setText(value);
		setIsValueChanged(true);
		onFormValueChanged();

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}
	}

	/**
	 * Parses yyyy-MM-dd into {year, zero-based month, day} for date pickers. Dashes and spaces are
	 * dropped first. Any other length gives today, and eight characters that are not digits throw
	 * NumberFormatException.
	 */
	public static int[] fromStringToDate(String input) {
		Calendar calendar = Calendar.getInstance();
		int dd[] = { calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH) };
		String strDate = input.trim();
		strDate = strDate.replace("-", "");
		strDate = strDate.replace(" ", "");
		// Month 12 becomes index 11, which is the form Calendar and DatePicker use.
		if (strDate.length() == 8) {
			dd[0] = Integer.parseInt(strDate.substring(0, 4));
			dd[1] = Integer.parseInt(strDate.substring(4, 6)) - 1;
			dd[2] = Integer.parseInt(strDate.substring(6));
		}
		return dd;
	}

	/**
	 * Takes a 1-based month. Month and day are padded to two digits and the year is written as is,
	 * so year y, month 2, day 9 gives "y-02-09".
	 */
	public static String fromDateToString(int year, int monthOfYear,
			int dayOfMonth) {
		String ddString = String.valueOf(year) + "-";
		String month = String.valueOf(monthOfYear);
		if (month.length() == 2) {
			ddString = ddString + month + "-";
		} else {
			ddString = ddString + "0" + month + "-";
		}
		String day = String.valueOf(dayOfMonth);
		if (day.length() == 2) {
			ddString = ddString + day;
		} else {
			ddString = ddString + "0" + day;
		}
		return ddString;
	}

	/**
	 * Parses HH:mm into {hour, minute}; after colons and spaces are dropped, any length other than
	 * four gives the current time.
	 */
	public static int[] fromStringToTime(String input) {
		Calendar calendar = Calendar.getInstance();
		int dd[] = { calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE) };
		String strDate = input.trim();
		strDate = strDate.replace(":", "");
		strDate = strDate.replace(" ", "");
		if (strDate.length() == 4) {
			dd[0] = Integer.parseInt(strDate.substring(0, 2));
			dd[1] = Integer.parseInt(strDate.substring(2));
		}
		return dd;
	}

	/**
	 * Pads the hour and minute to two digits: (7, 5) gives "07:05".
	 */
	public static String fromTimeToString(int hourOfDay, int minute) {
		String ddString = "";
		String hour = String.valueOf(hourOfDay);
		if (hour.length() == 1) {
			ddString = ddString + "0" + hour + ":";
		} else {
			ddString = ddString + hour + ":";
		}
		String min = String.valueOf(minute);
		if (min.length() == 1) {
			ddString = ddString + "0" + String.valueOf(minute);
		} else {
			ddString = ddString + String.valueOf(minute);
		}
		return ddString;
	}

	/**
	 * Returns {year, 1-based month, day, hour, minute}, unlike fromStringToDate, because
	 * DateTimeDialog takes 1-based months.
	 */
	public static int[] fromStringToDateTime(String input) {
		Calendar calendar = Calendar.getInstance();
		int dd[] = { calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE) };

		// Input longer than 15 characters is read as a date in characters 0 to 9 and a time in
		// characters 11 to 15; shorter input gives the current date and time.
		if (!input.equals("") && input.length() > 15) {
			int[] date = fromStringToDate(input.substring(0, 10));
			dd[0] = date[0];
			dd[1] = date[1] + 1;
			dd[2] = date[2];

			int[] time = fromStringToTime(input.substring(11, 16));
			dd[3] = time[0];
			dd[4] = time[1];
		}
		return dd;
	}

	/**
	 * Joins the date and time forms with one space: "yyyy-MM-dd HH:mm".
	 */
	public static String fromDateTimeToString(int year, int monthOfYear,
			int dayOfMonth, int hourOfDay, int minute) {
		String ddString = fromDateToString(year, monthOfYear, dayOfMonth);
		ddString = ddString + " " + fromTimeToString(hourOfDay, minute);
		return ddString;
	}

	/**
	 * Called by DateTimeDialog with a 1-based month; stores the combined text and shows it on the
	 * button.
	 */
	@Override
	public void valueSet(int year, int monthOfYear, int dayOfMonth,
			int hourOfDay, int minute) {
		value = fromDateTimeToString(year, monthOfYear, dayOfMonth, hourOfDay,
				minute);
		((Button) formView).setText(value);
		setIsValueChanged(true);

		onFormValueChanged();

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}
	}

	/**
	 * Stores the id and shows the name. Observers and change actions are not run here; only the
	 * item listener is called.
	 */
	@Override
	public void customerSelected(String custiomerId, String customerName) {

		value = custiomerId;
		((Button) formView).setText(customerName);
		setIsValueChanged(true);

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}
	}

	/**
	 * OK of the multi-select dialog. Rebuilds value from the ticked rows as ",id1,id2," and the
	 * label as names joined by ", ". With nothing ticked, value becomes "," and the no-value text
	 * is shown. The order follows the Hashtable's key enumeration, not the row order.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Button
		String labelStr = "";
		Vector<String> valueVector = new Vector<String>();
		// Without multiSloSelection (the field was not built as a multi-select) value is kept, and
		// only the change flag and label are updated.
		if (multiSloSelection != null) {
			value = "";
			Enumeration<String> keys = multiSloSelection.keys();
			while (keys.hasMoreElements()) {
				String strKey = keys.nextElement();
				if (multiSloSelection.get(strKey)) {
					// Each ticked id is added with a leading comma, giving ",3,5" before the
					// closing comma.
					value = value + "," + sloValues.get(Integer.parseInt(strKey))[0];
					if (!labelStr.equals("")) {
						labelStr = labelStr + ", ";
					}
					labelStr = labelStr + sloValues.get(Integer.parseInt(strKey))[1];
					valueVector.add(sloValues.get(Integer.parseInt(strKey))[0]);
				}
			}
			// Adds the closing comma except when nothing was ticked. In that case value is still
			// empty at this check, so it becomes ",".
			if (!value.equals(",")) {
				value = value + ",";
			}

			// Children get the ticked ids as a list and are visible when any of them is allowed.
			if (visibilityChildren != null) {
				for (int i = 0; i < visibilityChildren.size(); i++) {
					SimpleFormItem child = visibilityChildren.get(i);
					child.setVisibilityParentValue(valueVector);
				}
			}

		}

		// The change flag compares the rebuilt text with the baseline, so ticking the same rows in
		// another order can still count as a change.
		setIsValueChanged(!value.equals(originalValue));

		if (labelStr.equals("")) {
			labelStr = SFARuntime.getInstance().getAppContext().getString(
					R.string.no_value_label);
		}

		((Button) formView).setText(labelStr);

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}

	}

	/**
	 * Records each tick by row index; onClick reads these entries when OK is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		multiSloSelection.put(String.valueOf(which), isChecked);
	}

	/**
	 * Splits the stored ",3,5," into its non-empty ids and sends them to every visibility child.
	 */
	private void setMultiSloChildrenVisibility() {
		String valueVector[] = value.split(",");
		Vector<String> valueVecto = new Vector<String>();

		for (int i = 0; i < valueVector.length; i++) {
			if (!valueVector[i].equals("")) {
				valueVecto.add(valueVector[i]);
			}
		}

		if (visibilityChildren != null) {
			for (int i = 0; i < visibilityChildren.size(); i++) {
				SimpleFormItem child = visibilityChildren.get(i);
				child.setVisibilityParentValue(valueVecto);
			}
		}
	}

	/**
	 * Callback from PhotoManager after the photo screen. Callbacks with another listener id are
	 * ignored.
	 */
	@Override
	public void photoSaved(String listenerId, String path, String checksum) {

		Bpower2Logs.Companion.i(TAG, "new photo path: " + path);

		// The result is applied only when the callback's id is this item's key.
		if (listenerId.equals(photoListenerId)) {

			// A non-empty path means a new photo: the icon shows modify and the checksum is kept
			// for DTB_CRC.
			if (path.length() > 0) {
				((ImageView) formView)
						.setImageResource(R.drawable.object_image_modify);
				this.fileCheckSum = checksum;

			} else {
				// An empty path means the photo was removed. prepareDataForSaving then deletes the
				// stored row, because value still holds the id while the staged path is empty.
				photoStatus = PHOTO_STATUS_DELETED;
				((ImageView) formView)
						.setImageResource(R.drawable.object_image_add);
				formView.invalidate();
			}

			// The new path becomes the staged file; its change time is used as DTB_CZAS_UTW and as
			// the folder date for a new row.
			currentFilePath = path;
			valueChangeTime = new Date();
			setIsValueChanged(true);
			revalidateForm = true;

			if (simpleFormItemListener != null) {
				simpleFormItemListener.onSimpleFormItemValueChanged(this);
			}

			// Only a ResizableImageView with a non-empty path gets a decoded bitmap; other image
			// views keep the icon.
			decodeImageForView(formView, path);

			formView.invalidate();

		}

		// Resumes a waiting dependency chain only when a photo was actually stored.
		if (dependancyActionListener != null && currentFilePath.length() > 0) {
			dependancyActionListener.continueAction();
		}
	}

	/**
	 * Returns the stored blob id, not the file path.
	 */
	@Override
	public String getCurrentPhoto() {
		return this.value;
	}

	/**
	 * Persists a changed image or binary field and returns 1 without doing anything for other
	 * types, unchanged fields or when isWriteMode is false. With a staged file it moves the file
	 * under SFA/pdata and updates or inserts a DANE_TRANS_BLOB row, returning that database call's
	 * result. Without a staged file but with an id, it deletes the stored file and row.
	 * PhotoSavingException carries 1 for a missing staged file, 2 for a failed move and 101 when
	 * no new id is available.
	 */
	public int prepareDataForSaving(boolean isWriteMode, String id1,
			String id2, String idClient, int typ) throws PhotoSavingException {

		if (type != TYPE_IMAGE && type != TYPE_BINARY) {
			return 1;
		}

		if (!isValueChanged) {
			return 1;
		}

		if (!isWriteMode) {
			return 1;
		}

		// A staged file replaces or creates the stored one.
		if (isValueChanged && currentFilePath.length() > 0) {
			String fileExt;

			// Staged binary paths keep the picked file's extension, which is cut off here to reach
			// the encoded copy: "temp/binary_file_9.pdf" gives ".pdf" and "temp/binary_file_9".
			// Images always use ".jpg".
			if(type == TYPE_BINARY){
				fileExt = "." + currentFilePath.split("\\.")[1];
				currentFilePath = currentFilePath.split("\\.")[0];
			}else {
				fileExt = ".jpg";
			}
			
			// The staged file has to exist at SFA/pdata plus the relative path, otherwise saving
			// stops with code 1.
			File file = new File(Environment.getExternalStorageDirectory() + "/SFA/pdata/" + currentFilePath );

			if (!file.exists()) {
				Bpower2Logs.Companion.i(TAG, "image file not found "
						+ Environment.getExternalStorageDirectory() + "/SFA/pdata/" + currentFilePath);
				throw new PhotoSavingException(1);
			}

			int ret = -1;

			ContentValues values = new ContentValues();
			values.put("DTB_ID_OBIEKT1", id1);
			// The second object id and the client are written only when given; a client of "0"
			// counts as none.
			if (id2.length() > 0) {
				values.put("DTB_ID_OBIEKT2", id2);
			}

			// Only a non-null, non-empty client id other than "0" goes into DTB_ID_KLIENT.
			if (idClient != null && idClient.length() > 0
					&& !idClient.equals("0")) {
				values.put("DTB_ID_KLIENT", idClient);
			}

			// The adding rep comes from persistence as "rep_id" and has to parse as an integer.
			values.put("DTB_ID_DODAL", Integer.parseInt(SFARuntime.getInstance()
					.getSfaPersistence().getString("rep_id", "")));

			// DTB_CZAS_DOD is the save moment, and DTB_CZAS_UTW is when the file was picked or
			// taken.
			Date currentDate = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			values.put("DTB_CZAS_DOD", format.format(currentDate));
			values.put("DTB_CZAS_UTW", format.format(valueChangeTime));
			values.put("DTB_ROZMIAR", file.length());
			values.put("DTB_ENUM_TYP", typ);
			values.put("DTB_SORT", 0);
			values.put("DTB_AKTYW", 1);
			values.put("DTB_BLOB", "");

			// pole ma juz przypisany plik - aktualizacja istniejacego wpisu
			if (value.length() > 0 && !value.equals(defaultValue)) {

				// This branch updates the field's existing row; it is chosen when value is set and
				// differs from the default. A value equal to the default takes the insert path,
				// which leaves the default's row untouched.
				String query = "select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?";
				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
						query, new String[] { value });

				String currentPhotoPath = "";
				if (cursor.moveToFirst()) {
					currentPhotoPath = cursor.getString(0);
					Bpower2Logs.Companion.i(TAG, "currentPhotoPath: " + currentPhotoPath);

				}
				cursor.close();

				File oldPhoto = new File(
						Environment.getExternalStorageDirectory()
								+ "/SFA/pdata/" + currentPhotoPath);
				if (oldPhoto.exists()) {
					if (!oldPhoto.delete()) {
						Bpower2Logs.Companion.i(TAG, "deleting old photo error");
					}
				}

				// The old row's folder is reused. An image is named after its id, while a binary
				// file keeps the old file name, so DTB_PLIK_NAZWA stays the same.
				String fileNames[] = currentPhotoPath.split("/");
				String pathFolder = Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/" + fileNames[0];
				File directory = new File(pathFolder);
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}

				String newFilePath;

				// Image files are stored under their blob id.
				if (type == TYPE_IMAGE) {
					newFilePath = pathFolder + "/" + value;
				} else {
					newFilePath = pathFolder + "/" + fileNames[1];
				}

				File newFilePhoto = new File(newFilePath);

				// A failed rename stops the save with code 2 before the row is touched.
				if (file.renameTo(newFilePhoto) == false) {
					Bpower2Logs.Companion.i(TAG, "moving file failed: " + newFilePath);
					throw new PhotoSavingException(2);
				}

				Bpower2Logs.Companion.i(TAG, "update file new path: " + pathFolder + "/" + value);

				// The stored path is unchanged, because the new file took the old file's place.
				values.put("DTB_PLIK_NAZWA", currentPhotoPath);


				if(type == TYPE_IMAGE){
					values.put("DTB_NAZWA", value + fileExt);
				}else {
					values.put("DTB_NAZWA", fileNames[1] + fileExt);
				}

				values.put("DTB_CRC", fileCheckSum);
				Bpower2Logs.Companion.i(TAG, "checkSum: " + fileCheckSum);

				// Updates the row whose DTB_ID equals the current value.
				ret = DatabaseUtils.getInstance().updateInTable(
						Integer.parseInt(value), "DANE_TRANS_BLOB", values, "DTB_ID");

			} else {

				// New files go into a folder named after valueChangeTime, with the file name taken
				// from the next id in range "144" of DANE_TRANS_BLOB.
				String folderName = new SimpleDateFormat("yyyMMdd")
						.format(valueChangeTime) + "/";
				String fileName = String.valueOf(DatabaseUtils.getInstance()
						.getNextRangeId("144", "DANE_TRANS_BLOB"));

				// An id of "0" or an empty id stops the save with code 101 before any file is
				// moved.
				if (fileName.equals("0") || fileName.isEmpty()) {
					throw new PhotoSavingException(101);
				}

				String pathFolder = Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/" + folderName;
				File directory = new File(pathFolder);
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}

				File newFilePhoto = new File(pathFolder + fileName);
				if (file.renameTo(newFilePhoto) == false) {
					Bpower2Logs.Companion.i(TAG, "moving file failed: " + pathFolder + fileName);
					throw new PhotoSavingException(2);
				}
				// The relative path is folder/id, which is the form onBinaryFieldClick splits on
				// its slash.
				values.put("DTB_PLIK_NAZWA", folderName + fileName);
				values.put("DTB_NAZWA", fileName + fileExt);
				values.put("DTB_CRC", fileCheckSum);
				Bpower2Logs.Companion.i(TAG, "checkSum: " + fileCheckSum);

				// Inserts the row through the same id range; the result is this method's return
				// value.
				ret = DatabaseUtils.getInstance().saveToTableWithRange(
						"144", "DANE_TRANS_BLOB", values,
						"DTB_ID");
				// On success the field now points at the new row.
				if (ret > 0) {
					this.value = fileName;
				}

			}
			if (ret > 0) {
				file.delete();
			}

			return ret;
		} else if (value.length() == 0 || currentFilePath.length() != 0) {
			// nie ma przypisanego zadnego zdjecia do pola i nie bylo zmiany nic
			// nie rob
			return 1;
		} else {

			// No staged file while the field is changed and still holds an id means the file was
			// removed. The stored file is deleted from disk and its row from the table.
			String query = "select DTB_PLIK_NAZWA from DANE_TRANS_BLOB where DTB_ID = ?";
			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					query, new String[] { value });

			String currentPhotoPath = "";
			if (cursor.moveToFirst()) {
				currentPhotoPath = cursor.getString(0);
				Bpower2Logs.Companion.i(TAG, "currentPhotoPath: " + currentPhotoPath);

			}
			cursor.close();

			// usuwam z dysku i z DB stare zdjecie:
			File oldPhoto = new File(Environment.getExternalStorageDirectory()
					+ "/SFA/pdata/" + currentPhotoPath);
			if (oldPhoto.exists()) {
				if (!oldPhoto.delete()) {
					Bpower2Logs.Companion.i(TAG, "deleting old photo error");
				} else {
					Bpower2Logs.Companion.i(TAG, "usuwam z dysku plik: " + currentPhotoPath);
				}
			}

			int ret = -1;
			// Returns the delete call's result, and the field's value becomes empty.
			ret = DatabaseUtils.getInstance().deleteFormTable(this.value,
					"DANE_TRANS_BLOB", "DTB_ID");
			value = "";
			return ret;
		}

	}

	/**
	 * Reads the picked file, stores its CRC32 in fileCheckSum and writes its Base64 text to
	 * SFA/pdata/outputFilePath. OpenBinaryFileTask reverses this encoding. The work runs off the
	 * main thread, so fileCheckSum is set only once the task finishes, and a save started before
	 * then sees the earlier checksum.
	 */
	public class SaveBinaryFileTask extends AsyncTask<Void, Void, Void> {

		private String inputFilePath;
		private String outputFilePath;

		public SaveBinaryFileTask(String inputFilePath, String outputFilePath) {
			this.inputFilePath = inputFilePath;
			this.outputFilePath = outputFilePath;
		}

		/**
		 * A read or open failure returns before anything is written, leaving no encoded copy and
		 * the earlier checksum.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			ByteArrayOutputStream byteArrayOutputStream = null;
			InputStream inputStream = null;
			byte[] buffer = new byte[1024];
			byteArrayOutputStream = new ByteArrayOutputStream();
			try {
				int bytesRead = 0;
				inputStream = new FileInputStream(inputFilePath);

				try {
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, bytesRead);
					}
				} catch (Exception e) {
					Bpower2Logs.Companion.e(TAG, "reading binary file error " + e.getMessage());
					return null;
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "opening binary file error " + e.getMessage());
				return null;
			} finally {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}

			// The whole file is held in memory twice, once as bytes and once as Base64 text.
			byte[] fileBytes = byteArrayOutputStream.toByteArray();

			org.apache.commons.net.util.Base64 b64 = new Base64();

			// The checksum is taken over the raw bytes, and OpenBinaryFileTask recomputes it over
			// the decoded bytes, so the two match for an unchanged file.
			fileCheckSum = ChecksumManager.getCRC32FromByte(fileBytes);

			String binaryFileString = b64.encodeToString(fileBytes);

			// A write failure deletes the partly written output.
			File file = null;
			try {
				file = new File(Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/" + outputFilePath);
				FileWriter fileWriter = null;
				fileWriter = new FileWriter(file);
				BufferedWriter bufs = new BufferedWriter(fileWriter);
				try {
					bufs.write(binaryFileString);
					bufs.flush();
				} finally {
					bufs.close();
				}

			} catch (IOException e) {
				Bpower2Logs.Companion.e(TAG, "writing binary file error " + e.getMessage());
				if (file != null) {
					file.delete();
				}
			}

			return null;
		}

	}

	/**
	 * Maps "1" to the checkbox true text and anything else to the false text, and sends that text
	 * to each visibility child.
	 */
	private void setCheckboxChildrenVisibility(String value) {
		String boolValue = null;

		if (value.equals("1")) {
			boolValue = SFARuntime.getInstance().getAppContext().getString(
					R.string.simple_form_item_checkbox_true_value);
		} else {
			boolValue = SFARuntime.getInstance().getAppContext().getString(
					R.string.simple_form_item_checkbox_false_value);
		}

		if (visibilityChildren != null) {
			for (int i = 0; i < visibilityChildren.size(); i++) {
				SimpleFormItem child = visibilityChildren.get(i);
				child.setVisibilityParentValue(boolValue);
			}
		}

	}

	/**
	 * Only a ResizableImageView loads a bitmap. An empty path switches resizing off, and plain
	 * image views are left unchanged.
	 */
	private void decodeImageForView(View formView, String path) {

		if (formView instanceof ResizableImageView) {
			ResizableImageView imageView = (ResizableImageView) formView;
			if (path.length() > 0) {
				imageView.setIsResizable(true);
				new DecodeImageTask(enClosingActivity, path,
						new DecodeImageListener((ImageView) formView))
						.execute();

			} else {
				imageView.setIsResizable(false);
			}
		}

	}

	/**
	 * Puts the decoded bitmap into the view given at creation and redraws it.
	 */
	private class DecodeImageListener implements
			DecodeImageTask.DecodeImageListener {

		private ImageView imageView;

		public DecodeImageListener(ImageView view) {
			imageView = view;
		}

		@Override
		public void onImageDecoded(Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
		}

	}

	/**
	 * Result of a file download. Status 1 renames the download to the DTB_PLIK_NAZWA of the row
	 * for value (or for the default) and opens it without a CRC check. Status -2 deletes the empty
	 * download and reports it, and any other status shows a download error.
	 */
	@Override
	public void fileDownloaded(int status, String filePath, Activity activity) {

		if (status == 1) {
			// A field still showing its default uses the default's id for the lookup.
			String afterDownloadValue = value.length() > 0 ? value
					: defaultValue;

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					"select DTB_PLIK_NAZWA, DTB_CRC from DANE_TRANS_BLOB where DTB_ID = ?",
					new String[] { afterDownloadValue });

			String localFileName;
			String crcFromDb;
			if (cursor.moveToFirst()) {

				localFileName = cursor.getString(0);
				crcFromDb = cursor.getString(1);

			} else {
				cursor.close();
				Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.file_not_found_in_db,
						Toast.LENGTH_LONG).show();
				return;

			}
			cursor.close();

			// The download lands at filePath and is renamed to the stored local name so later
			// opens find it.
			File from = new File(Environment.getExternalStorageDirectory(),
					"SFA/pdata/" + filePath);
			File to = new File(Environment.getExternalStorageDirectory(),
					"SFA/pdata/" + localFileName);
			Bpower2Logs.Companion.i(TAG, "change filename: " + "SFA/pdata/" + filePath + " na: "
					+ "SFA/pdata/" + localFileName);

			from.renameTo(to);

			// The second part of the download path gives the output name; true skips the CRC check
			// because the file was just downloaded.
			new OpenBinaryFileTask(activity, localFileName,
					filePath.split("/")[1], crcFromDb, true, sFI).execute();
		} else if (status == -2) {

			// An empty download is removed so it is not opened later.
			File toDel = new File(Environment.getExternalStorageDirectory(),
					"SFA/pdata/" + filePath);
			if (toDel.exists()) {
				toDel.delete();
			}

			Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.binary_file_empty,
					Toast.LENGTH_LONG).show();
		} else {

			Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.photo_download_error,
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Decodes a Base64 file at SFA/pdata/localName into SFA/pdata/temp/extensionName and opens it
	 * with ACTION_VIEW, using the MIME type for its extension. Unless freshDownload is set, the
	 * CRC32 of the decoded bytes must equal the given checksum. On a mismatch the user is offered
	 * a download, and the result goes to fileDownloadListener.
	 */
	public static class OpenBinaryFileTask extends AsyncTask<Void, Void, Void> {

		String localName = null;
		String extensionName = null;
		String checksumFromDb = null;
		protected byte[] fileBytes = null;
		protected File binaryFile = null;
		protected ProgressDialog progressDialog;
		Activity act;
		private boolean checkSumValid = false;

		private RepositoryDocsListFragment.RepositoryDocListener repositoryDocListener = null;

		/**
		 * True skips the CRC comparison; used for newly downloaded and staged files, which have no
		 * stored checksum to compare with.
		 */
		private boolean freshDownload;
		private FileDownloadTask.FileDownloadListener fileDownloadListener;

		public OpenBinaryFileTask(Activity act, String localName,
				String extensionName, String checksum, boolean freshDownload,
				FileDownloadTask.FileDownloadListener fileDownloadListener) {
			this.localName = localName;
			this.extensionName = extensionName;
			this.act = act;
			this.checksumFromDb = checksum;
			this.freshDownload = freshDownload;
			this.fileDownloadListener = fileDownloadListener;
		}

		/**
		 * The progress dialog is shown only while the activity is alive.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (act != null && !act.isFinishing()) {
				progressDialog = ProgressDialog.show(act, "",
						act.getString(R.string.message_please_wait), true);
			}
		}

		/**
		 * Reading and decoding happen here, off the main thread; the result is handed to
		 * onPostExecute through checkSumValid and binaryFile.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			Bpower2Logs.Companion.i("openTask", "OpenBinaryFileTask extensionName "
					+ this.extensionName);

			Base64 b64 = new Base64();
			InputStream is = null;
			ByteArrayOutputStream os = null;

			try {
				String path = Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/" + this.localName;
				Bpower2Logs.Companion.i("openTask", "localName " + this.localName);
				is = new FileInputStream(path);
				os = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}

				os.flush();
				byte[] encodedData = os.toByteArray();
				String encodedString = new String(encodedData);
				os.close();

				// The file contents are Base64 text, and these are the original bytes.
				fileBytes = b64.decode(encodedString);

				// Without freshDownload the decoded bytes must match the checksum from the
				// database.
				if (freshDownload) {
					checkSumValid = true;
				} else {
					String currentCrc = ChecksumManager
							.getCRC32FromByte(fileBytes);
					Bpower2Logs.Companion.i(TAG, "type binary currentCrc " + currentCrc
							+ " crcFromDb " + checksumFromDb);
					if (currentCrc.equals(checksumFromDb)) {
						checkSumValid = true;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing encoded file returns early, so checkSumValid stays false and
				// onPostExecute offers a download.
				Bpower2Logs.Companion.i(TAG, "FileNotFoundException: "
						+ Environment.getExternalStorageDirectory()
						+ "/SFA/pdata/" + this.localName);
				return null;
			} catch (Exception e) {
				Bpower2Logs.Companion.i(TAG, "error during reading coded binary file: " + e.getMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e1) {
					}
				}
			}

			FileOutputStream fos = null;

			Bpower2Logs.Companion.i("openTask", "tempFilePath "
					+ Environment.getExternalStorageDirectory() + "/SFA/pdata/"
					+ "temp/");

			// Decoded files are written to SFA/pdata/temp, which is created when missing.
			File tempDirFile = new File(Environment.getExternalStorageDirectory() + "/SFA/pdata/" + "temp/");
			if (!tempDirFile.isDirectory()) {
				tempDirFile.mkdirs();
			}

			// The output keeps the external file name, so its extension decides the MIME type.
			String binaryFilePath = Environment.getExternalStorageDirectory()
					+ "/SFA/pdata/temp/" + this.extensionName;

			try {
				fos = new FileOutputStream(binaryFilePath);
				fos.write(this.fileBytes);
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "FileOutputStream error: " + e.getMessage());
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e1) {
					Bpower2Logs.Companion.e(TAG, "closing resources error " + e1.getMessage());
				}
			}

			// A failed write leaves no file, and onPostExecute then opens nothing.
			this.binaryFile = new File(binaryFilePath);

			if(!this.binaryFile.exists()){
				Bpower2Logs.Companion.e(TAG, "Saving file error ");
			}

			return null;
		}

		/**
		 * Runs on the main thread: closes the progress dialog and then opens the file, or asks
		 * whether to download a newer copy.
		 */
		@Override
		protected void onPostExecute(Void param) {
			// A finishing activity gets no dialogs or intents.
			if (act == null || act.isFinishing()) {
				return;
			}
			progressDialog.dismiss();

			// The repository list is told the task finished whatever the outcome.
			if (this.repositoryDocListener != null) {
				this.repositoryDocListener.onOpenBinaryTaskFinish();
			}

			// A valid checksum opens the decoded file; otherwise the user is asked about the
			// server copy.
			if (checkSumValid) {

				if (binaryFile != null && binaryFile.exists()) {
					Bpower2Logs.Companion.i(TAG, "binaryFile exists ");
					boolean opened = false;
					try {
						// The text after the last dot, in lower case, is looked up in MimeTypeMap;
						// a name without a dot uses the whole name.
						String extension = this.extensionName.substring(
								this.extensionName.lastIndexOf(".") + 1)
								.toLowerCase();

						String mimetype = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(extension);
						Bpower2Logs.Companion.i(TAG, "extension " + extension + " mimetype: "
								+ mimetype);
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// From Android 10 the file is shared through the FileProvider authority
						// with read permission granted; older versions pass a file Uri directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							Uri uri = FileProvider.getUriForFile(SFARuntime.getInstance().getAppContext(),
									"pl.sellero.sfa.provider", binaryFile);
							intent.setDataAndType(uri,
									mimetype);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							intent.setDataAndType(Uri.fromFile(binaryFile),
									mimetype);

						}
						SFARuntime.getInstance().getAppContext().startActivity(intent);
						opened = true;
					} catch (Exception e) {
						Bpower2Logs.Companion.i(TAG, "Error while opening the file whit memetype set: " + e.getMessage());
					}

					// When opening with a type fails, a second attempt sends the file Uri alone,
					// and a toast follows if no app can open it.
					if (!opened) {
						try {
							Intent intent = new Intent(
									android.content.Intent.ACTION_VIEW);
							intent.setData(Uri.fromFile(binaryFile));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							SFARuntime.getInstance().getAppContext().startActivity(intent);
						} catch (Exception e) {
							Bpower2Logs.Companion.i(TAG, "Error while opening the file: " + e.getMessage());
							Toast.makeText(
									act,
									R.string.activity_not_found_to_handle_intent,
									Toast.LENGTH_LONG).show();
						}
					}
				}

			} else {
				// A checksum mismatch or unreadable file offers to download the server copy.
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(R.string.new_version_of_file_found_on_server)
						.setCancelable(false)
						.setPositiveButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_yes_label),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										// The download path is the local folder plus the external
										// name, which fileDownloaded later splits on its slash.
										new FileDownloadTask(act,
												fileDownloadListener,
												localName.split("/")[0] + "/"
														+ extensionName)
												.execute();
									}
								})
						.setNegativeButton(
								SFARuntime.getInstance().getAppContext().getString(
										R.string.button_no_label),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

		public void setRepositoryDocListener(
				RepositoryDocsListFragment.RepositoryDocListener repositoryDocListener) {
			this.repositoryDocListener = repositoryDocListener;

		}
	}

	/**
	 * No special Parcelable contents.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes a subset of fields; readFromParcel must read them back in the same order and types.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPlainLabel());
		dest.writeString(getValue());
		dest.writeInt(getType());
		dest.writeString(getSloKatId());
		dest.writeString(getDefaultValue());

		dest.writeByte((byte) (isValueChanged() ? 1 : 0));
		dest.writeString(getCurrentFilePath());
		dest.writeString(getFileCheckSum());
		// A presence byte comes before the optional change time, so a null time writes nothing
		// more.
		dest.writeByte((byte) (getValueChangeTime() != null ? 1 : 0));
		if (getValueChangeTime() != null) {
			dest.writeLong(getValueChangeTime().getTime());
		}
		dest.writeInt(getLen1());
		dest.writeInt(getLen2());
		dest.writeByte((byte) (isSpecialZeroValueProcessing() ? 1 : 0));

		dest.writeInt(getFieldNum());

	}

	/**
	 * Reads fields in the order writeToParcel wrote them. setValue also sets originalValue, and
	 * setDefaultValue converts a boolean default only when type is already set, which holds
	 * because type is read first.
	 */
	private void readFromParcel(Parcel in) {

		setLabel(in.readString());
		// The restored value also becomes the baseline, and the change flag is restored separately
		// below.
		setValue(in.readString());
		setType(in.readInt());
		setSloKatId(in.readString());
		// getDefaultValue is what was written, so a date ">=now" default comes back empty.
		setDefaultValue(in.readString());

		setIsValueChanged(in.readByte() != 0);
		setCurrentFilePath(in.readString());
		setFileCheckSum(in.readString());
		if (in.readByte() != 0) {
			setValueChangeTime(new Date(in.readLong()));
		}
		setLen1(in.readInt());
		setLen2(in.readInt());
		setSpecialZeroValueProcessing(in.readByte() != 0);
		setFieldNum(in.readInt());

	}

	/**
	 * Creator used by the platform to rebuild items from a Parcel.
	 */
	public static final Parcelable.Creator<SimpleFormItem> CREATOR = new Parcelable.Creator<SimpleFormItem>() {
		@Override
		public SimpleFormItem createFromParcel(Parcel in) {
			return new SimpleFormItem(in);
		}

		@Override
		public SimpleFormItem[] newArray(int size) {
			return new SimpleFormItem[size];
		}
	};

	/**
	 * Callback from the file explorer. Only the id matching this field's number is handled.
	 */
	@Override
	public void binaryFileSaved(String listenerId, String filePath) {

		// The field number is the key loadFileFromCard registered under.
		if (listenerId.equals(String.valueOf(fieldNum))) {
			valueChangeTime = new Date();
			setIsValueChanged(true);

			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/SFA/pdata/temp");
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}

			// The text after the last dot is kept as the extension; a name without a dot keeps the
			// whole name as its extension.
			String splitted[] = filePath.split("\\.");

			// The new name is binary_file_ plus the current milliseconds. A picked "/x/doc.pdf"
			// gives currentFilePath "temp/binary_file_123.pdf", while the encoded copy is written
			// to "temp/binary_file_123".
			String fileEntry = "binary_file_"
					+ String.valueOf(System.currentTimeMillis());
			String fileNewName = fileEntry + "." + splitted[splitted.length - 1];
			

			// The staged path keeps the extension, which prepareDataForSaving and the open paths
			// split off again.
			currentFilePath = "temp/"+fileNewName;

			fileDeleted = false;

			ImageView iView = (ImageView) formView;
			iView.setImageResource(R.drawable.object_document_modify);
			formView = iView;
			formView.invalidate();

			// the encoded copy is stored without the extension
			new SaveBinaryFileTask(filePath, "temp/" + fileEntry).execute();

		}

	}

	/**
	 * Opens the photo screen with the staged path, the listener id, the editable flag and the blob
	 * id; the result arrives through photoSaved.
	 */
	public void startPhotoActivity() {
		Intent intent = new Intent(enClosingActivity, SimpleFormImageScreen.class);
		intent.putExtra("input_image_name", currentFilePath);
		intent.putExtra("photo_listener_id",
				String.valueOf(this.photoListenerId));
		intent.putExtra("photo_editable", isEditable);
		intent.putExtra("input_value", value);

		enClosingActivity.startActivity(intent);
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	/**
	 * Called by other items this one observes; runs this item's on-request actions.
	 */
	@Override
	public void notifyFormValueChanged() {
		requstDependantActions();

	}

	/**
	 * Receives this item after each value change made in its own handlers.
	 */
	public interface SimpleFormItemListener {
		public void onSimpleFormItemValueChanged(SimpleFormItem sfi);

	}

	private SimpleFormItemListener simpleFormItemListener = null;
	/**
	 * Value before the latest edit that was neither blank nor "0"; see afterTextChanged.
	 */
	private String stepBackValue = "";
	private boolean isFilledIn;
	private NewFormFragment.NewFormAccesss newFormAccesss;
	private int formStatus;
	private RecyclerMonitoringFragment.MonitoringDataAccess monitoringDataAccess;
	private RecyclerMonitoringFragment.MonitoringDataAccess additionalMonitoringDataAccess;
	private FormDataAccess formDataAccess;

	/**
	 * Right after prepareDictionaryValues this is the same vector object as sloValues.
	 */
	private Vector<String[]> sloValuesAll;
	private boolean showScanBtn;

	public void setSimpleFormItemListener(SimpleFormItemListener listener) {
		this.simpleFormItemListener = listener;
	}

	public void setRevalidateForm(boolean value) {
		this.revalidateForm = value;
	}

	public boolean isRevalidateForm() {
		return revalidateForm;
	}

	/**
	 * Replaces the list that value-changed, focus-lost and on-request actions are read from.
	 */
	public void setDependantFieldsList(List<SfiDependency> dependantFieldsList) {
		this.dependantFieldsList = dependantFieldsList;

	}

	public void addDependantField(SfiDependency depField) {
		if (dependantFieldsList == null) {
			dependantFieldsList = new ArrayList<SfiDependency>();
		}

		dependantFieldsList.add(depField);
	}

	public List<SfiDependency> getDependantFieldsList() {
		return dependantFieldsList;
	}

	/**
	 * On-click actions run in the order they are added, one after another through continueAction.
	 */
	public void addOnClickDependantField(SfiDependency depField) {
		if (onClickDependantFieldsList == null) {
			onClickDependantFieldsList = new ArrayList<SfiDependency>();
		}

		onClickDependantFieldsList.add(depField);
	}

	/**
	 * Advances the on-click chain. After the last action it performs the view's click, so the
	 * normal click handler runs last.
	 */
	@Override
	public void continueAction() {

		currentDepIdx++;
		if (currentDepIdx < onClickDependantFieldsList.size()) {
			doSfiFunction(currentDepIdx, this);
		} else {
			formView.performClick();
		}
	}

	public void setDependancyActionListener(
			DependancyActionListener actionListener) {
		this.dependancyActionListener = actionListener;

	}

	/**
	 * The result id is the saved form result when positive, otherwise the current values id. The
	 * subform data is kept to be sent again on the next open.
	 */
	@Override
	public void subformClosed(String listenerId, NewFormData data) {
		// Prefers uiFormWynikId when it is above zero.
		value = Integer
				.toString(data.uiFormWynikId > 0 ? data.uiFormWynikId : data.currentFormValuesId);
		subform = data;
		isFilledIn = true;
		setIsValueChanged(true);
		revalidateForm = true;

		if (simpleFormItemListener != null) {
			simpleFormItemListener.onSimpleFormItemValueChanged(this);
		}
	}

	/**
	 * After this any non-empty value counts as changed on the next check.
	 */
	public void resetOriginalValue() {
		originalValue = "";
	}

	public void setPhotoStatus(int photoStatus) {
		this.photoStatus = photoStatus;
	}

	public View getFormView() {
		return formView;
	}

	public String getFileCheckSum() {
		return fileCheckSum;
	}

	public void setFileCheckSum(String fileCheckSum) {
		this.fileCheckSum = fileCheckSum;
	}

	public Date getValueChangeTime() {
		return valueChangeTime;
	}

	public int getBusinessId() {
		return businessId;
	}

	public void setBusinessId(int businessId) {
		this.businessId = businessId;
	}

	public void setValueChangeTime(Date valueChangeTime) {
		this.valueChangeTime = valueChangeTime;
	}

	public String getCurrentFilePath() {
		return currentFilePath;
	}

	public void setCurrentFilePath(String currentFilePath) {
		this.currentFilePath = currentFilePath;
	}

	public void setSuggestedResults(List<String> results) {
		this.suggestedResults = results;

	}

	public List<String> getSuggestedResults() {
		return suggestedResults;
	}

	List<ShelfAvailabilityItem> availableShelvesList;

	public void setAvailableShelvesList(List<ShelfAvailabilityItem> shelfList) {
		this.availableShelvesList = shelfList;
	}

	private NewFormData subform;
	private String subFormListenerId;
	BatchChangedListener batchChangedListener = null;

	public void setDocType(int docType) {
		this.docType = docType;
	}

	/**
	 * Sets the value and marks it changed without moving the baseline, unlike setValue.
	 */
	public void setNewValue(String value) {
		this.value = value;
		setIsValueChanged(true);

	}

	/**
	 * Restores the baseline text; the change flag is left as it is.
	 */
	public void resetValue() {
		value = originalValue;
	}

	public void setNotifyDataHasChanged(boolean notifyDataHasChanged) {
		this.notifyDataHasChanged = notifyDataHasChanged;
	}

	public boolean isNotifyDataHasChanged() {
		return notifyDataHasChanged;
	}

	public int getUipBdNr() {
		return uipBdNr;
	}

	public void setUipBdNr(int uipBdNr) {
		this.uipBdNr = uipBdNr;
	}

	public String getUipBdNazwa() {
		return uipBdNazwa;
	}

	public void setUipBdNazwa(String uipBdNazwa) {
		this.uipBdNazwa = uipBdNazwa;
	}

	public void setWppMin(String wppMin) {
		this.wppMin = wppMin;

	}

	public void setWppMax(String wppMax) {
		this.wppMax = wppMax;

	}

	/**
	 * Builds the limit hint from wppMin and wppMax. Returns null when there is no minimum.
	 */
	public String getWppLimitLabel() {
		if (wppMin == null || wppMin.equals("null")) {
			return null;
		}

		boolean limitSimpleValue = false;

		// Equal integer bounds are one limit: "5" and "5" use the single text, while "5" and "10",
		// or bounds that are not integers, use the range text.
		try {
			int minInt = Integer.parseInt(wppMin);
			int maxInt = Integer.parseInt(wppMax);
			if (minInt == maxInt) {
				limitSimpleValue = true;
			}
		} catch (Exception e) {
			limitSimpleValue = false;
		}

		String limitLabel = null;

		// [MIN] and [MAX] in the resource text are replaced by the bound strings.
		if (limitSimpleValue) {
			limitLabel = SFARuntime.getInstance().getAppContext()
					.getString(R.string.wpp_single_limit_label)
					.replaceAll("\\[MIN\\]", wppMin);
		} else {
			limitLabel = SFARuntime.getInstance().getAppContext()
					.getString(R.string.wpp_double_limit_label)
					.replaceAll("\\[MIN\\]", wppMin)
					.replaceAll("\\[MAX\\]", wppMax);
		}

		return limitLabel;

	}

	public void setLimitLabelView(View limitLabelView) {
		this.limitLabelView = limitLabelView;
	}

	/**
	 * Checks the length first, then the form by type: decimals through Double.parseDouble (so
	 * "1e3" passes), integers through Integer.parseInt, and any text for text types. Null and all
	 * other types are rejected.
	 */
	public static boolean validateValue(int type, String value, int maxLen) {
		if (value == null || value.length() > maxLen) {
			return false;
		}

		// Integer values outside the int range fail parsing and are rejected.
		switch (type) {
		case SimpleFormItem.TYPE_DEC:
			try {
				Double.parseDouble(value);
				return true;
			} catch (Exception e) {
				return false;
			}
		case SimpleFormItem.TYPE_CHIEF:
		case SimpleFormItem.TYPE_INTEGER:
			try {
				Integer.parseInt(value);
				return true;
			} catch (Exception e) {
				return false;
			}
		case SimpleFormItem.TYPE_LONG_TEXT:
		case SimpleFormItem.TYPE_AUTOCOMPLETE:
		case SimpleFormItem.TYPE_TEXT:
			return true;
		}

		return false;
	}

	public void setPrevVisitValue(String value) {
		this.prevVisitValue = value;

	}

	public String getPrevVisitValue() {
		return prevVisitValue;
	}

	public void setIsImageScalable(boolean isImageScalable) {
		this.isImageScalable = isImageScalable;
	}

	RecyclerMonitoringFragment.LastVisitDataAccess lastVisitDataAccess;

	public RecyclerMonitoringFragment.LastVisitDataAccess getLastVisitDataAccess() {
		return lastVisitDataAccess;
	}

	public void setLastVisitDataAccess(RecyclerMonitoringFragment.LastVisitDataAccess lastVisitDataAccess) {
		this.lastVisitDataAccess = lastVisitDataAccess;
	}

	public NewFormFragment.NewFormAccesss getNewFormAccesss() {
		return newFormAccesss;
	}

	public void setNewFormAccesss(NewFormFragment.NewFormAccesss newFormAccesss) {
		this.newFormAccesss = newFormAccesss;
	}

	public int getFormStatus() {
		return formStatus;
	}

	public void setFormStatus(int formStatus) {
		this.formStatus = formStatus;
	}

	public void setSyncGridListener(RecyclerMonitoringFragment.SyncGridListener syncGridListener) {
		this.syncGridListener = syncGridListener;

	}

	public TextView getHintTextView() {
		return hintTextView;
	}

	public TextView getSecondHintTextView() {
		return secondHintTextView;
	}

	public void setSecondHintTextView(TextView secondHintTextView) {
		this.secondHintTextView = secondHintTextView;
	}

	public void setHintTextView(TextView hintTextView) {
		this.hintTextView = hintTextView;
	}

	public void setUseDialogCombo(boolean useDialogCombo) {
		this.useDialogCombo = useDialogCombo;

	}

	/**
	 * Runs the focus-lost actions in list order. A dependency whose cancelOnFocusAction is set is
	 * skipped once, and the flag is then cleared so the next focus loss runs it.
	 */
	public void doOnFocusLostAction() {

		if (dependantFieldsList != null) {
			for (SfiDependency dependency : dependantFieldsList) {
				if (dependency.actionOnFocusLost != null
						&& dependency.actionOnFocusLost.length() > 0) {

					// A missing asset is shown to the user as a short toast; other errors are only
					// logged.
					if (!dependency.cancelOnFocusAction) {

						SfiFunction fun = SfiFunctionFactory
								.getFunction(this, dependency,
										dependency.actionOnFocusLost);

						try {
							fun.executeFunction(SfiFunctionParser
									.getArgString(dependency.actionOnFocusLost));
						} catch (AssetNotFoundException e) {
							Toast.makeText(enClosingActivity,
									e.getMessageToShow(), Toast.LENGTH_SHORT)
									.show();
						} catch (Exception e) {
							Bpower2Logs.Companion.e(TAG, "onFocusChange Parsing function exception "
									+ e.getMessage());
						}
					}

					// Clearing the flag here means each cancel suppresses only one focus loss.
					dependency.cancelOnFocusAction = false;

				}
			}
		}

	}

	/**
	 * Runs every on-request action in list order; a sum-too-high error shows a warning naming the
	 * columns and the total, and other errors are logged.
	 */
	private void requstDependantActions() {
		if (dependantFieldsList != null) {

			for (SfiDependency dependency : dependantFieldsList) {
				if (dependency.actionOnRequest != null) {
					SfiFunction fun = SfiFunctionFactory
							.getFunction(this, dependency,
									dependency.actionOnRequest);

					try {
						fun.executeFunction(SfiFunctionParser
								.getArgString(dependency.actionOnRequest));
					} catch (SumTooHighException e) {
						// The warning uses the form's activity, so buildView must have run.
						String s = enClosingActivity.getString(R.string.sum_too_high_on_edit_warning, e.getColumnFieldNames(), e.getTotalFieldName());
						DialogFactory.getAlertDialog(enClosingActivity, s).show();
					}
					catch (Exception e) {
						Bpower2Logs.Companion.e(TAG, "requstDependantActions actionOnRequest exception " + e.getMessage());
					}
				}
			}

		}
	}

	/**
	 * Items told through notifyFormValueChanged when this one changes; created on first
	 * registration.
	 */
	private List<FormItemObserver> observers;

	/**
	 * Duplicates are kept, so an observer registered twice is notified twice.
	 */
	public void registerObserver(FormItemObserver observer) {
		if (observers == null) {
			observers = new ArrayList<FormItemObserver>();
		}
		observers.add(observer);
	}

	/**
	 * Notifies each observer in registration order; each one runs its on-request actions.
	 */
	private void onFormValueChanged() {
		if (observers != null) {
			for (FormItemObserver observer : observers) {

				observer.notifyFormValueChanged();
			}
		}
	}

	public FormDataAccess getFormDataAccess() {
		return formDataAccess;
	}

	public void setFormDataAccess(FormDataAccess formDataAccess) {
		this.formDataAccess = formDataAccess;
	}

	public int getColId() {
		return colId;
	}

	public void setColId(int colId) {
		this.colId = colId;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public RecyclerMonitoringFragment.MonitoringDataAccess getMonitoringDataAccess() {
		return this.monitoringDataAccess;
	}

	public void setMonitoringDataAccess(RecyclerMonitoringFragment.MonitoringDataAccess monitoringAccess) {
		this.monitoringDataAccess = monitoringAccess;
	}

	public RecyclerMonitoringFragment.MonitoringDataAccess getAdditionalMonitoringDataAccess() {
		return this.additionalMonitoringDataAccess;
	}

	public void setAdditionalMonitoringDataAccess(
			RecyclerMonitoringFragment.MonitoringDataAccess monitoringAccess) {
		this.additionalMonitoringDataAccess = monitoringAccess;
	}

	public String getStepBackValue() {
		return stepBackValue;
	}

	public Activity getEnClosingActivity() {
		return enClosingActivity;
	}


	public Vector<String[]> getSloValuesAll() {
		return sloValuesAll;
	}

	public void setSloValuesAll(Vector<String[]> sloValuesAll) {
		this.sloValuesAll = sloValuesAll;
	}

	public boolean isShowScanBtn() {
		return showScanBtn;
	}

	public void setShowScanBtn(boolean showScanBtn) {
		this.showScanBtn = showScanBtn;
	}

	/**
	 * Inserts a hint view next to the form view in the nearest vertical LinearLayout above it.
	 * Does nothing before buildView or while the view has no parent.
	 */
	public void addLabelView(View lableLimit, boolean addBelow) {

		if (formView == null)
			return;

		// Starts the search at the view's direct parent.
		if(formView.getParent() instanceof ViewGroup){
			addHintView(lableLimit, addBelow, (ViewGroup) formView.getParent(), formView);
		}

	}

	/**
	 * Walks up from the form view until it finds a vertical LinearLayout. There it inserts the
	 * label at the index of the child on the path to the form view, or one after it when addBelow
	 * is set. Example: that child at index 2 puts the label at 3 below or at 2 above. With no such
	 * layout, nothing is added.
	 */
	private void addHintView(View label, boolean addBelow, ViewGroup parent, View formView) {

		boolean done = false;

		// Horizontal layouts are skipped, so the label always ends up above or below.
		if (parent instanceof LinearLayout && ((LinearLayout)parent).getOrientation() == LinearLayout.VERTICAL){
			int index = parent.indexOfChild(formView);

			parent.addView(label, addBelow ? index + 1 : index);
			done = true;
		}

		// Climbs with the current parent as the new reference child.
		if (!done && parent.getParent() instanceof ViewGroup){
			addHintView(label, addBelow, (ViewGroup) parent.getParent(), parent);
		}
	}

	public void setScanBtn(View scanBtn) {
		this.scanBtn = scanBtn;
	}

	public void setBatchChangedListener(BatchChangedListener listener) {
		this.batchChangedListener = listener;
	}

	/**
	 * Parses text1 with Gson on every call; empty or null text1 means pasting is allowed.
	 */
	private boolean isPasteBlocked() {
		boolean isBlocked = false;
		if (text1 != null && !text1.isEmpty()) {
			FormFieldText1 fieldProperties = new Gson().fromJson(text1, FormFieldText1.class);
			if (fieldProperties != null && fieldProperties.isDataPasteIsForbidden()) {
				isBlocked = true;
			}
		}
		return isBlocked;
	}

	/**
	 * Empties the primary clip and, for text fields, turns off long-click and selection, so copied
	 * text cannot be pasted here.
	 */
	private void blockCopyAndPasteData(Activity activity, View editText) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty plain-text clip replaces what the clipboard held.
		clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		if (editText instanceof EditText) {
			EditText editTextView = (EditText) editText;
			editTextView.setLongClickable(false);
			editTextView.setTextIsSelectable(false);
		}
	}

	/**
	 * Accepts an edit only if the resulting text matches up to beforePoint - 1 - afterPoint
	 * digits, then optionally a point (or a comma when allowed) followed by up to afterPoint
	 * digits. With (10, 2), "1234567.89" passes and "12345678" is refused. beforePoint must be at
	 * least afterPoint + 1 for the pattern to compile.
	 */
	public static class DecimalDigitsInputFilter implements InputFilter {

		public DecimalDigitsInputFilter(int beforePoint, int afterPoint, boolean allowComma) {

			// The empty alternative and the lone "(\.)?" after "||" let an empty field and a
			// single "." match as well.
			if (allowComma) {
				mPattern = Pattern.compile("^[0-9]{0," + (beforePoint - 1 - afterPoint) + "}"
						+ "(([\\.\\,][0-9]{0," + afterPoint + "})?)||(\\.)?");
			} else {
				mPattern = Pattern.compile("^[0-9]{0," + (beforePoint - 1 - afterPoint) + "}"
						+ "((\\.[0-9]{0," + afterPoint + "})?)||(\\.)?");
			}

		}

		Pattern mPattern;

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// An empty source is a deletion and is allowed without checking.
			if (source.length() == 0) {
				// backspace.
				return null;
			}

			// Builds the text the edit would produce by inserting source at dstart into the
			// current text.
			String result = "";
			for (int i = 0; i < dest.length(); i++) {
				if (i == dstart)
					result += source;
				result += dest.charAt(i);
			}
			// An insert at the end is appended after the loop, because the loop never reaches that
			// index.
			if (dest.length() == dstart)
				result += source;

			// Returning "" drops the input, while null keeps it as typed.
			Matcher matcher = mPattern.matcher(result);
			if (!matcher.matches())
				return "";
			return null;
		}

	}
}
