/*
 * Turns a scan-result request into saved visit data: saveResponse checks connectivity, rebuilds
 * the shared Retrofit client, asks VisperaApiClient for the latest report, and stores each SKU
 * before running the caller's AfterDataSavedAction. SKUs that carry a product id become product
 * price rows, and all others become alien product rows; saveSharkBlueProductOffline applies the
 * same price rules to offline SKU lists. Prices arrive as text, possibly several values joined by
 * "|", and the helpers below pick the highest value and filter by the product's PriceRange. Every
 * row is keyed by the visitId given at construction, which must parse as a long.
 */
package pl.sellero.sfa.utils.vispera;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PriceRange;
import pl.sellero.sfa.functions.PriceRangePreparer;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

public class SharkBlueResponseHandler implements VisperaLauncher.SharkBlueResponseHandler {

    private static final String TAG = SharkBlueResponseHandler.class.getSimpleName();
    /**
     * Matched against the exception message to tell an unresolved host apart from other failures.
     */
    private static final String FRAGMENT_OF_MESSAGE_HOST_ERROR = "Unable to resolve host";
    private static final String PRICE_SEPARATOR = "|";
    /**
     * String.split takes a regex, so the pipe is escaped here, while PRICE_SEPARATOR is used for
     * literal contains and replace calls.
     */
    private static final String SPLIT_REGEX = "\\|";
    /**
     * Returned when parsing fails, and also used as a filter: a price that parses to exactly 0 is
     * dropped just like an unparseable one.
     */
    private static final double DEFAULT_DOUBLE_VALUE = 0;
    private static final String NULL_VALUE = "null";
    private static final String EMPTY_SPACE = " ";
    private static final String EMPTY_VALUE = "";

    private final AfterDataSavedAction dataSavedAction;
    private final String customerId;
    private final String visitId;
    private final String formId;

    /**
     * execute runs only after the report rows are persisted; refreshView is passed straight
     * through from this handler.
     */
    public interface AfterDataSavedAction {
        void execute() throws SfiFunctionParsingException, DependancyException;
        void refreshView();
    }

    public SharkBlueResponseHandler(final AfterDataSavedAction dataSavedAction, final String customerId, final String visitId, final String formId) {
        this.dataSavedAction = dataSavedAction;
        this.customerId = customerId;
        this.visitId = visitId;
        this.formId = formId;
    }

    // 100 on success, 101 when nothing was fetched, 140 when the host could not be resolved, 130 on other errors
    @Override
    public int saveResponse(final String responseString, final Context context) {
        int resultCode;
        try {
            // Without a connection the API is never called and the result falls through to
            // RESULT_DATA_NOT_SAVED.
            if (InternetUtils.checkConnection(context)) {
                // Must run before getScanResult, which builds its service from the static client
                // that this call assigns.
                getVisperaRetrofitClient();
                VisperaApiClient visperaApiClient = new VisperaApiClient(customerId);
                VisperaObject.Report report = visperaApiClient.getScanResult(responseString, context);
                // An empty report (no visit found, no token, no body) also ends as
                // RESULT_DATA_NOT_SAVED.
                if (!report.isEmpty()) {
                    analyzeSharkBlueData(visperaApiClient, report);

                    // An exception thrown here lands in the catch below and yields an error code,
                    // even though the rows are already written.
                    if (dataSavedAction != null) {
                        dataSavedAction.execute();
                    }

                    return ResponseHelper.RESULT_DATA_SAVED;
                }
            }
            resultCode = ResponseHelper.RESULT_DATA_NOT_SAVED;
        } catch (Exception exc) {
            Bpower2Logs.Companion.e(TAG, exc.getMessage());
            try {
                VisperaFileLogger logger = VisperaFileLogger.getInstance();
                logger.log(TAG, exc.getMessage() + "\n" + ExceptionUtils.getStackTrace(exc));
                logger.saveLog();

                // If the exception has no message, contains throws, and the inner catch sets
                // RESULT_GENERAL_ERROR.
                if (exc.getMessage().contains(FRAGMENT_OF_MESSAGE_HOST_ERROR)) {
                    resultCode = ResponseHelper.RESULT_HOST_ERROR;
                } else {
                    resultCode = ResponseHelper.RESULT_GENERAL_ERROR;
                }
            } catch (Exception logError) {
                logError.printStackTrace();
                resultCode = ResponseHelper.RESULT_GENERAL_ERROR;
            }
        }
        return resultCode;
    }

