/*
 * Bundles the state of one form being filled in (its XML, ids, start date, subform flag and table
 * rows) so it can be passed through Android Parcels. writeToParcel and the Parcel constructor
 * handle the fields in the same fixed order. Nested TableDataContainer rows are written as a
 * length-prefixed typed array and read back through its CREATOR.
 */
package pl.sellero.sfa.data.newforms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.data.TableDataContainer;

public class NewFormData implements Parcelable {
    public String currentFormXml;
    public int formReferenceId;
    public int customerId;
    public int merchantId;
    public Date startDate;
    public int formId;
    public int currentFormValuesId;
    public boolean isSubform;
    public int uiFormWynikId;
    public String subformListenerId;
    public int locationEnum;
    public List<TableDataContainer> tableData;

    public NewFormData() {

    }

    public NewFormData(Parcel in) {
        currentFormXml = in.readString();
        formReferenceId = in.readInt();
        customerId = in.readInt();
        merchantId = in.readInt();
        // The date travels as epoch milliseconds taken from getTime.
        startDate = new Date(in.readLong());
        formId = in.readInt();
        currentFormValuesId = in.readInt();
        isSubform = in.readInt() == 1;
        uiFormWynikId = in.readInt();
        subformListenerId = in.readString();
        // The element count written by writeToParcel sizes the array that readTypedArray then
        // fills.
        TableDataContainer[] array = new TableDataContainer[in.readInt()];
        in.readTypedArray(array, TableDataContainer.CREATOR);
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that callers
        // can grow.
        tableData = new ArrayList<>(Arrays.asList(array));
    }

    public static final Creator<NewFormData> CREATOR = new Creator<NewFormData>() {
        @Override
        public NewFormData createFromParcel(Parcel in) {
            return new NewFormData(in);
        }

        @Override
        public NewFormData[] newArray(int size) {
            return new NewFormData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentFormXml);
        dest.writeInt(formReferenceId);
        dest.writeInt(customerId);
        dest.writeInt(merchantId);
        dest.writeLong(startDate.getTime());
        dest.writeInt(formId);
        dest.writeInt(currentFormValuesId);
        dest.writeInt(isSubform ? 1 : 0);
        dest.writeInt(uiFormWynikId);
        dest.writeString(subformListenerId);
        // Rows are copied into an array so their count can be written ahead of them, because the
        // reading constructor needs that count to allocate its array.
        TableDataContainer[] array = new TableDataContainer[tableData.size()];
        tableData.toArray(array);
        dest.writeInt(array.length);
        dest.writeTypedArray(array, flags);
    }
}
