package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditFragmentScreen;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class RecyclerMonitoringFragment
        extends BaseSupportFragment
        implements
        SimpleFormBuilderTaskListener,
        View.OnClickListener,
        VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener,
        DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    private Date startDate;

    private boolean showPriceNetto = false;
    private boolean notEditable = false;
    private boolean disableDepActions = false;

    private int customerId;
    private int formId;
    private int visitId;
    private boolean useListings;

    private int screenMode;
    private boolean isNewForm = true;
    private StringBuilder source = new StringBuilder();
    Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;


    private static boolean isSaved;
    private static boolean showReport;


    private List<String> productsAvailableDuringLastVisit;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;

    private SyncRecyclerView monitoringList;
    private SyncRecyclerView fixedColumnList;

    private boolean isOrderConfirmed = false;

    int docType = 0;
    Activity mActivity = null;

    @Override
    public void dataReady(StringBuilder src, Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> data) {
        source = src;
        uiData = data;
        // Either a non-empty source or non-empty uiData marks the form as already existing.
        if ((source != null && source.length() > 0) || (uiData != null && uiData.size() > 0)) {
            isNewForm = false;
        }

        boolean loadLastDataValues = (screenMode == 0 || screenMode == 5);

        // Shelf details are read only when listings are used and data is present, in mode 5 or in
        // read-only mode 0.
        if ((screenMode == 5 || (screenMode == 0 && notEditable)) && uiData != null && useListings) {
            readShelfDetailsData();
        }

        SimpleFormBuilderTask task = new SimpleFormBuilderTask(formId, this, loadLastDataValues, disableDepActions).setVisitId(visitId);

        task.setDependancyEnumType(4);
        task.execute();
        if (!disableDepActions) {
            readSingleRowDependancies();
        }
    }


    @Override
    public void dataSaved(boolean result, boolean rangeError) {
        dismissProgress();
        if (result) {
            Toast.makeText(mActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();

            // -1 is the default and means no report is configured for this form. showReport(int)
            // treats it as off.
            int reportUIN = SysRegistryUtils.getInstance().getRegistryValue("form_report" + "_uin" + formId + "_uirid", -1);
            if (showReport(reportUIN)) {
                // The flag is static and is cleared before showing, so the report appears once
                // each time the flag is set, across all instances.
                showReport = false;
                monitoringList.scrollToPosition(0);
                fixedColumnList.scrollToPosition(0);
                Timber.i("Showing report: %s For customer: %s", reportUIN, customerId);

                // While a bar report is still executing, the summary waits 2000 ms on the main
                // thread.
                if (ReportProgressTimer.getInstance().isBarReportExecuting()) {
                    final int finalReportUIN = reportUIN;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showSharkBlueSummary(finalReportUIN);
                    }, 2000);
                } else {
                    showSharkBlueSummary(reportUIN);
                }
                isSaved = true;
            } else {

                // The last-visit dialogs appear only when products remain and the registry value
                // is positive. Otherwise the screen closes at once.
                if (productsAvailableDuringLastVisit != null && productsAvailableDuringLastVisit.size() > 0 && SysRegistryUtils.getInstance().getRegistryValue("dostepnosc_brak_produktu_sprawdz", 0) > 0) {
                    showLastVisitInfoDialog();
                } else {
                    closeWithResultOK();
                }
            }


        } else {
            if (rangeError) {
                DialogFactory.getAlertDialog(mActivity, getString(R.string.message_id_range_max)).show();
            } else {
                Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    boolean showReport(int uirId) {
        return showReport && uirId != -1;
    }

    private void closeWithResultOK() {
        if (screenMode == 0 || screenMode == 5) {
            // startDate must be set in modes 0 and 5. The elapsed time is in whole seconds, so
            // 125400 ms gives 125.
            long time = System.currentTimeMillis() - startDate.getTime();
            time = time / 1000;
            String data = "T " + (int) (time) + " s " + customerId + " " + "id" + " " + formId + " " + "ui";
            LogBook.getInstance().storeLog("7", null, data);
        }

        mActivity.setResult(Activity.RESULT_OK, mActivity.getIntent());

        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            // Cast or call failures are ignored, so an activity of another type still closes.
            try {
                ((AuditFragmentScreen) mActivity).setResultOk();
            } catch (Exception e) {
            }
        }

        if (!notEditable) {
            showSfaMessegesOnExit();
        } else {
            mActivity.finish();
        }
    }

    private void closeWithoutSave() {

        // Unlike closeWithResultOK, no intent is passed back.
        mActivity.setResult(Activity.RESULT_CANCELED);
        if (!notEditable) {
            showSfaMessegesOnExit();
        } else {
            mActivity.finish();
        }
    }


    private boolean useExtendedVat = false;

    /**
     * Precondition: the list is non-empty, because get(0) throws otherwise. Each call removes the
     * head, so each OK shows the next product and the last OK closes with RESULT_OK.
     */
    private void showLastVisitInfoDialog() {

        String prodId = productsAvailableDuringLastVisit.get(0);
        productsAvailableDuringLastVisit.remove(0);

        Bpower2Logs.Companion.i(TAG, "prodId:" + prodId);

        // An unknown product ID leaves the name empty in the message.
        String prodName = "";

        for (int li = 0; li < ProductsList.getInstance().getProducts().size(); li++) {
            if (ProductsList.getInstance().getProducts().get(li)[0].equals(prodId)) {
                prodName = ProductsList.getInstance().getProducts().get(li)[1];
                break;
            }
        }


        String message = getString(R.string.monitoring_last_visit_no_product);
        message = message.replace("PROD_NAME", prodName);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (productsAvailableDuringLastVisit.size() > 0) {
                            showLastVisitInfoDialog();
                        } else {
                            closeWithResultOK();
                        }

                    }
                });

        builder.create().show();

    }


    private void showProductOnlinePage(String url) {
        if (url != null && !url.equals("")) {

            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }

    }


    private String currentOrderValue = "0.00";
    private String currentOrderValueNetto = "0.00";


    private void countCurrentOrderValue() {

        float sumPrice = 0;
        float sumPriceNetto = 0;
        float sumHL = 0;
        float sumCSS = 0;
        float[] positionValue;

        List<float[]> orderPositionPrices = new ArrayList<float[]>();

        // Requires visibleScreenFormValues to be set. Each pair added is {posi[7], posi[6]}, in
        // the map's iteration order.
        for (String key : visibleScreenFormValues.keySet()) {

            positionValue = getProductPositionValue(key);
            sumPrice += positionValue[1];
            sumHL += positionValue[2];
            sumCSS += positionValue[3];
            sumPriceNetto += positionValue[5];
            float[] positionPrices = {positionValue[7], positionValue[6]};
            orderPositionPrices.add(positionPrices);
        }

        ProductsList.getInstance().setOrderPositionsPrice(orderPositionPrices);

        // The dot separator is forced regardless of locale. "#0.00" keeps a leading zero and two
        // decimals, so 0.5 becomes "0.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        currentOrderValue = df.format(sumPrice);
        currentOrderValueNetto = df.format(sumPriceNetto);

        ProductsList.getInstance().setCurrentOrderValue(currentOrderValue);
        ProductsList.getInstance().setCurrentOrderHL(df.format(sumHL));
        ProductsList.getInstance().setCurrentOrderCSS(df.format(sumCSS));


    }

    private int specialQuantityFieldNum = 0;

    private TextView formValuesTextView;

    private void updateOrderValues(String element) {

        String wartoscZamIlosci = "";
        // With no product selected, both product figures show 0.00 and only the order total is
        // filled. The [N] or [B] suffix appears only when useExtendedVat is set.
        if (element == null) {
            if (useExtendedVat) {
                if (showPriceNetto) {
                    wartoscZamIlosci = "0.00, 0.00, " + currentOrderValueNetto + " [N]";
                } else {
                    wartoscZamIlosci = "0.00, 0.00, " + currentOrderValue + " [B]";
                }

            } else {
                wartoscZamIlosci = "0.00, 0.00, " + currentOrderValue;
            }
        } else {
            float[] positionValues = getProductPositionValue(element);

            float orderValueSelectedProd;
            float orderQuantitySelectedProd;

            // Netto mode takes posi[4] and posi[5]. Otherwise posi[0] and posi[1] are used.
            if (useExtendedVat && showPriceNetto) {

                orderValueSelectedProd = positionValues[4];
                orderQuantitySelectedProd = positionValues[5];

            } else {

                orderValueSelectedProd = positionValues[0];
                orderQuantitySelectedProd = positionValues[1];
            }

            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

            String orderValue = df.format(orderValueSelectedProd);
            String orderQuantity = df.format(orderQuantitySelectedProd);

            if (useExtendedVat && showPriceNetto) {
                wartoscZamIlosci = orderValue + ", " + orderQuantity + ", " + currentOrderValueNetto;
            } else {
                wartoscZamIlosci = orderValue + ", " + orderQuantity + ", " + currentOrderValue;
            }

            if (useExtendedVat) {
                if (showPriceNetto) {
                    wartoscZamIlosci += " [N]";
                } else {
                    wartoscZamIlosci += " [B]";
                }
            }
        }

        if (formValuesTextView != null) {
            formValuesTextView.setText(wartoscZamIlosci);
        }
    }


    private String[] countQuantityAndVolume() {

        float iloscCala = 0;
        float poj = 0;

        float[] ilosci;

        // Volume adds the matched unit's factor [4] times the quantity. Positions without data or
        // without field 215 add volume 0.
        for (String key : visibleScreenFormValues.keySet()) {


            Hashtable<Integer, String> piecePosition = getProductData(key);

            if (piecePosition != null) {
                ilosci = new float[]{0, 0};

                try {

                    if (specialQuantityFieldNum > 0) {

                        ilosci[0] = Float.parseFloat(piecePosition.get(specialQuantityFieldNum));
                    } else {
                        ilosci[0] = Float.parseFloat(piecePosition.get(102));
                    }
                } catch (Exception e) {
                }


                String mPUoM = "";
                try {
                    int indexOfProduct = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(key));
                    mPUoM = ProductsList.getInstance().getProducts().get(indexOfProduct)[3];
                } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, "Problem with product find in structure, prod ID:" + key);
                }

                String posi215 = piecePosition.get(215);

                if (posi215 != null) {

                    for (String[] unitOfMeasure : ProductsList.getInstance().getProductUOM(key)) {
                        if (unitOfMeasure[0].equals(posi215)) {
                            try {
                                Float.parseFloat(unitOfMeasure[3]);
                            } catch (Exception e) {
                            }

                            try {
                                ilosci[1] = Float.parseFloat(unitOfMeasure[4]);
                            } catch (Exception e) {
                            }
                        }
                        if (unitOfMeasure[0].equals(mPUoM)) {
                            try {
                                Float.parseFloat(unitOfMeasure[3]);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                ilosci = new float[]{0, 0};
            }

            iloscCala += ilosci[0];
            poj += (ilosci[1] * ilosci[0]);
        }
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        return new String[]{df.format(iloscCala), df.format(poj)};
    }


    // Unit and line prices, volume and base-unit quantity of one product position.
    private float[] getProductPositionValue(String key) {
        // Slots: 0 unit price with the field 106 rate added, 1 that times quantity, 2 volume, 3
        // main-unit quantity, 4 unit price after discounts, 5 that times quantity, 6 field 106
        // rate, 7 price before header discount times quantity.
        float[] posi = new float[8];
        Float P_DISCOUNT_AMOUNT = 0F;

        Hashtable<Integer, String> piecePosition = getProductData(key);

        float pozeQuantity;
        float cost2;
        float normal_volume;
        float piTotal;
        float vat2;
        float P_CH;
        float P_NET_VALUE;

        if (piecePosition != null) {
            pozeQuantity = 0;

            // A missing or unparsable quantity leaves 0, which zeroes every per-quantity slot.
            try {
                if (specialQuantityFieldNum > 0) {
                    pozeQuantity = Float.parseFloat(piecePosition.get(specialQuantityFieldNum));
                } else {
                    pozeQuantity = Float.parseFloat(piecePosition.get(101));
                }
            } catch (Exception e) {
            }

            // Field 102 is a percentage. If it cannot be read, the discount stays 0.
            try {
                P_DISCOUNT_AMOUNT = Float.parseFloat(piecePosition.get(102));
            } catch (Exception e) {
            }

            String mPUoM = "";
            try {
                int indexOfProduct = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(key));
                mPUoM = ProductsList.getInstance().getProducts().get(indexOfProduct)[3];
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "Problem with product find in structure, prod ID:" + key);
            }

            float st3_new2 = 0;
            float mPVolume = 0;
            cost2 = 0;
            normal_volume = 0;
            vat2 = 0;
            P_CH = 0;
            P_NET_VALUE = 0;

            String posi215 = piecePosition.get(215);

            if (posi215 != null) {

                // The loop does not stop at the first match, so if a unit ID appears twice, the
                // later entry's values win.
                for (int zi = 0; zi < ProductsList.getInstance().getProductUOM(key).size(); zi++) {
                    String[] unitOfMeasure = ProductsList.getInstance().getProductUOM(key).get(zi);
                    // The label lets a parse failure leave only the price part of this block. The
                    // main-unit check below still runs for the same unit, so mPVolume is found
                    // even when the ordered unit's prices cannot be read.
                    matchedUnit:
                    {
                        if (unitOfMeasure[0].equals(posi215)) {
                            try {
                                st3_new2 = Float.parseFloat(unitOfMeasure[3]);
                                normal_volume = Float.parseFloat(unitOfMeasure[4]);
                                vat2 = piecePosition.get(208) != null
                                        ? Float.parseFloat(piecePosition.get(208))
                                        : Float.parseFloat(unitOfMeasure[2]);

                                // The item discount from field 102 is applied unless the order is
                                // confirmed and the per-docType registry flag is not 1. The
                                // default of 1 applies it. Example: price 10 with discount 20
                                // gives 8.
                                if (!isOrderConfirmed || (SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order" + "_" + docType, 1) == 1 && (P_DISCOUNT_AMOUNT != null))) {
                                    vat2 = vat2 - ((P_DISCOUNT_AMOUNT / 100f) * vat2);
                                }
                            } catch (Exception e) {
                                break matchedUnit;
                            }

                            float poGlobalDiscount;
                            try {
                                // The header discount is skipped only for a confirmed order whose
                                // per-docType flag is not 1. Example: 8 with a discount of 5 gives
                                // 7.6.
                                if (isOrderConfirmed && SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order" + "_" + docType, 1) != 1) {
                                    poGlobalDiscount = vat2;
                                } else {
                                    poGlobalDiscount = vat2 - ((ProductsList.getInstance().getCurrentRepDiscount() / 100f) * vat2);
                                }
                            } catch (Exception e) {
                                P_NET_VALUE = vat2;
                                break matchedUnit;
                            }

                            try {
                                if (useExtendedVat) {
                                    P_CH = Float.parseFloat(piecePosition.get(106));
                                    // Field 106 is added as a fraction of the price, so 7.6 with
                                    // 0.23 gives 9.348.
                                    cost2 = (poGlobalDiscount * P_CH) + poGlobalDiscount;
                                } else {
                                    cost2 = poGlobalDiscount;
                                    P_CH = 0;
                                }
                            } catch (Exception e) {
                            }

                            // P_NET_VALUE keeps the price after the item discount but before the
                            // header discount. vat2 then holds the price after both.
                            P_NET_VALUE = vat2;
                            vat2 = poGlobalDiscount;
                        }
                    }
                    if (unitOfMeasure[0].equals(mPUoM)) {
                        try {
                            mPVolume = Float.parseFloat(unitOfMeasure[3]);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // A quantity in the product's main unit is used as is. Otherwise it is scaled by the
            // ordered unit's factor over the main unit's factor. Example: factor 6 over 1 with
            // quantity 2 gives 12.
            if (posi215 != null && posi215.equals(mPUoM)) {
                piTotal = pozeQuantity;

            } else {

                piTotal = st3_new2 / mPVolume * pozeQuantity;


                // mPVolume stays 0 when the main unit is not in the unit list, and the division
                // then gives infinity or NaN. Such results count as 0.
                if (Float.isNaN(piTotal) || piTotal == Float.NEGATIVE_INFINITY || piTotal == Float.POSITIVE_INFINITY) {
                    piTotal = 0;
                }
            }

        } else {
            pozeQuantity = 0;
            piTotal = 0;
            cost2 = 0;
            normal_volume = 0;
            vat2 = 0;
            P_CH = 0;
            P_NET_VALUE = 0;
        }
        // posi[4] and posi[6] are written before the SAP branch, so they keep the unit-list values
        // even when field 221 replaces the price below.
        posi[0] = cost2;
        posi[2] = normal_volume * pozeQuantity;
        posi[3] = piTotal;
        posi[4] = vat2;
        posi[6] = P_CH;

        int reportTypeOrder = 0;

        boolean useSAP = (SysRegistryUtils.getInstance().getRegistryValue("webservice_transfer" + "_order_on_accept" + "_" + docType, 0) == 1);
        // For an order that is transferred on acceptance and already confirmed, field 221 replaces
        // the unit price. The same two per-docType discount flags are then applied again.
        if (useSAP && isOrderConfirmed) {
            sapValue:
            {
                try {
                    vat2 = Float.parseFloat(piecePosition.get(221));

                    Bpower2Logs.Companion.i(TAG, "getProductPositionValue " + "netto from sap " + vat2);

                    if (SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order" + "_" + docType, 1) == 1 && (P_DISCOUNT_AMOUNT != null)) {
                        vat2 = vat2 - ((P_DISCOUNT_AMOUNT / 100f) * vat2);
                    }
                } catch (Exception e) {
                    break sapValue;
                }

                float orderPositionPricesNoCH;
                try {
                    if (SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order" + "_" + docType, 1) == 1) {
                        orderPositionPricesNoCH = vat2 - ((ProductsList.getInstance().getCurrentRepDiscount() / 100f) * vat2);
                    } else {
                        orderPositionPricesNoCH = vat2;
                    }
                } catch (Exception e) {
                    P_NET_VALUE = vat2;
                    break sapValue;
                }

                try {
                    cost2 = (Float.parseFloat(piecePosition.get(106)) * orderPositionPricesNoCH) + orderPositionPricesNoCH;

                    posi[1] = cost2;
                    posi[5] = orderPositionPricesNoCH;
                    posi[7] = vat2;

                    // When this branch completes, posi[1], posi[5] and posi[7] stay as set here,
                    // and the quantity multiplication below is skipped.
                    reportTypeOrder = 1;
                } catch (Exception e) {
                    P_NET_VALUE = vat2;
                    vat2 = orderPositionPricesNoCH;
                }
            }
        }


        // With the numbers above and quantity 3: posi[1] is 28.044, posi[5] is 22.8 and posi[7] is
        // 24.
        if (reportTypeOrder == 0) {
            posi[1] = cost2 * pozeQuantity;
            posi[5] = vat2 * pozeQuantity;
            posi[7] = P_NET_VALUE * pozeQuantity;
        }
        return posi;
    }


    private boolean filterList() {
        // Preparation runs before the refresh so the screen shows the filtered products. Only the
        // preparation's result is returned.
        boolean ret = filterListPrepareProducts();
        filterListRefreshScreen();

        return ret;
    }


}
