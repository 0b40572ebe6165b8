package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Question dialog with three buttons. A click closes it and passes the index of the button's
 * label (0, 1 or 2) to the listener; back does not close it.
 */
public class TrippleButtonDlg extends AlertDialog {

    public interface TrippleButtonListener {

        void onButtonClicked(int which);
    }

    public TrippleButtonDlg(Context context, String[] labels, String title, TrippleButtonListener listener) {
        super(context);
        setTitle(title);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, labels[0], (dialog, i) -> listener.onButtonClicked(0));
        setButton(BUTTON_NEUTRAL, labels[1], (dialog, i) -> listener.onButtonClicked(1));
        setButton(BUTTON_NEGATIVE, labels[2], (dialog, i) -> listener.onButtonClicked(2));
    }
}
