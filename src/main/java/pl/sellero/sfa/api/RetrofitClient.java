package pl.sellero.sfa.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The cloud API's Retrofit on ApiKeys.BASE_URL. Plain strings (the login key, the SQL answer) go
 * through the scalars converter, models through Gson.
 */
public class RetrofitClient {
    private static Retrofit instance;

    public static synchronized Retrofit getInstance() {
        if (instance == null) {
            instance = new Retrofit.Builder()
                    .baseUrl(ApiKeys.BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return instance;
    }
}
