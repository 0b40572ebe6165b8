/*
 * Shows a popup listing the names of the products in a product group, for a row item that stands
 * for a group. showDialog checks the item and inflates the wpp_popup layout. It then fills the
 * title, wires the close button and passes the item id to initContentOfLinearLayout. That method
 * loads the names through WppProductReader and adds one TextView per name.
 */
package pl.sellero.sfa.functions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.MultilineRowItem;

/**
 * Wyświetla pełną listę produktów z grupy
 *
 */
public class WppGroupDialogPreparer {
    private static final String EMPTY_VALUE = "";
    private static final String BLACK_COLOR = "#000000";
    /**
     * Placeholder inside the title string resource, replaced with the item's name.
     */
    private static final String LIST_OF_PRODUCT_NAME = "LIST_OF_PRODUCT_NAME";

    private MultilineRowItem multilineRowItem;
    private Context context;

    public WppGroupDialogPreparer(Context context, MultilineRowItem multilineRowItem) {
        this.context = context;
        this.multilineRowItem = multilineRowItem;
    }

    public void showDialog() {
            // Only an item whose wpzEnumObject equals "2" opens a dialog; a null item or any other
            // value returns without showing anything.
            if (!isGroup()) {
            return; //jeśli nie jest grupą
        }

        //przygotuj dialog
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.wpp_popup);
        // Replaces the dialog window's default background with a transparent one.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //ustaw tytuł
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        // A null item name replaces the placeholder with an empty string instead of the text
        // "null".
        String title = context.getString(R.string.wpp_product_list_label)
                .replace(LIST_OF_PRODUCT_NAME, multilineRowItem.name != null ? multilineRowItem.name : EMPTY_VALUE);
        tvTitle.setText(title);

        //obsłuż przycisk Zamknij
        Button buttonClose = (Button) dialog.findViewById(R.id.btn_close);
        buttonClose.setOnClickListener(view -> dialog.dismiss());

        //wstaw zawartość
        initContentOfLinearLayout(dialog, String.valueOf(multilineRowItem.getItemId()));

        dialog.show();
    }

    private void initContentOfLinearLayout(Dialog dialog, String groupId) {
        ArrayList<String> productList = WppProductReader.getProductList(groupId);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.products_linear_layout);

        // An empty group shows a single message line, so the list area is never left blank.
        if (productList.isEmpty()) {
            String emptyListMessage = context.getString(R.string.wpp_empty_products_list_label);
            linearLayout.addView(getTextView(emptyListMessage));
        } else {
            for (String product : productList) {
                linearLayout.addView(getTextView(product));
            }
        }
    }

    private TextView getTextView(String product) {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        // setTextSize(float) takes scaled pixels, so this is 15sp.
        textView.setTextSize(15);
        textView.setTextColor(Color.parseColor(BLACK_COLOR));
        textView.setText(product);

        return textView;
    }

    private boolean isGroup() {
        // wpzEnumObject is compared as a string, so only the exact text "2" counts as a group.
        return multilineRowItem != null && multilineRowItem.wpzEnumObject != null && multilineRowItem.wpzEnumObject.equals("2");
    }

}
