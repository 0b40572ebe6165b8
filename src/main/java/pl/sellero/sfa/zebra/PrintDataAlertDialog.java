/*
 * Shows a dialog for printing a product price label on a Zebra printer. The user edits the two
 * name lines, picks one of the stored prices or types another, sets a copy count, and then prints
 * at once or adds the label to the shared print queue. showCustomAlertDialog must run first, since
 * it inflates the view and binds every widget field the other methods use. Choosing a radio option
 * and typing in the other-price field both refresh the price and per-liter labels through
 * priceFormatter and literPriceFormatter. Printing and queueing share getPrintDataInfo, which
 * validates the form and either builds the PrintDataInfo or returns null after showing a toast.
 */
package pl.sellero.sfa.zebra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PrintQueueSingleton;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.zebra.model.PrintDataInfo;
import pl.sellero.sfa.zebra.model.PrintPriceType;
import pl.sellero.sfa.zebra.model.ProductPriceInfo;

public class PrintDataAlertDialog {

    private static final String TAG = PrintDataAlertDialog.class.getSimpleName();

    /**
     * Zero stands for a missing price. Options whose stored price is zero are hidden, and a
     * selected price of zero blocks both printing and queueing.
     */
    private static final double NULL_DOUBLE_VALUE = 0;

    /**
     * Text used in place of an empty price, so that the formatters and parseDouble still have a
     * number to parse.
     */
    private static final String NULL_STRING_VALUE = "0.00";

    /**
     * Placeholder token inside the label string resources that is replaced with a number, for
     * example the queue size or a price with two decimals.
     */
    private static final String REPLACE_KEY = "VALUE";

    private Context context;

    private View dialogView;

    private AlertDialog alertDialog;

    /**
     * These widget fields stay null until showCustomAlertDialog binds them, so no other method may
     * run before it.
     */
    private EditText etProductNameLineOne, etProductNameLineTwo, etOtherPrice, etNumberOfCopy;

    private Button btnDisconnect, btnScan, btnAddToQueue;

    private RadioGroup radioGroup;

    private ProductPriceInfo productPriceInfo;

    private TextView tvPrice, tvLiterPrice;

    /**
     * barcode goes unchanged into every PrintDataInfo, and customerId is passed with each entry to
     * the print queue.
     */
    private String barcode, customerId;

    // Guards against re-entering the text watcher when the field is rewritten programmatically
    private boolean isTextBeingChanged = false;

    /**
     * Only stores the inputs; no view work happens until showCustomAlertDialog.
     */
    public PrintDataAlertDialog(Context context, ProductPriceInfo productPriceInfo, String barcode, String customerId) {
        this.context = context;
        this.productPriceInfo = productPriceInfo;
        this.barcode = barcode;
        this.customerId = customerId;
    }