    /**
     * Stores one offline SKU keyed by its customer id; nothing is persisted when that id is null
     * or empty.
     */
    public void saveSharkBlueProductOffline(VisperaObject.SkuListOffline skuListOffline, String visperaApiVisitId, List<PriceRange> preparedRange) {

        String skuId = skuListOffline.getSkuOffline().getCustomerId();

        if (skuId != null && !skuId.isEmpty()) {
            // The first range whose product id matches, or null, in which case the unfiltered
            // highest price is kept.
            PriceRange productPriceRange = preparedRange.stream().filter(data -> skuId.equals(data.getProductId())).findFirst().orElse(null);
            StringBuilder priceValues = new StringBuilder(EMPTY_VALUE);
            String priceRaw = getRawPrice(skuListOffline);
            String priceValueMultiple = EMPTY_VALUE;
            String priceValue = EMPTY_VALUE;
            String priceSelected = priceRaw;

            if (priceSelected != null && !priceSelected.isEmpty()) {
                // Strips list brackets, so "[3.99|4.49]" becomes "3.99|4.49"; a value of "[]"
                // becomes empty and skips all pricing.
                priceSelected = priceSelected.replace("[", "").replace("]", "");

                if (!priceSelected.isEmpty()) {

                    priceValue = getTheHighestValueFromResponse(priceSelected);
                    priceValueMultiple = isMultiplePriceValue(priceSelected) ? priceSelected.replace(PRICE_SEPARATOR, "/") : "";

                    // This unfiltered summary, for example "4.49 : 3.99/4.49", is stored as
                    // rejectedPrice whatever the range check decides.
                    priceValues.append(priceValue);
                    if (!priceValueMultiple.isEmpty()) {
                        priceValues.append(" : ").append(priceValueMultiple);
                    }

                    // With a range, the stored price is replaced by the in-range value; for
                    // "3.99|4.49" and a range of 4 to 5, price and differentPriceValues both
                    // become "4.49".
                    if (productPriceRange != null) {
                        if (isMultiplePriceValue(priceSelected)) {
                            priceValue = getPriceWithRangeForMultiplePrice(priceSelected, productPriceRange);
                            priceValueMultiple = getDifferentPriceWithRangeForMultiplePrice(priceSelected, productPriceRange);
                        }
                        else {
                            priceValue = getPriceWithRangeForSinglePrice(priceSelected, productPriceRange);
                            priceValueMultiple = "";
                        }
                    }
                }
            }

            // Availability is 1 only when offline extra info exists and reports available;
            // Long.valueOf throws on a non-numeric visitId or skuId.
            VisitContainerTable.VisperaSharkBlueProductPriceOffline
                    .builder()
                    .price(priceValue)
                    .differentPriceValues(priceValueMultiple)
                    .availability(skuListOffline.getExtraInfoOffline() != null && skuListOffline.getExtraInfoOffline().isAvailable() ? 1L : 0L)
                    .visitId(Long.valueOf(visitId))
                    .productId(Long.valueOf(skuId))
                    .visperaApiVisitId(visperaApiVisitId)
                    .types(skuListOffline.getCoolerType())
                    .rejectedPrice(priceValues.toString())
                    .build()
                    .persist(SFARuntime.getInstance().getSfaDb());
        }
    }

    /**
     * Prefers the extra-info price and falls back to the price-info price when the first is null.
     */
    private String getRawPrice(VisperaObject.SkuListOffline skuListOffline) {
        if(skuListOffline == null) return null;
        String price1 = skuListOffline.getExtraInfoOffline() != null ? skuListOffline.getExtraInfoOffline().getPrice() : null;
        String price2 = skuListOffline.getPriceInfos() != null ? skuListOffline.getPriceInfos().getPrice() : null;
        return price1 != null ? price1 : price2;
    }

