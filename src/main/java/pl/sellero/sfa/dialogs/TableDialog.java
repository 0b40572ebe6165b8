/*
 * A dialog that lists records as label/value rows in a table. Each record is shown as four rows
 * followed by a spacer row. OK dismisses the dialog and then notifies an optional listener, while
 * Cancel only dismisses it. The data passed to the constructor is read only when onCreate builds
 * the table.
 */
package pl.sellero.sfa.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import pl.sellero.sfa.R;

public class TableDialog extends Dialog implements View.OnClickListener {

    private TableLayout tLayout;
    private Button okButton;
    private Button cancelButton;

    /**
     * Each array must hold at least four entries, in the order QR code, CP number, cooler number
     * and serial number, because createTable reads indexes 0 to 3.
     */
    private List<String[]> data;
    /**
     * May be null; onClick checks it before calling.
     */
    private TableDialogOnOk listenr;

    public TableDialog(@NonNull Context context, List<String[]> data, TableDialogOnOk listener) {
        super(context);
        this.data = data;
        this.listenr = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.table_layout);

        setTitle(R.string.missing_assets_title);

        ((TextView) (findViewById(R.id.td_header_textview))).setText(R.string.missing_assets_header);
        ((TextView) (findViewById(R.id.td_table_title))).setText(R.string.missing_assets_table_title);
        tLayout = findViewById(R.id.td_table_layout);
        findViewById(R.id.td_ok_btn).setOnClickListener(this);
        findViewById(R.id.td_cancel_btn).setOnClickListener(this);

        // Must run after tLayout is assigned, because addRow and addSpaceRow add their rows to it.
        createTable();
    }

    /**
     * Label strings are resolved once before the loop. For two records the table gets ten rows:
     * four label/value rows plus one spacer for each record.
     */
    private void createTable() {
        String qrCode = getContext().getString(R.string.qr_code_label);
        String cpNumber = getContext().getString(R.string.cp_number_label);
        String cooler = getContext().getString(R.string.cooler_number_label);
        String serialNumber = getContext().getString(R.string.serial_number_label);

        System.err.println("createTable data size " + data.size());

        for (String[] recrodData : data) {
            addRow(qrCode, recrodData[0]);
            addRow(cpNumber, recrodData[1]);
            addRow(cooler, recrodData[2]);
            addRow(serialNumber, recrodData[3]);
            addSpaceRow();
        }
    }

    /**
     * Builds one row with a TextView for each value, using the padding dimension on the left and
     * right and a fixed 2 px on the top and bottom.
     */
    private void addRow(String... values) {
        TableRow row = new TableRow(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.table_dialog_padding);
        for (String v : values) {
            TextView tv = new TextView(getContext());
            tv.setText(v);
            tv.setPadding(padding, 2, padding, 2);
            row.addView(tv);
        }
        tLayout.addView(row);
    }

    /**
     * An empty row whose bottom padding creates the gap between records.
     */
    private void addSpaceRow() {
        TableRow row = new TableRow(getContext());
        int space = getContext().getResources().getDimensionPixelSize(R.dimen.table_dialog_row_space);
        row.setPadding(0, 0, 0, space);
        tLayout.addView(row);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.td_ok_btn) {
            // Dismisses first, so the listener runs after the dialog is already closed.
            dismiss();
            if (listenr != null) listenr.onOkClick();
        } else if (v.getId() == R.id.td_cancel_btn) {
            dismiss();
        }
    }

    /**
     * Callback fired only when OK is pressed, never when Cancel is pressed.
     */
    public interface TableDialogOnOk {
        void onOkClick();
    }
}
