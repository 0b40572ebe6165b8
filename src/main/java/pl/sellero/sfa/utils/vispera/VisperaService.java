/*
 * Retrofit interface declaring the Vispera HTTP calls; each method takes the full request URL
 * through @Url rather than a path relative to the base URL. The token call posts form-encoded
 * credentials, and the others send headers from a map the caller builds. Each returns a Call that
 * does nothing until executed or enqueued.
 */
package pl.sellero.sfa.utils.vispera;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface VisperaService {

    @FormUrlEncoded
    @POST
    Call<VisperaObject.AuthResponse> getAuthToken(
            @Url String url,
            @Field("username") String username,
            @Field("password") String password,
            @Field("grant_type") String grantType,
            @Field("scope") String scope,
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret
    );

    @GET
    Call<VisperaObject.Report> getVisitReport(
            @Url String url,
            @HeaderMap Map<String, String> headers
    );

    /**
     * Expects the response body to be a JSON array of visit id strings.
     */
    @GET
    Call<List<String>> getVisitsIds(
            @Url String url,
            @HeaderMap Map<String, String> headers
    );

    @PUT
    Call<String> putUpdateVisitAsDownload(
            @Url String url,
            @HeaderMap Map<String, String> headers
    );

}
