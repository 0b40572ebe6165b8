/*
 * Builds a pie chart from a report graph definition and the rows of its data table, either inside
 * this fragment's view or off-screen as a base64 PNG. createPieChart loads the definition, reads
 * legend colors and grouped slice rows, and gives the chart one data set whose colors line up with
 * its entries by index. It then applies the legend and description settings. onCreateView shows
 * the chart for the graph id in the fragment arguments. inflateChart builds it on a detached
 * layout, adds a grey slice for whatever part of 100 the slices leave uncovered, and renders the
 * result to a bitmap.
 */
package pl.sellero.sfa.fragments.charts;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ChartLegendItem;
import pl.sellero.sfa.system.ChartDataLoader;
import pl.sellero.sfa.system.ChartUtils;
import pl.sellero.sfa.system.ReportGraphCreator;

public class PieChartFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pie_chart, container, false);

        // The arguments must carry "report_graph_id". No filler slice is drawn on screen.
        createPieChart(v, this.getArguments().getString("report_graph_id"), false);

        return v;
    }

    /**
     * The definition is returned even when its type is not 3 and nothing was drawn, so
     * inflateChart can still read the requested size from it.
     */
    private static ReportGraphCreator.ReportGraph createPieChart(View v, String graphId, boolean showRemainingValue) {
        PieChart pieChart = (PieChart) v.findViewById(R.id.pie_chart_graph);

        ReportGraphCreator.ReportGraph reportGraph = ReportGraphCreator.loadGraphData(graphId);

        // graph type 3 is a pie chart
        if (reportGraph.type == 3) {
            float remainingValue;
            List<PieEntry> data;
            List<Integer> colorsList;

            // Starts as an empty map, so when there is no legend table every lookup below returns
            // null and every slice is red.
            Map<Integer, ChartLegendItem> legend = new HashMap<>();

            //load legend data
            if (reportGraph.legendTableName != null && reportGraph.legendTableName.length() > 0) {
                legend = ChartDataLoader.loadLegendData(reportGraph.legendTableName);
            }

            data = new ArrayList<>();
            colorsList = new ArrayList<>();
            // Each slice value is subtracted from 100. For example, slices of 30 and 45 leave 25,
            // which becomes the grey slice when showRemainingValue is set. A total above 100
            // leaves a negative value, and no grey slice is added.
            remainingValue = 100;

            //fill graph data
            Map<Integer, List<PieEntry>> graphData = loadData(reportGraph.dataTableName);

            // loadData returns a LinkedHashMap, so slices keep their query order, grouped by
            // legend id in order of first appearance.
            for(Map.Entry<Integer, List<PieEntry>> me : graphData.entrySet()){

                ChartLegendItem legendItem = legend.get(me.getKey());

                for(PieEntry pe : me.getValue()){
                    data.add(pe);
                    remainingValue -= pe.getValue();

                    // Exactly one color is added per entry, so colorsList stays aligned with data
                    // index by index.
                    if (legendItem != null) {
                        colorsList.add(legendItem.color);
                    } else {
                        colorsList.add(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.RED));
                    }
                }
            }

            if (showRemainingValue && remainingValue > 0) {
                data.add(new PieEntry(remainingValue, ""));
                colorsList.add(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.GREY));
            }

            PieDataSet dataSet = new PieDataSet(data,"");
            dataSet.setColors(colorsList);
            dataSet.setDrawValues(reportGraph.showValues);

            PieData pieData = new PieData(dataSet);
            pieData.setValueTextSize(12);

            // Without a formatter the chart library's own value formatting is used.
            IValueFormatter formatter = getValueFormatter(reportGraph.yFromatEnumType, reportGraph.yFormater);
            if (formatter != null) {
                pieData.setValueFormatter(formatter);
            }

            pieChart.setData(pieData);
            // Slice labels are hidden, so entries are identified through the legend only.
            pieChart.setDrawSliceText(false);

            setupGraph(pieChart, reportGraph);
        }


        return reportGraph;
    }

    private static IValueFormatter getValueFormatter(int enumType, String formater) {
        if (enumType == 9 || enumType == 2) {
            return new ChartUtils.DecimalValueFormatter(formater);
        }

        return null;
    }

    private static void setupGraph(PieChart graph, ReportGraphCreator.ReportGraph reportGraph) {
        Legend legend = graph.getLegend();
        legend.setEnabled(reportGraph.showLegend);
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        legend.setWordWrapEnabled(true);

        if (reportGraph.showDesciption) {
            graph.setCenterText(reportGraph.name);
            graph.getDescription().setText(reportGraph.description);
        } else {
            graph.setDrawCenterText(false);
            graph.getDescription().setEnabled(false);
        }


    }

    /**
     * Reads slices from a table whose columns, by position, are: label (0), value (1), legend id
     * (2), and an optional sort column (3). Rows are grouped by legend id.
     */
    private static Map<Integer, List<PieEntry>> loadData(String tableName) {
        Map<Integer, List<PieEntry>> data = new LinkedHashMap<>();

        String query = "select * from " + tableName;
        // A one-row probe whose only purpose is to learn the name of the fourth column. On an
        // empty table the name stays empty and the main query is left unordered.
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query + " limit 1", null);
        String columnName = "";
        if (c.moveToFirst()) {
            columnName = c.getColumnName(3);
        }
        c.close();

        c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                columnName.isEmpty() ? query : query + " order by " + columnName, null);
        while (c.moveToNext()) {
            int legendId = c.getInt(2);
            List<PieEntry> values = data.get(legendId);
            if (values == null) {
                values = new ArrayList<>();
                data.put(legendId, values);
            }

            values.add(new PieEntry(c.getFloat(1), c.getString(0)));
        }

        c.close();

        return data;
    }

    /**
     * Renders the chart off-screen at 1200x1200 pixels. Returns the base64 PNG at index 0 (null if
     * encoding threw), then width and height as strings, each "100" when the definition holds 0.
     */
    public static String[] inflateChart(LayoutInflater inflater, String graphId) {
        View v = inflater.inflate(R.layout.pie_chart, null);
        int w = 1200;
        int h = 1200;

        ReportGraphCreator.ReportGraph graph = createPieChart(v, graphId, true);

        PieChart pieChart = (PieChart) v.findViewById(R.id.pie_chart_graph);

        pieChart.setDrawingCacheEnabled(true);
        pieChart.setBackgroundColor(Color.WHITE);
        pieChart.measure(w, h);
        pieChart.layout(0, 0, 1200, 1200);
        pieChart.buildDrawingCache(true);

        // Taken before setDrawingCacheEnabled(false), which discards the cache.
        Bitmap chartBitmap = Bitmap.createBitmap(pieChart.getDrawingCache());
        pieChart.setDrawingCacheEnabled(false);

        String[] params = new String[3];

        ByteArrayOutputStream byteArrayOS = null;

        try {
            byteArrayOS = new ByteArrayOutputStream();
            chartBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
            byte[] byteImage_photo = byteArrayOS.toByteArray();

            Base64 base64 = new Base64();
            String img = base64.encodeToString(byteImage_photo);
            params[0] = img;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOS != null) {
                try {
                    byteArrayOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        params[1] = graph.graphWidth == 0 ? "100" : String.valueOf(graph.graphWidth);
        params[2] = graph.graphHeight == 0 ? "100" : String.valueOf(graph.graphHeight);

        return params;
    }
}
