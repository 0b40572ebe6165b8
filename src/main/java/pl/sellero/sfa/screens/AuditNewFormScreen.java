/*
 * Uses the same tab layout as the monitoring screen but with NewFormFragment tabs. The current
 * form comes first. When relatedFormId is non-zero, a read-only copy follows, pointed at the
 * previous visit and the related form through the fragment's own visit and form id keys. The
 * NewFormFragment passed first to setMainFragment receives back presses and report returns.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import pl.sellero.sfa.R;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.SfaDialogManager;

/**
 * Screen with NewForm library fragments.
 * First is form in current mode. Second is in "no edit allowed" mode but shows result for selected form and last visit.
 * 
 */
public class AuditNewFormScreen extends AuditFragmentScreen {
	private NewFormFragment mainFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
	    extras.putBoolean(AuditFragmentScreen.SHOW_AUDIT_MENU, true);
	    extras.putInt(AuditFragmentScreen.PREVIOUS_VISIT_ID, prevVisitId);
	    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.current_label)).setIndicator(
	    		getString(R.string.current_label)), NewFormFragment.class, extras);

	    if (relatedFormId != 0) {
		    extras = getIntent().getExtras();
		    extras.putInt("sfa_new_form_fragemnt_visit_id", prevVisitId);
		    extras.putInt("sfa_new_form_fragemnt_form_id", relatedFormId);
		    extras.putBoolean("no_edit_allowed", true);

		    mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.audited_label)).setIndicator(
		    		getString(R.string.audited_label)), NewFormFragment.class, extras);
	    }
	    
	}
	
	public void setMainFragment(NewFormFragment fragment) {
		// Only the first registration sticks; later calls are ignored.
		if (mainFragment == null) {
			mainFragment = fragment;
		}
	}
	
	@Override
	public void onBackPressed() {
		if (mainFragment != null) {
			mainFragment.closeForm();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The report request re-shows the form's current dialog message.
        if (requestCode == SfaDialogManager.REPORT_REQUEST && mainFragment.getSfaDialogManager() != null) {
            mainFragment.getSfaDialogManager().showCurrentMessage();
        }
    }


	@Override
	String getLastVisitWithFormQuery() {
		// Used by getLastVisitId when the copy mode is 2 or 20. Its three placeholders are bound
		// to customer id, rep id and related form id in that order. It picks the latest visit by
		// WIZ_DZIEN that has a UI_FORM_WYNIK row for the form.
		return "select wiz_id from WIZYTA JOIN UI_FORM_WYNIK on UFW_ID_REF = WIZ_ID WHERE " +
				"WIZ_ID_KLIENT = ? and " +
				"WIZ_ID_REP = ? and " +
				"UFW_ID_FORM = ? " +
				"order by WIZ_DZIEN desc limit 1";
	}
}