    /**
     * Failures are only printed, so the static client keeps whatever value it held before.
     */
    private void getVisperaRetrofitClient() {
        try {
            VisperaApiClient.getVisperaRetrofitClient(VisperaFileLogger.getInstance());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Loads the price ranges once, routes each SKU by whether it has a product id, then deletes
     * the visit's OdrEngines rows and flushes the client's file log.
     */
    private void analyzeSharkBlueData(VisperaApiClient visperaApiClient, VisperaObject.Report report) {
        List<PriceRange> preparedRange = PriceRangePreparer.getPriceRangeList();
        for (VisperaObject.SKU sku : report.getReport()) {
            String id = sku.getSku().getProductId();
            if (id != null && !id.isEmpty()) {
                saveSharkBlueProduct(sku, id, report, preparedRange);
                Log.i(TAG, "Local product");
            }
            else {
                saveSharkBlueAlienProduct(sku);
                Log.i(TAG, "Alien product");
            }
        }
        VisitContainerTable.VisperaSharkBlueOdrEngines.deleteForVisit(SFARuntime.getInstance().getSfaDb(), Long.valueOf(visitId));
        visperaApiClient.getLogger().saveLog();
    }

    private void saveSharkBlueProduct(VisperaObject.SKU sku, String skuId, VisperaObject.Report report, List<PriceRange> preparedRange) {

        String priceSelected = sku.getExtraInfos().getPriceSelected();
        StringBuilder priceValues = new StringBuilder(EMPTY_VALUE);
        String priceValue = EMPTY_VALUE;
        String priceValueMultiple = EMPTY_VALUE;

        // Same range lookup as the offline path; the priceSelected value is used directly, with no
        // bracket stripping.
        PriceRange productPriceRange = preparedRange.stream().filter(data -> skuId.equals(data.getProductId())).findFirst().orElse(null);

        if (priceSelected != null && !priceSelected.isEmpty()) {

            // For "3.99|4.49|null" the highest value is "4.49" and the multiple form is
            // "3.99/4.49/null", because the raw text is reused there.
            priceValue = getTheHighestValueFromResponse(priceSelected);
            priceValueMultiple = isMultiplePriceValue(priceSelected) ? priceSelected.replace(PRICE_SEPARATOR, "/") : "";

            priceValues.append(priceValue);
            if (!priceValueMultiple.isEmpty()) {
                priceValues.append(" : ").append(priceValueMultiple);
            }

            if (productPriceRange != null) {
                if (isMultiplePriceValue(priceSelected)) {
                    priceValue = getPriceWithRangeForMultiplePrice(priceSelected, productPriceRange);
                    priceValueMultiple = getDifferentPriceWithRangeForMultiplePrice(priceSelected, productPriceRange);
                }
                else {
                    priceValue = getPriceWithRangeForSinglePrice(priceSelected, productPriceRange);
                    priceValueMultiple = "";
                }
            }

        }

        // The report id is stored as the API visit id, and the appearance string built by
        // VisperaApiClient as types.
        VisitContainerTable.VisperaSharkBlueProductPrice
                .builder()
                .price(priceValue)
                .differentPriceValues(priceValueMultiple)
                .availability(sku.getExtraInfos().isAvailable() ? 1L : 0L)
                .visitId(Long.valueOf(visitId))
                .productId(Long.valueOf(skuId))
                .visperaApiVisitId(report.getId())
                .types(sku.getAppearance())
                .rejectedPrice(priceValues.toString())
                .build()
                .persist(SFARuntime.getInstance().getSfaDb());
    }

    /**
     * Alien products get only the highest price, with no range filtering, since there is no
     * product id to match.
     */
    private void saveSharkBlueAlienProduct(VisperaObject.SKU sku) {

        String price = sku.getExtraInfos().getPriceSelected();
        if (price != null && !price.isEmpty()) {
            price = getTheHighestValueFromResponse(price);
        }

        VisitContainerTable.VisperaSharkBlueAlienProductPrice
                .builder()
                .visitId(Long.valueOf(visitId))
                .barcode(sku.getSku().getBarcode())
                .name(sku.getSku().getName())
                .producer(sku.getSku().getProducer())
                .packageType(sku.getSku().getPackageType())
                .available(sku.getExtraInfos().isAvailable() ? 1 : 0)
                .competitor(sku.getExtraInfos().isCompetitor() ? 1 : 0)
                .price(price)
                .types(sku.getAppearance())
                .build()
                .persist(SFARuntime.getInstance().getSfaDb());
    }

    @Override
    public void refreshView() {
        dataSavedAction.refreshView();
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public Long getVisitId() {
        // An empty visitId gives null rather than a parse error.
        return visitId.isEmpty() ? null : Long.valueOf(visitId);
    }

    @Override
    public String getFormId() {
        return formId;
    }

    /**
     * Keeps the text only when it parses and falls within min and max inclusive; for example
     * "12.5" with a range of 10 to 20 stays "12.5", and any other case gives "".
     */
    private String getPriceWithRangeForSinglePrice(String priceValue, PriceRange instancePriceRange) {
        try {
            double price = Double.parseDouble(priceValue);
            if (instancePriceRange.getPriceMin() <= price && price <= instancePriceRange.getPriceMax()) {
                return priceValue;
            }
        } catch (Exception exc) {
            Bpower2Logs.Companion.e(TAG, exc.getMessage());
        }
        return EMPTY_VALUE;
    }

    /**
     * Returns the largest in-range value, taken from the sorted list, as Double text, so "5" comes
     * back as "5.0".
     */
    private String getPriceWithRangeForMultiplePrice(String rawPriceValue, PriceRange instancePriceRange) {
        List<Double> priceList = getPriceValueListBasedOnPriceRange(rawPriceValue, instancePriceRange);
        if (priceList.isEmpty()) {
            return EMPTY_VALUE;
        }
        return String.valueOf(priceList.get(priceList.size() - 1));
    }

    /**
     * Joins every in-range value in ascending order with " / ", for example "4.1 / 4.49".
     */
    private String getDifferentPriceWithRangeForMultiplePrice(String rawPriceValue, PriceRange instancePriceRange) {
        List<Double> priceList = getPriceValueListBasedOnPriceRange(rawPriceValue, instancePriceRange);
        if (priceList.isEmpty()) {
            return EMPTY_VALUE;
        }
        return priceList.stream().map(String::valueOf).collect(Collectors.joining(" / "));
    }

    private List<Double> getPriceValueListBasedOnPriceRange(String rawPriceValues, PriceRange instancePriceRange) {
        // Removes "null" and spaces before splitting, so " 3.99 | null|4.49" gives ["3.99", "",
        // "4.49"], and the empty entry is skipped.
        String[] priceValues = rawPriceValues.trim().replace(NULL_VALUE, "").replace(EMPTY_SPACE, "").split(SPLIT_REGEX);
        List<Double> priceList = new ArrayList<>();
        double priceValue;
        for (String value : priceValues) {
            if (!value.isEmpty()) {
                priceValue = getDoubleValue(value);
                if (priceValue != DEFAULT_DOUBLE_VALUE && instancePriceRange.getPriceMin() <= priceValue && priceValue <= instancePriceRange.getPriceMax()) {
                    priceList.add(priceValue);
                }
            }
        }
        java.util.Collections.sort(priceList);
        return priceList;
    }

    /**
     * A single value is returned unchanged as text; only pipe-separated input is parsed.
     */
    private String getTheHighestValueFromResponse(String rawPriceValues) {
        String result = rawPriceValues;
        if (isMultiplePriceValue(rawPriceValues)) {
            result = String.valueOf(getPriceValue(rawPriceValues));
        }
        return result;
    }

    /**
     * If no entry parses to a non-zero value, this returns 0, which the caller turns into "0.0".
     */
    private double getPriceValue(String rawPriceValues) {
        String[] priceValues = rawPriceValues.trim().replace(NULL_VALUE, "").replace(EMPTY_SPACE, "").split(SPLIT_REGEX);
        List<Double> priceList = new ArrayList<>();
        double priceValue;
        for (String value : priceValues) {
            if (!value.isEmpty() && (priceValue = getDoubleValue(value)) != DEFAULT_DOUBLE_VALUE) {
                priceList.add(priceValue);
            }
        }
        java.util.Collections.sort(priceList);
        return priceList.size() != 0 ? priceList.get(priceList.size() - 1) : DEFAULT_DOUBLE_VALUE;
    }

    private double getDoubleValue(String rawValue) {
        try {
            return Double.parseDouble(rawValue.trim());
        } catch (Exception exc) {
            Bpower2Logs.Companion.e(TAG, exc.getMessage());
        }
        return DEFAULT_DOUBLE_VALUE;
    }

    private boolean isMultiplePriceValue(String value) {
        return value.contains(PRICE_SEPARATOR);
    }

}
