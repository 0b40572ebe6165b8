/*
 * Builds the list of promotion entries for the promotion screen in two asynchronous stages: a
 * first task loads rows for the client in a window from today to a configured number of days
 * ahead, then each row's id and group-or-product kind goes to a second task that returns detailed
 * rows. Those detailed rows are grouped again and again by matching promotion number and promotion
 * and stocking dates into WppItem objects, each tagged ongoing, incoming or none against
 * local-midnight dates. The items are sorted in reverse order before reaching the caller's
 * listener. Filter strings and parsed dates share the one yyyy-MM-dd formatter made in the
 * constructor.
 */
package pl.sellero.sfa.data.wpp;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.WppListScreenFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.wpp.WppData;

/**
 * Prepare detailed wpp item list for Wpp screen.
 */
public class WppItemListPreparer {
    private static final String TAG = "WppItemListPreparer";

    private Context context;
    private SimpleDateFormat simpleDateFormat;

    /**
     * The three filter bounds are fixed when the object is built, so an instance kept past
     * midnight still filters from its creation day; with the default of 7 days ahead, filterDayEnd
     * is seven days after that day.
     */
    private String filterDayStart;
    private String filterDayStartWithAddedOneDay;
    private String filterDayEnd;
    private String clientId;
    private boolean grouping;
    private boolean showAll;
    private boolean filterByStock;
    private int incomingItemsDaysAhead;

    private static final String WPP_ITEM_KEY = "WPP_ITEM_KEY";
    private static final String MULTILINE_ROW_ITEM_LIST_KEY = "MULTILINE_ROW_ITEM_LIST_KEY";

    public WppItemListPreparer(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        // Any nonzero registry value turns grouping on; the default 0 leaves it off.
        this.grouping = SysRegistryUtils.getInstance().getRegistryValue("wpp_list_group_by_promo_number", 0) != 0;
        this.showAll = false;
        this.filterByStock = false;
        this.incomingItemsDaysAhead = SysRegistryUtils.getInstance().getRegistryValue("wpp_list_incoming_items_days_ahead", 7);
        // Both formatting the bounds and parsing promotion dates use this pattern, so a parsed
        // date lands on local midnight and compares directly with the midnight values from
        // getCurrentMillisWithDayToAdd.
        this.simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.filterDayStart = simpleDateFormat.format(new Date(getCurrentMillis()));
        this.filterDayStartWithAddedOneDay = simpleDateFormat.format(new Date(getCurrentMillisWithDayToAdd(1)));
        this.filterDayEnd = simpleDateFormat.format(new Date(getCurrentMillisWithDayToAdd(incomingItemsDaysAhead)));
    }

    /**
     * Nothing is returned; the result reaches the listener only after both asynchronous tasks have
     * finished.
     */
    public void processWppItemList(OnFinishListener<List<WppItem>> listener) {

        WppDetailsAsyncTask.builder()
                .grouping(grouping)
                .showAll(showAll)
                .clientId(clientId)
                .filterDayStart(filterDayStart)
                .filterDayEnd(filterDayEnd)
                .filterDayStartWithAddedOneDay(filterDayStartWithAddedOneDay)
                .filterByStock(filterByStock)
                .isNewWpp(true)
                .onFinishListener(rowItems -> processWppListWithProductDetails(rowItems, listener))
                .build().execute();
    }

    /**
     * One WppData is made per row, in row order; an empty row list still starts the second task
     * with an empty list.
     */
    private void processWppListWithProductDetails(List<MultilineRowItem> rowItems, OnFinishListener<List<WppItem>> listener) {
        List<WppData> wppDataList = new ArrayList<>();
        for (MultilineRowItem rowItem : rowItems) {
            WppData wppData = new WppData(String.valueOf(rowItem.itemId), getWppType(rowItem));
            wppDataList.add(wppData);
        }

        WppListAsyncTask.builder()
                .context(context)
                .filterDateFrom(filterDayStart)
                .filterDateTo(filterDayEnd)
                .filterByStock(filterByStock)
                .clientId(clientId)
                .showAll(showAll)
                .wppDataList(wppDataList)
                .onFinishListener(mrd -> {
                    // The fresh list collects groups, while mrd itself is emptied as rows are
                    // grouped.
                    List<WppItem> wppItemList = getWppItemList(new ArrayList<>(), mrd);
                    // Orders items by the reverse of WppItem's natural ordering.
                    Collections.sort(wppItemList, Collections.reverseOrder());
                    listener.finish(wppItemList);
                })
                .build().execute();
    }

    /**
     * Only the value "2" gives GROUP; a null row, a null value or any other value gives PRODUCT.
     */
    private WppListScreenFragment.WppType getWppType(MultilineRowItem rowItem) {
        return rowItem != null && rowItem.wpzEnumObject != null && rowItem.wpzEnumObject.equals("2") ?
                WppListScreenFragment.WppType.GROUP :
                WppListScreenFragment.WppType.PRODUCT;
    }

    // Recursively groups rows sharing the same promotion data into WppItems until no rows are left.
    private List<WppItem> getWppItemList(List<WppItem> list, List<MultilineRowItem> mrdList) {
        // Each call removes at least the first remaining row, which always matches its own values,
        // so the recursion ends and its depth equals the number of groups.
        if (mrdList.size() > 0) {
            Map<String, Object> wppMap = getWppMap(mrdList);
            list.add((WppItem) wppMap.get(WPP_ITEM_KEY));
            list = getWppItemList(list, (List<MultilineRowItem>) wppMap.get(MULTILINE_ROW_ITEM_LIST_KEY));
        }
        return list;
    }

