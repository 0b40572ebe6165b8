package pl.sellero.sfa.sales;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric tells a spinner's listener of setSelection at once; a device does it when the
 * spinner is laid out on the screen. While quiet is set, setSelection tells nothing, as for the
 * spinners of the order grid's filter dialog, which is built in onStart and shown later.
 */
@Implements(AbsSpinner.class)
public class ShadowAbsSpinnerOnDevice extends ShadowAbsSpinner {
    public static boolean quiet;

    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        if (!quiet && listener != null && spinner.getAdapter() != null) {
            listener.onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
        }
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
