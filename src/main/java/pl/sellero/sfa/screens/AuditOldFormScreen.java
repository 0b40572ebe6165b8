/*
 * Builds a tab screen for VisitFormFragment. After the base onCreate computes the previous visit,
 * the current form tab is added. When a related form id is present, a second tab of the same
 * fragment class gets no_editable, visit_id and form_id, so it shows that visit's results. The
 * first fragment handed to setMainFragment receives back presses and report returns.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.VisitFormFragment;
import pl.sellero.sfa.system.SfaDialogManager;

/**
 * Screen with Old Form fragments.
 * First is form in current mode. Second is in "no edit allowed" mode but shows result for selected form and last visit.
 * 
 */
public class AuditOldFormScreen extends AuditFragmentScreen {
	private VisitFormFragment mainFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    Bundle extras = getIntent().getExtras();
	    extras.putBoolean(AuditFragmentScreen.SHOW_AUDIT_MENU, true);
	    extras.putInt(AuditFragmentScreen.PREVIOUS_VISIT_ID, prevVisitId);
	    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.current_label)).setIndicator(
	    		getString(R.string.current_label)), VisitFormFragment.class, extras);

	    if (relatedFormId != 0) {
		    extras = getIntent().getExtras();
		    extras.putBoolean("no_editable", true);
		    extras.putInt("visit_id", prevVisitId);
		    extras.putInt("form_id", relatedFormId);
		    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.audited_label)).setIndicator(
		    		getString(R.string.audited_label)), VisitFormFragment.class, extras);
	    }
	}
	
	public void setMainFragment(VisitFormFragment fragment) {
		if (mainFragment == null) {
			mainFragment = fragment;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Without a registered fragment back does nothing, since the default handling is not
		// called.
		if (mainFragment != null) {
			mainFragment.closeForm();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The report request re-shows the form's current dialog message.
        if (requestCode == SfaDialogManager.REPORT_REQUEST && mainFragment.getDialogManager() != null) {
            mainFragment.getDialogManager().showCurrentMessage();
        }
    }
    
	@Override
	String getLastVisitWithFormQuery() {
		// Uses the same query text as the monitoring screen: the latest visit of this customer and
		// rep, by WIZ_DZIEN, that has a UI_MERCH_WYNIK row for the related form. It is read only
		// when the copy mode is 2 or 20.
		return "select wiz_id from WIZYTA JOIN UI_MERCH_WYNIK on UMW_ID_WIZYTA = WIZ_ID WHERE " +
				"WIZ_ID_KLIENT = ? and " +
				"WIZ_ID_REP = ? and " +
				"UMW_ID_UIN = ? " +
				"order by WIZ_DZIEN desc limit 1";
	}
	

}
