/*
 * Shows one report graph as a line, bar or pie chart fragment and lets the user switch to another
 * graph of the same report. onCreate reads the shown graph's descriptor from the intent, with its
 * id at [0] and chart type at [1]. It gets the report's graph list from ReportGraphCreator, whose
 * entries hold id [0], type [1] and label [2]. When that list has more than one entry the options
 * menu offers a single-choice dialog; the pick is stored in selectedGraph and swapped in by
 * replaceFragment, and selectedGraph survives recreation through the saved instance state.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.charts.BarChartFragment;
import pl.sellero.sfa.fragments.charts.LineChartFragment;
import pl.sellero.sfa.fragments.charts.PieChartFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.ReportGraphCreator;

public class ReportGraph extends BaseActivity{
	/**
	 * Index into reportGraphData of the graph shown, or -1 when the intent's graph is not in the
	 * list; -1 leaves no dialog entry preselected.
	 */
	private int selectedGraph = -1;	
	public final static String REPORT_GRAPH_DATA = "report_graph_data_array";
	public final static String REPORT_GRAPH_ID = "report_graph_id";
	
	private List<String[]> reportGraphData = null;
	
	/**
	 * Chart type codes as read from field [1] of a descriptor; any other value shows the unknown
	 * graph type toast instead of a chart.
	 */
	public final static int REPORT_TYPE_LINE_CHART = 1;
	public final static int REPORT_TYPE_BAR_CHART = 2;
	public final static int REPORT_TYPE_PIE_CHART = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_form);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		String[] graphData = getIntent().getStringArrayExtra(REPORT_GRAPH_DATA);
		reportGraphData = ReportGraphCreator.getIndependentGraphId(getIntent().getStringExtra("report_id"));
		// This matches on the id field [0]. The listed graph with the same id becomes the
		// preselected dialog entry, and selectedGraph stays -1 if none matches.
		for(int i=0; i<reportGraphData.size(); i++){
			if(reportGraphData.get(i)[0].equals(graphData[0])){
				selectedGraph = i;
				break;
			}
		}
		// A restored index overrides the one just matched, keeping a dialog pick across
		// recreation; the default argument keeps the matched value when the key is absent.
		if(savedInstanceState != null)
			selectedGraph = savedInstanceState.getInt("selected_graph", selectedGraph);
		
		Fragment createdFragment = null;
		
		// The first chart comes from the intent's descriptor, not from selectedGraph; after
		// recreation the fragment built here is not added, and the one shown is whatever the
		// fragment manager restored.
		switch (Integer.parseInt(graphData[1])) {
			case REPORT_TYPE_LINE_CHART:
				createdFragment = createLineChartFragment();
				break;
			case REPORT_TYPE_BAR_CHART:
				createdFragment = createBarFragment();
				break;
			case REPORT_TYPE_PIE_CHART:
				createdFragment = createPieFragment();
				break;
		}
		
		if(createdFragment !=null){
			Bundle args = new Bundle();
			args.putString(REPORT_GRAPH_ID, graphData[0]);
			createdFragment.setArguments(args);
			// The first fragment is added on a fresh start; a recreated activity keeps its restored
			// one. Later choices use replace in replaceFragment, so only one graph sits in the frame.
			if(savedInstanceState == null)
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame,
					createdFragment, "graph_fragment").commitAllowingStateLoss();
		}else
			Toast.makeText(this, R.string.unknown_graph_type, Toast.LENGTH_SHORT).show();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_graph", selectedGraph);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_graph_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is made visible only when there are at least two graphs to choose between;
		// otherwise its visibility is left as inflated.
		if(reportGraphData != null && reportGraphData.size()>1){
			menu.findItem(R.id.show_report_graph_item).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.show_report_graph_item){
			buildGraphChooseDlg();
		}
		return true;
	}
	
	public void buildGraphChooseDlg(){
		String chooseStr =  getString(R.string.choose_dialog_label);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(chooseStr);
		// Labels come from field [2] of each descriptor in list order, so the index passed to
		// onClick as which is a direct index into reportGraphData.
		String[] items = new String[reportGraphData.size()];
		for(int i=0; i<reportGraphData.size(); i++)
			items[i] = reportGraphData.get(i)[2];
		
		builder.setSingleChoiceItems(items, selectedGraph, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				selectedGraph = which;
				replaceFragment(which);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	/**
	 * The parameter shadows the field, so the chart is built from the index passed in. The new
	 * chart replaces whatever is in the frame under the same tag.
	 */
	private void replaceFragment(int selectedGraph){
		Fragment createdFragment = null;
		
		switch (Integer.parseInt(reportGraphData.get(selectedGraph)[1])) {
		case REPORT_TYPE_LINE_CHART:
			createdFragment = createLineChartFragment();
			break;
		case REPORT_TYPE_BAR_CHART:
			createdFragment = createBarFragment();
			break;
		case REPORT_TYPE_PIE_CHART:
			createdFragment = createPieFragment();
			break;
		}
		
		if(createdFragment !=null){
			Bundle args = new Bundle();
			args.putString(REPORT_GRAPH_ID, reportGraphData.get(selectedGraph)[0]);
			createdFragment.setArguments(args);
			// commitAllowingStateLoss lets the swap run even after state has been saved, though
			// such a change may not survive recreation.
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_frame,
					createdFragment, "graph_fragment").commitAllowingStateLoss();
		}else
			Toast.makeText(this, R.string.unknown_graph_type, Toast.LENGTH_SHORT).show();	
	}
	
	private Fragment createPieFragment(){
		return new PieChartFragment();
	}
	
	private Fragment createBarFragment(){
		return new BarChartFragment();
	}
	
	private Fragment createLineChartFragment(){
		return new LineChartFragment();
	}
}
