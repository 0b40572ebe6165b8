/*
 * Builds the Retrofit client for the sync server. The base URL comes from the stored server
 * address and port plus a fixed servlet path, Gson converts responses, and a registry flag picks
 * which OkHttpClient is attached. getHttpsClient trusts only the certificate bundled as the
 * sfa_cacerts.crt asset. Both client builders wrap any setup failure in RuntimeException, which
 * then surfaces from createRetrofit.
 */
package pl.sellero.sfa.system;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitCreator {

    private static final String rmsServletName = "SFAServerAndroid-war/";

    public static Retrofit createRetrofit(){
        String rmsUrl = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "") + ":" + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "") + "/" + rmsServletName;
        Bpower2Logs.Companion.i(RetrofitCreator.class.getSimpleName(), "Create retrofit url: " + rmsUrl);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(rmsUrl).addConverterFactory(GsonConverterFactory.create());
        // Only the value 1 selects getHttpsClient; 0, which is the default, and any other value
        // select getUnsafeClient.
        boolean validateCertificate = SysRegistryUtils.getInstance().getRegistryValue("system_synch_server_check_certificate_validity", 0) == 1;
        if (validateCertificate){
            retrofitBuilder.client(getHttpsClient());
        } else {
            retrofitBuilder.client(getUnsafeClient());
        }

        Retrofit retrofit = retrofitBuilder.build();
        return retrofit;
    }

    static OkHttpClient getUnsafeClient() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            OkHttpClient okHttpClient = builder.build();
            return okHttpClient;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static OkHttpClient getHttpsClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate ca;
            // Try-with-resources closes the asset stream, and generateCertificate reads a single
            // certificate from it.
            try (InputStream file = SFARuntime.getInstance().getAppContext().getAssets().open("sfa_cacerts.crt")) {
                ca = cf.generateCertificate(file);
            }
            // An empty keystore in the platform default format is initialised by loading it with
            // nulls, and it then holds just the bundled CA under the alias "ca".
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // The factory then accepts only chains that end at that CA; the platform's system CAs
            // are not included.
            trustManagerFactory.init(keyStore);

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // OkHttp's sslSocketFactory overload takes the factory together with its X509 trust
            // manager. Hostname verification stays at OkHttp's default because it is not
            // overridden here.
            OkHttpClient client = builder
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                    .build();
            return client;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
