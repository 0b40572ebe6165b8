/*
 * Builds non-cancelable AlertDialogs and returns them without showing them, so callers must call
 * show(). Each button press cancels the dialog. Variants that take a DialogFactoryListener then
 * report the caller's dialogId with the pressed button's DialogInterface constant, so one listener
 * can serve several dialogs. The traced variant finishes a PerformanceTrace instead.
 */
package pl.sellero.sfa.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.sellero.sfa.R;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DialogFactory {

	public static AlertDialog getAlertDialog(
		final Context context,
		String message) {
		// Only this variant catches builder errors; it logs them and returns null, so callers must
		// check for null. The other variants let exceptions propagate.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.button_ok_label),
					(dialog, id) -> dialog.cancel());
			return builder.create();

		} catch (Exception e) {
			Bpower2Logs.Companion.e(DialogFactory.class.getSimpleName(), e.getMessage());
			return null;
		}
	}

	public static AlertDialog getAlertDialogTraceabale(final Context context,
													   String message, PerformanceTrace trace) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.button_ok_label),
				(dialog, id) -> {
					// Back presses and outside touches are disabled, so this button is the user's
					// only way to close the dialog and the point where the trace is finished with
					// false.
					trace.finish(false);
					dialog.cancel();
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	public static AlertDialog getAlertDialog(
		final Context context,
		String message,
		final int dialogId,
		final DialogFactoryListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.button_ok_label),
				new DialogInterface.OnClickListener() { //TODO przerób na lambda
					public void onClick(DialogInterface dialog, int id) {
						// The dialog is cancelled before the listener runs. id here is
						// DialogInterface.BUTTON_POSITIVE (-1).
						dialog.cancel();

						listener.dialogButtonPressed(dialogId, id);
					}
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	public static AlertDialog getYesNoAlertDialog(
		final Context context,
		String message,
		final int dialogId,
		final DialogFactoryListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.button_yes_label),
				new DialogInterface.OnClickListener() { //TODO przerób na lambda
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// Both buttons feed the same listener; buttonId tells yes
						// (BUTTON_POSITIVE) apart from no (BUTTON_NEGATIVE, -2).
						listener.dialogButtonPressed(dialogId, id);
					}
				})
			.setNegativeButton(context.getString(R.string.button_no_label),
				new DialogInterface.OnClickListener() { //TODO przerób na lambda
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						listener.dialogButtonPressed(dialogId, id);
					}
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	public static AlertDialog getCustomOptionsAlertDialog(
		final Context context,
		final String positiveButtonText,
		final String negativeButtonText,
		String message,
		final int dialogId,
		final DialogFactoryListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setCancelable(false);
		// An empty label omits that button. If both labels are empty, the non-cancelable dialog
		// has no way for the user to close it. A null label throws NullPointerException here.
		if (!positiveButtonText.isEmpty()) {
			builder.setPositiveButton(positiveButtonText,
				(dialog, id) -> {
					dialog.cancel();

					listener.dialogButtonPressed(dialogId, id);
				});
		}

		if (!negativeButtonText.isEmpty()) {
			builder.setNegativeButton(negativeButtonText,
				(dialog, id) -> {
					dialog.cancel();
					listener.dialogButtonPressed(dialogId, id);
				});
		}

		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Same wiring as getYesNoAlertDialog, only with OK and Cancel labels.
	 */
	public static AlertDialog getOkCancelAlertDialog(
		final Context context,
		String message,
		final int dialogId,
		final DialogFactoryListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(context.getString(R.string.button_ok_label),
				new DialogInterface.OnClickListener() { //TODO przerób na lambda
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						listener.dialogButtonPressed(dialogId, id);
					}
				})
			.setNegativeButton(context.getString(R.string.button_cancel_label),
				new DialogInterface.OnClickListener() { //TODO przerób na lambda
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						listener.dialogButtonPressed(dialogId, id);
					}
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}
}
