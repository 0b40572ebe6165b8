/*
 * Runs when a form item's value changes. If the new value is "0" while the item's monitoring grids
 * still hold data, it asks the user whether to zero the grid columns named in the stored argument.
 * executeFunction filters the cases, and showZeroMonitoringQuestion builds the question and the
 * yes/no dialog. The static helpers parse the argument: getFields splits it into bracketed groups,
 * getColumnIds turns a group into column ids, and getColumnNames builds the text shown. Yes zeroes
 * the columns; any other answer restores the item's previous value and reruns its value-changed
 * actions.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.content.DialogInterface;

import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.system.DialogFactory;

public class ZeroMonitoringValuesNow extends SfiFunction {

    public ZeroMonitoringValuesNow(SimpleFormItem itemWithFunction, SfiDependency dependency) {
        super(itemWithFunction, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argument) throws SfiFunctionParsingException, DependancyException {

        // Compares trimmed text, so only exactly "0" triggers the question; "0.0" or "00" do not.
        if (!currentItem.getValue().trim().equals("0")) {
            return null;
        }

        // No question is asked when the main grid is empty and the additional grid is either
        // absent or also empty.
        if (currentItem.getMonitoringDataAccess().checkValuesAreEmpty() && (currentItem.getAdditionalMonitoringDataAccess() == null || currentItem.getAdditionalMonitoringDataAccess().checkValuesAreEmpty())) {
            return null;
        }

        showZeroMonitoringQuestion();

        // Always returns null; the answer is handled in the dialog callback.
        return null;
    }

    private Single<Boolean> getZeroMonitoringStatus() {

        return Single.fromCallable(() -> {
            if (!currentItem.getValue().trim().equals("0")) {
                return false;
            }

            return !currentItem.getMonitoringDataAccess().checkValuesAreEmpty() || (currentItem.getAdditionalMonitoringDataAccess() != null && !currentItem.getAdditionalMonitoringDataAccess().checkValuesAreEmpty());
        });
    }

    private void showZeroMonitoringQuestion() {
        Context activityContext = currentItem.getEnClosingActivity();

        // Without an enclosing activity no dialog can be shown, and the item simply keeps the
        // value 0.
        if (activityContext == null) {
            return;
        }

        // argString is the argument stored earlier by ZeroMonitoringValues.
        List<String> fields = getFields(getDependency().argString);

        String columns = getColumnNames(fields, currentItem.getMonitoringDataAccess(), currentItem.getAdditionalMonitoringDataAccess());

        DialogFactory.getYesNoAlertDialog(
                activityContext,
                activityContext.getString(
                        R.string.zero_monitoring_question,
                        currentItem.getLabel().replaceAll(" \\(\\*\\)", ""),
                        columns
                ),
                1,
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The first bracketed group applies to the main grid. The second applies
                        // to the additional grid only when it exists, and any further groups are
                        // ignored.
                        currentItem.getMonitoringDataAccess().zeroMonitoringValues(getColumnIds(fields.get(0)));
                        if (fields.size() > 1 && currentItem.getAdditionalMonitoringDataAccess() != null) {
                            currentItem.getAdditionalMonitoringDataAccess().zeroMonitoringValues(getColumnIds(fields.get(1)));
                        }
                    } else {
                        // Restores the previous value, redraws it, and reruns the value-changed
                        // actions so items depending on it are recalculated.
                        currentItem.setNewValue(currentItem.getStepBackValue());
                        FormUtils.updateFormView(currentItem);
                        currentItem.executeOnValueChangedActions();
                    }
                }
        ).show();
    }

    public static String getColumnNames(List<String> fields, RecyclerMonitoringFragment.MonitoringDataAccess monitoringDataAccess, RecyclerMonitoringFragment.MonitoringDataAccess additionalMonitoringDataAccess) {
        final StringBuilder columns = new StringBuilder();

        // Each group's column names are followed by ", ", and the final separator is cut off
        // below.
        if (fields.size() > 0) {
            columns.append(VerifyGridColumnSumNow.getColumnsNames(fields.get(0), monitoringDataAccess));
            columns.append(", ");
        }

        if (fields.size() > 1 && additionalMonitoringDataAccess != null){
            columns.append(VerifyGridColumnSumNow.getColumnsNames(fields.get(1), additionalMonitoringDataAccess));
            columns.append(", ");
        }

        // The length check removes the trailing ", " only when something was appended; with no
        // fields the result is an empty string.
        if (columns.length() > 1) {
            return columns.substring(0, columns.length() - 2);
        }

        return "";
    }

    public static Set<Integer> getColumnIds(String fields) {
        final Set<Integer> columnIds = new HashSet<>();
        // Ids are trimmed and deduplicated, so "1, 2,2" gives {1, 2}. Any non-numeric or empty
        // part, including an empty argument, makes parseInt throw NumberFormatException.
        for (String columnId: fields.trim().split(",")) {
            columnIds.add(Integer.parseInt(columnId.trim()));
        }

        return columnIds;
    }

    public static List<String> getFields(String html){
        // The non-greedy pattern keeps groups separate, so "[1,2] [3]" gives "1,2" and "3".
        // Without any brackets the whole argument becomes the single group.
        Matcher matcher = Pattern.compile("\\[.*?\\]").matcher(html);
        List<String> fields = new ArrayList<>();
        while(matcher.find()){
            String value = matcher.group(0);
            fields.add(value.substring(1, value.length() - 1));
        }

        if (fields.isEmpty()) {
            fields.add(html);
        }

        return fields;
    }
}
