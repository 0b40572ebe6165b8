/*
 * Activity that shows store documents in two tabs of a FragmentTabHost, both hosting
 * StoreDocumentsFragmentList and told apart only by a display_mode argument. Each time the screen
 * starts, it asks SynchronizationSchedule to check for a scheduled sync.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.StoreDocumentsFragmentList;
import pl.sellero.sfa.system.SynchronizationSchedule;

public class StoreDocumentsMain extends AppCompatActivity {

    private FragmentTabHost tabHost;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabhost_layout);

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.store_products_list_menu_documents_txt));

        tabHost = findViewById(android.R.id.tabhost);
        // setup must come before addTab; the host then creates tab fragments in the
        // android.R.id.tabcontent container through the support fragment manager.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        Bundle documentsInBundle = new Bundle();
        // The bundle becomes the fragment's arguments: mode 0 goes with the incoming tab and mode
        // 1 with the outgoing one.
        documentsInBundle.putInt("display_mode", 0);
        // The translated title serves as both tab tag and label, so the two titles must differ for
        // the tags to stay distinct.
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.store_documents_incoming_tab_title))
                .setIndicator(getString(R.string.store_documents_incoming_tab_title)), StoreDocumentsFragmentList.class, documentsInBundle);

        Bundle documentsOutBundle = new Bundle();
        documentsOutBundle.putInt("display_mode", 1);
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.store_documents_outgoing_tab_title))
                .setIndicator(getString(R.string.store_documents_outgoing_tab_title)), StoreDocumentsFragmentList.class, documentsOutBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Placed in onStart, so the check repeats whenever the activity becomes visible again, not
        // only after creation.
        SynchronizationSchedule.checkScheduledSync(this);
    }
}
