/*
 * Hosts the presence form: sets the action bar to show the launcher icon, then reuses the fragment
 * already in the main frame or creates one with the intent extras as arguments.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.PresenceFormFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class PresenceFormScreen extends BaseActivity {

	private PresenceFormFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_form);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);

		fragment = (PresenceFormFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_main_frame);
		// After recreation the restored fragment is found here, so a second copy is not added.
		if (fragment == null) {
		fragment = new PresenceFormFragment();
		fragment.setArguments(getIntent().getExtras());
		// Lets the fragment add its own items to the options menu.
		fragment.setHasOptionsMenu(true);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_main_frame,
						fragment).commitAllowingStateLoss();
		}
		

	}
}
