/*
 * Handles a successfully parsed scan in the monitoring fragment. When the fragment has a target
 * field and the registry flag for its document type is 1, it opens the target dialog for the last
 * product row; in every other case it opens the voucher input dialog.
 */
package pl.sellero.sfa.fragments;

import pl.sellero.sfa.data.SysRegistryUtils;

class ScanTargetParseAction extends RecyclerMonitoringFragment.VoucherAfterParseStandardAction {

    final RecyclerMonitoringFragment monitoringFragment;
    ScanTargetParseAction(RecyclerMonitoringFragment monitoringFragment, boolean refocusCommentEditTxt){
        // The parent is an inner class of the fragment, so its constructor has to be called
        // through the fragment instance.
        monitoringFragment.super(refocusCommentEditTxt);
        this.monitoringFragment = monitoringFragment;
    }

    @Override
    public void onParseSuccess() {
        int registryValue = (SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_select_target_after_scan_for_type_" + monitoringFragment.docType, 0) == 1 ? 1 : 0);
        if(monitoringFragment.hasTargetField && registryValue != 0){
            // products.size() - 1 points the dialog at the product row just added by the scan.
            monitoringFragment.new VoucherTargetDialog().showVouchersTargetDialog(false, monitoringFragment.products.size() - 1, 2);
        }else{
            monitoringFragment.showVoucherInputDialog();
        }
    }
}
