/*
 * Colours a numeric EditText field with an ok or a not-ok colour depending on whether its value
 * lies within minimum and maximum limits read from the repository tables, and adds an arrow and a
 * pair of suggested values to the enclosing TextInputLayout hint. readRepoData filters the
 * matching rules by customer and rep group and builds a four-element array, which checkValueLimit
 * then applies. executeFunction does this synchronously, and executeFunctionAsync defers the read
 * until subscription. Colours and a hint flag come comma-separated from dependency.argString.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.math.BigDecimal;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CheckValueLimitsNow extends SfiFunction {

    /**
     * The up arrow is shown when the value is below the minimum, and the down arrow when it is
     * above the maximum or when the arrow is removed right after being set.
     */
    private static final char ARROW_UP = '↑';
    private static final char ARROW_DOWN = '↓';

    /**
     * Compared with RLW_SLO_WARUNEK: rows with the first code supply the minimum and maximum, and
     * rows with the second supply the two values shown in the hint.
     */
    private final static int PRICE_MARGIN_SLO_ID = 10921;
    private final static int SUGGESTED_PRICE_SLO_ID = 10922;

    public CheckValueLimitsNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
        // A null product id means the query is not filtered by RWG_PARAM1; the current item's own
        // field number is used.
        BigDecimal[] pricesMinMax = readRepoData(dependency.dependentFormId, dependency.customerId, currentItem.getFieldNum() + "", null);
        checkValueLimit(currentItem, pricesMinMax, dependency.argString);
        return new BigDecimal(0L);
    }

    @Override
    public Completable executeFunctionAsync(String functionArgument) {
        return getLimits()
                .compose(RxUtils.applySingleSchedulers())
                .flatMapCompletable(limits -> {
                    checkValueLimit(currentItem, limits, dependency.argString);
                    return Completable.complete();
                });
    }

    private Single<BigDecimal[]> getLimits() {
        return Single.fromCallable(
                () -> readRepoData(dependency.dependentFormId, dependency.customerId, currentItem.getFieldNum() + "", null)
        );
    }

    /**
     * Acts only when the form view is an EditText. A null functionArgument throws before the try
     * block, but any exception inside the try, such as a null value, non-numeric text or missing
     * limits, is only logged, and the view may be left partly updated.
     */
    public static void checkValueLimit(SimpleFormItem currentItem, BigDecimal[] pricesMinMax, String functionArgument) {
        View fieldView = currentItem.getFormView();

        String[] args = null;

        if (fieldView instanceof EditText) {
            // For example, "00FF00, FF0000, 0" gives the ok colour, the not-ok colour and a hidden
            // hint.
            args = functionArgument.split(",");

            for (int i = 0; i < args.length; i++) {
                args[i] = args[i].trim();
            }

            try {
                String valStr = currentItem.getValue();
                if (valStr.isEmpty()) {
                    EditText editText = (EditText) fieldView;
                    // An empty value clears any colouring by copying the default background of a
                    // newly themed EditText.
                    editText.setBackgroundDrawable((new EditText(new ContextThemeWrapper(SFARuntime.getInstance().getAppContext(), R.style.sfa_appcompat))).getBackground());
                    // Top padding grows by floating_hint_margin only while top is not greater than
                    // bottom, so repeated calls stop adding padding; for example, top 8 and bottom
                    // 8 with a margin of 16 gives 24, and the next call skips the step.
                    if (editText.getPaddingTop() <= editText.getPaddingBottom()) {
                        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop() + (int) SFARuntime.getInstance().getAppContext().getResources().getDimension(R.dimen.floating_hint_margin), editText.getPaddingRight(), editText.getPaddingBottom());
                    }
                    boolean isPriceDown = false;

                    // Setting and then removing the arrow leaves the original label plus the
                    // suggested pair, for example "Price (12/15)".
                    setArrowHint(isPriceDown, args, currentItem, pricesMinMax);
                    removeArrowHint(currentItem.getFormView());
                } else {
                    // Non-numeric text such as "12,5" throws here and is logged by the catch
                    // below.
                    BigDecimal value = new BigDecimal(valStr);

                    System.err.println("checkValueLimit args " + args[0] + ' ' + (args.length > 1 ? args[1] : ""));
                    System.err.println("checkValueLimit valStr " + valStr + ' ' + pricesMinMax[0] + '|' + pricesMinMax[1]);

                    // With min 10 and max 20, a value of 9.5 takes this branch; a null minimum (no
                    // matching margin row) makes compareTo throw, which is logged.
                    if (value.compareTo(pricesMinMax[0]) < 0) {
                        // price is too low
                        EditText editText = (EditText) fieldView;
                        ((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).topMargin = 10;
                        editText.setBackgroundColor(getNokColr(args));
                        if (editText.getPaddingTop() <= editText.getPaddingBottom()) {
                            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop() + (int) SFARuntime.getInstance().getAppContext().getResources().getDimension(R.dimen.floating_hint_margin), editText.getPaddingRight(), editText.getPaddingBottom());
                        }
                        boolean isPriceDown = true;
                        setArrowHint(isPriceDown, args, currentItem, pricesMinMax);
                    } else if (value.compareTo(pricesMinMax[1]) > 0) {
                        // price is too high
                        EditText editText = (EditText) fieldView;
                        ((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).topMargin = 10;
                        editText.setBackgroundColor(getNokColr(args));
                        if (editText.getPaddingTop() <= editText.getPaddingBottom()) {
                            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop() + (int) SFARuntime.getInstance().getAppContext().getResources().getDimension(R.dimen.floating_hint_margin), editText.getPaddingRight(), editText.getPaddingBottom());
                        }
                        boolean isPriceDown = false;
                        setArrowHint(isPriceDown, args, currentItem, pricesMinMax);
                    } else {
                        // price is ok
                        EditText editText = (EditText) fieldView;
                        ((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).topMargin = 10;
                        // Both bounds are inclusive, so a value equal to min or max is treated as
                        // ok.
                        editText.setBackgroundColor(getOkColr(args));
                        if (editText.getPaddingTop() <= editText.getPaddingBottom()) {
                            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop() + (int) SFARuntime.getInstance().getAppContext().getResources().getDimension(R.dimen.floating_hint_margin), editText.getPaddingRight(), editText.getPaddingBottom());
                        }
                        boolean isPriceDown = false;

                        setArrowHint(isPriceDown, args, currentItem, pricesMinMax);
                        // The suggested pair stays in the hint while the arrow is stripped.
                        removeArrowHint(currentItem.getFormView());
                    }
                }
            } catch (Exception e) {
                // The exception is not rethrown, so executeFunction still returns zero and the
                // async Completable still completes.
                Bpower2Logs.Companion.e(CheckValueLimitsNow.class.getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Uses the first argument when present and otherwise the registry value; text that
     * Color.parseColor rejects, such as an empty string, falls back to 00FF00.
     */
    private static int getOkColr(String[] args) {
        String okColor = "00FF00";

        if (args.length > 0) {
            okColor = args[0];
        } else {
            SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
            okColor = sysRegistryUtils.getStringRegistryValue("func_check_and_mark_value_limit_color_good", okColor);
        }

        int result = Color.parseColor("#" + "00FF00");
        try {
            result = Color.parseColor("#" + okColor);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Uses the second argument when present and otherwise the registry value; unparseable text
     * falls back to FF0000.
     */
    private static int getNokColr(String[] args) {
        String nokColor = "FF0000";

        if (args.length > 1) {
            nokColor = args[1];
        } else {
            SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
            nokColor = sysRegistryUtils.getStringRegistryValue("func_check_and_mark_value_limit_color_bad", nokColor);
        }

        int result = Color.parseColor("#" + "FF0000");
        try {
            result = Color.parseColor("#" + nokColor);
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * A third argument of 1 shows the hint and any other integer hides it, while a missing or
     * non-numeric third argument leaves it shown.
     */
    private static boolean isShowHint(String[] args) {
        boolean show = true;

        if (args.length > 2) {
            try {
                show = Integer.parseInt(args[2]) == 1;
            } catch (Exception e) {
                //do nothing
            }
        }

        return show;
    }

    /**
     * The first call stores the hint's length as a tag, and later calls cut the hint back to that
     * length before appending, so suffixes never pile up; for example, "Price" becomes "Price ↓
     * (12/15)" and is reset to "Price" on the next call. Missing suggested values appear as
     * "null".
     */
    private static void setArrowHint(boolean isPriceDown, String[] args, SimpleFormItem currentItem, BigDecimal[] pricesMinMax) {
        ViewParent parent = currentItem.getFormView().getParent();
        TextInputLayout textInputLayout = getHintLayout(parent);

        if (textInputLayout != null && isShowHint(args)) {
            // The tag is keyed by the prev_price_label_length resource id on the layout itself.
            Integer len = (Integer) textInputLayout.getTag(R.string.prev_price_label_length);
            String hint = "";
            if (textInputLayout.getHint() != null && textInputLayout.getHint().length() > 0) {
                hint = textInputLayout.getHint().toString();
            }

            if (len == null) {
                textInputLayout.setTag(R.string.prev_price_label_length, hint.length());
            } else {
                hint = hint.substring(0, len);
            }

            hint = (isPriceDown ? hint + ' ' + ARROW_UP : hint + ' ' + ARROW_DOWN) + " (" + pricesMinMax[2] + "/" + pricesMinMax[3] + ")";
            textInputLayout.setHint(hint);
        }
    }

    /**
     * Walks up the parent chain recursively and returns the nearest TextInputLayout, or null when
     * the top of the chain is reached without finding one.
     */
    private static TextInputLayout getHintLayout(ViewParent viewParent) {
        if (viewParent instanceof TextInputLayout) return (TextInputLayout) viewParent;
        if (viewParent != null) {
            if (viewParent.getParent() != null) return getHintLayout(viewParent.getParent());
            else return null;
        } else {
            return null;
        }
    }

    /**
     * Strips every " ↓" and " ↑" from the hint but keeps the bracketed pair.
     */
    private static void removeArrowHint(View fieldView) {
        ViewParent parent = fieldView.getParent();
        TextInputLayout textInputLayout = getHintLayout(parent);

        if (textInputLayout != null && textInputLayout.getHint() != null) {
            textInputLayout.setHint(textInputLayout.getHint().toString().replace(" ↓", "").replace(" ↑", ""));
        }
    }

    /**
     * Returns {min, max, suggested value, suggested text}, with an entry left null when no
     * matching row supplies it. Only active assignments valid today (date('now') within
     * RTP_WAZNE_OD..RTP_WAZNE_DO) for the given form and field are read.
     */
    public static BigDecimal[] readRepoData(String dependentFormId, String customerId, String dependentFieldNum, String productId) {
        String sql = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RWG_WARTOSC, RWG_TEKST1, RWG_TEKST2, RLW_SLO_WARUNEK "
                + "from REPO_PRZYPISANIE "
                + "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO "
                + "join REPO_ELEMENT on RTM_ID = RTL_ID_REPO "
                + "join REPO_ELEMENT_WARUNEK on RLW_ID_RTL = RTL_ID "
                + "join REPO_ELEMENT_WARUNEK_UI on RWG_ID_RLW = RLW_ID "
                + "where RTM_ENUM_TYP = 3 and RTL_ENUM_TYP = 6 "
                + "and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') "
                + "and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 "
                + "and RWG_ENUM_FORM = 2 and RWG_ID_FORM = ? and RWG_ID_POLE = ? ";

        String[] args;
        // A product id adds the RWG_PARAM1 filter and a third bind argument.
        if (productId != null) {
            sql += " and RWG_PARAM1 = ? ";
            args = new String[3];
            System.arraycopy(new String[]{dependentFormId, dependentFieldNum}, 0, args, 0, 2);
            args[2] = productId;
        } else {
            args = new String[2];
            System.arraycopy(new String[]{dependentFormId, dependentFieldNum}, 0, args, 0, 2);
        }

        // Because later matching rows overwrite earlier ones, the last row in this sort order
        // wins.
        sql += "order by RTP_SORT, RTM_SORT, RTL_SORT, RLW_SORT";

        BigDecimal[] result = new BigDecimal[4];

        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, args);
        try {
        while (c.moveToNext()) {
            // A row is used only when both the customer group check and the rep group check return
            // true.
            if (GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(0), c.getString(1)) && GroupMembershipUtils.checkAllowedRep(c.getInt(2), c.getString(3))) {
                // Null or non-numeric text in these columns throws out of readRepoData, and the
                // finally block still closes the cursor.
                if (c.getInt(7) == PRICE_MARGIN_SLO_ID) {
                    result[0] = new BigDecimal(c.getString(5));
                    result[1] = new BigDecimal(c.getString(6));
                } else if (c.getInt(7) == SUGGESTED_PRICE_SLO_ID) {
                    result[2] = new BigDecimal(c.getString(4));
                    result[3] = new BigDecimal(c.getString(5));
                }
            }
        }
        } finally {
            c.close();
        }

        return result;
    }
}
