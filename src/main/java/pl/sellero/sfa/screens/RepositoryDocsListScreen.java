/*
 * Hosts a RepositoryDocsListFragment in the main frame and forwards the storage permission result
 * to it. On a fresh start the fragment is created with the intent's extras as arguments and added.
 * After recreation the restored fragment is found by its frame id and reused, so no second copy is
 * added.
 */
package pl.sellero.sfa.screens;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.RepositoryDocsListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.PermissionManager;

public class RepositoryDocsListScreen extends BaseActivity{
	
	/**
	 * Set in onCreate to the restored or the newly added fragment, so the permission result
	 * reaches the instance actually shown.
	 */
	private RepositoryDocsListFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
	    actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.repository_label));

		setContentView(R.layout.activity_new_form);
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.condition_details_label));

		if (savedInstanceState != null) {
			// On recreation the fragment manager has already restored the earlier fragment into
			// the frame, so it is reused instead of being created again.
			fragment = (RepositoryDocsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_frame);
		}
		if (fragment == null) {
			fragment = new RepositoryDocsListFragment();
			// The fragment receives this screen's intent extras unchanged as its arguments.
			fragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment)
					.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The storage request is the only one handled. Loading resumes only when the first result
			// is a grant, and a denial or an empty result is ignored.
			case PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					fragment.proceedLoadingItem();
				}
			}
		}
	}
}
