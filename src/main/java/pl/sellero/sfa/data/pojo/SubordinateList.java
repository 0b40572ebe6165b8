/*
 * Gson-mapped wrapper whose single field reads the JSON key repitems as a list of RepItem. The
 * list stays null when the key is absent.
 */
package pl.sellero.sfa.data.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubordinateList {

    @SerializedName("repitems")
    private List<RepItem> repItems;

    public List<RepItem> getRepItems() {
        return repItems;
    }

    public void setRepItems(List<RepItem> repItems) {
        this.repItems = repItems;
    }
}
