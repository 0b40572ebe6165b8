/*
 * Parcelable pair of an integer field id and a string value, so it can be written to a Parcel and
 * rebuilt from one.
 */
package pl.sellero.sfa.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerCardUpdateData implements Parcelable{
    int fieldId;
    String value;

    public CustomerCardUpdateData(int id, String value) {
        this.fieldId = id;
        this.value = value;
    }

    @Override
    public int describeContents() {
        // Returns 0: the contents hold no file descriptors.
        return 0;
    }

    /**
     * Writes the id before the value. CREATOR must read them back in the same order, int first and
     * then string.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(fieldId);
        parcel.writeString(value);
    }

    /**
     * Rebuilds the object through the public constructor from the int and string it reads back.
     */
    public static Creator<CustomerCardUpdateData> CREATOR = new Creator<CustomerCardUpdateData>() {
        public CustomerCardUpdateData createFromParcel(Parcel source) {
            return new CustomerCardUpdateData(
                    source.readInt(), source.readString()
            );
        }
        public CustomerCardUpdateData[] newArray(int size) {
            return new CustomerCardUpdateData[size];
        }
    };

    public int getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CustomerCardUpdateData{" +
                "fieldId=" + fieldId +
                ", value='" + value + '\'' +
                '}';
    }
}
