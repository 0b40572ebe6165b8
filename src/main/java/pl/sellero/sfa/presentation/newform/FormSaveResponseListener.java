package pl.sellero.sfa.presentation.newform;

import pl.sellero.sfa.R;
import pl.sellero.sfa.api.OnFinishResponseListener;
import pl.sellero.sfa.api.ResponseResultType;

/**
 * Handles the server reply to a form save. OK replies are checked before saving, and every other
 * result ends in an error dialog.
 */
class FormSaveResponseListener implements OnFinishResponseListener<String> {
	final NewFormFragment.ActionAfterFormSave actionAfterSave;
	final NewFormFragment fragment;

	FormSaveResponseListener(NewFormFragment fragment, NewFormFragment.ActionAfterFormSave actionAfterSave) {
		this.fragment = fragment;
		this.actionAfterSave = actionAfterSave;
	}

	@Override
	public void finish(ResponseResultType result, String response) {
		if (result.equals(ResponseResultType.RESULT_OK)) {
			// A true result stops the save with a missing-data dialog; saving continues only when
			// it returns false.
			if (fragment.canClientSavedForm(response)) {
				fragment.showDialog(fragment.getString(R.string.required_data_not_found));
			} else {
				fragment.checkSignatureAndSaveForm(actionAfterSave);
			}
		} else if (result.equals(ResponseResultType.RESULT_FAILED)) {
			fragment.showDialog(fragment.getString(R.string.api_response_error_try_again_later));
		} else {
			fragment.showDialog(fragment.getString(R.string.internet_connection_error_msg));
		}
	}

}
