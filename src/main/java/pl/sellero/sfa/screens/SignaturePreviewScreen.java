/*
 * Hosts a SignatureTabFragment on its own screen, passing the launching intent's extras, such as
 * the signature path set by newInstance, on as the fragment's arguments. On recreation it looks up
 * the existing fragment by tag instead of adding a second one.
 */
package pl.sellero.sfa.screens;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.SignatureTabFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class SignaturePreviewScreen extends BaseActivity {

    private SignatureTabFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setIcon(R.drawable.ic_launcher);

        // After a restore the fragment manager has already re-added the fragment, so only the
        // reference is taken.
        if (savedInstanceState != null) {
            fragment = (SignatureTabFragment) getSupportFragmentManager().findFragmentByTag("signature_tab");
            return;
        }
        fragment = new SignatureTabFragment();
        fragment.setArguments(getIntent().getExtras());
        // The tag must match the lookup above; allowing state loss lets the commit go through even
        // after state was saved.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment, "signature_tab").commitAllowingStateLoss();
    }

    /**
     * Builds the launch intent; the path travels under "doc_signature_path" and reaches the
     * fragment as an argument.
     */
    public static Intent newInstance(Context context, String path) {
        Intent intent = new Intent(context, SignaturePreviewScreen.class);
        intent.putExtra("doc_signature_path", path);
        return intent;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This request code is the signature's storage permission. An empty or denied result closes
        // the screen, and a grant needs no action here.
        switch (requestCode) {
            // external storage permission request for the signature
            case SignatureTabFragment.REQUEST_EXTERNAL_STOREGE_PERMISSION_SIGNATURE_TAB: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                break;
            }
        }
    }
}