    /**
     * The steps run in a fixed order. configureRadioButton hides zero-price options before
     * setCheckedRadioOtherPrice checks what is still visible, and both listeners are registered
     * only after that, so the initial selection does not pass through them.
     */
    @SuppressLint("SetTextI18n")
    public void showCustomAlertDialog() {

        dialogView = LayoutInflater.from(context).inflate(R.layout.print_data_alert_dialog, null);

        etProductNameLineOne = dialogView.findViewById(R.id.etProductLineOne);
        etProductNameLineTwo = dialogView.findViewById(R.id.etProductLineTwo);
        etOtherPrice = dialogView.findViewById(R.id.editTextOtherPrice);
        etNumberOfCopy = dialogView.findViewById(R.id.etNumberOfCopy);
        tvPrice = dialogView.findViewById(R.id.tvPrice);
        tvLiterPrice = dialogView.findViewById(R.id.tvLiterPrice);
        radioGroup = dialogView.findViewById(R.id.radioGroup);
        btnDisconnect = dialogView.findViewById(R.id.btnDisconnect);
        btnScan = dialogView.findViewById(R.id.btnScan);
        btnAddToQueue = dialogView.findViewById(R.id.btnAddToQueue);

        etProductNameLineOne.setText(productPriceInfo.getNameLineOne());
        etProductNameLineTwo.setText(productPriceInfo.getNameLineTwo());

        btnDisconnect.setOnClickListener(v -> confirmChangeDeviceAlertDialog());
        btnScan.setOnClickListener(v -> openBarcodeScanner());
        btnAddToQueue.setOnClickListener(v -> onClickAddToQueue());

        // Shows the current queue size; for example, with 3 queued entries the VALUE token becomes
        // 3.
        btnAddToQueue.setText(context.getString(R.string.add_to_queue).replace(REPLACE_KEY, String.valueOf(PrintQueueSingleton.getInstance().getPrintDataInfoList().size())));

        configureRadioButton(R.id.radioLastVisit, R.string.radio_last_visit_label, productPriceInfo.getLastVisitPrice());
        configureRadioButton(R.id.radioCurrentVisit, R.string.radio_current_visit_label, productPriceInfo.getCurrentVisitPrice());
        configureRadioButton(R.id.radioCNN, R.string.radio_cnn_label, productPriceInfo.getCnnPrice());
        configureRadioButton(R.id.radioWPP, R.string.radio_wpp_label, productPriceInfo.getWppPrice());

        setCheckedRadioOtherPrice(radioGroup);
        radioButtonOnChangeListener();
        etOtherPriceOnTechChanged();

        // show() returns the dialog, which is kept because its positive button exists only once
        // the dialog has been shown.
        alertDialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(context.getString(R.string.print), null)
                .setNegativeButton(context.getString(R.string.button_close_label), ((dialog, which) -> dialog.dismiss()))
                .show();

        // Own click listener so the dialog stays open when validation fails
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onClickPrint());
    }

    /**
     * A null from getPrintDataInfo means a toast has already explained the problem. Printing runs
     * on a new thread behind an indeterminate progress dialog. Any exception it throws shows an
     * error dialog through runOnUiThread, which requires the context to be an Activity. The print
     * dialog itself stays open in either case.
     */
    private void onClickPrint() {

        PrintDataInfo printDataInfo = getPrintDataInfo();

        if (printDataInfo == null) {
            return;
        }

        ProgressDialog dialog = ProgressDialog.show(context, "",
                context.getString(R.string.message_please_wait), true);

        new Thread(() -> {
            try {

                ZebraPrinterHelper zebraPrinterHelper = new ZebraPrinterHelper();
                zebraPrinterHelper.print(printDataInfo);

            } catch (Exception ignored) {
                ((Activity) context).runOnUiThread(this::errorOccurredAlertDialog);
            } finally {
                dialog.dismiss();
            }
        }).start();
    }

    /**
     * Runs the same validation as printing, then hands the entry and customer id to the queue
     * singleton and relabels the button with the queue's new size. The dialog stays open for
     * further entries.
     */
    private void onClickAddToQueue() {

        PrintDataInfo printDataInfo = getPrintDataInfo();

        if (printDataInfo == null) {
            return;
        }

        PrintQueueSingleton printQueueSingleton = PrintQueueSingleton.getInstance();
        printQueueSingleton.setData(printDataInfo, customerId);
        btnAddToQueue.setText(context.getString(R.string.add_to_queue).replace(REPLACE_KEY, String.valueOf(printQueueSingleton.getPrintDataInfoList().size())));
    }

    /**
     * The checks run in this order and stop at the first failure with a toast: empty first name
     * line, zero price, empty copy count, empty label code. The second name line may be empty.
     * Both prices are formatted with two decimals in the device's default locale, so the decimal
     * separator follows that locale. For example, a price of 10 with 0.5 per package and 1 per
     * liter gives 10.00 and 20.00.
     */
    private PrintDataInfo getPrintDataInfo() {

        if (etProductNameLineOne.getText().toString().isEmpty()) {
            Toast.makeText(context, context.getString(R.string.error_product_name_empty), Toast.LENGTH_SHORT).show();
            return null;
        }

        double price = getPrice(radioGroup.getCheckedRadioButtonId());

        if (price == NULL_DOUBLE_VALUE) {
            Toast.makeText(context, context.getString(R.string.error_price_cannot_be_zero), Toast.LENGTH_SHORT).show();
            return null;
        }

        String numberOfCopies = etNumberOfCopy.getText().toString();

        if (numberOfCopies.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.enter_copy_value), Toast.LENGTH_SHORT).show();
            return null;
        }

        if (productPriceInfo.getZplCode().isEmpty()) {
            Toast.makeText(context, context.getString(R.string.not_find_zpl_code), Toast.LENGTH_SHORT).show();
            return null;
        }

        return new PrintDataInfo(
                etProductNameLineOne.getText().toString(),
                etProductNameLineTwo.getText().toString(),
                String.format("%.2f", price),
                String.format("%.2f", getLiterPrice(price)),
                Integer.parseInt(numberOfCopies),
                productPriceInfo.getZplCode(),
                barcode,
                ZebraPrefs.loadBluetoothAddress(context),
                getPrintPriceType(radioGroup.getCheckedRadioButtonId())
        );
    }

    /**
     * Each fixed option copies its stored price into both labels and hides the other-price field.
     * For the per-liter label, the price first goes through parseDouble, which applies
     * getLiterPrice, and then through literPriceFormatter.
     */
    @SuppressLint("SetTextI18n")
    private void radioButtonOnChangeListener() {
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioLastVisit) {
                tvPrice.setText(priceFormatter(productPriceInfo.getLastVisitPrice()));
                tvLiterPrice.setText(literPriceFormatter(parseDouble(productPriceInfo.getLastVisitPrice())));
                etOtherPrice.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioCurrentVisit) {
                tvPrice.setText(priceFormatter(productPriceInfo.getCurrentVisitPrice()));
                tvLiterPrice.setText(literPriceFormatter(parseDouble(productPriceInfo.getCurrentVisitPrice())));
                etOtherPrice.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioCNN) {
                tvPrice.setText(priceFormatter(productPriceInfo.getCnnPrice()));
                tvLiterPrice.setText(literPriceFormatter(parseDouble(productPriceInfo.getCnnPrice())));
                etOtherPrice.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioWPP) {
                tvPrice.setText(priceFormatter(productPriceInfo.getWppPrice()));
                tvLiterPrice.setText(literPriceFormatter(parseDouble(productPriceInfo.getWppPrice())));
                etOtherPrice.setVisibility(View.GONE);
            } else if (checkedId == R.id.radioOtherPrice) {
                // Reads the typed text as it is now. Empty text is shown as 0.00, and text that
                // doesn't parse, such as a lone ".", leaves the labels as they were.
                try {
                    tvPrice.setText(priceFormatter(etOtherPrice.getText().toString()));
                    tvLiterPrice.setText(literPriceFormatter(parseDouble(etOtherPrice.getText().toString())));
                } catch (NumberFormatException e) {
                    Bpower2Logs.Companion.i(TAG, e.getMessage());
                }
                etOtherPrice.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Writes the price with two decimals into the label's VALUE token, and hides the button when
     * the price is zero so that an option without a price cannot be chosen. The other-price option
     * is not configured here and keeps the visibility set in the layout.
     */
    private void configureRadioButton(int radioButtonId, int labelId, double value) {
        RadioButton radioButton = dialogView.findViewById(radioButtonId);
        radioButton.setText(context.getString(labelId).replace(REPLACE_KEY, String.format("%.2f", value)));
        if (value == NULL_DOUBLE_VALUE) {
            radioButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the other-price text whenever it breaks isValidFormat, and refreshes both labels on
     * every change. The setText call below fires afterTextChanged again synchronously; the flag
     * makes that nested call return at once, and the finally block clears the flag even when
     * parsing throws.
     */
    @SuppressLint("SetTextI18n")
    private void etOtherPriceOnTechChanged() {
        etOtherPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isTextBeingChanged) {
                    return;
                }

                isTextBeingChanged = true;

                try {
                    String input = s.toString();
                    if (!input.isEmpty()) {
                        // For example, typing a third decimal turns 12.345 into 12.34, and
                        // setSelection then moves the cursor to the end of the shortened text.
                        if (!isValidFormat(input)) {
                            String cleanedInput = trimToValidFormat(input);
                            etOtherPrice.setText(cleanedInput);
                            etOtherPrice.setSelection(cleanedInput.length());
                        }
                        // A lone "." passes isValidFormat but fails Double.parseDouble, so the
                        // exception is logged and the labels keep their previous text.
                        tvPrice.setText(priceFormatter(etOtherPrice.getText().toString()));
                        tvLiterPrice.setText(literPriceFormatter(parseDouble(etOtherPrice.getText().toString())));
                    } else {
                        // Empty text is shown as 0.00 through NULL_STRING_VALUE.
                        tvPrice.setText(priceFormatter(etOtherPrice.getText().toString()));
                        tvLiterPrice.setText(literPriceFormatter(parseDouble(etOtherPrice.getText().toString())));
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    Bpower2Logs.Companion.i(TAG, msg);
                } finally {
                    isTextBeingChanged = false;
                }
            }
        });
    }

    /**
     * Any id other than the four fixed options maps to OTHER, including no selection.
     * getPrintDataInfo rejects the no-selection case through its zero price before this method is
     * reached.
     */
    private PrintPriceType getPrintPriceType(int checkedRadioButtonId) {
        if (checkedRadioButtonId == R.id.radioLastVisit) {
            return PrintPriceType.LAST;
        } else if (checkedRadioButtonId == R.id.radioCurrentVisit) {
            return PrintPriceType.CURRENT;
        } else if (checkedRadioButtonId == R.id.radioCNN) {
            return PrintPriceType.CNN;
        } else if (checkedRadioButtonId == R.id.radioWPP) {
            return PrintPriceType.WPP;
        } else {
            return PrintPriceType.OTHER;
        }
    }

    /**
     * Returns 0 for an empty or unparsable "other price" or no selection. Callers treat 0 as a
     * missing price.
     */
    private double getPrice(int checkedRadioButtonId) {
        if (checkedRadioButtonId == R.id.radioLastVisit) {
            return productPriceInfo.getLastVisitPrice();
        } else if (checkedRadioButtonId == R.id.radioCurrentVisit) {
            return productPriceInfo.getCurrentVisitPrice();
        } else if (checkedRadioButtonId == R.id.radioCNN) {
            return productPriceInfo.getCnnPrice();
        } else if (checkedRadioButtonId == R.id.radioWPP) {
            return productPriceInfo.getWppPrice();
        } else if (checkedRadioButtonId == R.id.radioOtherPrice) {
            String price = etOtherPrice.getText().toString();
            try {
                return price.isEmpty() ? 0 : Double.parseDouble(price);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The per-liter price is the price divided by the package quantity, times the per-liter
     * quantity; for example, 10 / 0.5 * 1 = 20. The division is done in double, so a zero package
     * quantity yields Infinity or NaN rather than an exception.
     */
    private double getLiterPrice(double price) {
        return ((price / productPriceInfo.getQuantityPerPackage()) * productPriceInfo.getQuantityPerLiter());
    }

    /**
     * Returns the per-liter price for the given price as text, by way of the String overload.
     */
    private String parseDouble(double price) {
        return parseDouble(String.valueOf(price));
    }

    /**
     * Empty text returns 0.00 unchanged. Otherwise the text is parsed, converted by getLiterPrice
     * and returned through String.valueOf; for example, "10" with 0.5 per package and 1 per liter
     * gives "20.0". Unparsable text throws NumberFormatException back to the caller.
     */
    private String parseDouble(String price) {

        return price.isEmpty() ? NULL_STRING_VALUE :
                String.valueOf(getLiterPrice(Double.parseDouble(price)));
    }

    private String priceFormatter(double price) {
        return priceFormatter(String.valueOf(price));
    }

    /**
     * Empty text counts as 0.00. The number is rounded to two decimals and placed in the VALUE
     * token of price_label; for example, "7.5" becomes 7.50. Unparsable text throws
     * NumberFormatException.
     */
    private String priceFormatter(String value) {

        String price = value.isEmpty() ? NULL_STRING_VALUE : value;

        return context.getString(R.string.price_label)
                .replaceAll(REPLACE_KEY, String.format("%.2f", Double.parseDouble(price)));
    }

    /**
     * Has no empty-text case, because its callers pass the output of parseDouble, which is never
     * empty.
     */
    private String literPriceFormatter(String value) {
        return context.getString(R.string.liter_price_label)
                .replaceAll(REPLACE_KEY, String.format("%.2f", Double.parseDouble(value)));
    }

    /**
     * Builds a dialog, so it must run on the UI thread; onClickPrint posts it there.
     */
    private void errorOccurredAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.print_error_occurred))
                .setPositiveButton(context.getString(R.string.button_ok_label), ((dialog1, which1) -> dialog1.dismiss()))
                .show();
    }

    // Selects "other price" when no other price option is visible
    void setCheckedRadioOtherPrice(RadioGroup radioGroup) {

        boolean isAnyCheckedExceptOther = false;

        // Relies on the visibility that configureRadioButton has already set. Children that are
        // not RadioButtons are skipped.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child.getId() != R.id.radioOtherPrice &&
                    child instanceof RadioButton &&
                    child.getVisibility() == View.VISIBLE) {
                isAnyCheckedExceptOther = true;
                break;
            }
        }

        // When a priced option is visible, the group's checked state is left unchanged.
        if (!isAnyCheckedExceptOther) {
            RadioButton radioOtherPrice = radioGroup.findViewById(R.id.radioOtherPrice);
            radioOtherPrice.setChecked(true);
            etOtherPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Allows digits, at most one point and at most two decimals. Every part is optional, so "",
     * ".", "12." and ".5" all match, while "1.234" and "1.2.3" do not.
     */
    private boolean isValidFormat(String input) {
        return input.matches("^[0-9]*\\.?[0-9]{0,2}$");
    }

    // Keeps digits, the first decimal point and at most two decimal places
    private String trimToValidFormat(String input) {
        StringBuilder validInput = new StringBuilder();
        boolean hasDecimalPoint = false;
        int decimalPlaces = 0;

        // Letters and signs are dropped. For example, "a1b2.3.456" becomes "12.34": the second
        // point and every digit past the second decimal are skipped.
        for (char c : input.toCharArray()) {
            if (c == '.') {
                if (!hasDecimalPoint) {
                    hasDecimalPoint = true;
                    validInput.append(c);
                }
            } else if (Character.isDigit(c)) {
                if (hasDecimalPoint) {
                    if (decimalPlaces < 2) {
                        validInput.append(c);
                        decimalPlaces++;
                    }
                } else {
                    validInput.append(c);
                }
            }
        }

        return validInput.toString();
    }


    /**
     * Closes this dialog before starting the connector flow, which casts the context to Activity.
     */
    private void openBarcodeScanner() {
        alertDialog.dismiss();
        new ZebraBluetoothConnector((Activity) context, context).showZebraPrinterBluetoothData();
    }

    /**
     * On confirmation, clears the saved printer address and closes the main dialog; on cancel,
     * only this confirmation dialog closes.
     */
    private void confirmChangeDeviceAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_change_print_label))
                .setPositiveButton(context.getString(R.string.button_yes_label), ((dialog, which) -> {
                    ZebraPrefs.clearBluetoothAddress(context);
                    alertDialog.dismiss();
                }))
                .setNegativeButton(context.getString(R.string.button_cancel_label), ((dialog, which) -> dialog.dismiss()))
                .show();
    }
}
