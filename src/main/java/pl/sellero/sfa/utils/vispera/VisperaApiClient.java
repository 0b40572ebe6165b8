/*
 * Talks to the scan-result REST API: a static Retrofit client is built by
 * getVisperaRetrofitClient, and getScanResult then gets a token, lists the customer's visits for a
 * context id, takes the first id, marks it downloaded, and fetches its report. The token comes
 * from VisperaTokenSingleton when still usable, or otherwise from a separate SSO client. The
 * report is reduced to SKUs that are available or priced, and each SKU is tagged with the display
 * types of the image sets that contain it. Both clients share one OkHttp setup that logs bodies to
 * the file logger with credentials masked.
 */
package pl.sellero.sfa.utils.vispera;

import android.content.Context;

import com.auth0.jwt.JWT;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import org.jetbrains.annotations.NotNull;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisperaTokenSingleton;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

public class VisperaApiClient {

    public static final String TAG = VisperaApiClient.class.getSimpleName();

    private String customerId;
    private VisperaFileLogger logger;

    /**
     * Shared by all instances; getScanResult reads it, so getVisperaRetrofitClient must have run
     * first.
     */
    private static Retrofit client;

    /**
     * If the file logger cannot be obtained, logger stays null, and later log calls would then
     * fail.
     */
    public VisperaApiClient(String customerId) {
        this.customerId = customerId;
        try {
            this.logger = VisperaFileLogger.getInstance();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Scalars are registered first so plain String bodies stay raw text, and Gson, with snake_case
     * field names, handles the rest.
     */
    public static Retrofit getVisperaRetrofitClient(VisperaFileLogger logger) {

        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        client = new Retrofit.Builder()
                .client(getOkHttpClient(logger))
                .baseUrl(VisperaUtils.getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return client;
    }

    /**
     * Returns an empty report rather than null when offline, when no token is available, when no
     * visits are listed or when the report body is missing.
     */
    public VisperaObject.Report getScanResult(final String contextUuidString, Context context) throws IOException {
        if(!InternetUtils.checkConnection(context)) return new VisperaObject.Report();

        final String token = getAccessToken();
        if(token == null) return new VisperaObject.Report();

        final Map<String, String> headersMap = VisperaUtils.getHeadersMap(token);
        VisperaService service = client.create(VisperaService.class);
        Response<List<String>> visitIdsResponse = service.getVisitsIds(VisperaUtils.getVisitsEndpoint() + VisperaUtils.getVisitsParameters(customerId, contextUuidString), headersMap).execute();
        final List<String> visitIds = visitIdsResponse.body();
        if (visitIds != null && !visitIds.isEmpty()) {
            // Only the first listed visit id is used, and it is treated as the latest.
            final String visitId = visitIds.get(0);
            Timber.tag(TAG).i("Latest Visit id: %s", visitId);
            // The PUT response is ignored; the report GET uses the same path.
            service.putUpdateVisitAsDownload(VisperaUtils.getVisitsEndpoint() + VisperaUtils.getVisitReportParameters(customerId, visitId), headersMap).execute();
            Response<VisperaObject.Report> response = service.getVisitReport(VisperaUtils.getVisitsEndpoint() + VisperaUtils.getVisitReportParameters(customerId, visitId), headersMap).execute();
            VisperaObject.Report report = response.body();
            if (report == null) return new VisperaObject.Report();
            logger.log("ApiClient", String.format("Response [object]: %s", report.toString()));

            final List<VisperaObject.ImageSetReport> imageSetReports = getDistinctImageSetReports(report);
            Timber.i("DISTINCT FOUND: %s", imageSetReports.size());

            final ArrayList<VisperaObject.SKU> validSkus = getValidSkus(report);

            // For each kept SKU, every distinct image set is scanned and stops at its first id
            // match; a SKU found in "shelf" and "cooler" sets gets "shelf,cooler," with a trailing
            // comma.
            for (VisperaObject.SKU sku : validSkus) {
                StringBuilder appearance = new StringBuilder("");
                for (VisperaObject.ImageSetReport imageSetReport : imageSetReports) {
                    Timber.i("Looping through: %s", imageSetReport.getDisplayType());
                    for (VisperaObject.SKU skuImageSet : imageSetReport.getReport()) {
                        Timber.i("Searching for: %s == %s", sku.getSku().getId(), skuImageSet.getSku().getId());
                        if (sku.getSku().getId().equals(skuImageSet.getSku().getId())) {
                            Timber.i("HIT!!!");
                            appearance.append(imageSetReport.getDisplayType()).append(",");
                            break;
                        }
                    }
                }
                sku.setAppearance(appearance.toString());
            }
            report.setReport(validSkus);


            Timber.tag(TAG).i("Report response: %s", report.toString());


            return report;
        }

        return new VisperaObject.Report();
    }

    @NotNull
    private ArrayList<VisperaObject.SKU> getValidSkus(VisperaObject.Report report) {
        ArrayList<VisperaObject.SKU> validSkus = new ArrayList<>();
        for (VisperaObject.SKU sku : report.getReport()) {
            // Because && binds tighter than ||, a SKU is kept if it is available, or if its
            // selected price is non-null, not "null" in any case, and non-empty.
            if (sku.getExtraInfos().isAvailable() || sku.getExtraInfos().getPriceSelected() != null && !sku.getExtraInfos().getPriceSelected().equalsIgnoreCase("null") && sku.getExtraInfos().getPriceSelected() != null && !sku.getExtraInfos().getPriceSelected().isEmpty()) {
                validSkus.add(sku);
            }
        }
        return validSkus;
    }

    /**
     * Keeps the first image set for each display type, compared case-insensitively, so "Cooler"
     * and "cooler" count once and only the first one's SKUs are searched.
     */
    private List<VisperaObject.ImageSetReport> getDistinctImageSetReports(VisperaObject.Report report) {
        List<VisperaObject.ImageSetReport> distinctImageSets = new ArrayList<>();
        for (VisperaObject.ImageSetReport imageSet : report.getImageSetReports()) {
            boolean containsIgnoreCase = false;
            for (VisperaObject.ImageSetReport distinctImageSet : distinctImageSets) {
                if (distinctImageSet.getDisplayType().equalsIgnoreCase(imageSet.getDisplayType())) {
                    containsIgnoreCase = true;
                    break;
                }
            }
            if (!containsIgnoreCase) {
                distinctImageSets.add(imageSet);
            }
        }
        return distinctImageSets;
    }

    private String getAccessToken() throws IOException {
        VisperaTokenSingleton tokenSingleton = VisperaTokenSingleton.getInstance();

        final String loginEndpoint = VisperaUtils.getLoginEndpoint();
        final VisperaObject.Auth auth = VisperaUtils.getAuthObject();
        // The singleton decides reuse from the login endpoint and auth data; otherwise a fresh
        // token is requested.
        return tokenSingleton.isNotRequiredGenerateNewToken(loginEndpoint, auth)
                ? tokenSingleton.getAccessToken()
                : generateNewToken(tokenSingleton, loginEndpoint, auth);
    }

    private String generateNewToken(VisperaTokenSingleton tokenSingleton, String loginEndpoint, VisperaObject.Auth auth) throws IOException {
        VisperaService service = getVisperaSSORetrofitClient(logger).create(VisperaService.class);
        Response<VisperaObject.AuthResponse> response = service.getAuthToken(
                loginEndpoint,
                auth.getUsername(),
                auth.getPassword(),
                auth.getGrantType(),
                auth.getScope(),
                auth.getClientId(),
                auth.getClientSecret()
        ).execute();

        if (response.isSuccessful() && response.body() != null) {
            Timber.tag(TAG).i("Received token");
            logger.log("ApiClient", String.format("Response [object]: %s", response.body().toString()));
            String token = response.body().getAccessToken();
            // Caches the token with its JWT expiry in epoch milliseconds; an unsuccessful response
            // or empty body returns null instead.
            tokenSingleton.setData(loginEndpoint, auth, token, JWT.decode(token).getExpiresAt().getTime());
            return token;
        }
        return null;
    }

    /**
     * Uses default Gson naming and no scalars converter, unlike the main client.
     */
    private Retrofit getVisperaSSORetrofitClient(VisperaFileLogger logger) {
        return new Retrofit.Builder()
                .client(getOkHttpClient(logger))
                .baseUrl(VisperaUtils.getSsoBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static OkHttpClient getOkHttpClient(VisperaFileLogger logger) {

        // Masks the password and client secret read from the registry; they are URL-encoded first
        // so they match how they appear in an encoded request. Empty values are skipped so that
        // empty strings do not match everywhere.
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message -> {
            try {
                // delete sensitive data
                String password = URLEncoder.encode(SysRegistryUtils.getInstance().getStringRegistryValue("interface_vispera_sso_password", ""), StandardCharsets.UTF_8.toString());
                String clientSecret = URLEncoder.encode(SysRegistryUtils.getInstance().getStringRegistryValue("interface_vispera_sso_client_secret", ""), StandardCharsets.UTF_8.toString());
                if (!password.isEmpty()) {
                    message = message.replace(password, "***");
                }
                if (!clientSecret.isEmpty()) {
                    message = message.replace(clientSecret, "***");
                }
                // Turns "access_token":"abc" into "access_token":"***", keeping the key and
                // opening quote through $1.
                message = message.replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]*", "$1***");
                logger.log("Interceptor", message);
            } catch (UnsupportedEncodingException encodingException) {
                Bpower2Logs.Companion.e(TAG, encodingException.getMessage());
            }
        });
        // BODY level logs full request and response bodies, which is why the masking above is
        // needed; the Authorization header is redacted separately.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        httpLoggingInterceptor.redactHeader("Authorization");

        return new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }

    /**
     * Writes a copy of the request body to a buffer and returns it as UTF-8; any failure,
     * including a request without a body, gives "".
     */
    private static String bodyToString(Request request) {
        try {
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final Exception ex) {
            return "";
        }
    }

    public VisperaFileLogger getLogger() {
        return logger;
    }
}
