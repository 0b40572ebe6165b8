package pl.sellero.sfa.screens;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;

/**
 * Base screen which shows audit form fragments in tabs.
 * 
 */
abstract public class AuditFragmentScreen extends AppCompatActivity {
    /**
     * Filled in onCreate before subclasses build their tabs; 0 when no earlier matching visit
     * exists.
     */
    protected int prevVisitId;
    protected int relatedFormId;
    protected FragmentTabHost mTabHost;
    public static final String FORM_ID = "audit_form_form_id";
    public static final String CUSTOMER_ID = "audit_form_customer_id";
    public static final String AUDIT_FORM_NAME = "audit_form_name";
    public static final String RELATED_FORM_ID = "related_form_id";
    public static final String PREVIOUS_VISIT_ID = "previous_visit_id";
    public static final String SHOW_AUDIT_MENU = "show_audit_menu";
    private ImageView subRepBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_fragment_form_layout);
        mTabHost = findViewById(android.R.id.tabhost);
        // The tab host must be set up here, before subclasses call addTab after super.onCreate.
        mTabHost.setup(this, this.getSupportFragmentManager(), android.R.id.tabcontent);
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
		
		String auditFormName = getIntent().getStringExtra(AuditFragmentScreen.AUDIT_FORM_NAME);
		// The title gets the form name only when the extra is present; otherwise the default title
		// stays.
		if (auditFormName != null) {
			ab.setTitle(getString(R.string.app_name) + " - " + auditFormName);
		}
		
        // Defaults to 0 when absent, and subclasses add the read-only second tab only for a
        // non-zero value.
        relatedFormId = getIntent().getIntExtra(AuditFragmentScreen.RELATED_FORM_ID, 0);
		
		String customerId = getIntent().getStringExtra(AuditFragmentScreen.CUSTOMER_ID);
		int formId = getIntent().getIntExtra(AuditFragmentScreen.FORM_ID, 0);
		
		// Must run after relatedFormId is read, since the per-form copy mode and the query depend
		// on it.
		prevVisitId = getLastVisitId(customerId, relatedFormId);

		subRepBar = findViewById(R.id.sub_rep_bar);
		drawSubtitleBar();
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}
	
    /**
     * In case when user pressed OK button, result of this activity should be setted with this function.
     */
    public void setResultOk() {
		setResult(Activity.RESULT_OK, getIntent());
	}
    
    /**
     * Gets last customer visit id. Depending on the copy mode registry value it is the last visit
     * of the rep or the last visit which executed the given form.
     * @param customerId - customer id for which visit should be get
     * @param relatedFormId - form id which visit should execute 
     * @return visit id from previous visit (or 0 if there was no earlier visit)
     */
    int getLastVisitId(String customerId, int relatedFormId) {
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
		// The per-form key wins, e.g. relatedFormId 15 reads "form_last_visit_copy_mode_uif15"; -1
		// means unset and falls back to the global key, default 0.
		int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + relatedFormId, -1);
		
		if (copyMode == -1) {
			copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
		}
		
		String query;
		String[] queryArgs;
		// Modes 2 and 20 take the latest visit that has a result for the related form; every other
		// mode takes the rep's latest visit at this customer.
		if (copyMode == 2 || copyMode == 20)  {
			query = getLastVisitWithFormQuery();
			// The order must match the three placeholders: customer, rep, form id.
			queryArgs = new String[] {customerId, repId, "" + relatedFormId};
		} else {
			query = "select * from WIZYTA where WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? order by WIZ_DZIEN desc limit 1";
			queryArgs = new String[] {customerId, repId};
		}
		
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, queryArgs);
		int visit_id = 0;
		// No row leaves visit_id at 0.
		if (cursor.moveToFirst()) {
			visit_id = cursor.getInt(cursor.getColumnIndex("WIZ_ID"));
		}
		cursor.close();
		
		return visit_id;
	}

    /**
     * Abstract method which defines query which is used in getLastVisitId method. 
     * This query depends on form type (form built on library or old one).
     * @return query for getting last visit with specified form
     */
	abstract String getLastVisitWithFormQuery();

}
