package pl.sellero.sfa.data;

import android.content.Context;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * Text field of an autocomplete form item: suggests its adapter's values from the first typed
 * character on.
 */
public class SuggestionBox extends AppCompatAutoCompleteTextView {

	public SuggestionBox(Context context) {
		super(context);
		setThreshold(1);
	}
}
