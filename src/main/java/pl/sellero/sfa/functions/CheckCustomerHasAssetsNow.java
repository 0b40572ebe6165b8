/*
 * Runs the deferred customer status check, using the arguments saved on the dependency in the form
 * "mode, sqlId, url, [ids]". The current item's value picks one of three status codes: end of
 * cooperation, client change or seasonal client. When the registry flag is on, mode is 2 and the
 * value is in the bracketed list, each status throws CustomerAssetsException carrying the built
 * data; for client change this also requires assets in CC. Otherwise, end of cooperation demands
 * an edited asset removal form if the customer holds wealth, and a seasonal client always ends in
 * ClientSuspendedException. Any other value returns 0.
 */
package pl.sellero.sfa.functions;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

import pl.sellero.sfa.data.CustomerAssetsFunctionData;
import pl.sellero.sfa.data.CustomerCardItem;
import pl.sellero.sfa.data.CustomerCardManager;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.ClientSuspendedException;
import pl.sellero.sfa.functions.exception.CustomerAssetsException;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.NoWealthFormException;
import pl.sellero.sfa.system.CustomerAssetsUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.webView.WebViewOpener;

public class CheckCustomerHasAssetsNow extends SfiFunction {

    /**
     * Set on the data just before it is thrown, so the handler can tell which case occurred.
     */
    public enum ClientStatus {
        END_OF_COOPERATION,
        CLIENT_CHANGE,
        CLIENT_SEASONAL
    }

    private static final String TAG = "CheckCustomerHasAssetsNow";
    /**
     * Item values that select the switch cases. Any other value, including 0 from an unparsable
     * value, matches no case.
     */
    private static final int CLIENT_CHANGE = 11032;
    private static final int CLIENT_SEASONAL = 11033;
    private static final int END_OF_COOPERATION = 11031;
    /**
     * Positions in the comma-split arguments. For "2, 17, "page", [101, 102]" this gives mode 2,
     * SQL id "17" and url BASE_URL + page with the quotes stripped; the bracket list's commas come
     * after these positions.
     */
    private static final int SQL_ID = 1;
    private static final int URL_FORM = 2;
    private static final int MODE = 0;

    public CheckCustomerHasAssetsNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws DependancyException {
        String argsString = getDependency().argString;
        String[] splittedArgsString = argsString.split(",");
        int fieldValue = 0;

        // The data is built only when the flag is on. When it stays null,
        // isCustomerAssetsFunctionDataOk is false and the local branches run. Malformed arguments
        // throw here, before the switch.
        CustomerAssetsFunctionData customerAssetsFunctionData =
                isBp2CloudApiCustomerStatusHandlingIsActive() ?
                        CustomerAssetsFunctionData
                                .builder()
                                .customerId(getDependency().customerId)
                                .mode(Integer.parseInt(splittedArgsString[MODE].trim()))
                                .sqlId(splittedArgsString[SQL_ID].trim())
                                .url(WebViewOpener.BASE_URL + splittedArgsString[URL_FORM].trim().replace("\"", ""))
                                .sloIdArray(getSloIdArray())
                                .build()
                        : null;

        try {
            // If parsing fails, fieldValue stays 0 and the method returns 0.
            fieldValue = Integer.parseInt(currentItem.getValue());
        } catch (Exception ex) {
            // can be thrown if currentItem.getValue() returns NULL or empty string.
            Bpower2Logs.Companion.e(TAG,
                    ex.getMessage());
        }
        switch (fieldValue) {
            case END_OF_COOPERATION:
                if (isCustomerCheckFunctionOn(customerAssetsFunctionData)) {
                    customerAssetsFunctionData.setClientStatus(ClientStatus.END_OF_COOPERATION);
                    throw new CustomerAssetsException(customerAssetsFunctionData);
                } else {
                    // The substitute client id is reset before the local end-of-cooperation check.
                    currentItem.getNewFormAccesss()
                            .resetSubstituteClientId();
                    endOfCooperation();
                }
                break;
            case CLIENT_CHANGE:
                // With the check on, a client change throws only when CC holds assets. Otherwise
                // nothing happens and 0 is returned.
                if (isCustomerCheckFunctionOn(customerAssetsFunctionData)
                        && CustomerFormUtils.checkAssetsInCC(getDependency().customerId)) {
                    customerAssetsFunctionData.setClientStatus(ClientStatus.CLIENT_CHANGE);
                    throw new CustomerAssetsException(customerAssetsFunctionData);
                }
                break;
            case CLIENT_SEASONAL:
                // Both branches throw, so this case needs no break.
                if (isCustomerCheckFunctionOn(customerAssetsFunctionData)) {
                    customerAssetsFunctionData.setClientStatus(ClientStatus.CLIENT_SEASONAL);
                    throw new CustomerAssetsException(customerAssetsFunctionData);
                } else {
                    currentItem.getNewFormAccesss()
                            .resetSubstituteClientId();
                    boolean hasCustomerWealth = hasCustomerWealth(getDependency().customerId,
                            getDependency().dependentFieldId);
                    throw new ClientSuspendedException(hasCustomerWealth);
                }
        }
        return BigDecimal.valueOf(0);
    }

