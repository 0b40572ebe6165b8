/*
 * Plain data holders that Gson fills from, or writes to, the Vispera JSON payloads: the auth token
 * exchange, the online visit report and a nested offline report. Nested classes map JSON keys to
 * fields through @SerializedName, and fields without it are matched by their own Java names.
 * Lombok writes the getters, setters, constructors and toString. Two report shapes exist: Report
 * holds SKU entries whose extraInfos key is camel case, while ReportDataOffline nests activities,
 * image sets, a report and a sku_list whose entries use snake case keys such as extra_infos.
 */
package pl.sellero.sfa.utils.vispera;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

public class VisperaObject {
    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AuthResponse {

        /**
         * Left out of toString so that logging the response does not print the token.
         */
        @SerializedName("access_token")
        @ToString.Exclude
        private String accessToken;

        @SerializedName("token_type")
        private String tokenType;

        /**
         * Boxed Long, so it stays null when the key is absent from the JSON.
         */
        @SerializedName("expires_in")
        private Long expiresIn;

        @SerializedName("refresh_token")
        private String refreshToken;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Auth {
        /**
         * The serialized names match the form field names that VisperaService.getAuthToken posts.
         */
        @SerializedName("username")
        private String username;

        @SerializedName("password")
        private String password;

        @SerializedName("grant_type")
        private String grantType;

        @SerializedName("scope")
        private String scope;

        @SerializedName("client_id")
        private String clientId;

        @SerializedName("client_secret")
        private String clientSecret;
    }


    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Counts {

        /**
         * Boxed counts, so each stays null when its key is missing.
         */
        @SerializedName("store")
        private Long storeType;

        @SerializedName("zbz_wartosc")
        private Long ZbzType;

        @SerializedName("strefa_orzezwienia")

        private Long refreshmentZoneType;
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ExtraInfo {
        private String price;
        private boolean available;
        private String priceSelected;
        private boolean competitor;
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SKUObject {
        private Long id;

        /**
         * The JSON key customer_id fills productId; VisperaTempTable writes this value to the
         * product_id column.
         */
        @SerializedName("customer_id")
        private String productId;

        @SerializedName("display_name")
        private String name;

        @SerializedName("producer_name")
        private String producer;

        @SerializedName("package_type_name")
        private String packageType;

        private String barcode;
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SKU {
        private SKUObject sku;
        /**
         * Matched by the key extraInfos, unlike the extra_infos key used by SkuListOffline.
         */
        private ExtraInfo extraInfos;
        private String appearance;

    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ImageSetReport {
        @SerializedName("display_type")
        private String displayType;
        private List<SKU> report;
    }

    @AllArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class Report {
        private String id;
        private List<SKU> report;

        @SerializedName("image_set_reports")
        private List<ImageSetReport> imageSetReports;

        /**
         * Gson builds the object through this no-arg constructor, so keys missing from the JSON
         * leave id as an empty string and report as an empty list rather than null;
         * imageSetReports gets no default and stays null.
         */
        public Report() {
            id = "";
            report = new ArrayList<>();
        }

        /**
         * Looks only at the SKU list; image set reports are not counted, so a report with image
         * sets but no SKUs is still empty.
         */
        public boolean isEmpty() {
            return report.isEmpty();
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class SkuOffline {
        private String id;
        private String barcode;

        @SerializedName("customer_id")
        private String customerId;

        @SerializedName("display_name")
        private String displayName;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ExtraInfoOffline {

        @SerializedName("price")
        private String price;

        @SerializedName("available")
        private boolean available;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class PriceInfos {

        @SerializedName("price")
        private String price;
    }

    /**
     * One sku_list entry wrapping the sku, extra_infos and price_infos objects; coolerType has no
     * annotation and is matched by its own name.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class SkuListOffline {

        @SerializedName("sku")
        private SkuOffline skuOffline;

        @SerializedName("extra_infos")
        private ExtraInfoOffline extraInfoOffline;

        private String coolerType;

        @SerializedName("price_infos")
        private PriceInfos priceInfos;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ReportOffline {

        @SerializedName("sku_list")
        private List<SkuListOffline> skuListOffline;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ImageSetOffline {

        private String id;

        @SerializedName("display_type")
        private String displayType;

        @SerializedName("report")
        private ReportOffline reportOffline;

        @SerializedName("odr_engines")
        private List<String> odrEngines;

    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ActivitiesOffline {

        private String id;

        @SerializedName("image_sets")
        private List<ImageSetOffline> imageSetOfflineList;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ReportDataOffline {

        private String id;

        /**
         * Package-private, yet still covered by the class-level Lombok getter and setter; this is
         * the top of the offline tree, with each activity holding its image_sets.
         */
        @SerializedName("activities")
        List<ActivitiesOffline> activitiesOfflineList;

    }
}
