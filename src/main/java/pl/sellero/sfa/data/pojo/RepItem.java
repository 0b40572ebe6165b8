package pl.sellero.sfa.data.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One subordinate rep of the RMS list: id, surname and first name.
 */
public class RepItem {

    @SerializedName("repid")
    private int repId;
    @SerializedName("name")
    private String name;
    @SerializedName("firstname")
    private String firstName;

    public int getRepId() {
        return repId;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }
}