    /**
     * Throws NoWealthFormException when the customer has wealth and the asset removal form for
     * this visit is not edited. An IllegalArgumentException from the lookup is treated the same
     * way. A customer without wealth passes.
     */
    private void endOfCooperation() throws DependancyException {
        boolean hasCustomerWealth = hasCustomerWealth(getDependency().customerId, getDependency().dependentFieldId);
        if (hasCustomerWealth) {
            try {
                boolean isAssetsRemovalFormEdited = CustomerAssetsUtils.isAssetsRemovalFormEdited(String.valueOf(currentItem.getVisitId()));
                if (!isAssetsRemovalFormEdited) {
                    throw new NoWealthFormException();
                }
            } catch (IllegalArgumentException e) {
                throw new NoWealthFormException();
            }
        }
    }

    /**
     * Finds the main customer card item whose UIP_ID equals the dependent field id. It then looks
     * in the customer's form for the entry with the same UTB_ENUM_TYP type and UIP_BD_NR, and
     * reports wealth only if that entry's value is "1". No card match, no form match, or an
     * exception inside the try all give false. The card loop sits outside the try, so a
     * non-numeric UIP_ID there propagates.
     */
    private boolean hasCustomerWealth(String customerId, int dependentFieldId) {
        boolean hasCustomerWealth = false;
        int uipId = dependentFieldId;
        String attrName = "GLOWNA_KARTA_KLIENTA";
        CustomerCardItem foundCustomerCardItem = null;
        CustomerCardManager customersCardListItem = CustomerCardManager.getInstance();

        for (CustomerCardItem customeCarditem : customersCardListItem.getCustomersCardByType(attrName, false).getCustomerCardItems()) {
            if (Integer.parseInt(customeCarditem.getFieldValue("UIP_ID")) == uipId) {
                foundCustomerCardItem = customeCarditem;
                break;
            }
        }
        try {
            CustomersList cl = CustomersList.getInstance();
            Vector<CustomerFormItem> cfl = cl.getCustomerForm(customerId);

            if (foundCustomerCardItem != null) {
                for (CustomerFormItem customerFormItem : cfl) {
                    if (Integer.parseInt(foundCustomerCardItem.getFieldValue("UTB_ENUM_TYP")) == customerFormItem.getType()
                            && customerFormItem.getUipBdNr().equals(foundCustomerCardItem.getFieldValue("UIP_BD_NR"))) {
                        hasCustomerWealth = customerFormItem.getValue().equals("1");
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Log.d(CheckCustomerHasAssetsNow.class.getSimpleName(), e.getMessage());
        }


        return hasCustomerWealth;
    }

    /**
     * Same bracket parsing as the arguments use: both "[" and "]" must be present, and each id is
     * trimmed before it is compared.
     */
    private ArrayList getSloIdArray() {
        String argsString = getDependency().argString;
        ArrayList<String> sloIdAsInput = new ArrayList<>();
        String[] split = (argsString.substring(argsString.indexOf("[") + 1, argsString.indexOf("]")))
                .split(",");

        for (String str : split) {
            sloIdAsInput.add(str.trim());
        }

        return sloIdAsInput;
    }

    /**
     * Re-reads the registry flag on each call, then validates the data.
     */
    private Boolean isCustomerCheckFunctionOn(CustomerAssetsFunctionData customerAssetsFunctionData) {
        return isBp2CloudApiCustomerStatusHandlingIsActive() &&
                isCustomerAssetsFunctionDataOk(customerAssetsFunctionData);
    }

    private boolean isBp2CloudApiCustomerStatusHandlingIsActive() {
        return SysRegistryUtils
                .getInstance()
                .getRegistryValue("bp2_cloud_api_customer_status_handling_is_active", 0) == 1;
    }

    private Boolean isCustomerAssetsFunctionDataOk(CustomerAssetsFunctionData customerAssetsFunctionData) {
        // Mode must equal BP2_CLOUD (2); mode 1 or any other number falls back to the local
        // branch. The item's value is compared as a string with the trimmed ids.
        return customerAssetsFunctionData != null &&
                customerAssetsFunctionData.getMode() == Mode.BP2_CLOUD.getMode() &&
                customerAssetsFunctionData.getSloIdArray().contains(currentItem.getValue());
    }

    /**
     * Numeric codes expected as the first argument.
     */
    public enum Mode {
        STANDARD(1),
        BP2_CLOUD(2);

        private int mode;

        Mode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }
}
