/*
 * Shows the forms available to the rep for the current work day and opens the form editor for the
 * tapped one. Each time the fragment starts, GetFormsListTask checks on the UI thread whether a
 * work day is registered and stores its id in workDayId. It then loads the forms for that day in
 * the background and hands them to the adapter. The click listener passes the form's settings and
 * the parsed workDayId to NewFormActivity.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.VisitListAdapter;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.system.VisitFormsUtils;

public class RepFormsListFragment extends Fragment{
	
	private Activity mActivity;
	
	private ListView listView;
	private VisitListAdapter listAdapter;
	
	/**
	 * Set only by GetFormsListTask when a work day is registered. Clicks parse it as an integer,
	 * so it must hold a number by then.
	 */
	private String workDayId = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if(context instanceof Activity){
			mActivity = (Activity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rep_forms_list_layout, container, false);
		
		// Without an activity, no list or adapter is set up and the returned view stays empty.
		if(mActivity != null){
			listView = (ListView) rootView.findViewById(R.id.forms_list_view);
			listAdapter = new VisitListAdapter(mActivity);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new ItemClickListener());
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The list is reloaded on every start, so it shows forms changed in the editor after
		// returning.
		new GetFormsListTask().execute();
	}
	
	private class GetFormsListTask extends AsyncTask<Void, Void, List<CustomerVisitItem>>{
		boolean presenceDayRegistered;
		
		@Override
		protected void onPreExecute(){
			// Returning here leaves presenceDayRegistered false, so doInBackground yields an empty
			// list.
			if(mActivity == null || mActivity.isFinishing()){
				return;
			}
			
			PresenceHandler handler = new PresenceHandler();
			presenceDayRegistered = handler.isWorkDayRegistered(mActivity);
			if(presenceDayRegistered){
				workDayId = handler.getIdToOperate();
			}
		}
		
		@Override
		protected List<CustomerVisitItem> doInBackground(Void... params) {
			List<CustomerVisitItem> result = new ArrayList<>();
			// With no registered work day the result stays an empty list, so the adapter is
			// cleared instead of keeping old rows.
			if(presenceDayRegistered){
				result = VisitFormsUtils.getNewForms(VisitFormsUtils.FormLocation.REP_LOCATION.getValue(), workDayId);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(List<CustomerVisitItem> result){
			listAdapter.setFormListElements(new Vector<>(result));
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CustomerVisitItem formItem = listAdapter.getItem(position);

			Intent intent = new Intent(mActivity, NewFormActivity.class);
			intent.putExtra("sfa_new_form_fragemnt_form_id", formItem.getId());
			// Rows exist only after a registered work day was found, so workDayId is set whenever
			// an item can be tapped.
			intent.putExtra("sfa_new_form_fragemnt_visit_id", Integer.parseInt(workDayId));
			// A form that has been edited and allows only one edit is opened read-only.
			if(formItem.wasEdited() && formItem.isEditedOnlyOnce() ){
				intent.putExtra("no_edit_allowed", true);
			}
			intent.putExtra("sfa_new_form_screen_form_name", formItem.getTitle());
			intent.putExtra("new_form_fragment_is_signature_obligatory", formItem.isSignatureObligatory());
			intent.putExtra("new_form_fragment_form_location_enum", 1);
			if(formItem.getType() == 33)
				intent.putExtra("new_form_fragment_form_mode", 2);
			startActivityForResult(intent, 10);
		}
		
	}

}
