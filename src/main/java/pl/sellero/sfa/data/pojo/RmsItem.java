/*
 * Gson-mapped response object in which @SerializedName binds each field to a lowercase JSON key.
 * Renaming a Java field does not affect parsing, but changing an annotation value does. It carries
 * a flag, an integer result, an id and a nested SubordinateList, and any key missing from the JSON
 * leaves its field at the Java default.
 */
package pl.sellero.sfa.data.pojo;

import com.google.gson.annotations.SerializedName;

public class RmsItem {

    @SerializedName("isrms")
    private boolean isRms;
    @SerializedName("result")
    private int result;
    @SerializedName("rmsid")
    private int rmsId;
    @SerializedName("subordinatelist")
    private SubordinateList subordinateList;

    public boolean isIsRms() {
        return isRms;
    }

    public void setIsRms(boolean IsRms) {
        this.isRms = IsRms;
    }

    public SubordinateList getSubordinateList() {
        return subordinateList;
    }

    public void setSubordinateList(SubordinateList subordinateList) {
        this.subordinateList = subordinateList;
    }

    public int getRmsId() {
        return rmsId;
    }

    public void setRmsId(int rmsId) {
        this.rmsId = rmsId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
