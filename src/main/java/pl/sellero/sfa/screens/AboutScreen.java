/*
 * Shows an about screen with the app name and version, the current rep's name and login, the time
 * of the latest matching journal entry, three registry values and, when one is found, the rep's
 * position. onCreate inflates the layout and caches the label views. onStart then fills them from
 * the database and registry, but only on its first call for this activity instance. Tapping the
 * version line writes the current user's unread message count to the log and changes nothing on
 * screen.
 */
package pl.sellero.sfa.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class AboutScreen extends BaseActivity {

    private static final String TAG = "AboutScreen";

	private TextView userLabel;
	private TextView lastSynchLabel;
	private TextView dbStateLabel;
	private TextView dbVersionLabel;
	private TextView configurationVersionLabel;
    /**
     * Cleared on the first onStart, so the queries run once per activity instance even though
     * onStart runs again each time the screen returns to the foreground.
     */
    private boolean firstStart = true;

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

        // action bar elements
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled( true );
        actionBar.setIcon(R.drawable.ic_launcher);

		TextView appInfo = ((TextView)findViewById(R.id.aboutVersionTextView));
		// TODO: change hard coded value to versionCode retrieved dynamically
		appInfo.setText(getString(R.string.app_version, getString(R.string.app_name), "3.181.0"));

		// Only writes a log line; the count is read fresh from persistence on every tap.
		appInfo.setOnClickListener((View view) -> {
			Bpower2Logs.Companion.i(AboutScreen.class.getSimpleName(), "Number of unread messages: "
					+ SFAPersistence.getNumberOfUnreadMessages(SFARuntime.getInstance().getCurrentUser()));
		});

		userLabel = ((TextView)findViewById(R.id.aboutUserTextView));
		lastSynchLabel = ((TextView)findViewById(R.id.aboutLastSynchTextView));
		dbStateLabel = ((TextView)findViewById(R.id.aboutDbStateTextView));
		dbVersionLabel = ((TextView)findViewById(R.id.aboutDbVersionTextView));
		configurationVersionLabel = ((TextView)findViewById(R.id.aboutConfigurationVersionTextView));

	}

	@Override
	protected void onStart(){
		super.onStart();
		if(firstStart){
			firstStart = false;
            // Defaults to "" when no rep id is stored; then the queries below find no row and
            // their labels keep the layout's text.
            String repID = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
			// get user and last synch info
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select REP_LOGIN, REP_IMIE, REP_NAZWISKO from REP where REP_ID = ?", new String[] {
					repID
			});
			if(c.moveToFirst()) {
				// Columns 1 and 2 come first, separated by a space, then column 0 (REP_LOGIN) in
				// parentheses.
				userLabel.setText(c.getString(1) +" "+c.getString(2)+" ("+c.getString(0)+")");
			}
			c.close();

			// Ordering by DZN_DATA descending with limit 1 picks only the newest matching entry;
			// date() and time() split its timestamp into two columns that are joined with a space.
			c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select date(DZN_DATA), time(DZN_DATA) from DZIENNIK where DZN_ID_REP = ? and DZN_ZDARZENIE = ? and DZN_OPIS = ? order by DZN_DATA desc limit 1",
					new String[] {
                            repID,
							"3", "start"
			});
			if(c.moveToFirst()) {
				lastSynchLabel.setText(c.getString(0)+" "+c.getString(1));
			}
			c.close();

			dbStateLabel.setText(SysRegistryUtils.getInstance().getStringRegistryValue("znacznikreplikacji", ""));
			dbVersionLabel.setText(SysRegistryUtils.getInstance().getStringRegistryValue("bazamodel_wersja", ""));
			configurationVersionLabel.setText(SysRegistryUtils.getInstance().getStringRegistryValue("bazadane_wersja", ""));

			c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select slo_nazwa from rep " +
					"join slownik on slo_id = rep_slo_rodzaj where rep_id = ?", new String[]{repID});
			String salesmanPosition = null;
			if(c.moveToFirst()) {
				salesmanPosition = c.getString(0);
			}
			c.close();

			// The position row is made visible only when the dictionary join returns a name.
			if (salesmanPosition != null) {
				findViewById(R.id.about_position_layout).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.about_postion_value_view)).setText(salesmanPosition);
			}

		}
	}
}
