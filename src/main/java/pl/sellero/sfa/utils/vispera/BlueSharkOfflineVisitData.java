/*
 * Holds the state of one visit for offline data handling, shared through a single lazily created
 * object returned by getInstance. setBlueSharkOfflineVisitData records the visit, client and form
 * ids together and stamps the start time, while each other setter changes one field. The fields
 * are also public, so callers may write them directly. Flags track offline reading, online reading
 * and offline success, next to a waiting dialog, a product-availability flag, a map of mandatory
 * customer items and network info. Values stay until they are overwritten.
 */
package pl.sellero.sfa.utils.vispera;

import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import pl.sellero.sfa.utils.visit.VisitContainerTable;

public class BlueSharkOfflineVisitData {
    public String visitId;
    public String clientId;
    public String formId;
    public String startCommunicationTime;
    public String responseId;
    public boolean readBlueSharkDataOffline = false;
    public boolean readBlueSharkDataOnline = false;
    public boolean isSuccessReceivingBlueSharkDataOffline = false;
    public AlertDialog waitingForBlueSharkResponseAlertDialog = null;
    public boolean isProductListAvailable = false;
    /**
     * Starts as an empty map rather than null; the setter replaces the reference, so passing null
     * leaves it null.
     */
    public Map<String, Boolean> mandatoryOfCustomerItemMap = new HashMap<>();
    public VisitContainerTable.NetworkBasicInfo networkBasicInfo;


    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Keeps the caller's map object itself, so changes the caller makes to it later show up here.
     */
    public void setMandatoryOfCustomerItemMap(Map<String, Boolean> mandatoryOfCustomerItemMap) {
        this.mandatoryOfCustomerItemMap = mandatoryOfCustomerItemMap;
    }

    public void setNetworkBasicInfo(VisitContainerTable.NetworkBasicInfo networkBasicInfo) {
        this.networkBasicInfo = networkBasicInfo;
    }

    public void setProductListAvailable(boolean productListAvailable) {
        isProductListAvailable = productListAvailable;
    }

    public void setReadBlueSharkDataOffline(boolean readBlueSharkDataOffline) {
        this.readBlueSharkDataOffline = readBlueSharkDataOffline;
    }

    public void setReadBlueSharkDataOnline(boolean readBlueSharkDataOnline) {
        this.readBlueSharkDataOnline = readBlueSharkDataOnline;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public void setStartCommunicationTime(String startCommunicationTime) {
        this.startCommunicationTime = startCommunicationTime;
    }

    public void setSuccessReceivingBlueSharkDataOffline(boolean successReceivingBlueSharkDataOffline) {
        isSuccessReceivingBlueSharkDataOffline = successReceivingBlueSharkDataOffline;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public void setWaitingForBlueSharkResponseAlertDialog(AlertDialog waitingForBlueSharkResponseAlertDialog) {
        this.waitingForBlueSharkResponseAlertDialog = waitingForBlueSharkResponseAlertDialog;
    }

    /**
     * Shared object; getInstance creates it on the first call and returns that same object on
     * every later call.
     */
    private static BlueSharkOfflineVisitData instance = null;

    /**
     * Objects made with the constructor are separate from the shared one returned by getInstance.
     */
    public BlueSharkOfflineVisitData(){}

    @Override
    public String toString() {
        // Reads every field through its getter; null fields print as null, and the dialog and
        // network info use their own toString.
        return "BlueSharkOfflineVisitData(visitId=" + this.getVisitId() + ", clientId=" + this.getClientId() + ", formId=" + this.getFormId() + ", startCommunicationTime=" + this.getStartCommunicationTime() + ", responseId=" + this.getResponseId() + ", readBlueSharkDataOffline=" + this.isReadBlueSharkDataOffline() + ", readBlueSharkDataOnline=" + this.isReadBlueSharkDataOnline() + ", isSuccessReceivingBlueSharkDataOffline=" + this.isSuccessReceivingBlueSharkDataOffline() + ", waitingForBlueSharkResponseAlertDialog=" + this.getWaitingForBlueSharkResponseAlertDialog() + ", isProductListAvailable=" + this.isProductListAvailable() + ", mandatoryOfCustomerItemMap=" + this.getMandatoryOfCustomerItemMap() + ", networkBasicInfo=" + this.getNetworkBasicInfo() + ")";
    }

    public String getVisitId() {
        return this.visitId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getFormId() {
        return this.formId;
    }

    public String getStartCommunicationTime() {
        return this.startCommunicationTime;
    }

    public String getResponseId() {
        return this.responseId;
    }

    public boolean isReadBlueSharkDataOffline() {
        return this.readBlueSharkDataOffline;
    }

    public boolean isReadBlueSharkDataOnline() {
        return this.readBlueSharkDataOnline;
    }

    public boolean isSuccessReceivingBlueSharkDataOffline() {
        return this.isSuccessReceivingBlueSharkDataOffline;
    }

    public AlertDialog getWaitingForBlueSharkResponseAlertDialog() {
        return this.waitingForBlueSharkResponseAlertDialog;
    }

    public boolean isProductListAvailable() {
        return this.isProductListAvailable;
    }

    public Map<String, Boolean> getMandatoryOfCustomerItemMap() {
        return this.mandatoryOfCustomerItemMap;
    }

    public VisitContainerTable.NetworkBasicInfo getNetworkBasicInfo() {
        return this.networkBasicInfo;
    }

    public static BlueSharkOfflineVisitData getInstance() {
        if (instance == null)
            instance = new BlueSharkOfflineVisitData();
        return instance;
    }

    /**
     * Only the three ids and the start time change; flags, dialog, map and network info keep
     * whatever values they had.
     */
    public void setBlueSharkOfflineVisitData(String visitId, String clientId, String formId) {
        this.visitId = visitId;
        this.clientId = clientId;
        this.formId = formId;
        // Uses the device's default time zone and a 24-hour clock, so half past three in the
        // afternoon gives 15:30:00 after the date; a new formatter is made on each call.
        startCommunicationTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(Calendar.getInstance().getTime());
    }
}
