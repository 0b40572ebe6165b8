/*
 * Makes a form field editable or read-only based on the form's coach mode and status. The
 * comma-separated argument starts with a coach flag and may list status numbers. executeFunction
 * works out whether the field should be editable and calls setEditable only when that differs from
 * the current state. The returned value is always zero.
 */
package pl.sellero.sfa.functions;

import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class MakeFieldEditableByStatus extends SfiFunction {

    public MakeFieldEditableByStatus(SimpleFormItem item, SfiDependency dependency) {
        super(item, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        String[] argsArr = argString.split(",");

        boolean isAlreadyEditable = currentItem.isEditable();
        boolean res = false;

        // first argument "0" ignores the coach mode, otherwise it must match whether the form is opened by a coach
        boolean isByOpennedByCoach = false;
        // Any first argument other than "0" is checked against the coach mode: "1" needs a form
        // opened by a coach, and any other value needs a form not opened by a coach.
        if (argsArr[0].equals("0") || currentItem.getNewFormAccesss().isOpenedByCoach() == argsArr[0].equals("1")) {
            isByOpennedByCoach = true;
        }

        // When statuses are listed, the field becomes editable only if the coach check passes and
        // one of them equals the form status. For example, "1,2,5" on a coach-opened form in
        // status 5 gives editable, and in status 3 gives read-only.
        if (isByOpennedByCoach && argsArr.length > 1) {
            for (int f = 1; f < argsArr.length; f++) {
                String st = argsArr[f];
                // Entries that are not integers are skipped silently, and the search goes on with
                // the next one.
                try {
                    if (Integer.parseInt(st.trim()) == currentItem.getFormStatus()) {
                        res = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // With only the coach flag, passing that check alone makes the field editable; failing
            // it makes the field read-only.
            res = isByOpennedByCoach;
        }
        if (isAlreadyEditable != res) {
            currentItem.setEditable(res);
        }

        return BigDecimal.valueOf(0);
    }

    private void changeLabel(SimpleFormItem simpleFormItem) {
        //changes label adding (-) suffix on not editable fields
        try {
            ViewGroup parent = (ViewGroup) simpleFormItem.getFormView().getParent();
            int index = parent.indexOfChild(simpleFormItem.getFormView());
            TextView lab = (TextView) parent.getChildAt(index - 1);
            if (simpleFormItem.isEditable()) {
                //remove not editable markers (-)
                lab.setText(lab.getText().subSequence(0, lab.getText().length() - 3));
            } else {
                //add not editable markers (-)
                lab.setText(lab.getText() + " (-)");
            }
        } catch (Exception ex) {
            System.err.println("MakeFieldEditableByStatusNow change editable ex " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
