/*
 * Lets the user pick a synchronization mode with radio buttons. The synchronize button starts
 * SynchExchangeScreen for a result, passing the chosen mode code and two flags copied from this
 * fragment's arguments. The three radio IDs map to codes 0, 1 and 2.
 */
package pl.sellero.sfa.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/**
 * Fragment that gives user possibility to specify type of the synchronization.
 */
public class SynchTypeParamFragment extends Fragment implements View.OnClickListener{
	
    private Button synchronizeButton;
    private RadioGroup synchType;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View result = inflater.inflate(R.layout.synch_params_main, container, false);

	    this.synchronizeButton = (Button) result.findViewById(R.id.synchParamsSynchronizeButton);
	    this.synchronizeButton.setOnClickListener(this);
	    
	    this.synchType = (RadioGroup) result.findViewById(R.id.synchParamsSynchTypeRadioGroup);
	    return result;
	}
	
	@Override
	public void onClick(View v) {
		// Only clicks on the synchronize button start synchronization.
		if(v == this.synchronizeButton){
			this.startSyncronizing();
		}
	}
	
	/**
	 * Start synchronization with parameters specified by this fragment.
	 */
    private void startSyncronizing(){
    	// Returns -1 when no radio button is checked, which matches no case below, so the intent
    	// then carries no "synch_type" extra.
    	int checkedRadio = this.synchType.getCheckedRadioButtonId();
    	Intent receiveDataIntent = new Intent(this.getActivity(), SynchExchangeScreen.class);
    	
    	// synch_type: 0 = all, 1 = send only, 2 = receive only
    	switch(checkedRadio){
    		case R.id.synchParamsRadioAll:
    			receiveDataIntent.putExtra("synch_type", 0);
    			break;
    		case R.id.synchParamsRadioSend:
    			receiveDataIntent.putExtra("synch_type", 1);
    			break;
    		case R.id.synchParamsRadioGet:
    			receiveDataIntent.putExtra("synch_type", 2);
    			break;
    	}
    	// getArguments() must be non-null here; each flag defaults to false when its key is
    	// missing.
    	boolean isFirstSynchronization = this.getArguments().getBoolean("is_first_synch", false);
    	boolean isSynchronizationAfterLogin = this.getArguments().getBoolean("is_synch_after_login", false);
    	
    	receiveDataIntent.putExtra("is_first_synch", isFirstSynchronization);
    	receiveDataIntent.putExtra("is_synch_after_login", isSynchronizationAfterLogin);
    	// Started through the host activity, so the result for request code 0 is delivered to that
    	// activity rather than to this fragment.
    	this.getActivity().startActivityForResult(receiveDataIntent, 0);
    }
	
}
