/*
 * Hosts the visit form fragment and passes it back presses and one activity result. On creation it
 * looks up the fragment by its tag, so an instance restored after recreation is reused. A new
 * fragment, with the intent extras as its arguments, is added only when none is found. The title
 * includes the form name only when the intent carries one.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.VisitFormFragment;

/**
 * Activity for filling a visit report form.
 */
public class VisitFormScreen extends AppCompatActivity {

    /**
     * Name of a key containing a form name.
     */
    public final static String FORM_NAME = "form_name";

    /**
     * Main fragment handling logic.
     */
    private VisitFormFragment fragment;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.activity_new_form);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        String formName = getIntent().getStringExtra(FORM_NAME);
        if (formName != null) {
            actionBar.setTitle(getString(R.string.app_name) + " - " + formName);
        }

        fragment = (VisitFormFragment) getSupportFragmentManager().findFragmentByTag("visit_form_fragment");
        if(fragment == null) {
            fragment = new VisitFormFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment, "visit_form_fragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling is passed entirely to the fragment. super is not called, so the activity
        // does not finish here by itself.
        fragment.closeForm();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 222 is handled, and only when the fragment has a dialog manager; the
        // manager then shows its current message again.
        if(requestCode == 222 && fragment.getDialogManager()!=null){
            fragment.getDialogManager().showCurrentMessage();
        }
    }
}
