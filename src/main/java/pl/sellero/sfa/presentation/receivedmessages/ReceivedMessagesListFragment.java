package pl.sellero.sfa.presentation.receivedmessages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.MessageContentScreen;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class ReceivedMessagesListFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ReceivedMessagesListFragment";

	private ProgressDialog progressDialog;
	private ReceivedMessagesAdapter receivedMessagesAdapter;
	private ReceivedMessagesViewModel viewModel;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view model is created once per fragment instance, so it outlives recreated views.
		viewModel = new ReceivedMessagesViewModel(SFARuntime.getInstance());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.messages_list, container, false);

		ListView messagesListView = v.findViewById(R.id.messagesListView);
		receivedMessagesAdapter = new ReceivedMessagesAdapter();
		messagesListView.setAdapter(receivedMessagesAdapter);
		messagesListView.setOnItemClickListener(this);

		// Success fills the adapter and puts the unread count in the title, for example "<app> -
		// <screen> (3)".
		addDisposable(
				viewModel.getMessages()
						.subscribe(state -> {

							if (state instanceof State.Loading) showProgress();

							if (state instanceof State.Success) {
								receivedMessagesAdapter.setData(((State.Success) state).getMessages());
								receivedMessagesAdapter.notifyDataSetChanged();
								dismissProgress();

								// An empty result still counts as success and only raises a toast.
								if (receivedMessagesAdapter.getCount() == 0) {
									Bpower2Logs.Companion.i(ReceivedMessagesListFragment.class.getSimpleName(), "Empty received messages adapter!");
									Toast.makeText(getActivity(), R.string.messages_no_messages_text, Toast.LENGTH_SHORT).show();
								}
								getActivity().setTitle( getString(R.string.app_name) + " - " + getString(R.string.messages_screen_title) +" ("+ ((State.Success) state).getUnread()+")");
							}

							if (state instanceof State.Error) {
								dismissProgress();
								Toast.makeText(getActivity(), R.string.generic_error, Toast.LENGTH_SHORT).show();
							}


						}, Timber::e));

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Messages are reloaded every time the screen starts, including after returning from an
		// opened message.
		viewModel.getReceivedMessages();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// The id comes from the row tag set by the adapter; String.valueOf turns a missing tag
		// into the text "null".
		String messageId = String.valueOf(view.getTag(R.string.tag_message_id));
		Bpower2Logs.Companion.i(TAG, "onItemClick messageId: " + messageId);

		Intent intent = new Intent(getActivity(), MessageContentScreen.class);
		intent.putExtra("message_id", messageId);
		intent.putExtra("message_type", MessageContentScreen.MESSAGE_TYPE_RECEIVED);
		startActivity(intent);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// The reference is cleared so that a later dismiss does nothing.
			progressDialog = null;
		}
	}

	private void showProgress() {
		// Indeterminate dialog with an empty title.
		progressDialog =
				ProgressDialog.show(getActivity(), "", getString(pl.sellero.sfa.R.string.message_please_wait), true);
	}
}
