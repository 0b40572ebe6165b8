/*
 * Retrofit endpoints that post form-encoded field maps to the relative path rms. The two calls
 * differ only in the parameters sent and the response type parsed.
 */
package pl.sellero.sfa.system;

import java.util.Map;

import pl.sellero.sfa.data.pojo.RmsItem;
import pl.sellero.sfa.data.pojo.WorkOnBehalfPojo;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RmsInterface {

    @FormUrlEncoded
    @POST("rms")
    Call<RmsItem> subordinateList(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("rms")
    Call<WorkOnBehalfPojo> workOnBehalf(@FieldMap Map<String, String> params);
}
