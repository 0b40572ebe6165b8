/*
 * Shows the rep's forms screen as two tabs in a FragmentTabHost: a task list from
 * RepFormsListFragment and a visit history from PreviousVisitsListFragment. onCreate sets the
 * layout and builds the action bar title from two string resources. It then sets up the host with
 * the fragment manager and content container before adding the tabs that depend on them.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.PreviousVisitsListFragment;
import pl.sellero.sfa.fragments.RepFormsListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class RepFormsListScreen extends BaseActivity{

	
	// UI
		private FragmentTabHost tabHost;
			
	 	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fragment_tabhost_layout);
	        
	        ActionBar actionBar = getSupportActionBar();
	    	actionBar.setDisplayUseLogoEnabled(true);
	    	actionBar.setDisplayShowHomeEnabled(true);
	    	actionBar.setIcon(R.drawable.ic_launcher);
	    	actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.rep_forms_screen_title));
			
	        tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
	        // setup must come before addTab, since the tabs are created through the fragment
	        // manager and container passed here.
	        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

	        tabHost.addTab(tabHost.newTabSpec(getString(R.string.rep_forms_tasks_tab_title))
	        		.setIndicator(getString(R.string.rep_forms_tasks_tab_title)),
	              RepFormsListFragment.class, null);
	        
	        // Only the history tab gets arguments; these two flags reach
	        // PreviousVisitsListFragment, while the tasks tab is added with null.
	        Bundle args = new Bundle();
	    	args.putBoolean("previous_visit_list_fragment_by_rep", true);
	        args.putBoolean("show_with_current_day", true);
	        tabHost.addTab(tabHost.newTabSpec(getString(R.string.rep_forms_tasks_history_title))
	        		.setIndicator(getString(R.string.rep_forms_tasks_history_title)),
	            PreviousVisitsListFragment.class, args);	       
	    }
}
