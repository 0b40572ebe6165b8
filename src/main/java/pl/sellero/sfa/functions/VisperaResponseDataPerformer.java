/*
 * Handles the result that an external app returns for an offline visit. It reads the visit's JSON
 * from that app's content provider, parses it with Gson into ReportDataOffline, stores the ODR
 * engine names and per-SKU product data, marks the visit's processing result as downloaded, and
 * reopens the customer card to continue the visit. handleDataByActivityResultLauncher is the entry
 * point; each step either hands on to the next or stops on a failure. Progress is tracked in the
 * BlueSharkOfflineVisitData and SharkBlueRunningServiceSharedData singletons, and each dialog
 * failure path resets them through clearBlueSharkData.
 */
package pl.sellero.sfa.functions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PriceRange;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaCommunicationLog;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaSharkBlueAlienProductPrice;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaSharkBlueOdrEngines;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaSharkBlueProductPrice;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.VisperaObject.ActivitiesOffline;
import pl.sellero.sfa.utils.vispera.VisperaObject.ImageSetOffline;
import pl.sellero.sfa.utils.vispera.VisperaObject.ReportDataOffline;
import pl.sellero.sfa.utils.vispera.VisperaObject.SkuListOffline;

public class VisperaResponseDataPerformer {

    private static final String TAG = "VisperaResponseDataPerformer";

    /**
     * Returned for missing or empty provider data, which resultIsNotEmpty then treats as a
     * failure.
     */
    private static final String EMPTY_VALUE = "";
    private static final String RESULT_COLUMN_NAME = "result";
    public static final String ACTION_SUCCESS = "co.vispera.shark.blue.broadcast.SUCCESS";
    public static final String ACTION_ERROR = "co.vispera.shark.blue.broadcast.ERROR";
    /**
     * The visit id from the result intent is appended to form the provider URI for that visit.
     */
    private static final String CONTENT_AUTHORITY = "content://co.vispera.shark.odr.cp/VisitResult/";
    private static final String PARAM_VISIT_ID = "co.vispera.shark.blue.visitId";

    /**
     * Used for the content resolver, for the dialogs and for starting the customer card.
     */
    private final Context context;

    public VisperaResponseDataPerformer(Context context) {
        this.context = context;
    }

    public void handleDataByActivityResultLauncher(Activity activity, ActivityResult result) {
        BlueSharkOfflineVisitData visitData = BlueSharkOfflineVisitData.getInstance();

        // A result that arrives while only the online read is flagged just clears that flag and is
        // otherwise ignored.
        if (!visitData.isReadBlueSharkDataOffline() && visitData.isReadBlueSharkDataOnline()) {
            visitData.setReadBlueSharkDataOnline(false);
            return;
        }

        // With neither read flag set, the result matches no pending offline read, and the dialog
        // shown ends the process.
        if (!visitData.isReadBlueSharkDataOffline()){
            showFailedBlueSharkDataCrashResponse(activity, visitData);
            return;
        }

        // Runs before the result code check, so the end-of-network info is recorded on the failure
        // paths as well.
        BlueSharkOfflineVisitContainerTableSaver.updateEndNetworkBasicInfo(context);

        // Failure logs use connection state 1, while the success log in fetchVisperaReportOffline
        // uses 0.
        if (result.getResultCode() != Activity.RESULT_OK) {
            saveVisperaCommunicationLog(visitData, 1L, "Intent: ACTION_ERROR");
            showFailedBlueSharkDataResponse(visitData);
            return;
        }

        if (isEmptyVisitIdData(result)){
            saveVisperaCommunicationLog(visitData, 1L, "Get data from activityResult is null");
            showFailedBlueSharkDataResponse(visitData);
            return;
        }

        // The check above guarantees both the intent and a non-empty visit id.
        String jsonResult = getBlueSharData(result.getData().getStringExtra(PARAM_VISIT_ID));
        BlueSharkOfflineLogSaver.saveReceivingBlueSharkOffline(jsonResult);

        processJsonData(visitData, jsonResult);
    }

