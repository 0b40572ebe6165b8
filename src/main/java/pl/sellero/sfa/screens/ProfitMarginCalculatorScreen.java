/*
 * Runs a price calculator screen with three modes picked from a single-choice dialog. Mode 0 takes
 * a netto purchase price and a brutto retail price and derives the other prices plus margin and
 * coating percentages. Modes 1 and 2 take a netto purchase price and a margin or coating
 * percentage and derive the retail prices; a second tab repeats that calculation and shows the
 * difference from the first tab's netto retail price. Each input row's TextWatcher calls
 * recalculate on whichever calculator is active. The tax rate list is read from the database in an
 * AsyncTask on first start, and the chosen rate feeds every formula.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import java.util.Hashtable;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.EmptyFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ProfitMarginCalculatorScreen extends BaseActivity implements View.OnClickListener , TabHost.OnTabChangeListener
{

	private Context ctx;

	private LinearLayout calcLayout;
	private FragmentTabHost tabHost;

	private Button calcType;
	private Button taxRate;

	protected ProgressDialog progressDialog;

	/**
	 * Index of the chosen calculation type: 0 is margin and coating, 1 is MODE_POM, 2 is MODE_POC.
	 * It matches the position in calcTypes and in the type dialog.
	 */
	private int currentCalc;
	/**
	 * Whole-number percentage taken from the selected tax entry, used as currentTaxRate / 100 + 1,
	 * so 23 gives a factor of 1.23. It stays 0, a factor of 1, until TaxRatesLoader finishes.
	 */
	private int currentTaxRate;

	/**
	 * Filled on the background thread in doInBackground and read only from onPostExecute onward,
	 * on the UI thread.
	 */
	private TaxSpinnerItem[] taxRatesFromDB;

	/**
	 * After onCreate, exactly one of MACCalc and PriceCalc is non-null: the type dialog nulls both
	 * and then creates only the selected one.
	 */
	private MarginAndCoating MACCalc;
	private PriceOnMargin PriceCalc;

	/**
	 * Stays null until TaxRatesLoader.onPostExecute builds it; the progress dialog covers the
	 * screen until then.
	 */
	protected AlertDialog taxRateDialog;
	protected AlertDialog calcTypeDialog;

	/**
	 * Makes onStart load the tax rates only once per activity instance, even though onStart runs
	 * again after every stop.
	 */
	private boolean firstStart = true;

	/**
	 * Per-tab flags read by PriceOnMargin.initDefaultValues so each tab gets its 0 default only
	 * once. The type dialog resets them whenever a new PriceOnMargin is created.
	 */
	private boolean firstTabInitialized = false;
	private boolean secondTabInitialized = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profit_margin_calc);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSupportActionBar().setTitle(
				getString(R.string.app_name) + " - " + getString(R.string.profit_margin_calculator_screen_title));

		ctx = this;

		calcLayout = (LinearLayout)findViewById(R.id.profitMarginCalcLayout);

		calcType = (Button)findViewById(R.id.profitMarginCalcTypeSpinner);
		taxRate = (Button)findViewById(R.id.profitMarginTaxRateSpinner);

		calcType.setOnClickListener(this);
		taxRate.setOnClickListener(this);

		tabHost = (FragmentTabHost)findViewById(R.id.profit_fragmenttabhost);
		String[] calcTypes = new String[] { getString(R.string.profit_margin_calculator_option_1),
				getString(R.string.profit_margin_calculator_option_2),
				getString(R.string.profit_margin_calculator_option_3) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ctx.getString(R.string.profit_margin_calculator_available_calcs_label));

		// Replaces the active calculator with a fresh one, so values typed under the previous type
		// are dropped.
		builder.setSingleChoiceItems(calcTypes, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentCalc = which;
				calcType.setText(calcTypes[currentCalc]);
				calcLayout.removeAllViews();
				MACCalc = null;
				PriceCalc = null;
				if (which == 0) {
					MACCalc = new MarginAndCoating();
					MACCalc.init();
					calcLayout.addView(MACCalc.getView());
					tabHost.setVisibility(View.GONE);
				} else if (which == 1) {
					// Turns off the second tab until the first tab has both a netto purchase price
					// and a percentage; recalculateFields turns it back on.
					setTabEnabled(false);
					firstTabInitialized = false;
					secondTabInitialized = false;
					PriceCalc = new PriceOnMargin(PriceOnMargin.MODE_POM);
					PriceCalc.init();

					// On tab 0 the new layout is added here. Otherwise, switching to tab 0 fires
					// onTabChanged, which adds the layout itself, so it is never added twice.
					if (tabHost.getCurrentTab() == 0)
						calcLayout.addView(PriceCalc.getView());
					else
						tabHost.setCurrentTab(0);
					// Puts 0 into the percentage row, which fires its TextWatcher and
					// recalculates. When onTabChanged already did this, the flag makes this call
					// do nothing.
					PriceCalc.initDefaultValues();

					tabHost.setVisibility(View.VISIBLE);
				} else if (which == 2) {
					setTabEnabled(false);
					firstTabInitialized = false;
					secondTabInitialized = false;
					PriceCalc = new PriceOnMargin(PriceOnMargin.MODE_POC);
					PriceCalc.init();

					if (tabHost.getCurrentTab() == 0)
						calcLayout.addView(PriceCalc.getView());
					else
						tabHost.setCurrentTab(0);

					PriceCalc.initDefaultValues();

					tabHost.setVisibility(View.VISIBLE);
				}
				dialog.dismiss();
			}
		});
		// Must be built before any input row is created, because the CalculatorRowView constructor
		// calls calcTypeDialog.getListView() for input rows.
		calcTypeDialog = builder.create();

		 // Both tabs hold only EmptyFragment. The rows live in calcLayout, and the tab host serves
		 // only to choose which of PriceOnMargin's two row sets is shown.
		 tabHost.setup(this, getSupportFragmentManager(),
		 android.R.id.tabcontent);

		 tabHost.addTab( tabHost.newTabSpec( getString( R.string.proft_margin_calculator_retail_tab_label ) )
		 .setIndicator( getString( R.string.proft_margin_calculator_retail_tab_label )
		 ), EmptyFragment.class, getIntent().getExtras() );

		 tabHost.addTab( tabHost.newTabSpec( getString( R.string.margin_and_coating_refund ) )
		 .setIndicator( getString( R.string.margin_and_coating_refund )
		 ), EmptyFragment.class, null );
		 tabHost.setVisibility( View.GONE );
		 // Registered after both tabs are added, so the tab selection made while tabs are being
		 // added does not reach onTabChanged while PriceCalc is still null.
		 tabHost.setOnTabChangedListener( this );

		// Mode 0 is the starting calculator, matching the pre-checked item 0 in the type dialog.
		MACCalc = new MarginAndCoating();
		MACCalc.init();
		calcLayout.addView(MACCalc.getView());
		tabHost.setVisibility(View.GONE);
		currentCalc = 0;
		calcType.setText(calcTypes[currentCalc]);

		// Dismissed by TaxRatesLoader.onPostExecute once the tax rates and their dialog exist.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (firstStart) {
			firstStart = false;
			new TaxRatesLoader().execute();
		}
	}

	/**
	 * The tabs are visible only in modes 1 and 2, when PriceCalc is set. recalculate runs before
	 * initDefaultValues; on the first visit to a tab the percentage row is still empty, and
	 * writing the 0 default then fires the watcher, which recalculates again.
	 */
	@Override
	public void onTabChanged( String identity )
	{
		calcLayout.removeAllViews();

		calcLayout.addView( PriceCalc.getView() );
		PriceCalc.recalculate();
		PriceCalc.initDefaultValues();

	}

	@Override
	public void onClick(View v)
	{
		if (v == taxRate) {
			taxRateDialog.show();
		} else if (v == calcType) {
			calcTypeDialog.show();
		}
	}

	/**
	 * Child 1 of the tab widget is the second tab's indicator; disabling it stops the user from
	 * selecting that tab.
	 */
	private void setTabEnabled(boolean enabled)
	{
		LinearLayout item = (LinearLayout)tabHost.getTabWidget().getChildAt(1);
		item.setEnabled(enabled);
	}

	/**
	 * One labelled numeric field, with the label taking 0.6 of the row width and the field 0.4.
	 * Rows that are a calculation source get a TextWatcher; the others only show derived values
	 * and are tinted with a colour read from the registry.
	 */
	private class CalculatorRowView
	{

		private LinearLayout row;
		private EditText valueView;
		private int id;

		public CalculatorRowView(int id, boolean isCalculationSource, String name, boolean isEnabled)
		{
			this.id = id;

			row = new LinearLayout(ctx);
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					1.0F);
			rowParam.setMargins(0, 3, 0, 3);
			row.setLayoutParams(rowParam);

			LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6F);
			LinearLayout.LayoutParams valueParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.4F);

			TextView label = new TextView(ctx);
			label.setText(name);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextColor(Color.BLACK);
			label.setLayoutParams(labelParam);
			label.setPadding(10, 0, 0, 0);

			valueView = new EditText(ctx);
			valueView.setLayoutParams(valueParam);
			valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			if (!isCalculationSource) {
				valueView.setPadding(15, 10, 10, 10);
				valueView.setTextColor(Color.BLACK);
				valueView.setBackgroundColor(Color.parseColor("#"
						+ SysRegistryUtils.getInstance().getStringRegistryValue(
								"profit_margin_calc_color_readonly_field_background", "5EFF71")));
			} else {
				// Margin percentage rows get different decimal filter parameters from the other
				// input rows.
				if( PriceOnMargin.POM_MARGIN == id) {
					valueView
					.setFilters( new InputFilter[] { new SimpleFormItem.DecimalDigitsInputFilter( 5, 2, false ) } );
				} else {
				valueView
						.setFilters(new InputFilter[] { new SimpleFormItem.DecimalDigitsInputFilter(11, 2, false) });
				}
				final int checkedItem = calcTypeDialog.getListView().getCheckedItemPosition();

				// Only input rows get a watcher, so when recalculate writes into derived rows it
				// does not trigger itself again.
				valueView.addTextChangedListener(new CalcTextWatcher(valueView));
			}
			// Every row in this file is created with isEnabled true, so derived rows stay
			// editable. Text typed into them starts no recalculation and is overwritten by the
			// next one.
			valueView.setEnabled(isEnabled);

			row.addView(label);
			row.addView(valueView);

		}

		public void clear()
		{
			valueView.setText("");
		}

		public LinearLayout getView()
		{
			return row;
		}

		/**
		 * Returns -1 when the field is empty or cannot be parsed, and every calculator treats -1
		 * as missing input. A comma is accepted as the decimal separator, so "12,5" reads as 12.5.
		 */
		public float getValue()
		{
			float returnValue = -1;
			try {
				returnValue = Float.parseFloat(valueView.getText().toString().replace(",", "."));
			} catch (Exception ex) {
			}
			return returnValue;
		}

		public void setValue(float value)
		{
			// String.format uses the default locale, so the decimal separator may come out as a
			// comma; getValue reads that back by swapping it for a dot.
			valueView.setText(String.format("%.2f", value));
		}

		public void setPercentageValue(float value)
		{
			// Takes a fraction: 0.2 is shown as "20.00%". Because of the percent sign, getValue on
			// such a field returns -1.
			valueView.setText(String.format("%.2f", value * 100.0F) + "%");
		}

		public void setCurrencyValue(float value) {
			setValue( value );
		}
	}

	private class CalcTextWatcher implements TextWatcher
	{

		private EditText view;

		private CalcTextWatcher(EditText view)
		{
			this.view = view;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Dispatches on currentCalc rather than on which view changed, so any input edit
			// recalculates the whole active calculator.
			if (currentCalc == 0) {
				MACCalc.recalculate();
			} else {
				PriceCalc.recalculate();
			}
		}
	}

	/**
	 * One tax dictionary entry: name is the label shown in the dialog, value is the whole-number
	 * percentage, and id is the dictionary id matched against the registry default.
	 */
	private class TaxSpinnerItem
	{
		private int value;
		private int id;
		private String name;

		public TaxSpinnerItem(String name, int value, int id)
		{
			this.name = name;
			this.value = value;
			this.id = id;
		}

		@Override
		public String toString()
		{
			return name;
		}

		public int getValue()
		{
			return value;
		}

		public int getId()
		{
			return id;
		}
	}

	/**
	 * Builds two separate row sets: currentValues for tab 0 and currentValues_2 for tab 1. Every
	 * method picks between them by the tab host's current tab. The mode decides whether the
	 * percentage input is a margin row or a coating row; the other one is never created, so its
	 * map key is absent.
	 */
	private class PriceOnMargin implements View.OnFocusChangeListener
	{

		private Hashtable<Integer, CalculatorRowView> currentValues;
		private Hashtable<Integer, CalculatorRowView> currentValues_2;

		private CalculatorRowView nettoPrice_1;
		private CalculatorRowView margin_1;
		private CalculatorRowView coating_1;

		private CalculatorRowView nettoPrice_2;
		private CalculatorRowView margin_2;
		private CalculatorRowView coating_2;

		private LinearLayout layout_1;
		private LinearLayout layout_2;

		private int mode;

		public PriceOnMargin(int mode)
		{
			this.mode = mode;
			currentValues = new Hashtable<Integer, CalculatorRowView>();
			currentValues_2 = new Hashtable<Integer, CalculatorRowView>();
		}

		/**
		 * Row ids double as map keys. POM_MARGIN also decides which input filter a row gets.
		 */
		public static final int MODE_POM = 201;
		public static final int MODE_POC = 202;

		public static final int POM_NETTO_PURCHASE_PRICE = 21;
		public static final int POM_BRUTTO_PURCHASE_PRICE = 22;
		public static final int POM_NETTO_RETAIL_PRICE = 23;
		public static final int POM_BRUTTO_RETAIL_PRICE = 24;
		public static final int POM_MARGIN = 25;
		public static final int POM_COATING = 28;
		public static final int POM_REFUND = 26;
		public static final int POM_PRICE = 27;

		public void init()
		{
			nettoPrice_1 = new CalculatorRowView(POM_NETTO_PURCHASE_PRICE, true,
					getString(R.string.margin_and_coating_netto_purchase_price), true);
			CalculatorRowView bruttoPurchase = new CalculatorRowView(POM_BRUTTO_PURCHASE_PRICE, false,
					getString(R.string.margin_and_coating_brutto_purchase_price), true);
			CalculatorRowView nettoRetail = new CalculatorRowView(POM_NETTO_RETAIL_PRICE, false,
					getString(R.string.margin_and_coating_netto_retail_price), true);
			CalculatorRowView bruttoRetail = new CalculatorRowView(POM_BRUTTO_RETAIL_PRICE, false,
					getString(R.string.margin_and_coating_brutto_retail_price), true);

			if (mode == MODE_POM) {
				margin_1 = new CalculatorRowView(POM_MARGIN, true,
						getString(R.string.margin_and_coating_margin_per), true);

			} else {
				coating_1 = new CalculatorRowView(POM_COATING, true,
						getString(R.string.margin_and_coating_coating_per), true);
			}

			currentValues.put(POM_NETTO_PURCHASE_PRICE, nettoPrice_1);
			currentValues.put(POM_BRUTTO_PURCHASE_PRICE, bruttoPurchase);
			currentValues.put(POM_NETTO_RETAIL_PRICE, nettoRetail);
			currentValues.put(POM_BRUTTO_RETAIL_PRICE, bruttoRetail);

			if (mode == MODE_POM) {
				currentValues.put(POM_MARGIN, margin_1);
			} else {
				currentValues.put(POM_COATING, coating_1);
			}

			layout_1 = new LinearLayout(ctx);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout_1.setLayoutParams(params);
			layout_1.setOrientation(LinearLayout.VERTICAL);

			layout_1.addView(currentValues.get(POM_NETTO_PURCHASE_PRICE).getView());
			layout_1.addView(currentValues.get(POM_BRUTTO_PURCHASE_PRICE).getView());
			layout_1.addView(currentValues.get(POM_NETTO_RETAIL_PRICE).getView());
			layout_1.addView(currentValues.get(POM_BRUTTO_RETAIL_PRICE).getView());
			if (mode == MODE_POM) {
				layout_1.addView(currentValues.get(POM_MARGIN).getView());
			} else {
				layout_1.addView(currentValues.get(POM_COATING).getView());
			}

			// Tab 1 adds a price row, which copies tab 0's netto retail price, and a refund row.
			CalculatorRowView price = new CalculatorRowView(POM_PRICE, false,
					getString(R.string.margin_and_coating_margin_price), true);
			nettoPrice_2 = new CalculatorRowView(POM_NETTO_PURCHASE_PRICE, true,
					getString(R.string.margin_and_coating_netto_purchase_price), true);
			// The locals get new row objects so the two tabs never share a view, since a view can
			// belong to only one parent.
			bruttoPurchase = new CalculatorRowView(POM_BRUTTO_PURCHASE_PRICE, false,
					getString(R.string.margin_and_coating_brutto_purchase_price), true);
			nettoRetail = new CalculatorRowView(POM_NETTO_RETAIL_PRICE, false,
					getString(R.string.margin_and_coating_netto_retail_price), true);
			bruttoRetail = new CalculatorRowView(POM_BRUTTO_RETAIL_PRICE, false,
					getString(R.string.margin_and_coating_brutto_retail_price), true);
			CalculatorRowView refund = new CalculatorRowView(POM_REFUND, false,
					getString(R.string.margin_and_coating_refund), true);

			if (mode == MODE_POM) {
				margin_2 = new CalculatorRowView(POM_MARGIN, true,
						getString(R.string.margin_and_coating_margin_per), true);
			} else {
				coating_2 = new CalculatorRowView(POM_COATING, true,
						getString(R.string.margin_and_coating_coating_per), true);
			}

			currentValues_2.put(POM_PRICE, price);
			currentValues_2.put(POM_NETTO_PURCHASE_PRICE, nettoPrice_2);
			currentValues_2.put(POM_BRUTTO_PURCHASE_PRICE, bruttoPurchase);
			currentValues_2.put(POM_NETTO_RETAIL_PRICE, nettoRetail);
			currentValues_2.put(POM_BRUTTO_RETAIL_PRICE, bruttoRetail);
			if (mode == MODE_POM) {
				currentValues_2.put(POM_MARGIN, margin_2);
			} else {
				currentValues_2.put(POM_COATING, coating_2);
			}
			currentValues_2.put(POM_REFUND, refund);

			layout_2 = new LinearLayout(ctx);
			layout_2.setLayoutParams(params);
			layout_2.setOrientation(LinearLayout.VERTICAL);
			layout_2.addView(currentValues_2.get(POM_PRICE).getView());
			layout_2.addView(currentValues_2.get(POM_NETTO_PURCHASE_PRICE).getView());
			layout_2.addView(currentValues_2.get(POM_BRUTTO_PURCHASE_PRICE).getView());
			layout_2.addView(currentValues_2.get(POM_NETTO_RETAIL_PRICE).getView());
			layout_2.addView(currentValues_2.get(POM_BRUTTO_RETAIL_PRICE).getView());

			if (mode == MODE_POM) {
				layout_2.addView(currentValues_2.get(POM_MARGIN).getView());
			} else {
				layout_2.addView(currentValues_2.get(POM_COATING).getView());
			}
			layout_2.addView(currentValues_2.get(POM_REFUND).getView());
		}

		/**
		 * Both layouts are built once in init and reused, so values typed on a tab are kept when
		 * the user switches away and back.
		 */
		public LinearLayout getView()
		{
			if (tabHost.getCurrentTab() == 0) {
				return layout_1;
			} else {
				return layout_2;
			}
		}

		public void recalculate()
		{
			Bpower2Logs.Companion.i("CALCULATE", "CALCULATE");
			if (tabHost.getCurrentTab() == 0) {
				recalculateFields(currentValues);
			} else {
				recalculateFields(currentValues_2);
			}
		}

		/**
		 * Writes the 0 default into the current tab's percentage row only once per tab for this
		 * calculator. Returning to a tab keeps what the user typed. Setting the text fires the
		 * row's watcher and so recalculates.
		 */
		public void initDefaultValues()
		{
			if (tabHost.getCurrentTab() == 0) {
				if (!firstTabInitialized) {
					if (mode == MODE_POM) {
						currentValues.get(POM_MARGIN).setValue(0f);
					} else {
						currentValues.get(POM_COATING).setValue(0f);
					}
					firstTabInitialized = true;
				}
			} else {
				if (!secondTabInitialized) {
					if (mode == MODE_POM) {
						currentValues_2.get(POM_MARGIN).setValue(0f);
					} else {
						currentValues_2.get(POM_COATING).setValue(0f);
					}
					secondTabInitialized = true;
				}
			}
		}

		/**
		 * Worked example with tax 23 and netto purchase 80. MODE_POM with margin 20 gives netto
		 * retail 80 / (1 - 0.2) = 100. MODE_POC with coating 25 gives 80 + 0.25 * 80 = 100. In
		 * both cases brutto purchase is 98.4 and brutto retail is 123.
		 */
		private void recalculateFields(Hashtable<Integer, CalculatorRowView> values)
		{
			float nettoPurchase = values.get(POM_NETTO_PURCHASE_PRICE).getValue();
			float third;
			// A missing margin row means this calculator is in MODE_POC, so the coating row exists
			// instead.
			if (values.get(POM_MARGIN) != null) {
				third = values.get(POM_MARGIN).getValue();
				// A margin of 100% or more has no finite selling price, so it counts as missing.
				if (third >= 100)
					third = -1;
			} else {
				third = values.get(POM_COATING).getValue();
			}

			// On tab 1, the price row is refreshed from tab 0's netto retail price on every
			// recalculation, including when tab 1's inputs are incomplete.
			if (values == currentValues_2) {
				values.get( POM_PRICE ).setCurrencyValue( currentValues.get( POM_NETTO_RETAIL_PRICE ).getValue() );
			}

			if (nettoPurchase != -1 && third != -1) {
				setTabEnabled(true);
				float currentTaxRateValue = ((float)currentTaxRate) / 100 + 1;
				Bpower2Logs.Companion.i("CALCULATED TAX RATE", "" + currentTaxRateValue);
				float nettoRetail;
				if (mode == MODE_POM) {
					nettoRetail = nettoPurchase / (1 - (third / 100));
				} else {
					third = third / 100;
					nettoRetail = nettoPurchase + (third * nettoPurchase);
				}
				float bruttoPurchase = nettoPurchase * currentTaxRateValue;
				float bruttoRetail = nettoRetail * currentTaxRateValue;
				values.get(POM_BRUTTO_PURCHASE_PRICE).setValue(bruttoPurchase);
				values.get(POM_NETTO_RETAIL_PRICE).setValue(nettoRetail);
				values.get(POM_BRUTTO_RETAIL_PRICE).setValue(bruttoRetail);
				if (values == currentValues_2) {
					// Refund is this tab's netto retail minus tab 0's netto retail: if tab 0 gives
					// 100 and this tab gives 106.67, the refund row shows 6.67.
					values.get( POM_REFUND ).setCurrencyValue( nettoRetail - currentValues.get( POM_NETTO_RETAIL_PRICE ).getValue() );
				}
			} else if (nettoPurchase != -1) {
				values.get(POM_NETTO_RETAIL_PRICE).clear();
				values.get(POM_BRUTTO_RETAIL_PRICE).clear();

				// Only an incomplete tab 0 locks the second tab. An incomplete tab 1 clears its
				// refund row instead.
				if (values == currentValues) {
					setTabEnabled(false);
				} else {
					values.get( POM_REFUND).clear();
				}

				float bruttoPurchase = nettoPurchase * (((float)currentTaxRate) / 100 + 1);
				values.get(POM_BRUTTO_PURCHASE_PRICE).setValue(bruttoPurchase);
			} else {
				values.get(POM_BRUTTO_PURCHASE_PRICE).clear();
				values.get(POM_NETTO_RETAIL_PRICE).clear();
				values.get(POM_BRUTTO_RETAIL_PRICE).clear();

				if (values == currentValues) {
					setTabEnabled(false);
				} else {
					values.get( POM_REFUND).clear();
				}
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
				recalculate();
		}

	}

	/**
	 * Both netto purchase and brutto retail are inputs. Each derived value is filled in as soon as
	 * the inputs it needs are present and cleared otherwise.
	 */
	private class MarginAndCoating
	{

		private Hashtable<Integer, CalculatorRowView> currentValues = new Hashtable<Integer, CalculatorRowView>();

		private CalculatorRowView nettoPrice;
		private CalculatorRowView retailBrutto;

		public MarginAndCoating()
		{
		}

		public static final int MAC_NETTO_PURCHASE_PRICE = 11;
		public static final int MAC_BRUTTO_PURCHASE_PRICE = 12;
		public static final int MAC_NETTO_RETAIL_PRICE = 13;
		public static final int MAC_BRUTTO_RETAIL_PRICE = 14;
		public static final int MAC_MARGIN = 15;
		public static final int MAC_COATING = 16;

		public void init()
		{
			nettoPrice = new CalculatorRowView(MAC_NETTO_PURCHASE_PRICE, true,
					getString(R.string.margin_and_coating_netto_purchase_price), true);
			CalculatorRowView bruttoPurchase = new CalculatorRowView(MAC_BRUTTO_PURCHASE_PRICE, false,
					getString(R.string.margin_and_coating_brutto_purchase_price), true);
			CalculatorRowView nettoRetail = new CalculatorRowView(MAC_NETTO_RETAIL_PRICE, false,
					getString(R.string.margin_and_coating_netto_retail_price), true);
			retailBrutto = new CalculatorRowView(MAC_BRUTTO_RETAIL_PRICE, true,
					getString(R.string.margin_and_coating_brutto_retail_price), true);
			CalculatorRowView margin = new CalculatorRowView(MAC_MARGIN, false,
					getString(R.string.margin_and_coating_margin), true);
			CalculatorRowView coating = new CalculatorRowView(MAC_COATING, false,
					getString(R.string.margin_and_coating_coating), true);

			currentValues.put(MAC_NETTO_PURCHASE_PRICE, nettoPrice);
			currentValues.put(MAC_BRUTTO_PURCHASE_PRICE, bruttoPurchase);
			currentValues.put(MAC_NETTO_RETAIL_PRICE, nettoRetail);
			currentValues.put(MAC_BRUTTO_RETAIL_PRICE, retailBrutto);
			currentValues.put(MAC_MARGIN, margin);
			currentValues.put(MAC_COATING, coating);

		}

		/**
		 * Creates a new container on each call and adds rows that already exist. It works only
		 * once per init, since a row's view can have only one parent.
		 */
		public LinearLayout getView()
		{
			LinearLayout mainLayout = new LinearLayout(ctx);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mainLayout.setLayoutParams(params);
			mainLayout.setOrientation(LinearLayout.VERTICAL);

			mainLayout.addView(currentValues.get(MAC_NETTO_PURCHASE_PRICE).getView());
			mainLayout.addView(currentValues.get(MAC_BRUTTO_PURCHASE_PRICE).getView());
			mainLayout.addView(currentValues.get(MAC_NETTO_RETAIL_PRICE).getView());
			mainLayout.addView(currentValues.get(MAC_BRUTTO_RETAIL_PRICE).getView());
			mainLayout.addView(currentValues.get(MAC_MARGIN).getView());
			mainLayout.addView(currentValues.get(MAC_COATING).getView());

			return mainLayout;
		}

		public void recalculate()
		{
			Bpower2Logs.Companion.i("CALCULATE", "CALCULATE");
			float nettoPurchase = currentValues.get(MAC_NETTO_PURCHASE_PRICE).getValue();
			float retailBrutto = currentValues.get(MAC_BRUTTO_RETAIL_PRICE).getValue();

			// Example with tax 23, netto purchase 80 and brutto retail 123: netto retail is 123 /
			// 1.23 = 100 and brutto purchase is 98.4. Margin is (100 - 80) / 100, shown as 20.00%,
			// and coating is 20 / 80, shown as 25.00%.
			if (nettoPurchase != -1 && retailBrutto != -1) {
				float currentTaxRateValue = ((float)currentTaxRate) / 100 + 1;
				Bpower2Logs.Companion.i("CALCULATED TAX RATE", "" + currentTaxRateValue);

				float nettoRetail = retailBrutto / currentTaxRateValue;
				float bruttoPurchase = nettoPurchase * currentTaxRateValue;

				currentValues.get(MAC_BRUTTO_PURCHASE_PRICE).setValue(bruttoPurchase);
				currentValues.get(MAC_NETTO_RETAIL_PRICE).setValue(nettoRetail);
				currentValues.get(MAC_MARGIN).setPercentageValue((nettoRetail - nettoPurchase) / nettoRetail);
				currentValues.get(MAC_COATING).setPercentageValue((nettoRetail - nettoPurchase) / nettoPurchase);
			} else if (nettoPurchase != -1) {
				currentValues.get(MAC_NETTO_RETAIL_PRICE).clear();
				currentValues.get(MAC_MARGIN).clear();
				currentValues.get(MAC_COATING).clear();

				float bruttoPurchase = nettoPurchase * (((float)currentTaxRate) / 100 + 1);
				currentValues.get(MAC_BRUTTO_PURCHASE_PRICE).setValue(bruttoPurchase);

			} else if (retailBrutto != -1) {
				currentValues.get(MAC_BRUTTO_PURCHASE_PRICE).clear();
				currentValues.get(MAC_MARGIN).clear();
				currentValues.get(MAC_COATING).clear();

				float nettoRetail = retailBrutto / (((float)currentTaxRate) / 100 + 1);
				currentValues.get(MAC_NETTO_RETAIL_PRICE).setValue(nettoRetail);
			} else {
				currentValues.get(MAC_BRUTTO_PURCHASE_PRICE).clear();
				currentValues.get(MAC_NETTO_RETAIL_PRICE).clear();
				currentValues.get(MAC_MARGIN).clear();
				currentValues.get(MAC_COATING).clear();
			}
		}

	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Loads active tax entries off the UI thread, then builds the tax dialog and sets the default
	 * rate on the UI thread.
	 */
	protected class TaxRatesLoader extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Columns are read by position: 0 is the label, 1 is the percentage value, and 2 is
			// the dictionary id. Rows come back in the table's sort order, which is the order
			// shown in the dialog.
			Cursor cur = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"SELECT SLO_NAZWA, SLO_NUM1, SLO_ID FROM SLOWNIK WHERE SLO_ID_KATEG = 14 AND SLO_AKTYW = 1 ORDER BY SLO_SORT",
							null);
			// The array is sized from the cursor's row count, so the loop fills it exactly.
			taxRatesFromDB = new TaxSpinnerItem[cur.getCount()];
			int i = 0;
			while (cur.moveToNext()) {
				taxRatesFromDB[i] = new TaxSpinnerItem(cur.getString(0), cur.getInt(1), cur.getInt(2));
				i++;
			}
			cur.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			final String[] finalTaxAdapter = new String[taxRatesFromDB.length];
			for (int i = 0; i < finalTaxAdapter.length; i++) {
				finalTaxAdapter[i] = taxRatesFromDB[i].toString();
			}
			SysRegistryUtils sysReg = SysRegistryUtils.getInstance();
			// If no entry has the registry's default id, the first item is pre-checked in the
			// dialog while currentTaxRate and the button text stay unchanged.
			int defaultTax = sysReg.getRegistryValue("profit_margin_calc_default_tax", 138);
			int checkedTax = 0;

			for (int i = 0; i < taxRatesFromDB.length; i++) {
				if (taxRatesFromDB[i].getId() == defaultTax) {
					taxRate.setText(taxRatesFromDB[i].toString());
					currentTaxRate = taxRatesFromDB[i].getValue();
					checkedTax = i;
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getString(R.string.profit_margin_calculator_vat_rate_label));

			builder.setSingleChoiceItems(finalTaxAdapter, checkedTax, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A new rate recalculates only the active calculator and, for PriceOnMargin,
					// only the tab currently shown.
					currentTaxRate = taxRatesFromDB[which].getValue();
					taxRate.setText(finalTaxAdapter[which]);
					if (currentCalc == 0) {
						MACCalc.recalculate();
					} else {
						PriceCalc.recalculate();
					}
					dialog.dismiss();
				}
			});
			taxRateDialog = builder.create();

			progressDialog.dismiss();
		}

	};
}
