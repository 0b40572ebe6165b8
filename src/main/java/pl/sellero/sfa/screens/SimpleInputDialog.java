/*
 * Dialog that asks for one line of text under a given title and hands it to a SimpleInputListener
 * when OK is pressed, while Cancel only dismisses. The constructor stores the title and listener,
 * and onCreate applies them when the dialog is first shown.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.sellero.sfa.R;

public class SimpleInputDialog extends Dialog {

    private EditText editText;

    private Button okButton;

    private Button cancelButton;

    /**
     * Lets the anonymous click listeners below dismiss the dialog without qualifying this.
     */
    private Dialog dialog = this;

    private String title;

    private SimpleInputListener listener;

    public interface SimpleInputListener {

        void onOkButton(String value);
    }


    public SimpleInputDialog(Context context, String title, SimpleInputListener listener) {
        super(context);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.text_input_dialog);
        this.setTitle(title);

        okButton = (Button) findViewById(R.id.input_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            // The text is read at click time, so the editText lookup made after the buttons are
            // wired is already in place; the listener runs before the dialog is dismissed.
            public void onClick(View v) {
                listener.onOkButton(editText.getText().toString());
                dialog.dismiss();
            }
        });

        cancelButton = (Button) findViewById(R.id.input_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        editText = (EditText) findViewById(R.id.input_dialog_text);
    }

}
