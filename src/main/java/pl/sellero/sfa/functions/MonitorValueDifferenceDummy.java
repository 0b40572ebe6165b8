/*
 * Flips a form item between "1" and "0" and writes the matching availability onto the product's
 * price record for a visit. Parameters come from a comma-separated string, split into fields
 * before anything else runs. Returning to "1" updates the record at once: availability is set and
 * the difference reason cleared. Switching to "0" opens a dialog with a spinner of dictionary
 * entries, and the record is loaded, updated and the form view refreshed only when OK is pressed.
 * The method returns null on both paths.
 */
package pl.sellero.sfa.functions;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.utils.sql.Dictionary;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaSharkBlueProductPrice;

import timber.log.Timber;

public class MonitorValueDifferenceDummy extends SfiFunction {

    public static final String TAG = MonitorValueDifferenceDummy.class.getSimpleName();
    private Context context;
    private Long visitId;
    private Long enumType;
    private String productId;
    private String monitoredTableName;
    private String monitoredColumn;
    private Long optionsDictionaryId;
    private String resultColumn;

    public MonitorValueDifferenceDummy(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        // A plain comma split with no nesting; parseParametersString reads up to index 7, so fewer
        // than eight items throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
        // NumberFormatException.
        parseParametersString(argString.split(","));
        // Requests the opposite value: "1" becomes "0" and anything else becomes "1"; the branch
        // below reads getValue() again after this call.
        currentItem.setNewValue(currentItem.getValue().equals("1") ? "0" : "1");
        if (currentItem.getValue().equals("1")) {
            Timber.tag(TAG).i("Back to initial");
            // The record is keyed by visit id and product id; productId is kept as text and parsed
            // here, so a non-numeric id throws NumberFormatException.
            VisperaSharkBlueProductPrice bluesharkPriceData = new VisperaSharkBlueProductPrice().load(SFARuntime.getInstance().getSfaDb(), visitId, Long.valueOf(productId));
            bluesharkPriceData.setAvailability(Long.valueOf(currentItem.getValue()));
            // Returning to the initial state clears any stored difference reason to 0.
            bluesharkPriceData.setAvailabilityDifferenceReason(0L);
            bluesharkPriceData.update(SFARuntime.getInstance().getSfaDb());
            FormUtils.updateFormView(currentItem);

        } else {
            // The Pair holds the dictionary entries and their names in the same order, so a
            // spinner position indexes both lists alike.
            Pair<List<Dictionary>, String[]> pricesOptions = Dictionary.getEntriesNamesArrayByCategoryId(SFARuntime.getInstance().getSfaDb(), optionsDictionaryId);
            ArrayAdapter<String> priceOptionsAdapter = new ArrayAdapter<>(currentItem.getEnClosingActivity(), android.R.layout.simple_list_item_1, pricesOptions.second);
            final Spinner priceOptions = new Spinner(currentItem.getEnClosingActivity());
            // The height of 20 is in pixels, as LinearLayout.LayoutParams takes raw sizes.
            priceOptions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
            priceOptions.setAdapter(priceOptionsAdapter);
            new AlertDialog.Builder(dependency.context)
                    .setView(priceOptions)
                    .setPositiveButton("OK", (anInterface, i) -> {
                        Timber.tag(TAG).i("Selected option: %s", pricesOptions.first.get(priceOptions.getSelectedItemPosition()).getName());
                        // The spinner's adapter is built from pricesOptions.second, so its
                        // selected position picks the matching entry's id from
                        // pricesOptions.first.
                        long selectedOption = pricesOptions.first.get(priceOptions.getSelectedItemPosition()).getId();
                        Timber.tag(TAG).i("Selected option id: %s", selectedOption);
                        // The record is loaded inside the callback, so the write reflects its
                        // stored state at the moment OK is pressed.
                        VisperaSharkBlueProductPrice bluesharkPriceData = new VisperaSharkBlueProductPrice().load(SFARuntime.getInstance().getSfaDb(), visitId, Long.valueOf(productId));
                        bluesharkPriceData.setAvailability(Long.valueOf(currentItem.getValue()));
                        // A nonzero stored reason is reset to 0; otherwise the chosen id is
                        // stored. Stored 0 with option 5 chosen gives 5; stored 5 with option 7
                        // chosen gives 0.
                        bluesharkPriceData.setAvailabilityDifferenceReason(bluesharkPriceData.getAvailabilityDifferenceReason() != 0 ? 0 : selectedOption);
                        bluesharkPriceData.update(SFARuntime.getInstance().getSfaDb());
                        FormUtils.updateFormView(currentItem);
                    })
                    .setTitle("Powód zmiany")
                    .create().show();
        }
        return null;
    }

    /**
     * Positions read: 0 visit id, 1 enum type, 2 product id, 4 table name, 5 column, 6 options
     * dictionary id, 7 result column; position 3 is not read.
     */
    private void parseParametersString(String[] parameters) {
        this.visitId = Long.valueOf(parameters[0].trim());
        this.enumType = Long.valueOf(parameters[1].trim());
        this.productId = parameters[2].trim();
        this.monitoredTableName = parameters[4].trim();
        this.monitoredColumn = parameters[5].trim();
        this.optionsDictionaryId = Long.valueOf(parameters[6].trim());
        this.resultColumn = parameters[7].trim();
    }
}
