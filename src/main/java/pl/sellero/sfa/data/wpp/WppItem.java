/*
 * Holds one WPP entry for an expandable list: promotion and stocking date ranges as strings, a slo
 * type, a WppItemType, an expanded flag, and the MultilineRowItem rows shown under it. Natural
 * ordering sorts by promotionFrom descending, then by promotionTo descending.
 */
package pl.sellero.sfa.data.wpp;

import java.util.List;

import pl.sellero.sfa.adapters.row.MultilineRowItem;

public class WppItem implements Comparable<WppItem> {
    /**
     * A new item starts collapsed until setExpanded changes it.
     */
    private boolean isExpanded = false;
    private String numberOfPromotion;
    private String promotionFrom;
    private String promotionTo;
    private String stockingFrom;
    private String stockingTo;
    private String sloType;
    private WppItemType wppItemType;
    private List<MultilineRowItem> multilineRowItemList;

    public void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
    }

    public void setMultilineRowItemList(List<MultilineRowItem> multilineRowItemList) {
        this.multilineRowItemList = multilineRowItemList;
    }

    public void setNumberOfPromotion(String numberOfPromotion) {
        this.numberOfPromotion = numberOfPromotion;
    }

    public void setPromotionFrom(String promotionFrom) {
        this.promotionFrom = promotionFrom;
    }

    public void setPromotionTo(String promotionTo) {
        this.promotionTo = promotionTo;
    }

    public void setSloType(String sloType) {
        this.sloType = sloType;
    }

    public void setStockingFrom(String stockingFrom) {
        this.stockingFrom = stockingFrom;
    }

    public void setStockingTo(String stockingTo) {
        this.stockingTo = stockingTo;
    }

    public void setWppItemType(WppItemType wppItemType) {
        this.wppItemType = wppItemType;
    }

    public WppItemType getWppItemType() {
        return wppItemType;
    }

    public String getNumberOfPromotion() {
        return numberOfPromotion;
    }

    public String getPromotionFrom() {
        return promotionFrom;
    }

    public String getPromotionTo() {
        return promotionTo;
    }

    public String getStockingFrom() {
        return stockingFrom;
    }

    public String getStockingTo() {
        return stockingTo;
    }

    public String getSloType() {
        return sloType;
    }

    public List<MultilineRowItem> getMultilineRowItemList() {
        return multilineRowItemList;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * equals is not overridden, so the shortcut holds only when an item is compared with itself.
     * Comparing other against this reverses String order, so later dates sort first; for example,
     * from values A and B with A before B put B first. Two distinct items with equal dates return
     * 0, so a TreeSet would keep only one of them. A null promotionFrom or promotionTo on either
     * side throws NullPointerException.
     */
    @Override
    public int compareTo(WppItem otherWppItem) {
        if (this.equals(otherWppItem)) {
            return 0;
        }
        int result = otherWppItem.getPromotionFrom().compareTo(this.getPromotionFrom());
        if (result == 0) {
            return otherWppItem.getPromotionTo().compareTo(this.getPromotionTo());
        } else {
            return result;
        }
    }

    /**
     * The output leaves out the type, sloType, expansion state and rows. stockingTo is printed
     * without quotes, unlike the other values.
     */
    @Override
    public String toString() {
        return "WppItem{" +
            "numberOfPromotion='" + numberOfPromotion + '\'' +
            ", promotionFrom='" + promotionFrom + '\'' +
            ", promotionTo='" + promotionTo + '\'' +
            ", stockingFrom='" + stockingFrom + '\'' +
            ", stockingTo=" + stockingTo +
            '}';
    }

    public enum WppItemType {INCOMING, ONGOING, NONE}
}
