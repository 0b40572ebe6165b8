/*
 * Hosts one RecyclerMonitoringFragment in an activity and hands the launching intent's extras to
 * it unchanged as fragment arguments. The string constants are those extra keys, and the int
 * constants are request codes for child screens. The activity passes a back press to the fragment
 * and does nothing else with it. The static change-flag accessors read and write a static field on
 * the fragment class. When the report request returns, the fragment's pending dialog message is
 * shown again.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.SfaDialogManager;

public class MonitoringScreen extends BaseActivity {

    /**
     * Extra keys. The whole extras bundle becomes the fragment's arguments, so any of these keys
     * set on the launching intent travels with it.
     */
    public static final String VISIT_ID = "visit_id";
    public static final String STORE_DOC_ID = "monitoring_screen_store_doc_id";
    public static final String DOCUMENT_TYPE = "monitoring_screen_document_type";
    public static final String STOCK_TYPE = "stock_type";
    public static final String AUDITED_VISIT_ID = "audited_visit_id";
    /** Id of audit template form */
    public static final String FORM_ID = "form_id";
    public static final String ROW_ID_LEN = "row_id_len";
    /** Id of filled audit form to edit */
    public static final String DATA_FORM_ID = "data_form_id";
    public static final String WINDOW_ID = "window_id";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String DATA_CORRECTION = "data_correction";
    /** All fields are disable to editing */
    public static final String NO_EDITABLE = "no_editable";
    /** Source data to pass */
    public static final String SOURCE_DATA = "source_data";
    /** Register ID in which prices will be fetched */
    public static final String PRICELIST_ID = "pricelist_id";

    public static final String CURRENT_FORM_NAME = "current_form_name";

    public static final String HIDE_NOT_EMPTY_OPTION = "hide_not_empty_option";
    public static final String WAS_EDITED = "was_edited";
    public static final String RELATED_FORM_WAS_EDITED = "related_form_was_edited";
    public static final String KOS_MODE_SHOW_ONLY = "kos_mode_show_only";
    public static final String MODE = "mode";
    public static final String ORDER_CONFIRMED = "order_confirmed";

    public static final String SHOW_ONLY_NOT_EMPTY = "show_only_not_empty";
    public static final String SHOW_MANDATORY_DATA_AS_SET = "show_mandatory_data_as_set";
    public static final String NO_ADD_AND_DELETE_MENU = "no_add_and_delete_menu";

    public static final String CHECK_STOREHOUSE_QUANTITY = "check_storehouse_quantity";

    private RecyclerMonitoringFragment monitoringF;

    /**
     * Request codes for child activities. They are distinct values so results can be told apart,
     * but this class only checks SfaDialogManager.REPORT_REQUEST itself.
     */
    public static final int GENERATE_FORM_REPORT_REQUEST_CODE = 1114;
    public static final int SCAN_REQUEST_CODE = 1111;
    public static final int PLANOGRAMS_REQUEST_CODE = 1112;
    public static final int SUBFORM_REQUEST_CODE = 1113;
    public static final int SCAN_VOUCHERS = 1115;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);

        // A missing extra gives null, and then the action bar keeps its default title.
        String title = getIntent().getStringExtra(CURRENT_FORM_NAME);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            if (null != title)
                actionBar.setTitle(getString(R.string.app_name) + " - " + title);
        }

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the FragmentManager restores the fragment under this
        // tag. Looking it up first avoids stacking a second copy in the frame, so the tag must
        // match the one passed to add below.
        monitoringF = (RecyclerMonitoringFragment) fm.findFragmentByTag("monitoring_fragment");
        if (monitoringF == null) {
            monitoringF = new RecyclerMonitoringFragment();
            monitoringF.setArguments(getIntent().getExtras());
            // Lets the fragment contribute its own items to the options menu.
            monitoringF.setHasOptionsMenu(true);

            // commitAllowingStateLoss lets the add go through even after state was saved, at the
            // cost that the transaction can be lost in that case.
            fm.beginTransaction()
                    .add(R.id.fragment_main_frame, monitoringF, "monitoring_fragment")
                    .commitAllowingStateLoss();
        }

    }

    @Override
    public void onBackPressed() {
        // super is never called, so the screen closes only if startClosing finishes it. This
        // relies on monitoringF having been set in onCreate.
        monitoringF.startClosing();
    }

    /**
     * Static, so the flag is one value for the whole process, shared by every instance of the
     * screen and the fragment class.
     */
    public static boolean hasDataChanged() {
        return RecyclerMonitoringFragment.dataHasChanged;
    }

    public static void setDataHasChanged(boolean dataChanged) {
        RecyclerMonitoringFragment.dataHasChanged = dataChanged;
    }

    /*
     * Restore dialog message when back from lower activities
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the report request restores the fragment's pending dialog message, and only when a
        // dialog manager exists.
        if (requestCode == SfaDialogManager.REPORT_REQUEST && monitoringF.getDialogManager() != null)
            monitoringF.getDialogManager().showCurrentMessage();
    }

}
