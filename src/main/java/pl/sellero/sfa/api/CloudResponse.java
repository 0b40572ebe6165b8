/*
 * An abstract holder that bundles a Retrofit instance, its CloudApi proxy and a typed listener for
 * subclasses to share.
 */
package pl.sellero.sfa.api;

import retrofit2.Retrofit;

public abstract class CloudResponse<ResponseType> {
    /**
     * Subclasses can read cloudApi and the listener directly, while retrofit is private and
     * reachable only through getRetrofit.
     */
    protected CloudApi cloudApi;
    protected OnCloudResponseListener<ResponseType> onCloudResponseListener;
    private Retrofit retrofit;

    public CloudResponse(Retrofit retrofit, CloudApi cloudApi, OnCloudResponseListener<ResponseType> onCloudResponseListener) {
        this.retrofit = retrofit;
        this.cloudApi = cloudApi;
        this.onCloudResponseListener = onCloudResponseListener;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public CloudApi getCloudApi() {
        return cloudApi;
    }

    public OnCloudResponseListener<ResponseType> getOnCloudResponseListener() {
        return onCloudResponseListener;
    }
}
