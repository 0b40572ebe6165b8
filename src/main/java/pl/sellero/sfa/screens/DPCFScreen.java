/*
 * Shows a sales-plan list split into four tabs labelled D, P, C and F. Each tab hosts a
 * DPCFListFragment that receives its own mode number and an optional date through a Bundle. The
 * screen reads the starting mode, date and tab from the launching intent and picks the opening tab
 * from them. The mode field then follows tab changes, and the change-month menu item passes it, or
 * the intent's tab in date mode, to SalesPlanStartDialog.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.fragments.DPCFListFragment;
import pl.sellero.sfa.system.SynchronizationSchedule;

public class DPCFScreen extends AppCompatActivity implements TabHost.OnTabChangeListener  {

	public static final int DPCF_MODE_D = 1;
	public static final int DPCF_MODE_P = 2;
	public static final int DPCF_MODE_C = 3;	
	public static final int DPCF_MODE_F = 4;
	public static final int DPCF_MODE_DATE = 5;
	
	public static final String DPCF_PLAN_MODE = "dpcf_plan_mode";
	public static final String DPCF_PLAN_DATE = "dpcf_plan_date";
	public static final String DPCF_PLAN_DATE_MODE = "dpcf_plan_date_mode";
	
	private ImageView subRepBar;
	private FragmentTabHost tabHost;
	
	private int mode;
	private String date;
	private int tab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabhost_layout);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setIcon(R.drawable.ic_launcher);
		bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.dpcf_list_screen_title));

		//init subtitle bar
		subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);
		drawSubtitleBar();
		
		// Stays -1 unless the intent asks for date mode, where it is read from
		// DPCF_PLAN_DATE_MODE.
		tab = -1;
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	
		Bundle intentExtra = getIntent().getExtras();
		// With no extras, mode keeps its default 0, so the first tab is selected below.
		if (intentExtra != null) {
			mode = intentExtra.getInt(DPCF_PLAN_MODE);
			if (mode == DPCF_MODE_DATE) {
				date = intentExtra.getString(DPCF_PLAN_DATE);
				tab = intentExtra.getInt(DPCF_PLAN_DATE_MODE);
			}
		}
		
		String[] tabspec = {
				getString(R.string.dpcf_option_short_D), 
				getString(R.string.dpcf_option_short_P),
				getString(R.string.dpcf_option_short_C),
				getString(R.string.dpcf_option_short_F),
		};
		
		// i runs from 1 to 4, the values of DPCF_MODE_D to DPCF_MODE_F, so each fragment gets the
		// mode of its tab; the label comes from index i-1.
		for (int i = 1; i < 5; i++) {
			Bundle b = new Bundle();
			b.putInt(DPCF_PLAN_MODE, i);
			if (mode == DPCF_MODE_DATE) {
				b.putString(DPCF_PLAN_DATE, date);
			} else {
				// Outside date mode fragments receive the literal text "null" rather than a null
				// value.
				b.putString(DPCF_PLAN_DATE, "null");
			}
			tabHost.addTab(tabHost.newTabSpec(tabspec[i-1]).setIndicator(tabspec[i-1]),
					DPCFListFragment.class, b);
		}
		
		if (mode != DPCF_MODE_DATE) {
			// In date mode the opening tab comes from the intent's tab value instead of mode.
			tabHost.setCurrentTab(mode);
		} else {
			tabHost.setCurrentTab(tab);
		}
		// The listener is attached only after the initial tab is set.
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from other screens, not just on creation.
		SynchronizationSchedule.checkScheduledSync(this);
	}
	
	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dpcf_plan_list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.DPCF_plan_change_month:
			SalesPlanStartDialog dialog = new SalesPlanStartDialog(this, 4, null);
			// After any tab change mode holds 0 to 3, never DPCF_MODE_DATE, so the tab field is
			// used only until the user switches tabs.
			if (mode != DPCF_MODE_DATE) {
				dialog.setDPCFBuffer(mode);
			} else {
				dialog.setDPCFBuffer(tab);
			}
			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab ids are the label strings passed to newTabSpec; mode is left unchanged when the
		// label matches none of these letters.
		if (tabId.equals("D")) {
			mode = 0;
		}else if (tabId.equals("P")) {
			mode = 1;
		}else if (tabId.equals("C")) {
			mode = 2;
		}else if (tabId.equals("F")) {
			mode = 3;
		}
	}
}
