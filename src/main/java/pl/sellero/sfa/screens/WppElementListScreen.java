/*
 * Shows the element list fragment for one WPP definition and offers a menu action that opens
 * WppDefDetilsScreen with the same extras. The intent extras are handed unchanged to the fragment
 * and to the details screen, so the keys declared here travel with them. DISPLAY_MODE is read into
 * displayMode when the activity is created.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.WppElementsListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class WppElementListScreen extends BaseActivity {
    
    /**
     * Extra keys; WPP_DEF_IS_OUTDATED is read by WppElementScreen from extras that are passed
     * along, and a missing key reads as false there.
     */
    public static final String WPP_ID = "wpp_list_fragment_wpp_id";
    public static final String WPP_DEF_IS_OUTDATED = "wpp_list_fragment_wpp_def_outdated";
    public static final String DISPLAY_MODE = "display_mode";
    
    private Fragment fragment;
    private int displayMode;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        
        displayMode = getIntent().getIntExtra(DISPLAY_MODE, 0);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);        
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.wpp_def_title));

        
        String tag = getString(R.string.wpp_elements_list_title);
        // Looked up by tag first, so a fragment restored after recreation is reused instead of a
        // second one being added.
        fragment = this.getSupportFragmentManager().findFragmentByTag(tag);
        if ( fragment == null ) {
            
            fragment = new WppElementsListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
            	.beginTransaction()
            	.add(R.id.fragment_main_frame, fragment, getString(R.string.wpp_elements_list_title))
            	.commitAllowingStateLoss();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wpp_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if ( item.getItemId() == R.id.wpp_show_details ) {
            Intent intent = new Intent(WppElementListScreen.this, WppDefDetilsScreen.class);
            
            // All extras of this screen are forwarded, so the details screen sees the same
            // definition id.
            intent.putExtras(getIntent().getExtras());
            
            startActivity(intent);
        }
        // Returns true for every menu item, including ones other than the details action.
        return true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	
    	switch ( displayMode ) {
    		
    	}
    }


}
