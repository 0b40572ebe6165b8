/*
 * A modal dialog that makes the user pick a reason from the active dictionary entries of one
 * category, with an optional note. The choice is passed back to the listener together with the
 * event and object id given at construction. onStart loads the entries and puts a placeholder at
 * index 0, so a spinner position is also an index into dictionaryValues. OK accepts only a
 * position above 0, and when the entry's third column is 1 it also needs a non-empty note; it then
 * calls the listener and dismisses. Cancel closes the dialog without calling the listener.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class LocationManagerReasonDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "LocationManagerReasonDialog";
    /**
     * Dictionary category whose active entries fill the spinner.
     */
    private static final int REASON_SLO_KAT_ID = 335;
    private static final int NO_REASON_VAL = -1;

    private Activity actCtx;
    private Spinner reasonSpinner;
    /**
     * Starts at -1 before any selection; onClick treats any value up to 0 as no reason, so
     * choosing the placeholder at position 0 also counts as none.
     */
    private int selectedResonIdx = NO_REASON_VAL;

    private Button okButton;
    private Button cancelButton;
    private EditText textNoteView;
    /**
     * Rows of [SLO_ID, SLO_NAZWA, SLO_NUM1]; after onStart, index 0 holds the placeholder row.
     */
    private List<String[]> dictionaryValues;
    private ReasonDialogListener reasonDialogListener;
    /**
     * Passed to the listener unchanged, so the caller can tell which event and object the reason
     * belongs to.
     */
    private final int event;
    private final int objectId;
    private String message;

    public LocationManagerReasonDialog(Activity aCtx, ReasonDialogListener reasonListener, int event, int objectId, String message) {
        super(aCtx);
        this.actCtx = aCtx;
        this.reasonDialogListener = reasonListener;
        this.event = event;
        this.objectId =objectId;
        this.message = message;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_manager_reason_dialog);

        reasonSpinner = findViewById(R.id.lm_reason_spinner);

        okButton = findViewById(R.id.lm_reason_ok_button);
        okButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.lm_reason_cancel_button);
        cancelButton.setOnClickListener(this);

        textNoteView = findViewById(R.id.lm_reason_text_note);

        TextView dialogInfo = findViewById(R.id.lm_reason_title);
        dialogInfo.setText(message);

        // Back and outside touches do not close the dialog; only the OK and Cancel buttons do.
        setCancelable(false);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        float scale = actCtx.getResources().getDisplayMetrics().density;
        // 340 dp converted to pixels with the screen density, so a density of 2.0 gives 680 px.
        layoutParams.width = (int) (340 * scale);
        this.setTitle(R.string.lm_reason_dialog_title);
    }

    @Override
    protected void onStart() {
        super.onStart();

        List<String> dictionaryValuesText = new ArrayList<String>();
        // The list is reloaded and replaced on every onStart, so the placeholder is inserted once
        // for each load.
        dictionaryValues = getDictionaryReason();         // 0 - slo_id | 1 - slo_text | 2 - slo_num1
        // The placeholder's id -1 is never sent, because onClick rejects position 0; its "0" in
        // the third column means it never asks for a note.
        dictionaryValues.add(0,new String[]{"-1", "-- brak --", "0"});
        for(String[] arr : dictionaryValues) {
            dictionaryValuesText.add(arr[1]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(actCtx, android.R.layout.simple_spinner_item, dictionaryValuesText);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(this);
    }

    public List<String[]> getDictionaryReason() {
        List<String[]> retArray = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "select SLO_ID, SLO_NAZWA, SLO_NUM1 from SLOWNIK where SLO_ID_KATEG = " + REASON_SLO_KAT_ID + " and SLO_AKTYW = 1";
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
            // An empty result leaves only the placeholder in the spinner, so OK can never be
            // accepted.
            while (cursor.moveToNext()) {
                retArray.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retArray;
    }

    @Override
    public void onClick(View view) {

        if(view == okButton) {
            String[] reasonValArr;
            //No reason selected
            if(selectedResonIdx <=0) {
                // Only a toast is shown and the dialog stays open, so the user can choose again.
                Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.lm_reason_dialog_no_reason_selected, Toast.LENGTH_SHORT).show();
            } else {
                reasonValArr = dictionaryValues.get(selectedResonIdx);
                Bpower2Logs.Companion.i(TAG, "slo_id " + reasonValArr[0] + " slo_text " + reasonValArr[1] + " slo_num1 " + reasonValArr[2]);
                String textNoteStr = textNoteView.getText().toString();
                // SLO_NUM1 equal to 1 makes the note required; a null or non-numeric value in that
                // column makes parseInt throw here.
                if ( Integer.parseInt(reasonValArr[2]) == 1 && textNoteStr.length() == 0) {
                    //Show warning, text note can't be empty
                    Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.lm_reason_dialog_no_text_note, Toast.LENGTH_SHORT).show();
                } else {
                    //Accepted
                    reasonDialogListener.reasonDialogClosed(actCtx, Integer.parseInt(reasonValArr[0]), textNoteStr, event, objectId);
                    // Dismissal happens only after the listener has been called with the parsed
                    // SLO_ID and the note, which may be empty.
                    this.dismiss();
                }
            }
        } else if(view == cancelButton) {
            // Closes without notifying the listener, so the caller gets no reason at all.
            this.dismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
        Bpower2Logs.Companion.i(TAG, "onItemSelected pos " + pos);
        // The position is stored as an index into dictionaryValues, which works because the
        // adapter was built from that list in the same order.
        selectedResonIdx = pos;
        reasonSpinner.setSelection(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Implemented by the caller; reasonSlodId is the SLO_ID of the chosen entry and reasonTxt is
     * the typed note.
     */
    public interface ReasonDialogListener {
        void reasonDialogClosed(Activity actCtx, int reasonSlodId, String reasonTxt, int event, int objectId);
    }
}
