/*
 * Shows the shared print queue in a RecyclerView, one row per queued item with its name, price,
 * copy count, and delete and print buttons. Rows read the list taken from PrintQueueSingleton when
 * the adapter is built. Deleting asks for confirmation, removes the item from the queue's list and
 * refreshes the view; printing runs on a background thread and, on success, offers the same
 * deletion. When a deletion empties the list, the optional OnQueueEmptyListener is told. The
 * context must be an Activity, because print results are posted back with runOnUiThread.
 */
package pl.sellero.sfa.zebra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.regex.Matcher;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PrintQueueSingleton;
import pl.sellero.sfa.zebra.model.PrintDataInfo;
import pl.sellero.sfa.zebra.model.PrintPriceType;

public class PrintDataAdapter extends RecyclerView.Adapter<PrintDataAdapter.ViewHolder> {

    /**
     * Placeholder text that is looked for in the queue label string resources and swapped for item
     * values.
     */
    private static final String REPLACE_KEY = "VALUE";

    private final PrintQueueSingleton printQueueSingleton = PrintQueueSingleton.getInstance();
    private final Context context;
    private final List<PrintDataInfo> priceDataInfoList;
    private final OnQueueEmptyListener queueEmptyListener;

    public PrintDataAdapter(Context context, OnQueueEmptyListener queueEmptyListener) {
        this.context = context;
        this.queueEmptyListener = queueEmptyListener;
        // Keeps the list the singleton returns; both the item count and binding read this list.
        priceDataInfoList = printQueueSingleton.getPrintDataInfoList();
    }

    @Override
    public PrintDataAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_data, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PrintDataAdapter.ViewHolder holder, int position) {
        holder.bind(priceDataInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        return priceDataInfoList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameLineOneTv;
        TextView priceTv;
        TextView numberOfCopyTv;
        Button deleteButton;
        Button printButton;

        public ViewHolder(View itemView) {
            super(itemView);
            nameLineOneTv = itemView.findViewById(R.id.nameLineOneTv);
            priceTv = itemView.findViewById(R.id.priceTv);
            numberOfCopyTv = itemView.findViewById(R.id.numberOfCopyTv);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            printButton = itemView.findViewById(R.id.printButton);
        }

        public void bind(PrintDataInfo printDataInfo) {
            // The template holds two "VALUE" marks, filled in order. The names are quoted, as
            // replaceFirst treats '$' and '\' in the replacement as special.
            nameLineOneTv.setText(context.getString(R.string.product_item_queue_label).replaceFirst(REPLACE_KEY, Matcher.quoteReplacement(printDataInfo.getNameLineOne())).replaceFirst(REPLACE_KEY, Matcher.quoteReplacement(printDataInfo.getNameLineTwo())));
            priceTv.setText(context.getString(R.string.price_item_queue_label).replaceFirst(REPLACE_KEY, printDataInfo.getPrice()).replaceFirst(REPLACE_KEY, getPriceTypeLabel(printDataInfo.getPrintPriceType())));
            // Unlike the lines above, replace fills every VALUE mark with the copy count, so for 3
            // copies each mark becomes 3.
            numberOfCopyTv.setText(context.getString(R.string.number_of_copy_item_queue_label).replace(REPLACE_KEY, String.valueOf(printDataInfo.getNumberOfCopy())));
            // Listeners are set on every bind, replacing the previous ones, and they look up their
            // item only when clicked, since a recycled holder may by then show another position.
            deleteButton.setOnClickListener(view -> deleteButtonOnClick());
            printButton.setOnClickListener(view -> printButtonOnClick());
        }

        private void deleteButtonOnClick() {
            PrintDataInfo selectedPrintDataInfo = getSelectedPrintDataInfo();
            if (selectedPrintDataInfo == null) return;
            deletePrintDataInfoItemAlertDialog(selectedPrintDataInfo);
        }

        private void printButtonOnClick() {
            PrintDataInfo selectedPrintDataInfo = getSelectedPrintDataInfo();
            if (selectedPrintDataInfo == null) return;
            // The indeterminate progress dialog stays up until the background thread's finally
            // block posts its dismissal.
            final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.message_please_wait), true);

            // Printing runs off the main thread and each dialog change is posted back to the UI
            // thread, so the success or error dialog is queued before the progress dialog is
            // dismissed.
            new Thread(() -> {
                try {
                    new ZebraPrinterHelper().print(selectedPrintDataInfo);
                    ((Activity) context).runOnUiThread(() -> deletePrintDataInfoItemAlertDialog(selectedPrintDataInfo));
                } catch (Exception e) {
                    ((Activity) context).runOnUiThread(this::errorOccurredAlertDialog);
                } finally {
                    ((Activity) context).runOnUiThread(progressDialog::dismiss);
                }
            }).start();
        }

        private PrintDataInfo getSelectedPrintDataInfo() {
            int position = getAdapterPosition();
            // NO_POSITION is reported while the holder has no adapter position, for example during
            // layout or after removal, and the click is then ignored.
            if (position == RecyclerView.NO_POSITION) return null;
            return priceDataInfoList.get(position);
        }

        private void errorOccurredAlertDialog() {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.print_error_occurred))
                    .setPositiveButton(context.getString(R.string.button_ok_label), (dialogInterface, i) -> dialogInterface.dismiss())
                    .show();
        }

        private void deletePrintDataInfoItemAlertDialog(PrintDataInfo selectedPrintDataInfo) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.delete_from_queue))
                    .setPositiveButton(context.getString(R.string.dialog_button_yes), (dialogInterface, i) -> {
                        deletePrintDataInfo(selectedPrintDataInfo);
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton(context.getString(R.string.button_no_label), (dialogInterface, i) -> dialogInterface.dismiss())
                    .show();
        }

        private void deletePrintDataInfo(PrintDataInfo selectedPrintDataInfo) {
            // List.remove(Object) drops the first element equal to the chosen item; the emptiness
            // check below reads the adapter's own list.
            printQueueSingleton.getPrintDataInfoList().remove(selectedPrintDataInfo);
            // Refreshes every row rather than one, so later items are rebound at their shifted
            // positions.
            notifyDataSetChanged();
            // The listener is optional, and a null listener skips the empty-queue notification.
            if (priceDataInfoList.isEmpty() && queueEmptyListener != null) queueEmptyListener.onQueueEmpty();
        }

        private String getPriceTypeLabel(PrintPriceType printPriceType) {
            // Any price type other than the four listed falls back to the generic label.
            switch (printPriceType) {
                case LAST:
                    return context.getString(R.string.last_type_price_label);
                case CURRENT:
                    return context.getString(R.string.current_type_price_label);
                case CNN:
                    return context.getString(R.string.cnn_type_price_label);
                case WPP:
                    return context.getString(R.string.wpp_type_price_label);
                default:
                    return context.getString(R.string.other_type_price_label);
            }
        }
    }

    /**
     * Callback passed to the constructor and invoked after a deletion leaves the list empty.
     */
    public interface OnQueueEmptyListener {
        void onQueueEmpty();
    }
}
