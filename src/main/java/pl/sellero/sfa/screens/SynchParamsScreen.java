package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.SynchAddressFragment;
import pl.sellero.sfa.fragments.SynchTypeParamFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

/**
 * Synchronization parameters screen: the server address and port (SynchAddressFragment) and the
 * synchronization type (SynchTypeParamFragment), which starts SynchExchangeScreen for request
 * code 0 through this activity.
 */
public class SynchParamsScreen extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.synch_params);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - "
                + getString(R.string.synch_params_title));

        // The fragment manager restores both fragments after recreation.
        if (savedInstanceState == null) {
            // SynchTypeParamFragment reads is_first_synch and is_synch_after_login from its
            // arguments, which must not be null, also when the caller gives no extras.
            final Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            final SynchTypeParamFragment typeFragment = new SynchTypeParamFragment();
            typeFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.synchParamsAddressFrame, new SynchAddressFragment())
                .add(R.id.synchParamsTypeFrame, typeFragment)
                .commit();
        }
    }

    /**
     * Hands the result of SynchExchangeScreen on to the caller. The screen stays open after a
     * failed synchronization so that the address can be corrected, unless SynchExchangeScreen
     * has already opened the main screen (synchronization after login).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            setResult(resultCode, data);
            if (resultCode == RESULT_OK
                    || getIntent().getBooleanExtra(SynchExchangeScreen.IS_SYNCH_AFTER_LOGIN, false)) {
                finish();
            }
        }
    }
}
