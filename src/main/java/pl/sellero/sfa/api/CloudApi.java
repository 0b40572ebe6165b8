/*
 * Declares the Retrofit endpoints for login, proxied requests and session checks. Paths are
 * relative to the client's base URL, and the token goes into the Authorization header exactly as
 * stored.
 */
package pl.sellero.sfa.api;

import java.util.List;

import pl.sellero.sfa.api.checkSession.responseModel.CheckSessionResponse;
import pl.sellero.sfa.api.login.modelResponse.AuthResponse;
import pl.sellero.sfa.api.sql.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CloudApi {
    /**
     * The body is the encoded user key, and the scope travels as a query parameter.
     */
    @POST("legacy/login")
    Call<List<AuthResponse>> loginCall(
            @Body String login,
            @Query(value = "scope") String scope
    );

    @POST("legacy/request")
    Call<String> postRequest(
            @Header("Authorization") String token,
            @Body RequestBody requestBody);

    @GET("legacy/check-session")
    Call<CheckSessionResponse> getCheckToken(
            @Header("Authorization") String token
    );
}
