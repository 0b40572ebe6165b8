/*
 * Decides whether finishing one form should open a follow-up form, and launches the customer card
 * screen with it. The constructor reads the follow-up form id from a registry string keyed by the
 * current form id. isPossibleToOpenSpecifyForm checks that id against the shared FormLauncher's
 * visit item list and the mandatory rule. openSpecifyForm sets state on that same singleton before
 * starting the activity and does no checks of its own, so the check has to come before it.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

public class SpecifyFormOpener {

    private static final String EMPTY_VALUE = "";

    private Context context;

    private boolean isDataFromBlueShark;

    private String formIdToOpen;

    private int formId;

    private String customerId;

    public SpecifyFormOpener(Context context, boolean isDataFromBlueShark, int formId, String customerId) {
        this.context = context;
        this.isDataFromBlueShark = isDataFromBlueShark;
        this.formId = formId;
        this.customerId = customerId;
        // An empty string here means no follow-up form is configured for formId.
        this.formIdToOpen = SysRegistryUtils.getInstance().getStringRegistryValue("interface_vispera_launch_after_uinid" + formId, EMPTY_VALUE);
    }

    /**
     * Every condition must hold: the isDataFromBlueShark flag, a non-zero formId, the target id in
     * the visit item list, a non-empty registry value for this form, and the mandatory rule.
     */
    public boolean isPossibleToOpenSpecifyForm() {
        return isDataFromBlueShark
                && formId != 0
                && isFormIdToOpenOnVisitItemIdList(formIdToOpen)
                && !SysRegistryUtils.getInstance().getStringRegistryValue("interface_vispera_launch_after_uinid" + formId, EMPTY_VALUE).isEmpty()
                && isMandatoryForm();
    }

    public void openSpecifyForm() {
        FormLauncher formLauncher = FormLauncher.getInstance();
        // Both values are placed on the process-wide FormLauncher singleton before the activity
        // starts, so they are in place when the screen is created.
        formLauncher.setLaunchForm(true);
        formLauncher.setFormIdToLaunch(formIdToOpen);

        Intent intent = new Intent(context, CustomerCardScreen.class);
        intent.putExtra("customer_id", customerId);
        intent.putExtra("workplan_mode", false);
        // The card opens on tab index 2 outside workplan mode, with a visit being started and the
        // follow-up id passed as an extra.
        intent.putExtra("default_customer_card_tab_no", 2);
        intent.putExtra("start_visit", true);
        intent.putExtra("form_to_open", formIdToOpen);
        context.startActivity(intent);
    }

    private boolean isFormIdToOpenOnVisitItemIdList(String formIdToOpen) {
        return FormLauncher.getInstance().getVisitItemIdList().contains(formIdToOpen);
    }

    /**
     * A registry flag of 0, which is also the default when the key is unset, accepts the form at
     * once. Any other value requires the customer item map to hold true for formIdToOpen; a
     * missing key gives false.
     */
    private boolean isMandatoryForm() {
        int isThisFormMandatory = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_launch_for_mandatory_uin" + formIdToOpen, 0);
        if (isThisFormMandatory == 0) {
            return true;
        }

        Map<String, Boolean> mandatoryOfCustomerItemMap = BlueSharkOfflineVisitData.getInstance().getMandatoryOfCustomerItemMap();

        return mandatoryOfCustomerItemMap.containsKey(formIdToOpen) && mandatoryOfCustomerItemMap.get(formIdToOpen);
    }

}
