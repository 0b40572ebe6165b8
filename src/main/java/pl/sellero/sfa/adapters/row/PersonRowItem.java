/*
 * Carries a person's id, name, surname and position and can be sent in a Parcel. writeToParcel and
 * the Parcel constructor handle the int first and then the three strings in the same order, and
 * both must change together.
 */
package pl.sellero.sfa.adapters.row;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for person data
 * Implements Parcelable, so it can be passed through Intent object
 */

public class PersonRowItem implements Parcelable{

    public int kosId;
    public String name;
    public String surname;
    public String position;

    public PersonRowItem() {
    }
    /**
     * Fields are read back in the order writeToParcel writes them. A mismatch would shift every
     * later value into the wrong field.
     */
    public PersonRowItem(Parcel in) {
        kosId = in.readInt();
        name = in.readString();
        surname = in.readString();
        position = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(kosId);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(position);
    }

    public static final Creator<PersonRowItem> CREATOR = new Creator<PersonRowItem>() {
        @Override
        public PersonRowItem createFromParcel(Parcel in) {
            return new PersonRowItem(in);
        }

        @Override
        public PersonRowItem[] newArray(int size) {
            return new PersonRowItem[size];
        }
    };
}
