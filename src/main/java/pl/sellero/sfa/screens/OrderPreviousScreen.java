/*
 * Hosts the list of previous orders: sets the action bar to show the launcher icon, then adds an
 * OrderPreviousFragment to the main frame with this activity's intent extras as its arguments.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.OrderPreviousFragment;

public class OrderPreviousScreen extends AppCompatActivity {

	private OrderPreviousFragment orderListF;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_form);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        
        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // existing one.
        if (savedInstanceState == null) {
        orderListF = new OrderPreviousFragment();
        orderListF.setArguments(getIntent().getExtras());

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_main_frame, orderListF)
                .commitAllowingStateLoss();
        }
	}
}
