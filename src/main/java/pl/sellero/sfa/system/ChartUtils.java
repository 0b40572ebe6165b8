/*
 * Helpers for MPAndroidChart: an entry comparator, X axis setup, axis and value formatters, and
 * legend and description setup from a report graph config.
 */
package pl.sellero.sfa.system;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Comparator;

public class ChartUtils {

    public static class EntryComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry o1, Entry o2) {
            int result = 0;
            try {
                // Entries are ordered by their Integer data payload, ascending. A null or
                // non-Integer payload throws, the exception is swallowed, and the pair compares as
                // equal.
                result = ((Integer)o1.getData()).intValue() - ((Integer)o2.getData()).intValue();
            } catch (Exception e) {
                // No operation
            }

            return result;
        }
    }

    /**
     * Configure X axis
     */
    public static void setUpXaxis(Chart chart, String[] labels, int chartType, String format) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        // Setting X axis
        if(chartType != 9 && chartType != 2) {
            xAxis.setGranularity(1f);
            xAxis.setLabelRotationAngle(-90);
            xAxis.setValueFormatter(new AxisTextValueFormatter(labels));
            xAxis.setLabelCount(labels.length);
        } else {
            xAxis.setValueFormatter(new AxisDecimalValueFormatter(format));
        }
    }

    public static class AxisTextValueFormatter implements IAxisValueFormatter {
        private String[] mValues;

        public AxisTextValueFormatter(String[] xVal) {
            this.mValues = xVal;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Casting truncates toward zero, so 2.7 shows labels[2] and -0.5 shows labels[0].
            // Values outside the array give an empty label.
            int index = (int) value;
            if (index < 0 || index >= mValues.length) {
                return "";
            }
            return mValues[index];
        }
    }

    public static class AxisDecimalValueFormatter implements IAxisValueFormatter {
        String format;

        public AxisDecimalValueFormatter(String format) {
            this.format = format;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // String.format uses the default locale, so with "%.2f" the value 2.5 shows as 2.50
            // with the locale's decimal separator.
            return String.format(format, value);
        }
    }

    /**
     * Show legend and description of charts taking into account config
     */
    public static void setupGraph(Chart chart, ReportGraphCreator.ReportGraph config) {
        chart.getLegend().setEnabled(config.showLegend);
        // When the description flag is off, the chart keeps whatever description text it already
        // had.
        if(config.showDesciption) {
            chart.getDescription().setText(config.description);
        }
    }

    /**
     * Formats chart values with the given format
     */
    public static class DecimalValueFormatter implements IValueFormatter {

        private String format;

        public DecimalValueFormatter(String format) {
            this.format = format;
        }

        @Override
        public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
            // Uses the same formatting as the axis formatter, applied to the values drawn on data
            // points.
            return String.format(format, v);
        }
    }
}
