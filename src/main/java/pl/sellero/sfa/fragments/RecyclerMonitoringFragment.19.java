package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
        View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface,
        NewFormDataTask.FormDataTaskListener {
    public static boolean dataHasChanged = false;
    List<Integer> columnsWidth;
    private FixedColumnAdapter fixedColumnAdapter;
    private SyncRecyclerView fixedColumnList;
    private int formId;
    private Vector<SimpleFormItem> formItems;
    private MainRecyclerAdapter mainRecyclerAdapter;
    private SyncRecyclerView monitoringList;
    Vector<String[]> products;
    private int screenMode;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private boolean hideNoEditable = false;
    private boolean formDialogShown = false;
    private boolean notEditable = false;
    boolean hasTargetField = false;
    int docType = 0;
    Set<String> vouchersInUse = new HashSet<>();
    Activity mActivity = null;
    int lastVisitCellWidth = 0;
    private boolean showVoucherDialog = false;

    class VoucherTargetDialog {
        public static final int NO_CONTINOUS_SCANNIG_MODE = 0;
        public static final int CONTINOUS_SCANNIG_MODE = 1;
        public static final int CONTINOUS_INPUT_MODE = 2;

        private static final String EMPTY_VALUE = "";
        private Dialog targetDialog;

        private String selectedTargetId;

        Vector<String[]> sloValues = null;

        private void showVouchersTargetDialog() {
            showVouchersTargetDialog(true, 0, 0);
        }

        final void showVouchersTargetDialog(boolean removeTaskInstances, final int currentPosition, final int finaleContinousMode) {
            if (currentPosition < 0)
                return;
            targetDialog = new Dialog(mActivity);
            targetDialog.setContentView(R.layout.voucher_target_dialog);
            targetDialog.setTitle(R.string.set_vouchers_target_label);
            // The dialog cannot be dismissed by back or by touching outside, so one of its two
            // buttons always ends it.
            targetDialog.setCancelable(false);

            // The values come from field 108, the same field that setVouchersTarget and
            // setVoucherTarget write. If no such field exists, sloValues keeps its previous value
            // and may be null.
            for (SimpleFormItem sf : formItems) {
                if (sf.getFieldNum() == 108) {
                    sloValues = new Vector<String[]>(sf.getSloValues());
                    break;
                }
            }
            // The filtered list replaces the full one only when it is non-empty. Otherwise all
            // values stay selectable.
            Vector<String[]> array = getFilteredSloValues(sloValues);
            if (!array.isEmpty())
                sloValues = array;

            String[] spinnerValues = null;
            // A blank entry is put at index 0 unless the first id is already empty, so the spinner
            // always opens on an empty id, which the OK handlers refuse. It must be inserted
            // before spinnerValues is built, because spinner positions index sloValues one to one.
            if (sloValues != null  && sloValues.get(0) != null && sloValues.get(0)[0] != null) {
                if (!sloValues.get(0)[0].isEmpty())
                    sloValues.add(0, new String[]{EMPTY_VALUE, getString(R.string.no_value_label)});

                spinnerValues = new String[sloValues.size()];

                for (int i = 0; i < sloValues.size(); i++) {
                    spinnerValues[i] = sloValues.get(i)[1];
                }
            }

            Spinner targetSpinner = (Spinner) targetDialog.findViewById(R.id.voucher_target_spinner);
            ArrayAdapter<String> a = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, spinnerValues);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            targetSpinner.setAdapter(a);
            targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner position is used directly as an index into sloValues. This holds
                    // only while spinnerValues was built from the same list in the same order.
                    selectedTargetId = sloValues.get(i)[0];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // With removeTaskInstances the chosen target is written into every instance. Otherwise
            // it goes only to the row at currentPosition, and scanning or manual input then
            // resumes.
            View.OnClickListener okListener = removeTaskInstances ? view -> {
                if (selectedTargetId.isEmpty()) {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                } else {
                    showVoucherDialog = false;
                    setVouchersTarget(selectedTargetId);
                    targetDialog.dismiss();
                    mainRecyclerAdapter.notifyDataSetChanged();
                }
            } : view -> {
                if (selectedTargetId.isEmpty()) {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                } else {
                    showVoucherDialog = false;
                    setVoucherTarget(currentPosition, selectedTargetId);

                    targetDialog.dismiss();
                    mainRecyclerAdapter.notifyDataSetChanged();

                    continueScanning(finaleContinousMode);
                }
            };

            // When a single row is edited after a scan, cancel undoes that scan by dropping the
            // last added row. When the target is set for all rows, cancel only closes the dialog.
            View.OnClickListener cancelListener = !removeTaskInstances ? view -> {
                showVoucherDialog = false;
                removeLastAddedItem();
                targetDialog.dismiss();
                mainRecyclerAdapter.notifyDataSetChanged();
            } : view -> {
                showVoucherDialog = false;
                targetDialog.dismiss();
            };
            ((Button) targetDialog.findViewById(R.id.voucher_target_ok_button)).setOnClickListener(okListener);
            ((Button) targetDialog.findViewById(R.id.voucher_target_cancel_button)).setOnClickListener(cancelListener);


            targetDialog.show();
        }

        private void setVouchersTarget(String tid) {
            Iterator<Vector<Hashtable<Integer, String>>> products = visibleScreenFormValues.values().iterator();

            while (products.hasNext()) {
                Vector<Hashtable<Integer, String>> product = products.next();
                for (Hashtable<Integer, String> instance : product) {
                    instance.put(108, tid);
                }
            }
            // The flag is static, so it is shared by every instance of this fragment.
            RecyclerMonitoringFragment.dataHasChanged = true;
        }

        private void setVoucherTarget(int i, String tid) {
            // Column 0 is the key into visibleScreenFormValues and column 8 identifies the
            // instance. Rows that are out of range or empty are rejected with the same toast as a
            // missing target.
            if (i >= products.size() || products.get(i).length < 1) {
                Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                return;
            }
            String photoId = products.get(i)[0];

            String productId = products.get(i)[8];
            Hashtable<Integer, String> productData = getProductData(photoId, productId);
            productData.put(108, tid);
        }

        private void continueScanning(int finaleContinousMode) {
            if (finaleContinousMode == CONTINOUS_INPUT_MODE) {
                showVoucherInputDialog();
            } else if (finaleContinousMode == CONTINOUS_SCANNIG_MODE) {
                startScanApp(1115);
            }
        }

        /**
         * This relies on the newest voucher being the last row of products. Its id is also removed
         * from vouchersInUse so the same voucher can be entered again, and both adapters are
         * refreshed because both lists show the row.
         */
        private void removeLastAddedItem() {
            if (products == null || products.size() <= 0)
                return;

            String[] product = products.get(products.size() - 1);
            String instanceId = product[8];
            Map<String, Vector<Hashtable<Integer, String>>> productData = visibleScreenFormValues;
            Vector<Hashtable<Integer, String>> instanceData = productData.get(product[0]);
            for (int i = 0; i < instanceData.size(); i++) {
                if (instanceData.get(i).get(106) == instanceId) {
                    instanceData.remove(i);
                    break;
                }
            }
            products.remove(products.size() - 1);
            vouchersInUse.remove(instanceId);

            mainRecyclerAdapter.notifyDataSetChanged();
            fixedColumnAdapter.notifyDataSetChanged();
        }

    }


    private class OnRowClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final int pos = (int) v.getTag(R.string.recycler_view_item_position_tag);
            Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "onItemClick:" + pos);
            // Modes 0, 2 and 5 never open the form. formDialogShown is set before the dialog
            // opens, so repeated taps cannot open a second one.
            if ((screenMode == 2
                    || screenMode == 0
                    || screenMode == 5
                    || notEditable
                    || formDialogShown)) return;

            formDialogShown = true;
            boolean dataEditable = false;
            if (screenMode == 4 || screenMode == 6) {
                String pptag = products.get(pos)[5];
                // When bundles are shown on top, rows whose column 12 is "2" move the brand
                // spinner using tag "0" instead of column 5.
                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_show_product_bundles_on_top", 0) == 1)
                    if (products.get(pos)[12] != null && products.get(pos)[12].equals("2"))
                        pptag = "0";

                updateOrderValues(products.get(pos)[0]);
                System.err.println("onItemClick:" + pptag);
                moveBrandSpinnerToProductsBrand(pptag);
            }

            // The dialog opens only if some visible column is editable, or if non-editable columns
            // are not hidden.
            for (int i = 0; i < formItems.size(); i++)//check we have EDITABLE columns
                if (formItems.get(i).isVisible() && (formItems.get(i).isEditable() || !hideNoEditable)) {
                    dataEditable = true;
                    break;
                }

            if (dataEditable) {
                showFormDialog(pos);
            }
        }
    }

    private class OnMonitoringRowClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag(R.string.recycler_view_item_position_tag);
            if (products == null || products.size() <= 0 || products.size() <= pos || products.get(pos).length <= 0)
                return;

            setCurrentProductInfo(products.get(pos)[0]);
        }
    }


    private class LastVisistResizeListener extends ResizeCellListener {

        public LastVisistResizeListener(TextView tv) {
            super(tv);
        }

        @Override
        protected void setWith(int width) {
            lastVisitCellWidth = width;
        }

        @Override
        protected int getWidth() {
            return lastVisitCellWidth;
        }
    }

    private abstract class ResizeCellListener implements View.OnTouchListener {
        private TextView tv;
        float startIdx = 0;
        int minWidth = 0;
        public ResizeCellListener(TextView tv) {
            this.tv = tv;
            if (getLifecycleActivity() != null)
                minWidth = getLifecycleActivity().getResources().getDimensionPixelSize(R.dimen.monitoring_cell_minimum_width);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startIdx = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float endIdx = event.getX();
                float originalWidth = getWidth();
                // Dragging left narrows the cell. For example, width 200 with down at x=150 and up
                // at x=100 gives 200 - 50 = 150, and the result is never below minWidth.
                float newWidth = originalWidth - (int) (startIdx - endIdx);
                newWidth = newWidth >= minWidth ? newWidth : minWidth;
                setWith((int) newWidth);

                SharedPreferences prefs = mActivity.getPreferences(0);
                SharedPreferences.Editor edit = prefs.edit();
                // The key includes formId, so each form keeps its own last-visit column width.
                edit.putInt("monitoring_column_width_" + formId + "_LAST_VISIT", (int) newWidth);
                edit.commit();
                makeTableHeader();
                mainRecyclerAdapter.notifyDataSetChanged();
            }
            // Returning true for ACTION_DOWN is what keeps the gesture's later events, including
            // ACTION_UP, coming to this listener. Returning false there would mean the resize
            // never happens.
            return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
        }

        protected abstract void setWith(int newWidth);

        protected abstract int getWidth();
    }

    private class ResizeListener implements View.OnTouchListener {
        private TextView tv;
        int idx, minWidth;
        float startIdx = 0;

        public ResizeListener(TextView tv, int nr) {
            this.tv = tv;
            this.idx = nr;
            minWidth = tv.getResources().getDimensionPixelSize(R.dimen.monitoring_cell_minimum_width);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            System.err.println("resize on touch " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startIdx = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float endIdx = event.getX();
                float originalWidth = columnsWidth.get(idx);
                // The same drag arithmetic is used here. For example, width 120 with down at x=40
                // and up at x=90 gives 120 + 50 = 170.
                float newWidth = originalWidth - (int) (startIdx - endIdx);
                newWidth = newWidth >= minWidth ? newWidth : minWidth;
                columnsWidth.set(idx, (int) newWidth);

                SharedPreferences prefs = mActivity.getPreferences(0);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(getPreferenceColumnWidthName(idx), (int) newWidth);
                edit.commit();
                makeTableHeader();
                // Column 0 is drawn by the fixed column list and the rest by the main list, so
                // only the affected adapter is refreshed.
                if (idx == 0) //fixed column
                    fixedColumnAdapter.notifyDataSetChanged();
                else
                    mainRecyclerAdapter.notifyDataSetChanged();
            }
            return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
        }
    }

    @FunctionalInterface
    public interface LastVisitDataAccess {
        public boolean getLastVisitData(String objectId);
    }

    public class SyncGridListener {
        // Scrolls the main grid to the vertical offset of the fixed column
        public void syncGrid() {
            int fixedOffset = fixedColumnList.computeVerticalScrollOffset();
            int mainOffset = monitoringList.computeVerticalScrollOffset();
            if (fixedOffset != mainOffset) {
                monitoringList.scrollBy(0, fixedOffset - mainOffset);
            } else {
                // While both offsets match, this re-checks every 50 ms. The first time they differ
                // it scrolls once and stops polling.
                new Handler().postDelayed(this::syncGrid, 50L);
            }
        }
    }

    abstract class VoucherAfterParseStandardAction implements VoucherAfterParseAction {

        boolean scanMode;

        public VoucherAfterParseStandardAction(boolean scanMode) {
            this.scanMode = scanMode;
        }

        @Override
        public void addProduct(BarcodeProduct product) {
            // The voucher data is loaded by a task rather than inline, and this action object is
            // handed to it.
            new LoadVoucherDataTask(this).execute(product);
        }

        @Override
        public void onVoucherQueryError(String vouhcer) {
            showScaningErrorMsg(7, vouhcer, null, scanMode);
        }
    }

    private class VoucherWarningListener implements DialogFactoryListener {
        boolean scanMode;
        String[] data;

        VoucherWarningListener(String[] input, boolean scanMode) {
            this.data = input;
            this.scanMode = scanMode;

        }

        @Override
        public void dialogButtonPressed(int dialogId, int buttonPressed) {
            // Only a press with both dialog id and button equal to -1 proceeds. All other presses
            // are ignored.
            if (dialogId != -1 || buttonPressed != -1)
                return;

            // Columns 2 and 3 must hold integers, or parseInt throws. An error code of 0 means the
            // parse succeeded. Any other code is reported together with the full input row.
            int errorCode = parseBarcodeToProduct(data[1], Integer.parseInt(data[2]), Integer.parseInt(data[3]), data[4], new VoucherAfterParseStandardAction(scanMode) {
                @Override
                public void onParseSuccess() {
                    // The target dialog follows a scan only when the registry enables it for this
                    // docType and the form has a target field. Otherwise entry continues in the
                    // same mode.
                    boolean needToSetTarget = SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_select_target_after_scan_for_type_" + docType, 0) == 1;

                    if (hasTargetField && needToSetTarget)
                        showTargetDlg();
                    else
                        contineEnteringVouchers();
                }
            });
            if (errorCode != 0)
                showScaningErrorMsg(errorCode, data[1], data, scanMode);
        }

        private void contineEnteringVouchers() {
            if (scanMode)
                startScanApp(1115);
            else
                showVoucherInputDialog();
        }

        private void showTargetDlg() {
            int mode = scanMode ? VoucherTargetDialog.CONTINOUS_SCANNIG_MODE : VoucherTargetDialog.CONTINOUS_INPUT_MODE;
            // The position assumes the voucher just parsed was appended as the last row of
            // products. With an empty list this passes -1, and the dialog returns without showing.
            new VoucherTargetDialog().showVouchersTargetDialog(false, products.size() - 1, mode);
        }
    }
}