    /**
     * The first row sets the group key. For example, rows A (promotion P1, description x), B (P1,
     * description x) and C (P2) give a P1 item holding only A, leaving [C] for the next call.
     * sloType is copied from the first row but is not part of the match.
     */
    private Map<String, Object> getWppMap(List<MultilineRowItem> list) {
        List<MultilineRowItem> filteredOutItems = new ArrayList<>();
        List<MultilineRowItem> uniqueItems = new ArrayList<>();

        String numberOfPromotion = list.get(0).numberOfPromotion;
        String promotionFrom = list.get(0).promotionFrom;
        String promotionTo = list.get(0).promotionTo;
        String stockingFrom = list.get(0).stockingFrom;
        String stockingTo = list.get(0).stockingTo;
        String sloType = list.get(0).sloType;

        WppItem wppItem = new WppItem();
        wppItem.setNumberOfPromotion(numberOfPromotion);
        wppItem.setPromotionFrom(promotionFrom);
        wppItem.setPromotionTo(promotionTo);
        wppItem.setStockingFrom(stockingFrom);
        wppItem.setStockingTo(stockingTo);
        wppItem.setSloType(sloType);
        wppItem.setWppItemType(getWppItemType(promotionFrom, promotionTo));

        for (MultilineRowItem rowItem : list) {
            if (haveTheSameValues(rowItem, numberOfPromotion, promotionFrom, promotionTo, stockingFrom, stockingTo)) {
                filteredOutItems.add(rowItem);
                if (isNotRepeat(uniqueItems, rowItem)) {
                    uniqueItems.add(rowItem);
                }
            }
        }
        // Shrinks the caller's list in place, which is what moves the recursion forward.
        list.removeAll(filteredOutItems);

        uniqueItems.sort(Collections.reverseOrder());
        wppItem.setMultilineRowItemList(uniqueItems);
        Map<String, Object> wppMap = new HashMap<>();
        wppMap.put(WPP_ITEM_KEY, wppItem);
        wppMap.put(MULTILINE_ROW_ITEM_LIST_KEY, list);

        return wppMap;
    }

    /**
     * Ongoing is tested first. With 7 days ahead, a promotion starting in 3 days is INCOMING, one
     * starting in 10 days is NONE, and one that ended yesterday is NONE.
     */
    private WppItem.WppItemType getWppItemType(String promotionFrom, String promotionTo) {
        long promotionFromTime = getMillis(promotionFrom);
        long promotionToTime = getMillis(promotionTo);
        long currentMillis = getCurrentMillis();
        long currentMillisWithDayToAdd = getCurrentMillisWithDayToAdd(incomingItemsDaysAhead);
        long currentMillisWithDayToAdd1 = getCurrentMillisWithDayToAdd(1);

        if (isOngoingWppItemType(promotionFromTime, currentMillis, promotionToTime)) {
            return WppItem.WppItemType.ONGOING;
        } else if (isIncomingWppItemType(currentMillisWithDayToAdd1, promotionFromTime, currentMillisWithDayToAdd)) {
            return WppItem.WppItemType.INCOMING;
        } else {
            return WppItem.WppItemType.NONE;
        }
    }

    private long getCurrentMillis() {
        return getCurrentMillisWithDayToAdd(0);
    }

    /**
     * Truncates now to local midnight and then adds whole days, rolling over month and year ends;
     * 0 gives today's midnight.
     */
    public long getCurrentMillisWithDayToAdd(int dayToAdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, dayToAdd);

        return calendar.getTime().getTime();
    }

    /**
     * An unparseable date is logged and treated as 0, the epoch, which falls before any current
     * date.
     */
    private long getMillis(String date) {
        try {
            return simpleDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            return 0;
        }
    }

    private boolean haveTheSameValues(MultilineRowItem rowItem, String numberOfPromotion, String promotionFrom, String promotionTo, String stockingFrom, String stockingTo) {
        return rowItem.numberOfPromotion.equals(numberOfPromotion)
                && rowItem.promotionFrom.equals(promotionFrom)
                && rowItem.promotionTo.equals(promotionTo)
                && rowItem.stockingFrom.equals(stockingFrom)
                && rowItem.stockingTo.equals(stockingTo);
    }

    /**
     * Repeats are judged by description alone, so the first row with a given description is the
     * one kept.
     */
    private boolean isNotRepeat(List<MultilineRowItem> list, MultilineRowItem item) {
        return list.stream().noneMatch(i -> i.description.equals(item.description));
    }

    /**
     * Both bounds are inclusive, so the window runs from tomorrow's midnight to the midnight N
     * days ahead.
     */
    private boolean isIncomingWppItemType(long datePlusOneDayMillis, long promotionFromTime, long datePlusNMillis) {
        return datePlusOneDayMillis <= promotionFromTime && promotionFromTime <= datePlusNMillis;
    }

    /**
     * Inclusive on both ends, so a promotion starting or ending today counts as ongoing.
     */
    private boolean isOngoingWppItemType(long promotionFromTime, long currentMillis, long promotionToTime) {
        return promotionFromTime <= currentMillis && promotionToTime >= currentMillis;
    }
}
