/*
 * Draws a line chart for the report graph whose id arrives in the "report_graph_id" argument. The
 * graph's x format type picks one of two modes. In numeric mode, column 0 is read as a float x
 * value. In label mode, column 0 is text, and points take consecutive x indices across all series
 * while their labels are collected for the axis. Each series key becomes one LineDataSet, coloured
 * and named from the legend table. A separate static helper renders the layout's chart into a PNG
 * file.
 */
package pl.sellero.sfa.fragments.charts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.FileOutputStream;
import java.io.IOException;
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

public class LineChartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.line_chart, container, false);

		createLineChart(view);

		return view;
	}

	private void createLineChart(View view) {

		LineChart chart = (LineChart) view.findViewById(R.id.line_chart_graph);

		Bundle arguments = getArguments();

		String reportGraphId = arguments.getString("report_graph_id");

		ReportGraphCreator.ReportGraph graph = ReportGraphCreator.loadGraphData(reportGraphId);

		Map<Integer, ChartLegendItem> legendData = ChartDataLoader.loadLegendData(graph.legendTableName);

		List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

		List<String> labes = new ArrayList<String>();

		// Decided once and passed to loadData, so rows are read and entries are built in the same
		// mode.
		boolean isNumeric = isNumericType(graph.xFromatEnumType);

		Map<Integer, List<LinechartItem>> data = loadData(graph.dataTableName, isNumeric);

		for (Map.Entry<Integer, List<LinechartItem>> e : data.entrySet()) {

			int dataKey = e.getKey();

			List<LinechartItem> dataList = e.getValue();
			// Sorting by the sort column matters most in label mode, where this order sets the x
			// indices.
			Collections.sort(dataList);

			List<Entry> valuesSet = new ArrayList<Entry>();

			if (isNumeric) {
				for (LinechartItem item : dataList) {
					valuesSet.add(new Entry(item.xValue, item.yVvalue));
				}
				// Re-sorting by x draws the line left to right whatever the sort column says. For
				// example, x values 3, 1, 2 become 1, 2, 3.
				Collections.sort(valuesSet, (a, b) -> Float.compare(a.getX(), b.getX()));
			} else {
				// Each entry takes the next x index, so labels line up with x indices.
				for (LinechartItem item : dataList) {
					valuesSet.add(new Entry(labes.size(), item.yVvalue));
					labes.add(item.label);
				}
			}

			// A series key without a legend entry keeps the default colour and uses its key as label.
			ChartLegendItem legendItem = legendData.get(dataKey);

			LineDataSet set = new LineDataSet(valuesSet, legendItem != null ? legendItem.label : String.valueOf(dataKey));
			if (legendItem != null) {
				set.setColor(legendItem.color);
			}

			dataSets.add(set);

		}
		chart.setData(new LineData(dataSets));

		Legend legend = chart.getLegend();
		legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);

		// In numeric mode labes stays empty, so the axis gets an empty array and relies on the
		// format type and formatter.
		ChartUtils.setUpXaxis(chart, labes.toArray(new String[]{}), graph.xFromatEnumType, graph.xFormater);
		ChartUtils.setupGraph(chart, graph);

		TextView xLabel = view.findViewById(R.id.x_axis_label);
		TextView yLabel = view.findViewById(R.id.y_axis_label);

		xLabel.setText(graph.xAxisLabel);
		yLabel.setText(graph.yAxisLabel);
	}

	/**
	 * Only format types 9 and 2 read column 0 as a number; every other value is treated as a text
	 * label.
	 */
	private static boolean isNumericType(int xFromatEnumType) {
		return xFromatEnumType == 9 || xFromatEnumType == 2;
	}

	/**
	 * Columns: 0 is the x value or label, 1 the y value, 2 the series key and 3 the sort value.
	 * The TreeMap returns series in ascending key order.
	 */
	private static Map<Integer, List<LinechartItem>> loadData(String tableName, boolean isNumeric) {
		Map<Integer, List<LinechartItem>> dataMap = new TreeMap<Integer, List<LinechartItem>>();

		String sql = "select * from " + tableName;
		SQLiteDatabase readableDatabase = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = readableDatabase.rawQuery(sql, null);
		int index = 0;
		while (cursor.moveToNext()) {

			int key = cursor.getInt(2);

			List<LinechartItem> linechartItems = dataMap.get(key);

			if (linechartItems == null) {
				linechartItems = new ArrayList<LinechartItem>();
				dataMap.put(key, linechartItems);
			}

			LinechartItem item = null;
			if (isNumeric) {
				item = new LinechartItem(cursor.getFloat(0), cursor.getFloat(1), cursor.getInt(3));
			} else {
				// index counts rows across all series in cursor order and advances only in label
				// mode.
				item = new LinechartItem(cursor.getString(0), cursor.getFloat(1), index++, cursor.getInt(3));
			}

			linechartItems.add(item);
		}
		cursor.close();

		return dataMap;
	}

	/**
	 * Each constructor leaves the other mode's fields at defaults: numeric items have a null label
	 * and index 0, label items have xValue 0.
	 */
	private static class LinechartItem implements Comparable<LinechartItem> {

		int index;
		String label;
		float yVvalue;
		int sort;
		float xValue;

		public LinechartItem(String label, float yVvalue, int index, int sort) {
			this.label = label;
			this.yVvalue = yVvalue;
			this.index = index;
			this.sort = sort;
		}

		public LinechartItem(float xValue, float yVvalue, int sort) {
			this.xValue = xValue;
			this.yVvalue = yVvalue;
			this.sort = sort;
		}

		@Override
		public int compareTo(LinechartItem another) {
			// Same ascending order by sort as the bar chart items.
			return sort - another.sort;
		}

	}

	/**
	 * Renders the layout's chart, never attached to a window, into a fixed PNG file. Failures are
	 * printed rather than thrown, so callers get no error signal.
	 */
	public static void inflateChart(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.line_chart, null);

		LineChart chart = (LineChart) view.findViewById(R.id.line_chart_graph);
		chart.setDrawingCacheEnabled(true);
		chart.setBackgroundColor(Color.WHITE);

		// A detached view has no size until it is measured and laid out explicitly, so there would
		// be nothing to draw.
		chart.measure(1000, 1000);
		chart.layout(0, 0, 1000, 1000);

		chart.buildDrawingCache(true);
		// Copies the cached bitmap before the next line disables the cache, which releases that
		// cache.
		Bitmap b = Bitmap.createBitmap(chart.getDrawingCache());
		chart.setDrawingCacheEnabled(false); // clear drawing cache

		FileOutputStream fos = null;
		try {
			// Each call overwrites the same file. If the SFA directory is missing, opening the
			// file fails and is handled by the catch below.
			fos = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/SFA/mybitmap.png");
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the stream even when compression throws.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
