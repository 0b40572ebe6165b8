/*
 * Builds the message of an alert dialog from the counters of SyncNoticeManager, which are read
 * once in the constructor, so an open dialog does not follow later changes to them.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.content.Context;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SyncNoticeManager;

/**
 * Tells what the last sync brought: one line for each kind of new object with its count, kinds
 * with none left out. onClose runs when the dialog closes, however it is closed.
 */
public class SyncNoticeDlg extends AlertDialog {

    public SyncNoticeDlg(Context context, boolean cancelable, Runnable onClose) {
        super(context);
        SyncNoticeManager manager = SyncNoticeManager.getInstance();
        // The work plan, sale plan, dpcf plan and warehouse document counters are read for this
        // representative id; the other four counters take no id.
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
        StringBuilder message = new StringBuilder();
        // Lines keep this order; if every count is zero, the message is empty and the dialog shows
        // only its title and OK button.
        appendLine(context, message, R.string.sync_notice_customers, manager.getNewClientCount());
        appendLine(context, message, R.string.sync_notice_products, manager.getNewProductsCount());
        appendLine(context, message, R.string.sync_notice_work_plans, manager.getWorkPlanCounter(repId));
        appendLine(context, message, R.string.sync_notice_sales_plans, manager.getSalePlanCounter(repId));
        appendLine(context, message, R.string.sync_notice_dpcf_plans, manager.getDpcfPlanCounter(repId));
        appendLine(context, message, R.string.sync_notice_forms, manager.getFormsCount());
        appendLine(context, message, R.string.sync_notice_wh_docs, manager.getMagDocCounter(repId));
        appendLine(context, message, R.string.sync_notice_messages, manager.getRepMessageCount());
        setTitle(context.getString(R.string.sync_notice_title));
        setMessage(message.toString());
        setCancelable(cancelable);
        setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok_label), (dialog, which) -> dialog.dismiss());
        // Cancelling also dismisses, so both OK and back (when cancelable) reach onClose through
        // this one listener.
        setOnDismissListener(dialog -> {
            if (onClose != null) {
                onClose.run();
            }
        });
    }

    private static void appendLine(Context context, StringBuilder message, int labelId, int count) {
        // Zero and negative counts add nothing; a count of 3 appends the label, ": 3" and a
        // newline, and the last line keeps its newline too.
        if (count > 0) {
            message.append(context.getString(labelId)).append(": ").append(count).append('\n');
        }
    }
}
