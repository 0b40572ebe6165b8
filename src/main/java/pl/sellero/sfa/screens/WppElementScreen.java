/*
 * Opens the form of one WPP step in a NewFormFragment and shows the step's description above it.
 * prepareFormArguments takes the intent extras and reads the step's form id, two dates, once-flag
 * and description from WPP_ETAP_FORM joined with WPP_ETAP and WPP_DEF. It then decides
 * no_edit_allowed before the fragment receives the bundle. Back is handed to the fragment's
 * closeForm whenever a fragment reference is held, and the fragment can set that reference through
 * registerFormFragment.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;

public class WppElementScreen extends BaseActivity {
    
    private TextView descriptionView;
    private NewFormFragment formFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wpp_element_layout);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);        
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.wpp_element_title));
        
        // Must be found before prepareFormArguments, which writes the step description into it.
        descriptionView = (TextView) findViewById(R.id.wpp_element_description_view);
        
        // Computed on every creation, even when a restored fragment is reused, because it also
        // fills the description view.
        Bundle formArguments = prepareFormArguments();
        formFragment = (NewFormFragment) getSupportFragmentManager()
        	.findFragmentByTag(getString(R.string.wpp_element_form_label));
        if ( formFragment == null ) {
        	formFragment = new NewFormFragment();
        	formFragment.setArguments(formArguments);
        	
        	getSupportFragmentManager()
        		.beginTransaction()
        		.add(R.id.fragment_main_frame, formFragment, getString(R.string.wpp_element_form_label))
        		.commitAllowingStateLoss();
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Only the activity's wpp_menu is shown; the fragment's own menu is switched off.
    	formFragment.setHasOptionsMenu(false);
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
            Intent intent = new Intent(WppElementScreen.this, WppElementDetailsScreen.class);
            
            intent.putExtras(getIntent().getExtras());
            
            startActivity(intent);
        }
        return true;
    }
    
    /**
     * Method returns parametrized bundle used to initialize this activity. It takes necessary data from the intent it was
     * started with and queries the DB for the rest of necessary data.
     * 
     * @return pretty much ready to go bundle 
     */
    private Bundle prepareFormArguments() {
    	
    	Bundle res = getIntent().getExtras();
    	
    	/* The form is opened in the WPP mode.
    	 */
    	res.putInt("new_form_fragment_form_mode", NewFormFragment.MODE_WPP_FORM);
        
        // The step id arrives as a string extra and is the only query parameter.
        final String wppElementId = getIntent().getStringExtra("wpp_elements_list_wpp_element_id");
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // Column order: 0 form id, 1 WPT_DATA_OD (read into startDate), 2 WPD_DATA_OD (read into
        // endDate), 3 once-flag, 4 description.
        Cursor cursor = db.rawQuery("select WPF_ID_FORM, WPT_DATA_OD, WPD_DATA_OD, WPF_JEDEN, WPT_OPIS" +
        		" from WPP_ETAP_FORM" +
        		" join WPP_ETAP on WPT_ID = WPF_ID_ETAP" +
        		" join WPP_DEF on WPD_ID = WPT_ID_DEF" +
        		" where WPF_ID_ETAP = ?", new String[] { wppElementId });
        
        Date startDate = null;
        Date endDate = null;
        boolean once = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the first row is used; with no row both dates stay null, which later disables
        // editing.
        if ( cursor.moveToFirst() ) {
        	
        	descriptionView.setText(cursor.getString(4)); // Here we set the description of the step since it is important to the user.
        	
        	res.putInt("sfa_new_form_fragemnt_form_id", cursor.getInt(0));
        	
        	// A null or unparsable date is left null, and a null date makes the form read-only.
        	try {
        		startDate = sdf.parse(cursor.getString(1));
        	} catch (Exception e) {
        		
        	}
        	try {
        		endDate = sdf.parse(cursor.getString(2));
        	} catch (Exception e) {
        		
        	}
        	
        	// A value of 1 marks a step that may be filled only once per customer.
        	once = cursor.getInt(3) == 1;
        	
        	
        }
        
        cursor.close();
        
        /* Now it is time to set if edit allowed. Check for it might need some bundle data so it better not be earlier then here.
         */
        boolean no_edit_allowed = true;
        
        Bundle originalFragmentArguments = getIntent().getExtras();
        boolean isOutdatedWppDef = originalFragmentArguments.getBoolean(WppElementListScreen.WPP_DEF_IS_OUTDATED);
        // For an outdated definition the default of true stands and the form is read-only.
        if ( !isOutdatedWppDef ) {
        	Date now = new Date();
        	/* Truncate the current time to midnight so it compares with the parsed dates.
        	 */
        	try {
				// Formatting and parsing back drops the time of day, so a 14:30 clock becomes
				// midnight of the same day and compares evenly with the date-only values.
				now = sdf.parse(sdf.format(now));
			} catch (Exception e) {
			}
			// Editing stays possible only if both dates parsed and today is on or after each of
			// them; a date in the future disables it.
			no_edit_allowed = startDate == null || endDate == null;
			if ( !no_edit_allowed ) {
				no_edit_allowed = now.before(startDate);				
			}
			if ( !no_edit_allowed ) {
				no_edit_allowed = now.before(endDate);
			}
			if ( !no_edit_allowed && once ) {
				// A missing customer_id extra reads as 0, giving "0" as the parameter.
				String customerId = "" + getIntent().getExtras().getInt("customer_id");
				// WFW_DATA is compared as text with today's yyyy-MM-dd string, so only results
				// dated before today count.
				cursor = db.rawQuery("select WFW_ID from WPP_FORM_WYNIK "
						+ "where WFW_ID_ETAP = ? "
						+ "and WFW_ID_KLIENT  = ? "
						+ "and WFW_DATA < ?", 
						new String[] { wppElementId, customerId, sdf.format(new Date()) });
				
				// Any earlier result for this step and customer makes a once-only form read-only.
				no_edit_allowed = cursor.moveToFirst();
				cursor.close();
			}
			
        }
		
		// Read by NewFormFragment from its arguments to decide whether the form may be edited.
		res.putBoolean("no_edit_allowed", no_edit_allowed);
        
        return res;
    }

    @Override
    public void onBackPressed() {
		// While a fragment is held, back is passed to its closeForm instead of closing the
		// activity directly.
		if ( formFragment != null ) {
			formFragment.closeForm();
		} else {    	
			super.onBackPressed();
		}
    }
    
    public void registerFormFragment(NewFormFragment fragment) {
    	formFragment = fragment;
    }
}
