/*
 * Parameter bundle holding a customer id, a mode, an SQL id, a URL, an id list and a client
 * status. Lombok generates a getter for every field and a toString. The @Builder constructor
 * produces a builder for creating instances, and the setters let each field change later.
 */
package pl.sellero.sfa.data;

import java.util.ArrayList;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import pl.sellero.sfa.functions.CheckCustomerHasAssetsNow;

@ToString
@Getter
public class CustomerAssetsFunctionData {

    private String customerId;
    private int mode;
    private String sqlId;
    private String url;
    /**
     * Raw ArrayList, so the element type is not checked at compile time.
     */
    private ArrayList sloIdArray;
    private CheckCustomerHasAssetsNow.ClientStatus clientStatus;


    @Builder
    CustomerAssetsFunctionData(String customerId, int mode, String sqlId, String url, ArrayList sloIdArray, CheckCustomerHasAssetsNow.ClientStatus clientStatus) {
        this.customerId = customerId;
        this.mode = mode;
        this.sqlId = sqlId;
        this.url = url;
        this.sloIdArray = sloIdArray;
        this.clientStatus = clientStatus;
    }

    public void setClientStatus(CheckCustomerHasAssetsNow.ClientStatus clientStatus) {
        this.clientStatus = clientStatus;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSloIdArray(ArrayList sloIdArray) {
        this.sloIdArray = sloIdArray;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
