/*
 * Planogram data that Android can pass between components as a Parcelable, including its list of
 * PlanogramField entries.
 */
package pl.sellero.sfa.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Planogram implements Parcelable {
    public int id;
    public int showGraph;
    public int access;
    public String text;
    public ArrayList<PlanogramField> fields = new ArrayList<PlanogramField>();

    public Planogram(){
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts the rebuilt object.
     */
    public Planogram(Parcel in) {
        this.id = in.readInt();
        this.showGraph = in.readInt();
        this.access = in.readInt();
        this.text = in.readString();
        // The PlanogramField class loader lets readArrayList rebuild the list's elements.
        this.fields = in.readArrayList(PlanogramField.class.getClassLoader());
    }
	
	@Override
	public int describeContents() {
		// Returns 0 because the object carries no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(showGraph);
        dest.writeInt(access);
        dest.writeString(text);
        dest.writeList(fields);
	}
	
	public static final Parcelable.Creator<Planogram> CREATOR = new Parcelable.Creator<Planogram>() {
        public Planogram createFromParcel(Parcel in) {
            return new Planogram(in);
        }

        public Planogram[] newArray(int size) {
            return new Planogram[size];
        }
    };	
}
