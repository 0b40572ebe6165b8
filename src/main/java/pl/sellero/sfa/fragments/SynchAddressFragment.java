/*
 * Lets the user edit the synchronization server address and port. Both values are loaded from the
 * app's persistence store under the keys "server_address" and "server_port" when the view is
 * built. They are written back only after validation when the user saves. onCreateView must run
 * before onClick, because it assigns the fields the click handler reads.
 */
package pl.sellero.sfa.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

/**
 * Fragment that gives user possibility to specify address of the server used for synchronization.
 */
public class SynchAddressFragment extends Fragment implements View.OnClickListener{
	
	private TextView serverAddress;
	private TextView serverPort;
	private Button saveButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View result = inflater.inflate(R.layout.synch_params_address, container, false);
		
		this.saveButton = (Button) result.findViewById(R.id.synchParamsSaveButton);
		this.saveButton.setOnClickListener(this);
		
		this.serverAddress = (TextView) result.findViewById(R.id.synchParamsAddressTextView);
		this.serverAddress.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(255)
		});
		// Prefills the field with the stored address, or leaves it empty when nothing has been
		// saved yet.
		this.serverAddress.setText(SFARuntime.getInstance().getSfaPersistence().getString("server_address", ""));
		
		this.serverPort = (TextView) result.findViewById(R.id.synchParamsPortTextView);
		this.serverPort.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(9)
		});
		this.serverPort.setText(SFARuntime.getInstance().getSfaPersistence().getString("server_port", ""));
		// The numeric input type only shapes the keyboard, so onClick still checks that the port
		// is all digits.
		this.serverPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		return result;
	}
	
	@Override
	public void onClick(View v) {
		// Only the save button reacts; any other view passed here is ignored.
		if(v == this.saveButton){
			String port = this.serverPort.getText().toString().trim();
			String address = this.serverAddress.getText().toString().trim();
			
			// Both values are trimmed first, so input made only of whitespace counts as empty.
			if(address.equals("") || port.equals("")){
				Toast.makeText(this.getActivity(), R.string.synch_params_empty_fields_text, Toast.LENGTH_LONG).show();
			}else{
				// A space left inside the trimmed address, e.g. "my host", is rejected.
				if(address.indexOf(" ") > -1){
					Toast.makeText(this.getActivity(), R.string.server_adres_invalid_character, Toast.LENGTH_LONG).show();
				}else if(!port.matches("[0-9]+")){
					Toast.makeText(this.getActivity(), R.string.synch_params_port_not_number_text, Toast.LENGTH_LONG).show();
				}else{
					// Both keys are written only when every check passes, so a failed save leaves
					// the stored pair unchanged.
					SFARuntime.getInstance().getSfaPersistence().setString("server_address", address);
					SFARuntime.getInstance().getSfaPersistence().setString("server_port", port);
					Toast.makeText(this.getActivity(), R.string.synch_params_save_fields_text, Toast.LENGTH_SHORT).show();
				}	
			}
		}
	}
}
