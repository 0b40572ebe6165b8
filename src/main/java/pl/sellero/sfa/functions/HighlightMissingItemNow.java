/*
 * Highlights a form cell whose product is on a currently set shelf with a matching extra-data
 * value but whose own value is not "1". executeFunction reads its comma-separated arguments from
 * the dependency's argString, not from its parameter. It walks every currently set shelf that
 * holds the cell's product, and for each shelf whose extra data at key args[0] equals args[1] it
 * calls checkValue. checkValue then either tints the standard cell background with the color from
 * getNokColr or restores the plain background. The result is always zero, so the only effect is on
 * the view.
 */
package pl.sellero.sfa.functions;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class HighlightMissingItemNow extends SfiFunction {

    public HighlightMissingItemNow(SimpleFormItem item, SfiDependency dependency) {
        super(item, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        // Each piece is trimmed so arguments can be written with spaces, such as "3, 1, x,
        // 00FF00": index 0 is the extra-data key, 1 is the value it must equal and 3 is the
        // optional hex color.
        String[] argsArr = dependency.argString.split(",");
        for (int f = 0; f < argsArr.length; f++) {
            argsArr[f] = argsArr[f].trim();
        }
        Vector<String> shelvesTab = ProductsList.getInstance().getCurrentlySetShelves();
        if (shelvesTab != null) {
            for (String shelfId : shelvesTab) {
                try {
                    ProductsShelf currShelf = ProductsList.getInstance().getShelfById(shelfId);
                    String productId = (String) currentItem.getFormView().getTag(R.string.tag_product_id);
                    // The product id is the tag stored on the cell's view, so shelves that do not
                    // list this product are skipped.
                    if (!currShelf.getShelfProductsList().contains(productId)) {
                        continue;
                    }
                    Integer shelfValue = currShelf.getExtraData(Integer.parseInt(argsArr[0]));
                    // The Integer is unboxed here, so this is a numeric comparison: with args
                    // "3,1" a shelf whose extra data 3 is 1 matches, and a missing entry (null)
                    // never does.
                    if (shelfValue != null && shelfValue == Integer.parseInt(argsArr[1])) {
                        System.err.println("shelfValue match " + shelfValue + " for shelf " + shelfId);
                        checkValue(argsArr);
                    }
                } catch (Exception e) {
                    Bpower2Logs.Companion.e("HighlightMissingItemNow", "executeFunction ex " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return BigDecimal.ZERO;
    }

    private void checkValue(String[] argsArr) {
        if (!currentItem.getValue().equals("1")) {
            setColorWrong(argsArr);
        } else {
            currentItem.getFormView().setBackgroundResource(R.drawable.table_cell_bg);
        }
    }

    private void setColorWrong(String[] argsArr) {
        Drawable originalDrawable = SFARuntime.getInstance().getAppContext().getResources().getDrawable(R.drawable.table_cell_bg);
        originalDrawable.setColorFilter(new PorterDuffColorFilter(getNokColr(argsArr), PorterDuff.Mode.SRC_IN));
        currentItem.getFormView().setBackgroundDrawable(originalDrawable);
    }

    /**
     * With args "3,1,x,00FF00" the color is parsed from "#00FF00"; with three or fewer arguments,
     * or with text parseColor rejects, red is returned.
     */
    private static int getNokColr(String[] argsArr) {
        String nokColorStr = null;
        int nokColor;

        if (argsArr.length > 3) {
            nokColorStr = argsArr[3];
        }
        if (nokColorStr == null) {
            nokColor = Color.parseColor("#FF0000"); //red
        } else {
            try {
                nokColor = Color.parseColor("#" + nokColorStr);
            } catch (Exception e) {
                nokColor = Color.parseColor("#FF0000"); //red
            }
        }
        return nokColor;
    }
}
