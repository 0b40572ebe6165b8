/*
 * Keeps one shared queue of print jobs tied to a single customer id. Adding a job for a different
 * customer discards the queue and starts a new one for that customer. clearDataIfRequired does the
 * same discard without adding, and isNotEmptyQueueData reports jobs only for the matching
 * customer.
 */
package pl.sellero.sfa.data;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.zebra.model.PrintDataInfo;

public class PrintQueueSingleton {

    private static PrintQueueSingleton instance;

    private String customerId;

    private List<PrintDataInfo> printDataInfoList = new ArrayList<>();

    public List<PrintDataInfo> getPrintDataInfoList() {
        return this.printDataInfoList;
    }

    public static PrintQueueSingleton getInstance() {
        if (instance == null) {
            instance = new PrintQueueSingleton();
        }
        return instance;
    }

    public void setData(PrintDataInfo printDataInfo, String customerId) {
        // A null customer id always starts a fresh list, so jobs never accumulate for it.
        if (this.customerId == null || !this.customerId.equals(customerId)) {
            this.printDataInfoList = new ArrayList<>();
            printDataInfoList.add(printDataInfo);
            this.customerId = customerId;
        } else {
            this.printDataInfoList.add(printDataInfo);
        }
    }

    public void clearDataIfRequired(String customerId) {
        if(this.customerId != null && !this.customerId.equals(customerId)) {
            this.clearData();
        }
    }

    public void clearData() {
        this.printDataInfoList = new ArrayList<>();
        this.customerId = null;
    }

    public boolean isNotEmptyQueueData(String customerId) {
        return this.customerId != null && this.customerId.equals(customerId) && !this.printDataInfoList.isEmpty();
    }
}
