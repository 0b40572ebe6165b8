/*
 * Renders a WppItem into a given TableLayout: a bold header row, then one row per MultilineRowItem
 * with name, buy price and sell price cells. A fourth focus column appears in the header and in
 * every row only when at least one item has a focus URL beginning with "http". A long press on a
 * row opens the group product dialog. A tap on an enabled focus icon opens the URL in
 * FocusWebViewActivity or in an external viewer, depending on a registry flag.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.webView.FocusWebViewActivity;

public class WppTableCreator {
    private static final String EMPTY_VALUE = "";

    /**
     * Cells have zero width and share the row width by these weights: 1.7, 0.7 and 1.2 of 3.6
     * without the focus column, or of 3.9 with it.
     */
    private static final float SKU_ROW_WEIGHT = 1.7F;
    private static final float BUY_PRICE_ROW_WEIGHT = 0.7F;
    private static final float SELL_PRICE_ROW_WEIGHT = 1.2F;
    private static final float FOCUS_ICON_ROW_WEIGHT = 0.3F;

    private static final String HTTP_LABEL = "http";
    /**
     * setPadding takes raw pixels, so this is 2px on every side, not density-scaled.
     */
    private static final int PADDING = 2;

    private Context context;
    private WppItem wppItem;
    private TableLayout tableLayout;

    public WppTableCreator(Context context, WppItem wppItem, TableLayout tableLayout) {
        this.context = context;
        this.wppItem = wppItem;
        this.tableLayout = tableLayout;
    }

    public void createTable() {
        // Decided once for the whole item so the header and every row have the same number of
        // columns.
        boolean displayFocusIcon = showFocusColumn(wppItem);
        // Clearing old views first lets createTable be called again without duplicating rows.
        tableLayout.removeAllViews();
        tableLayout.addView(getTitleRow(displayFocusIcon));

        for (MultilineRowItem multilineRowItem : wppItem.getMultilineRowItemList()) {
            tableLayout.addView(createSingleRow(multilineRowItem, displayFocusIcon));
        }
    }

    private TableRow getTitleRow(boolean displayFocusIcon) {
        TextView skuView;
        TextView buyPriceView;
        TextView sellPriceView;
        TextView focusImgRow;

        skuView = getTextView(context.getString(R.string.wpp_title_row_sku_label), SKU_ROW_WEIGHT);
        skuView.setTypeface(null, Typeface.BOLD);

        buyPriceView = getTextView(context.getString(R.string.wpp_title_row_buy_price_label), BUY_PRICE_ROW_WEIGHT);
        buyPriceView.setTypeface(null, Typeface.BOLD);

        sellPriceView = getTextView(context.getString(R.string.wpp_title_row_sell_price_label), SELL_PRICE_ROW_WEIGHT);
        sellPriceView.setTypeface(null, Typeface.BOLD);

        TableRow row = getTableRow();
        row.addView(skuView);
        row.addView(buyPriceView);
        row.addView(sellPriceView);

        if (displayFocusIcon) {
            // An empty header cell keeps the header aligned with the icon column below it.
            focusImgRow = getTextView(EMPTY_VALUE, FOCUS_ICON_ROW_WEIGHT);
            focusImgRow.setTypeface(null, Typeface.BOLD);
            row.addView(focusImgRow);
        }

        return row;
    }

    private TableRow createSingleRow(MultilineRowItem multilineRowItem, boolean displayFocusIcon) {
        TextView skuRow = getTextView(multilineRowItem.name, SKU_ROW_WEIGHT);
        TextView buyPriceRow = getTextView(multilineRowItem.buyPrice, BUY_PRICE_ROW_WEIGHT);
        TextView sellPriceRow = getTextView(getSellPrice(multilineRowItem), SELL_PRICE_ROW_WEIGHT);
        // The icon view is always built but is added only when the focus column is shown.
        ImageView focusImgRow = getImageView(multilineRowItem);

        TableRow tableRow = getTableRow();
        tableRow.addView(skuRow);
        tableRow.addView(buyPriceRow);
        tableRow.addView(sellPriceRow);
        // Every row gets the long-press listener; the dialog itself returns early for items that
        // are not groups.
        tableRow.setOnLongClickListener(new OnRowLongPressListener(multilineRowItem));

        if (displayFocusIcon) {
            tableRow.addView(focusImgRow);
        }

        return tableRow;
    }

    private TableRow getTableRow() {
        final TableRow tableRow = new TableRow(context);
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(tableRowParams);
        tableRow.setGravity(Gravity.CENTER);

        return tableRow;
    }

    private TextView getTextView(String title, float width) {
        TextView tv = new TextView(context);
        tv.setBackground(ContextCompat.getDrawable(context, R.drawable.style_border));

        // A width of 0 with a weight sizes the cell by its weight, and MATCH_PARENT height makes
        // the cells in a row equally tall.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, width);
        tv.setLayoutParams(params);

        tv.setGravity(Gravity.CENTER);
        tv.setText(title);
        tv.setPadding(PADDING, PADDING, PADDING, PADDING);
        tv.setTextColor(ContextCompat.getColor(context, R.color.BLACK));

        return tv;
    }

    private ImageView getImageView(MultilineRowItem multilineRowItem) {
        ImageView imageView = new ImageView(context);

        boolean wppFocusUrl = isWppFocusUrl(multilineRowItem);
        // The icon shows whether this particular row has a usable focus URL.
        imageView.setImageResource(wppFocusUrl ? R.drawable.wpp_focus_icon_enabled : R.drawable.wpp_focus_icon_disabled);

        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, FOCUS_ICON_ROW_WEIGHT);
        imageView.setLayoutParams(params);

        imageView.setPadding(PADDING, PADDING, PADDING, PADDING);
        imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.style_border));
        // A tap on a disabled icon does nothing, because openUrl checks the URL again.
        imageView.setOnClickListener(v -> openUrl(multilineRowItem));

        return imageView;
    }

    private class OnRowLongPressListener implements View.OnLongClickListener {

        private MultilineRowItem multilineRowItem;

        public OnRowLongPressListener(MultilineRowItem multilineRowItem) {
            this.multilineRowItem = multilineRowItem;
        }

        @Override
        public boolean onLongClick(View v) {
            new WppGroupDialogPreparer(context, multilineRowItem).showDialog();
            return true;
        }
    }

    private void openUrl(MultilineRowItem multilineRowItem) {
        if (!isWppFocusUrl(multilineRowItem)) return;

        String focusUrl = multilineRowItem.focusUrl;

        // With the registry flag "wpp_web_focus_auto_login" set (default 0), the URL opens inside
        // the app under the extra key "FOCUS_ULR_KEY", and the receiving activity must read that
        // exact key. Otherwise an ACTION_VIEW intent hands the URL to the system.
        if (SysRegistryUtils.getInstance().getBooleanRegistryValue("wpp_web_focus_auto_login", 0)) {
            Intent intent = new Intent(context, FocusWebViewActivity.class);
            intent.putExtra("FOCUS_ULR_KEY", focusUrl);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(focusUrl));
            context.startActivity(intent);
        }
    }

    private boolean showFocusColumn(WppItem wppItem) {
        // Returns on the first row with a usable URL; an empty item list yields false.
        for (MultilineRowItem multilineRowItem : wppItem.getMultilineRowItemList()) {
            if (isWppFocusUrl(multilineRowItem)) return true;
        }
        return false;
    }

    private boolean isWppFocusUrl(MultilineRowItem multilineRowItem) {
        return multilineRowItem.focusUrl != null
                && !multilineRowItem.focusUrl.isEmpty()
                && multilineRowItem.focusUrl.trim().startsWith(HTTP_LABEL);
    }

    private String getSellPrice(MultilineRowItem item) {
        String sellPrice = item.sellPrice;
        String multiPiecePrice = item.multiPiecePrice;

        // The multi-piece price is appended unless it is empty or equals the no_details_data text.
        // For example, sell "10.00" and multi-piece "9.50" give "10.00 (9.50*)".
        if (multiPiecePrice != null && !multiPiecePrice.isEmpty()) {
            String noDetails = context.getString(R.string.no_details_data);
            if (!multiPiecePrice.equals(noDetails)) {
                sellPrice = sellPrice + " (" + item.multiPiecePrice + "*)";
            }
        }

        return sellPrice;
    }
}
