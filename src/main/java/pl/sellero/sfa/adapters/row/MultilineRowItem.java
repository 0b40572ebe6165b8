/*
 * Holds the data for one list row: free-text lines, optional nested items, ids, status and many
 * promotion-related string fields. Only rowTexts, statusIdx, itemId, orderIdx, referenceId,
 * customerId and isActive travel through a Parcel. writeToParcel and the Parcel constructor must
 * keep these in the same order. Items sort by description in descending order, and getType turns a
 * letter or digit code into a Type.
 */
package pl.sellero.sfa.adapters.row;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model for RecyclerView that has multiple free-text lines
 * It implements Parcelable so it can be passed between activities
 *
 */
public class MultilineRowItem implements Parcelable, Comparable<MultilineRowItem> {
    public List<String> rowTexts;
    public List<MultilineRowItem> additionalItems;
    public int statusIdx;
    public int itemId;
    public int wpdItemId;
    public Date creationDate;
    public int orderIdx;
    public int referenceId;
    public int customerId;
    public boolean isActive;

    public String name;
    public String description;
    /**
     * Defaults to STANDARD. getType returns only STANDARD, OBLIGATORY or KEY, so GROUP_LABEL has
     * to be assigned directly.
     */
    public Type type = Type.STANDARD;
    public int color = Color.TRANSPARENT;

    public String wpzEnumObject;
    public String mechanicDescription;
    public String numberOfPromotion;
    public String sellPrice;
    public String buyPrice;
    public String multiPiecePrice;
    public String promotionFrom;
    public String promotionTo;
    public String stockingFrom;
    public String stockingTo;
    public String marketName;
    public String focusUrl;
    public String sloType;
    public int priority;

    public MultilineRowItem() {
        rowTexts = new ArrayList<>();
        additionalItems = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one must be
     * added to the other at the same position. Fields that are not parceled keep their Java
     * defaults here. additionalItems is null rather than an empty list, wpdItemId is 0, and type
     * and color keep their initializers.
     */
    protected MultilineRowItem(Parcel in) {
        rowTexts = in.createStringArrayList();
        statusIdx = in.readInt();
        itemId = in.readInt();
        orderIdx = in.readInt();
        referenceId = in.readInt();
        customerId = in.readInt();
        isActive = in.readByte() != 0;
    }

    public static final Creator<MultilineRowItem> CREATOR = new Creator<MultilineRowItem>() {
        @Override
        public MultilineRowItem createFromParcel(Parcel in) {
            return new MultilineRowItem(in);
        }

        @Override
        public MultilineRowItem[] newArray(int size) {
            return new MultilineRowItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // we assume that additional items will not be parceled
        parcel.writeStringList(rowTexts);
        parcel.writeInt(statusIdx);
        parcel.writeInt(itemId);
        parcel.writeInt(orderIdx);
        parcel.writeInt(referenceId);
        parcel.writeInt(customerId);
        parcel.writeByte((byte) (isActive ? 1 : 0));
    }

    public void addTextRow(String rowText) {
        rowTexts.add(rowText);
    }


    public enum Type {
        STANDARD,
        OBLIGATORY,
        KEY,
        GROUP_LABEL
    }

    /**
     * "S" or "1" gives STANDARD, "O" or "2" gives OBLIGATORY, and "K" or "3" gives KEY. Any other
     * string, such as "X", falls back to STANDARD. A null typeStr throws NullPointerException at
     * the first equals call.
     */
    public static Type getType(String typeStr) {

        if (typeStr.equals("S") || typeStr.equals("1")) {
            return Type.STANDARD;

        } else if (typeStr.equals("O") || typeStr.equals("2")) {
            return Type.OBLIGATORY;

        } else if (typeStr.equals("K") || typeStr.equals("3")) {
            return Type.KEY;
        }
        return Type.STANDARD;
    }

    public int getItemId() {
        return itemId;
    }

    public int getWpdItemId() {
        return wpdItemId;
    }

    /**
     * The other item's description is compared against this one, reversing the natural order. With
     * descriptions "A" and "B", sorting puts "B" first. A null description on either item throws
     * NullPointerException.
     */
    @Override
    public int compareTo(@NonNull MultilineRowItem multilineRowItem) {
        return multilineRowItem.description.compareTo(this.description);
    }

    @Override
    public String toString() {
        return "MultilineRowItem(" +
                "rowTexts=" + rowTexts +
                ", additionalItems=" + additionalItems +
                ", statusIdx=" + statusIdx +
                ", itemId=" + getItemId() +
                ", creationDate=" + creationDate +
                ", orderIdx=" + orderIdx +
                ", referenceId=" + referenceId +
                ", customerId=" + customerId +
                ", isActive=" + isActive +
                ", name=" + name +
                ", description=" + description +
                ", type=" + type +
                ", color=" + color +
                ", wpzEnumObject=" + wpzEnumObject +
                ", mechanicDescription=" + mechanicDescription +
                ", numberOfPromotion=" + numberOfPromotion +
                ", sellPrice=" + sellPrice +
                ", buyPrice=" + buyPrice +
                ", multiPiecePrice=" + multiPiecePrice +
                ", promotionFrom=" + promotionFrom +
                ", promotionTo=" + promotionTo +
                ", stockingFrom=" + stockingFrom +
                ", stockingTo=" + stockingTo +
                ", marketName=" + marketName +
                ", focusUrl=" + focusUrl +
                ", sloType=" + sloType +
                ", priority=" + priority +
                ", wpdItemId=" + getWpdItemId() +
                ')';
    }
}
