/*
 * Process-wide singleton that holds references to a question dialog and a reason dialog so other
 * code can ask whether either is on screen. Setting and removing only swap references; they never
 * show or dismiss a dialog.
 */
package pl.sellero.sfa.system;

import android.app.AlertDialog;

public class DialogHandle {
	private static DialogHandle instance = new DialogHandle();

	private DialogHandle() {

	}

	public static DialogHandle getInstance() {
		return instance;
	}

	private AlertDialog questionDialog;
	private ReasonDialog reasonDialog;

	public void setQuestionDialog(AlertDialog questionDialog) {
		this.questionDialog = questionDialog;
	}

	public void setReasonDialog(ReasonDialog reasonDialog) {
		this.reasonDialog = reasonDialog;
	}


	public void removeQuestionDialog() {
		questionDialog = null;
	}

	public void removeReasonDialog() {
		reasonDialog = null;
	}

	public boolean isDialogShown() {
		// && binds tighter than ||, so this is true when either registered dialog is non-null and
		// currently showing.
		if (questionDialog != null && questionDialog.isShowing() || reasonDialog != null && reasonDialog.isShowing()) {
			return true;
		} else {
			return false;
		}

	}
}
