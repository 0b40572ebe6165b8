/*
 * Shows one SfaDialogItem as a modal message with either a single OK button or a yes/no pair and
 * reports the choice to a listener. It cannot be cancelled by back or outside taps, so only a
 * button closes it: OK and yes report true, no reports false, each after dismissing.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SfaDialogItem;

public class SfaMessageDialog extends Dialog implements View.OnClickListener
{
    private SfaDialogItem messageItem;
    private Button okButton;
    private Button confirmButton;
    private Button cancelButton;

    private SfaDialogCloseListener listener;

    public SfaMessageDialog(Context context, SfaDialogItem messageItem, SfaDialogCloseListener listener)
    {
        super(context);
        this.messageItem = messageItem;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title is skipped when null or when it is the text "null" in any letter case.
        if (messageItem.title != null && !messageItem.title.toLowerCase().equals("null"))
            setTitle(messageItem.title);

        setContentView(R.layout.sfa_dialog_layout);
        setCancelable(false);

        TextView contentTextView = (TextView) findViewById(R.id.sfa_dialog_content_textview);
        contentTextView.setText(messageItem.content);

        // buttons type 1: single button
        if (messageItem.buttonsType == SfaDialogItem.BUTTON_TYPE_OK)
            findViewById(R.id.sfa_dialog_sigle_button_layout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sfa_dialog_double_button_layout).setVisibility(View.VISIBLE);

        // All three buttons get this click listener whichever button layout is visible.
        okButton = (Button) findViewById(R.id.sfa_dialog_ok_button);
        confirmButton = (Button) findViewById(R.id.sfa_dialog_yes_button);
        cancelButton = (Button) findViewById(R.id.sfa_dialog_no_button);

        okButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Dismisses first, then calls the listener, which must not be null.
     */
    public void onConfirmButtonClick()
    {
        dismiss();
        listener.onSfaDialogClose(true);
    }

    public void onCancelButtonClick()
    {
        dismiss();
        listener.onSfaDialogClose(false);
    }

    @Override
    public void onClick(View view)
    {
        if (view == okButton || view == confirmButton) onConfirmButtonClick();
        else if (view == cancelButton) onCancelButtonClick();
    }

    public interface SfaDialogCloseListener
    {
        void onSfaDialogClose(boolean confirmed);
    }
}
