/*
 * Carries one table row (its table name, key field names, column values in ContentValues and a
 * main-table flag) and lets it travel through Android Parcels. The Parcel constructor and
 * writeToParcel must handle the fields in the same order, and CREATOR passes incoming parcels to
 * that constructor.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TableDataContainer implements Parcelable {
    public String tableName;
    public String mainTableFieldId;
    public List<String> otherPrimaryKeyField;
    public ContentValues rowValues;
    public boolean isMainTable;


    public TableDataContainer() {

    }

    /**
     * A null key-field list is replaced by an empty ArrayList, so objects built here never hold a
     * null otherPrimaryKeyField. The no-argument constructor leaves every field at its default.
     */
    public TableDataContainer(String tableName, String mainTableFieldId, List<String> otherPrimaryKeyField,
                              ContentValues rowValues, boolean isMainTable) {
        if (otherPrimaryKeyField == null) {
            otherPrimaryKeyField = new ArrayList<>();
        }
        this.tableName = tableName;
        this.mainTableFieldId = mainTableFieldId;
        this.otherPrimaryKeyField = otherPrimaryKeyField;
        this.rowValues = rowValues;
        this.isMainTable = isMainTable;
    }

    public TableDataContainer(Parcel in) {
        tableName = in.readString();
        mainTableFieldId = in.readString();
        // readStringList fills an existing list, so one is created first.
        otherPrimaryKeyField = new ArrayList<>();
        in.readStringList(otherPrimaryKeyField);
        rowValues = in.readParcelable(TableDataContainer.class.getClassLoader());
        // The flag travels as an int: 1 means true, and any other value means false.
        isMainTable = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableName);
        dest.writeString(mainTableFieldId);
        dest.writeStringList(otherPrimaryKeyField);
        dest.writeParcelable(rowValues, flags);
        int intBool = isMainTable ? 1 : 0;
        dest.writeInt(intBool);
    }

    public static final Creator<TableDataContainer> CREATOR = new Creator<TableDataContainer>() {
        @Override
        public TableDataContainer createFromParcel(Parcel in) {
            return new TableDataContainer(in);
        }

        @Override
        public TableDataContainer[] newArray(int size) {
            return new TableDataContainer[size];
        }
    };
}
