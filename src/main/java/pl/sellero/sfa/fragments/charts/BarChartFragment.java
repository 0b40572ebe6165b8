/*
 * Draws a bar chart for the report graph whose id arrives in the "report_graph_id" argument.
 * ReportGraphCreator supplies the graph definition, which names a data table and a legend table.
 * loadData groups the data table's rows by series key. Each group becomes one BarDataSet, coloured
 * and named from the legend table when that table has an entry for the key. Bars get consecutive x
 * positions across all series, and the labels collected along the way are passed to ChartUtils to
 * name the x axis.
 */
package pl.sellero.sfa.fragments.charts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ChartLegendItem;
import pl.sellero.sfa.system.ChartDataLoader;
import pl.sellero.sfa.system.ChartUtils;
import pl.sellero.sfa.system.ReportGraphCreator;

public class BarChartFragment extends Fragment {

	/**
	 * One cursor row. Ordering uses only the sort column; index keeps the row's position in the
	 * cursor.
	 */
	private static class BarchartItem implements Comparable<BarchartItem> {
		String label;
		float value;
		int sort;
		int index;

		public BarchartItem(String label, float value, int index, int sort) {
			this.label = label;
			this.value = value;
			this.index = index;
			this.sort = sort;
		}

		@Override
		public int compareTo(BarchartItem another) {
			// Ascending by sort. Collections.sort is stable, so rows with equal sort values stay
			// in cursor order.
			return sort - another.sort;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bar_chart, container, false);

		createBarChart(view);
		return view;
	}

	/**
	 * Expects column 0 as label, 1 as value, 2 as series key and 3 as sort value. The TreeMap
	 * orders series by ascending key. index counts across all rows in cursor order.
	 * Example: rows with keys 2, 1, 2 get index = 0, 1, 2.
	 */
	private Map<Integer, List<BarchartItem>> loadData(String tableName) {
		Map<Integer, List<BarchartItem>> dataMap = new TreeMap<Integer, List<BarchartItem>>();

		String sql = "select * from " + tableName;
		SQLiteDatabase readableDatabase = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = readableDatabase.rawQuery(sql, null);
		int index = 0;
		while (cursor.moveToNext()) {
			// Column 2 is read after the item is built, but index has already advanced, so
			// numbering covers every row regardless of series.
			BarchartItem item = new BarchartItem(cursor.getString(0), cursor.getFloat(1), index++, cursor.getInt(3));
			int key = cursor.getInt(2);
			List<BarchartItem> barchartItems = dataMap.get(key);

			if (barchartItems == null) {
				barchartItems = new ArrayList<BarchartItem>();
				dataMap.put(key, barchartItems);
			}

			barchartItems.add(item);
		}
		cursor.close();

		return dataMap;
	}

	private void createBarChart(View view) {

		BarChart chart = (BarChart) view.findViewById(R.id.bar_chart_graph);

		// The fragment must be created with arguments holding "report_graph_id"; without arguments
		// this line throws.
		Bundle arguments = getArguments();

		String reportGraphId = arguments.getString("report_graph_id");

		ReportGraphCreator.ReportGraph graph = ReportGraphCreator.loadGraphData(reportGraphId);

		Map<Integer, ChartLegendItem> legendData = ChartDataLoader.loadLegendData(graph.legendTableName);

		BarData barData = new BarData();

		List<String> labes = new ArrayList<String>();

		Map<Integer, List<BarchartItem>> data = loadData(graph.dataTableName);

		// Labels and x positions are both assigned in series-key order, so label i
		// names the bar at x = i.
		for (Map.Entry<Integer, List<BarchartItem>> e : data.entrySet()) {
			// A series key without a legend entry keeps the default colour and uses its key as label.
			ChartLegendItem legendItem = legendData.get(e.getKey());

			List<BarEntry> values = new ArrayList<BarEntry>();

			// Sorting happens before x positions are assigned, so the order of bars within a
			// series follows the sort column, not cursor order.
			Collections.sort(e.getValue());
			for (BarchartItem item : e.getValue()) {
				// Example: key 1 with two items and key 2 with one item give x = 0, 1 for key 1
				// and x = 2 for key 2, with labels added in the same order.
				values.add(new BarEntry(labes.size(), item.value));
				labes.add(item.label);
			}

			BarDataSet set = new BarDataSet(values, legendItem != null ? legendItem.label : String.valueOf(e.getKey()));
			// Turns value captions on or off for each series, following the graph definition.
			set.setDrawValues(graph.showValues);
			if (legendItem != null) {
				set.setColor(legendItem.color);
			}

			barData.addDataSet(set);
		}
		chart.setData(barData);
		Legend legend = chart.getLegend();

		legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);

		// Runs after every series is added, so the label array holds one entry per bar, indexed by
		// x.
		ChartUtils.setUpXaxis(chart, labes.toArray(new String[]{}), graph.xFromatEnumType, graph.xFormater);
		ChartUtils.setupGraph(chart, graph);

		TextView xLabel = view.findViewById(R.id.x_axis_label);
		TextView yLabel = view.findViewById(R.id.y_axis_label);

		xLabel.setText(graph.xAxisLabel);
		yLabel.setText(graph.yAxisLabel);

	}

	private class OnDataSetClickListener implements OnChartValueSelectedListener {

		@Override
		public void onValueSelected(Entry e, Highlight h) {
			System.err.println("onValueSelected " + e.getX());
		}

		@Override
		public void onNothingSelected() {

		}

	}
}