    /**
     * Joins the result column of every provider row in order, so a payload split over several rows
     * is rebuilt. A null cursor or zero rows give an empty string, and finally closes the cursor
     * on every path after the null check.
     */
    private String getBlueSharData(String visitId) {
        final Uri uri = Uri.parse(CONTENT_AUTHORITY + visitId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return EMPTY_VALUE;

        try {
            if (cursor.getCount() != 0) {
                StringBuilder result = new StringBuilder();
                while (cursor.moveToNext()) {
                    result.append(cursor.getString(cursor.getColumnIndex(RESULT_COLUMN_NAME)));
                }
                return result.toString();
            }
            return EMPTY_VALUE;
        } finally {
            cursor.close();
        }
    }

    private void processJsonData(BlueSharkOfflineVisitData visitData, String jsonResult){
        if (!resultIsNotEmpty(jsonResult)){
            showFailedBlueSharkDataResponse(visitData);
            return;
        }

        // The waiting dialog is closed and success is flagged before parsing. If parsing throws,
        // showFailedBlueSharkDataResponse resets the success flag through clearBlueSharkData.
        closeWaitingForBlueSharkResponseAlertDialog(visitData);
        visitData.setSuccessReceivingBlueSharkDataOffline(true);
        ReportDataOffline reportDataOffline = null;

        try {
            reportDataOffline = new Gson().fromJson(jsonResult, ReportDataOffline.class);
        } catch (Exception e) {
            showFailedBlueSharkDataResponse(visitData);
            saveVisperaCommunicationLog(visitData, 1L, "Failed convert jsonResult to ReportDataOffline");
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }
        // A null parse result without an exception returns here with no dialog and no log.
        if (reportDataOffline == null)
            return;

        String odrEnginesToSave = getOdrEnginesCsv(reportDataOffline);
        // Stored before the SKU check, so engine names are kept even when no product qualifies.
        // Long.valueOf needs a numeric visit id and throws NumberFormatException otherwise.
        VisperaSharkBlueOdrEngines.builder()
                .visitId(Long.valueOf(visitData.getVisitId()))
                .odrEnginesCsv(odrEnginesToSave)
                .build()
                .persistOrUpdate(SFARuntime.getInstance().getSfaDb());

        SharkBlueResponseHandler mSharkBlueResponseHandler = new SharkBlueResponseHandler(
                null,
                visitData.getClientId(),
                visitData.getVisitId(),
                visitData.getFormId());

        List<SkuListOffline> allSkuListOffline = getSkuListOfflineWithCorrectTypes(reportDataOffline);
        BlueSharkOfflineLogSaver.saveProcessingBlueSharkOffline(allSkuListOffline);

        boolean isProductListAvailable = !allSkuListOffline.isEmpty();
        // The availability flag and response id are set before the early return, so they are
        // updated even when no SKU qualified.
        visitData.setProductListAvailable(isProductListAvailable);
        visitData.setResponseId(reportDataOffline.getId());
        if (!isProductListAvailable){
            return;
        }

        // Existing product price and alien product price rows for the visit are deleted before the
        // new SKUs are passed to the handler.
        VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), mSharkBlueResponseHandler.getVisitId());
        VisperaSharkBlueAlienProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), mSharkBlueResponseHandler.getVisitId());
        // Price ranges are loaded once and shared by every SKU save in the loop.
        List<PriceRange> priceRangeList = PriceRangePreparer.getPriceRangeList();

        for (SkuListOffline skuListOffline : allSkuListOffline){
            mSharkBlueResponseHandler.saveSharkBlueProductOffline(skuListOffline, reportDataOffline.getId(), priceRangeList);
        }

        // A processing result row is created for the visit and then marked downloaded, both for
        // the same numeric visit id.
        VisperaSharkBlueBackgroundProcessingResult.createForVisit(SFARuntime.getInstance().getSfaDb(), Long.valueOf(visitData.visitId));
        VisperaSharkBlueBackgroundProcessingResult.markAsDownloadedForVisit(SFARuntime.getInstance().getSfaDb(), Long.valueOf(visitData.visitId));

        fetchVisperaReportOffline(visitData, visitData.visitId,
                visitData.clientId, visitData.formId);

    }

    /**
     * Builds one entry per SKU id from the first activity's image sets, keeping only SKUs whose
     * extra info is present and available, and records each display type the SKU appeared in.
     * Example: a SKU seen under display types "X", then "Y", then "X" again ends with cooler type
     * "X, Y". The object from the first occurrence is kept and changed in place.
     */
    @NonNull
    private List<SkuListOffline> getSkuListOfflineWithCorrectTypes(ReportDataOffline reportDataOffline) {
        List<SkuListOffline> skuListOffline = new ArrayList<>();

        // Guards the get(0) calls below; an empty list is returned when there is no activity or no
        // image set.
        if (isNotCorrectReportData(reportDataOffline)){
            return skuListOffline;
        }

        List<ImageSetOffline> imageSetOfflineList = reportDataOffline.getActivitiesOfflineList().get(0).getImageSetOfflineList();
        for (ImageSetOffline imageSetOffline : imageSetOfflineList){

            for (SkuListOffline skuOffline : imageSetOffline.getReportOffline().getSkuListOffline()){
                if (skuOffline.getExtraInfoOffline() != null && skuOffline.getExtraInfoOffline().isAvailable()){

                    SkuListOffline savedData = getSavedDataSkuListOfflineById(skuListOffline, skuOffline.getSkuOffline().getId());
                    if (savedData != null){
                        String savedType = savedData.getCoolerType();
                        String currentType = imageSetOffline.getDisplayType();
                        // A type already present in the stored text is not appended again.
                        if (!savedData.getCoolerType().contains(currentType)){
                            int position = skuListOffline.indexOf(savedData);
                            savedData.setCoolerType(savedType + ", " + currentType);
                            // savedData is already in the list, so this set puts the same object
                            // back at its own position.
                            skuListOffline.set(position, savedData);
                        }
                    } else {
                        skuOffline.setCoolerType(imageSetOffline.getDisplayType());
                        skuListOffline.add(skuOffline);
                    }

                }
            }
        }

        return skuListOffline;
    }

    /**
     * Linear search by SKU id. The list built above never holds two entries with the same id, so
     * the first match is the only one; returns null when there is none.
     */
    @Nullable
    private SkuListOffline getSavedDataSkuListOfflineById(List<SkuListOffline> skuListOffline, String id) {
        for (SkuListOffline savedSkuListOffline : skuListOffline)
        {
            if (savedSkuListOffline.getSkuOffline().getId().equals(id)) {
                return savedSkuListOffline;
            }
        }
        return null;
    }

    private void fetchVisperaReportOffline(BlueSharkOfflineVisitData visitData, String visitId,
                                           String clientId, String formId) {
        // Fills the shared service data with the visit ids, the downloaded flag and a start time
        // in yyyy-MM-dd HH:mm:ss before the card opens.
        String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        SharkBlueRunningServiceSharedData bpowerSharedData = SharkBlueRunningServiceSharedData.getInstance();
        bpowerSharedData.setCustomerId(clientId);
        bpowerSharedData.setVisitId(visitId);
        bpowerSharedData.setFormId(formId);
        bpowerSharedData.setDataDownloaded(true);
        bpowerSharedData.setStartDate(startDate);

        // Opens the customer card on tab 2 with the visit started and the given form selected.
        final Intent intent = new Intent(context, CustomerCardScreen.class);
        intent.putExtra("customer_id", clientId);
        intent.putExtra("workplan_mode", false);
        intent.putExtra("default_customer_card_tab_no", 2);
        intent.putExtra("start_visit", true);
        intent.putExtra("form_to_open", formId);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The success log and the ending log are written before the screen starts.
        saveVisperaCommunicationLog(visitData, 0L, EMPTY_VALUE);
        BlueSharkOfflineLogSaver.saveEndingBlueSharkOffline();
        context.startActivity(intent);
    }

    private boolean resultIsNotEmpty(String jsonResult) {
        return jsonResult != null && !jsonResult.isEmpty();
    }

    private void saveVisperaCommunicationLog(BlueSharkOfflineVisitData visitData,
                                             long connectionState,
                                             String errorMsg){
        // The interrupt reason is always 1. connectionState and errorMsg come from the caller, the
        // start time comes from visitData, and the end time is the current time.
        VisperaCommunicationLog.builder()
                .communicationInterruptReason(1L)
                .errorMsg(errorMsg)
                .visitId(Long.valueOf(visitData.getVisitId()))
                .communicationStart(visitData.getStartCommunicationTime())
                .communicationEnd(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()))
                .connectionState(connectionState)
                .build()
                .persist(context, SFARuntime.getInstance().getSfaDb());
    }

    private void showFailedBlueSharkDataCrashResponse(Activity activity, BlueSharkOfflineVisitData visitData) {
        clearBlueSharkData(visitData);
        // The dialog cannot be cancelled; OK finishes every activity with this task affinity and
        // then ends the process with System.exit(0).
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.blue_shark_error_data_crash_occurred))
                .setCancelable(false)
                .setPositiveButton(context.getText(R.string.button_ok_label),
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            activity.finishAffinity();
                            System.exit(0);
                }).create().show();
    }

    private void showFailedBlueSharkDataResponse(BlueSharkOfflineVisitData visitData){
        clearBlueSharkData(visitData);
        // Performs the same reset as the crash dialog, but OK only dismisses the dialog and the
        // app keeps running.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.blue_shark_error_data_occurred))
                .setCancelable(false)
                .setPositiveButton(context.getText(R.string.button_ok_label),
                        (dialogInterface, i) -> dialogInterface.dismiss()).create().show();
    }

    /**
     * Dismisses only an existing dialog that is showing, so repeated calls do nothing.
     */
    private void closeWaitingForBlueSharkResponseAlertDialog(BlueSharkOfflineVisitData visitData){
        AlertDialog waitingForBlueSharkResponseAlertDialog = visitData.getWaitingForBlueSharkResponseAlertDialog();

        if (waitingForBlueSharkResponseAlertDialog != null && waitingForBlueSharkResponseAlertDialog.isShowing()) {
            waitingForBlueSharkResponseAlertDialog.dismiss();
        }
    }

    /**
     * True when the result has no intent, no visit id extra, or an empty visit id.
     */
    private boolean isEmptyVisitIdData(ActivityResult result){
        return (result.getData() == null ||
                result.getData().getStringExtra(PARAM_VISIT_ID) == null ||
                result.getData().getStringExtra(PARAM_VISIT_ID).isEmpty());
    }

    /**
     * Resets both offline flags and the shared service data and closes the waiting dialog; the
     * online flag is left unchanged.
     */
    private void clearBlueSharkData(BlueSharkOfflineVisitData visitData){
        visitData.setReadBlueSharkDataOffline(false);
        visitData.setSuccessReceivingBlueSharkDataOffline(false);
        SharkBlueRunningServiceSharedData.getInstance().setEmpty();
        closeWaitingForBlueSharkResponseAlertDialog(visitData);
    }

    /**
     * True when the report, its activity list or the first activity's image set list is null or
     * empty. Only the first activity is checked, which is the one
     * getSkuListOfflineWithCorrectTypes reads.
     */
    private boolean isNotCorrectReportData(ReportDataOffline reportDataOffline){
        if (reportDataOffline == null) return true;
        List<ActivitiesOffline> activities = reportDataOffline.getActivitiesOfflineList();
        if (activities == null || activities.isEmpty()) return true;
        List<ImageSetOffline> imageSetOffline = activities.get(0).getImageSetOfflineList();
        return imageSetOffline == null || imageSetOffline.isEmpty();
    }

    /**
     * Joins the ODR engines of the first activity's first image set with commas, so engines "e1"
     * and "e2" give "e1,e2". Any null or empty level gives an empty string.
     */
    private String getOdrEnginesCsv(ReportDataOffline reportDataOffline) {
        if (reportDataOffline == null) return EMPTY_VALUE;

        List<ActivitiesOffline> activitiesOfflineList = reportDataOffline.getActivitiesOfflineList();
        if (activitiesOfflineList == null || activitiesOfflineList.isEmpty()) return EMPTY_VALUE;

        List<ImageSetOffline> imageSetOfflineList = activitiesOfflineList.get(0).getImageSetOfflineList();
        if (imageSetOfflineList == null || imageSetOfflineList.isEmpty()) return EMPTY_VALUE;

        List<String> odrEngines = imageSetOfflineList.get(0).getOdrEngines();
        if (odrEngines == null || odrEngines.isEmpty()) return EMPTY_VALUE;

        return TextUtils.join(",", odrEngines);
    }
}
