/*
 * Hosts WppElementDetailFragment under a titled action bar and passes the starting intent's extras
 * to it as arguments.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.WppElementDetailFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class WppElementDetailsScreen extends BaseActivity {

    private Fragment fragment;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.wpp_element_details_title));
        
        // After recreation the fragment restored under the title tag is reused, and a new one is
        // added only if none is found under that tag.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.wpp_element_details_title));
            if (fragment != null) {
                return;
            }
        }
        fragment = new WppElementDetailFragment();
        fragment.setArguments(getIntent().getExtras());
        
        getSupportFragmentManager()
        	.beginTransaction()
        	.add(R.id.fragment_main_frame, fragment, getString(R.string.wpp_element_details_title))
        	.commitAllowingStateLoss();
    }
}
