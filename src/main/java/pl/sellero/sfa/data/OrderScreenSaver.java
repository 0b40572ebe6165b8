/*
 * Singleton that holds the open order screen and its conditions fragment, plus flags for copied
 * data, a pending result and a subtype, so other parts of the order flow can reach them. Its
 * submit and run methods only forward to the registered screen or fragment, so those must be
 * registered first.
 */
package pl.sellero.sfa.data;

import android.content.Intent;

import pl.sellero.sfa.fragments.OrderConditionsFragment;
import pl.sellero.sfa.screens.OrderScreen;

public class OrderScreenSaver {

    private static OrderScreenSaver instance = null;

    private OrderConditionsFragment orderSaveActivity = null;
    private OrderScreen parentActivity = null;

    private boolean dataCopied;

    private boolean waitingForResult;

    /**
     * Stays 0 until setSubType is called.
     */
    private int subType;

    private OrderScreenSaver() {
        orderSaveActivity = null;
        parentActivity = null;
        dataCopied = false;
        waitingForResult = false;
    }

    public static OrderScreenSaver getInstance() {
        if (instance == null) {
            instance = new OrderScreenSaver();
        }

        return instance;
    }

    /**
     * Drops only the static reference; the next getInstance call builds a new holder with no
     * screens and both flags false.
     */
    public void clean() {
        instance = null;
    }

    /**
     * True until registerConditionActivity is given a fragment; submitForm needs it to be
     * non-null.
     */
    public boolean isConditionsTabNull(){
        return orderSaveActivity == null;
    }

    public void registerConditionActivity(OrderConditionsFragment activity){
        this.orderSaveActivity=activity;
    }

    public void registerParetnActivity(OrderScreen activity){
        this.parentActivity=activity;
    }

    public OrderScreen getParentActivity(){
        return parentActivity;
    }

    public OrderConditionsFragment getConditionsActivity(){
        return orderSaveActivity;
    }

    /**
     * Throws NullPointerException if no conditions fragment is registered; submitParent,
     * getPreviousResult and runActivity need the parent screen registered in the same way.
     */
    public void submitForm(){
        orderSaveActivity.prepareFormValues();
    }

    public void submitParent(){
        parentActivity.returnResult();
    }

    public void getPreviousResult(){
        parentActivity.submitPreviousResult();
    }

    public void setDataCopied(boolean copied){
        this.dataCopied=copied;
    }

    public boolean getDataCopied(){
        return dataCopied;
    }

    public void setWaitingForResult(boolean waitingForResult) {
        this.waitingForResult = waitingForResult;
    }

    public boolean getWaitingForResult() {
        return waitingForResult;
    }

    public void setSubType(int subtype) {
        this.subType = subtype;
    }

    public int getSubType() {
        return subType;
    }

    public void runActivity(Intent intent, int req) {
        parentActivity.runActivity(intent, req);
    }
}
