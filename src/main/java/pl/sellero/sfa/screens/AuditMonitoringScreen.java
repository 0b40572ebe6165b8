/*
 * Shows monitoring results in tabs on top of the audit base screen. After the base onCreate has
 * built the tab host and looked up the previous visit, a current RecyclerMonitoringFragment tab is
 * added. A second, read-only tab for the previous visit follows only when a related form id was
 * passed. A fragment registers through setMainFragment, and back presses and report-request
 * returns are routed to it.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.system.SfaDialogManager;

/**
 * Screen with monitoring fragments.
 * First is monitoring fragment in current mode. Second is in "no edit allowed" mode but shows monitoring for selected form and last visit.
 * 
 */
public class AuditMonitoringScreen extends AuditFragmentScreen {
	
	public interface MonitoringIterface {
	    void startClosing();
	    SfaDialogManager getDialogManager();
	}
	
	private MonitoringIterface mainFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first: it sets mTabHost, relatedFormId and prevVisitId, which the tabs below
		// read.
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
	    extras.putBoolean(AuditFragmentScreen.SHOW_AUDIT_MENU, true);
	    extras.putInt(AuditFragmentScreen.PREVIOUS_VISIT_ID, prevVisitId);
	    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.current_label)).setIndicator(
	    		getString(R.string.current_label)), RecyclerMonitoringFragment.class, extras);

	    // With no related form id the extra defaults to 0 and only the current tab is shown.
	    if (relatedFormId != 0) { 
		    extras = getIntent().getExtras();
		    extras.putInt("visit_id", prevVisitId);
		    extras.putBoolean("no_editable", true);
		    extras.putInt("form_id", relatedFormId);
		    extras.putBoolean("kos_mode_show_only", true);
		    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.audited_label)).setIndicator(
		    		getString(R.string.audited_label)), RecyclerMonitoringFragment.class, extras);
	    }
	    
	}
	
	public void setMainFragment(MonitoringIterface fragment) {
		if (mainFragment == null) {
			mainFragment = fragment;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The superclass is not called, so back only starts the fragment's closing and is ignored
		// while no fragment is registered.
		if (mainFragment != null) {
			mainFragment.startClosing();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the report request, the fragment's pending dialog message is shown again.
        if (requestCode == SfaDialogManager.REPORT_REQUEST && mainFragment.getDialogManager() != null) {
            mainFragment.getDialogManager().showCurrentMessage();
        }
    }
	
	@Override
	String getLastVisitWithFormQuery() {
		return "select wiz_id from WIZYTA JOIN UI_MERCH_WYNIK on UMW_ID_WIZYTA = WIZ_ID WHERE " +
				"WIZ_ID_KLIENT = ? and " +
				"WIZ_ID_REP = ? and " +
				"UMW_ID_UIN = ? " +
				"order by WIZ_DZIEN desc limit 1";
	}

}
