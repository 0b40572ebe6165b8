package pl.sellero.sfa.presentation.newform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormActivity extends BaseActivity {

    public static final String FORM_NAME = "sfa_new_form_screen_form_name";

    private ProgressBar progressBar;
    private NewFormFragment fragment;
    private boolean isPossibleToOnBackPressed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);

        progressBar = findViewById(R.id.progress_bar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // show the launcher icon in the action bar
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            // and prefix the form name with the app name in the screen title
            String formTitle = getIntent().getStringExtra(FORM_NAME);
            if (formTitle != null) {
                actionBar.setTitle(getString(R.string.app_name) + " - " + formTitle);
            }
        }

        // Reuse the fragment the manager restored after recreation, so a second form is not
        // stacked in the same frame.
        fragment = (NewFormFragment)
                getSupportFragmentManager().findFragmentByTag("new_form_fragment");

        if (fragment == null) {
            fragment = new NewFormFragment();
            // The fragment receives all of the activity's intent extras, FORM_NAME included, as
            // its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_main_frame, fragment, "new_form_fragment")
                    .commitAllowingStateLoss();
        }
    }


    @Override
    public void onBackPressed() {
        // The progress bar is shown even when a close is already running; showProgressBar returns
        // early if it is already visible.
        showProgressBar();
        Bpower2Logs.Companion.i(NewFormActivity.class.getSimpleName(),
                "Back Pressed on "+getLocalClassName());
        // Repeated back presses are ignored until closeForm runs its callback, because the flag is
        // reset only in that callback.
        if (!isPossibleToOnBackPressed) return;

        isPossibleToOnBackPressed = false;
        fragment.closeForm(() -> {
            isPossibleToOnBackPressed = true;
            closeProgressBar();
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the activity started with request code 222, show the fragment dialog
        // manager's current message again.
        if (requestCode == SfaDialogManager.REPORT_REQUEST) {
            fragment.getSfaDialogManager().showCurrentMessage();
        }
    }

    private void showProgressBar() {
        // This guard keeps the touch-blocking flag from being set twice; while the bar is visible,
        // the window ignores all touches.
        if(progressBar.getVisibility() == View.VISIBLE) return;

        progressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
    }

    private void closeProgressBar() {
        progressBar.setVisibility(View.GONE);
        // Restores the touch input that showProgressBar blocked.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

}
