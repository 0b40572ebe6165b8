/*
 * Hosts the message lists as two tabs, received and sent, each a fragment managed by a
 * FragmentTabHost. onStart checks the synchronisation schedule each time the screen becomes
 * visible, and back navigation reports RESULT_OK to the caller.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.SentMessagesListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.receivedmessages.ReceivedMessagesListFragment;
import pl.sellero.sfa.system.SynchronizationSchedule;

public class MessagesScreen extends BaseActivity {

	public static final int LAUNCH_MESSAGE_ACTIVITY_REQUEST = 104;

	private FragmentTabHost tabHost;

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_tabhost_layout);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);
		ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.messages_screen_title));

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab and binds tab content to the android.R.id.tabcontent
		// container. Each tab uses its label string as both its tag and its indicator.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(
				tabHost.newTabSpec(getString(R.string.messages_received_tab_label))
						.setIndicator(getString(R.string.messages_received_tab_label)),
				ReceivedMessagesListFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(getString(R.string.messages_sent_tab_label))
						.setIndicator(getString(R.string.messages_sent_tab_label)), SentMessagesListFragment.class,
				null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start, including returns from the message content screen, not only at
		// creation.
		SynchronizationSchedule.checkScheduledSync(this);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed so the caller receives it.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
