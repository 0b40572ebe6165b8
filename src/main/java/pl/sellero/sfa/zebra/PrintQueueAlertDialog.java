package pl.sellero.sfa.zebra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PrintQueueSingleton;

/**
 * Dialog listing the print queue, where each label can be printed or deleted. Print sends every
 * queued label and, once that succeeds, offers to empty the queue. It closes by itself when the
 * last label is deleted.
 */
public class PrintQueueAlertDialog {

    private final Context context;

    private AlertDialog alertDialog;

    public PrintQueueAlertDialog(Context context) {
        this.context = context;
    }

    public void showCustomAlertDialog() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new PrintDataAdapter(context, () -> alertDialog.dismiss()));

        // The positive button gets its listener after show(), so the dialog stays open while
        // printing.
        alertDialog = new AlertDialog.Builder(context)
                .setView(recyclerView)
                .setPositiveButton(context.getString(R.string.print), null)
                .setNegativeButton(context.getString(R.string.button_close_label), (dialog, which) -> dialog.dismiss())
                .show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> printAll());
    }

    /**
     * Prints a copy of the queue off the UI thread, so the context must be an Activity.
     */
    private void printAll() {
        ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.message_please_wait), true);
        new Thread(() -> {
            try {
                new ZebraPrinterHelper().print(new ArrayList<>(PrintQueueSingleton.getInstance().getPrintDataInfoList()));
                ((Activity) context).runOnUiThread(this::clearQueueAlertDialog);
            } catch (Exception e) {
                ((Activity) context).runOnUiThread(this::errorOccurredAlertDialog);
            } finally {
                ((Activity) context).runOnUiThread(progressDialog::dismiss);
            }
        }).start();
    }

    private void clearQueueAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.delete_from_queue))
                .setPositiveButton(context.getString(R.string.dialog_button_yes), (dialog, which) -> {
                    PrintQueueSingleton.getInstance().clearData();
                    dialog.dismiss();
                    alertDialog.dismiss();
                })
                .setNegativeButton(context.getString(R.string.button_no_label), (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void errorOccurredAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.print_error_occurred))
                .setPositiveButton(context.getString(R.string.button_ok_label), (dialog, which) -> dialog.dismiss())
                .show();
    }
}
