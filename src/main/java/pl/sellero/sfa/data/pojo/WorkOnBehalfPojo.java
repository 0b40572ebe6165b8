/*
 * Gson-mapped holder for one boolean read from the JSON key workonbehalfres. It stays false when
 * the key is missing, because a primitive field keeps its default.
 */
package pl.sellero.sfa.data.pojo;

import com.google.gson.annotations.SerializedName;

public class WorkOnBehalfPojo {

    @SerializedName("workonbehalfres")
    private boolean workOnBehalfRes;

    public boolean isWorkOnBehalfRes() {
        return workOnBehalfRes;
    }

    public void setWorkOnBehalfRes(boolean workOnBehalfRes) {
        this.workOnBehalfRes = workOnBehalfRes;
    }
}
