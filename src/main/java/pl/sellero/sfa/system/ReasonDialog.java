/*
 * Dialog that asks the user to pick a reason from a spinner and reports the chosen position to a
 * listener. Confirming or cancelling closes it and tells DialogHandle to drop it; only confirming
 * calls the listener.
 */
package pl.sellero.sfa.system;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import pl.sellero.sfa.R;

public class ReasonDialog extends Dialog{
	
	private Context context;
	
	private OnDialogCloseListener listener;
	
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Lets the anonymous click listeners dismiss the dialog, since this inside them refers to the
	 * listener object.
	 */
	private Dialog thisDialog = this;
	
	private TextView reasonLabel;
	private Spinner reasonSpinner;
	private String title;
	private String label;
	private String[] reasonValues;
	private boolean hideCancelButton;
	private boolean isFirstPosEmpty;
	
	/**
	 * hideCancelButton also blocks closing with back; isFirstPosEmpty treats position 0 as no
	 * choice made.
	 */
	public ReasonDialog(Context context, String title, String label, String[] reasonValues, OnDialogCloseListener listener, boolean hideCancelButton, boolean isFirstPosEmpty) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.label = label;
		this.reasonValues = reasonValues;
		this.hideCancelButton = hideCancelButton;
		this.isFirstPosEmpty = isFirstPosEmpty;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.reason_dialog);
		setTitle(title);
		
		reasonLabel = (TextView)findViewById(R.id.reason_title);
		reasonLabel.setText(label);
		
		reasonSpinner = (Spinner)findViewById(R.id.reason_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, reasonValues);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		reasonSpinner.setAdapter(adapter);
		
		okButton = (Button)findViewById(R.id.lm_reason_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = reasonSpinner.getSelectedItemPosition();
				// With isFirstPosEmpty, position 0 only shows a warning and leaves the dialog
				// open; picking index 2 instead passes 2 to the listener.
				if (isFirstPosEmpty && position == 0) {
					Toast.makeText(context, R.string.no_reson_selected_warning, Toast.LENGTH_SHORT).show();
				} else {
					listener.onDialogClose(position);
					thisDialog.dismiss();
					DialogHandle.getInstance().removeReasonDialog();
				}
			}
			
		});
		
		cancelButton = (Button)findViewById(R.id.lm_reason_cancel_button);
		if (hideCancelButton) {
			cancelButton.setVisibility(View.GONE);
			setCancelable(false);
		}
		else {
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					thisDialog.dismiss();
					DialogHandle.getInstance().removeReasonDialog();
				}
				
			});
		}
	}
	
	/**
	 * Receives the index into reasonValues that the user confirmed.
	 */
	public interface OnDialogCloseListener {
        void onDialogClose(int position);
    }
}
