/*
 * Lets the user pick a report in two steps inside one dialog and then opens ReportScreen for it.
 * The constructor loads all report groups in UIG_SORT order and, for each group, its active
 * reports in UIR_SORT order. Group ids and names go into parallel vectors, and each group's
 * reports become {id, name, kind} arrays keyed by group id. The spinner first lists group names;
 * the first submit fixes selectedGroup and refills the spinner with that group's report names. The
 * second submit reads the chosen report and starts ReportScreen with its id, name and kind as
 * extras.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ReportsDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener{
	
	private static final String TAG = ReportsDialog.class.getSimpleName();	
	private Context ctx;
	/**
	 * Names and ids are added together in one loop, so the same index names and identifies one
	 * group, and a group spinner position indexes both.
	 */
	private Vector<String> reportGroupsNames;
	private Vector<String> reportGroupsIds;
	/**
	 * Maps a group id to its active reports as {UIR_ID, UIR_NAZWA, UIR_RODZAJ} arrays in UIR_SORT
	 * order; a group with no active report maps to an empty vector.
	 */
	private Hashtable<String, Vector<String[]>> reportsHash;	
	private Button cancel, submit;
	private Spinner reportType;
	private DPCFDialog dpcfDialog;
	/**
	 * Stays -1 while the spinner shows groups; the first submit sets it to the chosen group's
	 * index, which switches onClick to the report step.
	 */
	private int selectedGroup = -1;

	public ReportsDialog(Context context) {
		super(context);
		ctx = context;
		ctx.getResources();
		reportGroupsNames=new Vector<String>();
		reportGroupsIds=new Vector<String>();
		reportsHash=new Hashtable<String, Vector<String[]>>();
		String nume="";
		String id="";
		
		// All data is read here on construction, with one extra query per group, on whichever
		// thread creates the dialog.
		Cursor dane = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery("select * from UI_RAPORTGRUPY order by UIG_SORT",
								null);
		
		while(dane.moveToNext()){
			id=dane.getString(dane.getColumnIndex("UIG_ID"));
			reportGroupsIds.add(id);
			nume=dane.getString(dane.getColumnIndex("UIG_NAZWA"));
			reportGroupsNames.add(nume);			
			Vector<String[]> perGroup=new Vector<String[]>();
			
			Cursor dane2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(	"select * from UI_RAPORT where UIR_ID_GRUPA = ? " +
								"and UIR_AKTYW = 1 order by UIR_SORT",
								new String[]{id});
			
			while(dane2.moveToNext()){
				
				perGroup.add(new String[]{
						dane2.getString(dane2.getColumnIndex("UIR_ID")),
						dane2.getString(dane2.getColumnIndex("UIR_NAZWA")),
						dane2.getString(dane2.getColumnIndex("UIR_RODZAJ"))
				});				
			}
			dane2.close();
			
			
			reportsHash.put(id, perGroup);
		}
		dane.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports_dialog);
		setTitle(R.string.reports_dialog_title);
		
		reportType = (Spinner)findViewById(R.id.reports_dialog_spinner);
		submit = (Button)findViewById(R.id.reports_dialog_submit_button);
		submit.setText(R.string.button_go_label);
		cancel = (Button)findViewById(R.id.reports_dialog_cancel_button);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.presence_combobox_row,
				R.id.presenceTextViewItem, reportGroupsNames);
		reportType.setAdapter(adapter);
		
		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);		
	}

	@Override
	public void onClick(View v) {
		if(v == submit){
			if(selectedGroup == -1){
				// The spinner reports -1 when it has no selection, e.g. when there are no groups,
				// and submit then does nothing.
				if(reportType.getSelectedItemPosition() == -1)
					return;
				selectedGroup = reportType.getSelectedItemPosition();
				submit.setText(R.string.button_ok_label);
				ArrayList<String> selectedRepType=new ArrayList<String>();
				// Report names go into the new adapter in stored order, so a second-step spinner
				// position is also the index into that group's vector.
				Vector<String[]> subreports = reportsHash.get(reportGroupsIds.get(reportType.getSelectedItemPosition()));				
				for(int i = 0; i < subreports.size(); i++)
					selectedRepType.add(subreports.get(i)[1]);
				
				ArrayAdapter<String> adapters2 = new ArrayAdapter<String>(ctx, R.layout.presence_combobox_row,
						R.id.presenceTextViewItem, selectedRepType);
				reportType.setAdapter(adapters2);
			}else{
				int itemId = reportType.getSelectedItemPosition();
				if(itemId == -1)
					return;
				// The kind at [2] must be an integer string, because it is parsed for the
				// report_type extra.
				String name = reportsHash.get(reportGroupsIds.get(selectedGroup)).get(itemId)[1];
				String idReport = reportsHash.get(reportGroupsIds.get(selectedGroup)).get(itemId)[0];
				String typeReport = reportsHash.get(reportGroupsIds.get(selectedGroup)).get(itemId)[2];
				Bpower2Logs.Companion.i(TAG, "selected report name:" + name);
				Intent intent = new Intent(ctx, ReportScreen.class);
				intent.putExtra("report_id", idReport);
				intent.putExtra("report_name", name);
				intent.putExtra("report_type", Integer.parseInt(typeReport));
				ctx.startActivity(intent);
				dismiss();
			}
		}
		else if(v == cancel){
			dismiss();
		}		
	}

	@Override
	public void onCancel(DialogInterface dialog) {		
	}
	
	
	
	/**
	 * A second dialog that reuses the same layout with four options from string resources. Its
	 * submit button calls cancel(), which notifies any cancel listener set on it, while its cancel
	 * button calls dismiss(). getSelectedItem returns the spinner position, or -1 with no
	 * selection.
	 */
	private class DPCFDialog extends Dialog implements View.OnClickListener{
		
		/* UI */
		private Button DPCFSubmit, DPCFCancel;
		private Spinner DPCFTypes;
		
		/* internal logic */
		private Context DPCFCtx;
		private String[] DPCFTypesAdapter;

		public DPCFDialog(Context context) {
			super(context);
			DPCFCtx = context;
			Resources resources = DPCFCtx.getResources();			
			DPCFTypesAdapter = new String[]{
					resources.getString(R.string.reports_dialog_option_D),
					resources.getString(R.string.reports_dialog_option_P),
					resources.getString(R.string.reports_dialog_option_C),
					resources.getString(R.string.reports_dialog_option_F)
			};
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.reports_dialog);
			setTitle(R.string.reports_dialog_dpcf_title);
			
			DPCFTypes = (Spinner)findViewById(R.id.reports_dialog_spinner);
			DPCFSubmit = (Button)findViewById(R.id.reports_dialog_submit_button);
			DPCFCancel = (Button)findViewById(R.id.reports_dialog_cancel_button);
			
			ArrayAdapter<String> adap = new ArrayAdapter<String>(this.DPCFCtx, R.layout.presence_combobox_row,
					R.id.presenceTextViewItem, DPCFTypesAdapter);
			DPCFTypes.setAdapter(adap);
			
			DPCFSubmit.setOnClickListener(this);
			DPCFCancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(v == DPCFSubmit){
				cancel();
				
			}else if(v == DPCFCancel){
				dismiss();
			}			
		}
		
		public int getSelectedItem(){
			return DPCFTypes.getSelectedItemPosition();
		}		
	}
}
