/*
 * A dialog that lets the user pick a vacation reason from a dictionary list, add free text, and
 * report the choice to a VacationReasonListener. onCreate sizes the window and wires both buttons
 * to one click handler. It then fills the spinner from SLOWNIK rows with SLO_ID_KATEG 88, keeping
 * their SLO_ID values in a parallel list at the same index as the names. The dialog itself does
 * not use the confirmMode given to the constructor; it passes it back unchanged with the result.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.VacationReasonListener;

public class VacationReasonDialog extends Dialog {
    private Spinner reasonSpinner;
    private EditText editText;
    /**
     * Holds the SLO_ID of each spinner entry at the same index as its name, so a spinner position
     * maps straight to an id.
     */
    private List<Integer> spinnerValues;
    private Button okButton;
    private Button cancelButton;

    private Context context;
    private VacationReasonListener resultListener;
    private boolean confirmMode;

    /**
     * Refers to this dialog so the click handler can dismiss it.
     */
    private final Dialog dlg;

    public VacationReasonDialog(Context context, boolean confirmMode) {
        super(context);
        dlg = this;
        this.context = context;
        this.confirmMode = confirmMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacation_confirmation_dialog);
        setTitle(R.string.status_change_label);

        ViewGroup.LayoutParams params = getWindow().getAttributes();
        // A width of 256 dp converted to pixels, so 512 px on a screen with density 2.0.
        params.width = (int) (256 * context.getResources().getDisplayMetrics().density);
        getWindow().setAttributes((WindowManager.LayoutParams) params);

        reasonSpinner = (Spinner) findViewById(R.id.vacation_reason_spinner);
        editText = (EditText) findViewById(R.id.vacation_reason_text);
        ButtonOnClick buttonOnClick = new ButtonOnClick();
        okButton = (Button) findViewById(R.id.vacation_reason_ok_btn);
        okButton.setOnClickListener(buttonOnClick);
        cancelButton = (Button) findViewById(R.id.vacation_reason_cancel_btn);
        cancelButton.setOnClickListener(buttonOnClick);

        loadSpinnerValue();
    }

    /**
     * Names go to the spinner and ids go to spinnerValues in one pass over the cursor, so both
     * lists keep the same length and order. An empty category leaves the spinner with no entries.
     */
    private void loadSpinnerValue(){
        List<String> spinnerValuesString = new ArrayList<String>();
        spinnerValues = new ArrayList<Integer>();
        Cursor modelCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_NAZWA, SLO_ID from SLOWNIK where SLO_ID_KATEG = 88", null);

        while ( modelCursor.moveToNext() ) {
            spinnerValuesString.add(modelCursor.getString(0));
            spinnerValues.add(modelCursor.getInt(1));
        }

        modelCursor.close();

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1, spinnerValuesString);
        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        reasonSpinner.setAdapter(adapter);
    }

    /**
     * Must be set before OK is pressed; with no listener, OK only closes the dialog.
     */
    public void setResultListener(VacationReasonListener resultListener) {
        this.resultListener = resultListener;
    }

    private class ButtonOnClick implements View.OnClickListener {
        @Override
        public void onClick(final View target) {
            if (target == okButton) {
                // OK closes the dialog first, then reports the selected id and the entered text
                // together with confirmMode.
                dlg.dismiss();
                int position = reasonSpinner.getSelectedItemPosition();
                if (resultListener != null && position != Spinner.INVALID_POSITION) {
                    // The spinner position indexes spinnerValues directly. With an empty category
                    // the position is INVALID_POSITION (-1), and the listener is not called.
                    int response = spinnerValues.get(position);
                    resultListener.onVacationReasonSelected(confirmMode, response, editText.getText().toString());
                }
            } else if (target == cancelButton) {
                // Cancel closes the dialog without calling the listener.
                dlg.dismiss();
            }
        }
    }
}
