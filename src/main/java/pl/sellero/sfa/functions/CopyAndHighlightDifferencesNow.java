package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.graphics.Color;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

/**
 * Runs when the item's value changes in an audit form: the field is highlighted when its value
 * differs from the one stored for the dependent field in the customer's latest earlier visit that
 * holds the dependent form, and its highlight is cleared when they are equal. Returns 1 when it is
 * highlighted, else 0.
 */
public class CopyAndHighlightDifferencesNow extends SfiFunction {

    public CopyAndHighlightDifferencesNow(SimpleFormItem f, SfiDependency parent) {
        super(f, parent);
    }

    @Override
    public BigDecimal executeFunction(String param) throws SfiFunctionParsingException {
        SfiDependency d = getDependency();
        SimpleFormItem item = getCurrentItem();
        if (item.getFormView() == null) {
            return BigDecimal.ZERO;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select up.* from UI_FORM_WYNIK_POZ up JOIN UI_FORM_WYNIK on UFP_ID_WYNIK = UFW_ID and UFW_ID_FORM = ? and UFP_ID_POLE = ? and UFP_KOLUMNA = ? and UFP_WIERSZ = ? "
                        + "JOIN WIZYTA on UFW_ID_REF = WIZ_ID and WIZ_ID_KLIENT = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1",
                new String[]{d.dependentFormId, d.dependentFieldId + "", d.columnId + "", d.rowId + "", d.customerId, today});
        // With no earlier value, a field differs once the user has changed it.
        boolean different = cc.moveToFirst()
                ? !FormUtils.getValue("UFP", cc).equals(item.getValue())
                : item.isValueChanged();
        cc.close();
        if (different) {
            String highlightColor = SysRegistryUtils.getInstance().getStringRegistryValue(
                    "visit_form_color_different_value_background", "FF8F4F");
            item.getFormView().setBackgroundColor(Color.parseColor("#" + highlightColor));
        } else {
            item.getFormView().setBackgroundColor(Color.TRANSPARENT);
        }
        return different ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
