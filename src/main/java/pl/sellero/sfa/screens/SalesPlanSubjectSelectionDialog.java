/*
 * A dialog fragment that picks a sales plan subject from MerchandiseList: a brand, or, with SKU
 * enabled, a brand and then an SKU within it. newInstance stores the mode and the current item id
 * in the arguments, which onCreateView reads. onViewCreated fills the spinners and preselects the
 * brand. Each brand selection reloads the SKU list in onItemSelected. Submit calls the listener,
 * which can read the choice through getSelectedItemId, then dismisses.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.MerchandiseList;

public class SalesPlanSubjectSelectionDialog extends DialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private static final String SKU_ENABLED = "sku_enabled";
    private static final String ITEM_ID = "item_id";
    public static final String TAG = "SalesPlanSubjectSelectionDialog";
    private boolean SKUEnabled;
    /**
     * Set only in SKU mode, so that only the first SKU list load, caused by the preselected brand,
     * picks the current SKU; later brand changes keep the spinner's default.
     */
    private boolean firstStart;
    private String itemId;
    private Spinner producerSpinner, brandSpinner, SKUSpinner;
    private Button submitButton, cancelButton;
    private TextView SKUText;
    /**
     * Without a listener, submit still dismisses, and the choice is not passed on.
     */
    @Nullable
    private OnDecisionListener decisionListener;
    private Vector<String[]> SKUVector, brandsVector;
    private MerchandiseList merchandiseList;

    /**
     * The values go into the fragment arguments so that onCreateView can read them after the
     * fragment is recreated; cancellable is applied through setCancelable.
     */
    public static SalesPlanSubjectSelectionDialog newInstance(boolean SKUEnabled, String itemId, boolean cancellable) {
        SalesPlanSubjectSelectionDialog salesPlanSubjectSelectionDialog = new SalesPlanSubjectSelectionDialog();
        Bundle salesPlanSubjectSelectionDialogArguments = new Bundle();
        salesPlanSubjectSelectionDialogArguments.putBoolean(SKU_ENABLED, SKUEnabled);
        salesPlanSubjectSelectionDialogArguments.putString(ITEM_ID, itemId);
        salesPlanSubjectSelectionDialog.setArguments(salesPlanSubjectSelectionDialogArguments);
        salesPlanSubjectSelectionDialog.setCancelable(cancellable);
        return salesPlanSubjectSelectionDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing flag means brand mode.
        SKUEnabled = getArguments().getBoolean(SKU_ENABLED, false);
        itemId = getArguments().getString(ITEM_ID);
        return inflater.inflate(R.layout.sales_plan_subject_selection_form, container, false);
    }

    public void setOnDecisionListener(OnDecisionListener decisionInterface) {
        this.decisionListener = decisionInterface;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        merchandiseList = MerchandiseList.getInstance();
        producerSpinner = view.findViewById(R.id.salesPlanSubjectDialogProducerSpinner);
        brandSpinner = view.findViewById(R.id.salesPlanSubjectDialogBrandSpinner);
        SKUSpinner = view.findViewById(R.id.salesPlanSubjectDialogSKUSpinner);
        SKUText = view.findViewById(R.id.salesPlanSubjectDialogSKULabel);
        submitButton = view.findViewById(R.id.salesPlanSubjectDialogSubmitButton);
        cancelButton = view.findViewById(R.id.salesPlanSubjectDialogCancelButton);

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        producerSpinner.setEnabled(false);
        // The producer spinner shows MerchandiseList's single producer name and is disabled, so it
        // cannot be changed.
        producerSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.vacation_request_combobox_row, R.id.vacationTypeTextViewItem, new String[]{merchandiseList.getProducerName()}));
        brandsVector = new Vector<>();
        SKUVector = new Vector<>();
        brandsVector = merchandiseList.getBrands();
        brandSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.vacation_request_combobox_row, R.id.vacationTypeTextViewItem, merchandiseList.getBrandsAdapter()));
        brandSpinner.setOnItemSelectedListener(this);
        if (SKUEnabled) {
            getDialog().setTitle(getContext().getString(R.string.sales_plan_subject_selection_SKU_title));
            SKUSpinner.setVisibility(View.VISIBLE);
            SKUText.setVisibility(View.VISIBLE);
            firstStart = true;
            // In SKU mode itemId is an SKU id, so its brand is looked up to preselect the brand.
            // The resulting selection event runs onItemSelected, which then selects the SKU.
            brandSpinner.setSelection(merchandiseList.getBrandPosition(merchandiseList.getSKUBrandId(itemId)));
        } else {
            getDialog().setTitle(getContext().getString(R.string.sales_plan_subject_selection_brand_title));
            SKUSpinner.setVisibility(View.GONE);
            SKUText.setVisibility(View.GONE);
            // In brand mode itemId is itself a brand id.
            brandSpinner.setSelection(merchandiseList.getBrandPosition(itemId));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Submit and the SKU spinner are disabled while the SKU list is rebuilt for the new brand
        // position, then enabled again.
        submitButton.setEnabled(false);
        SKUSpinner.setEnabled(false);
        // The brand position maps to a brand id, which filters the SKUs; SKUVector is kept for
        // mapping SKU positions back to ids.
        SKUVector = merchandiseList.getFilteredSKU(merchandiseList.getBrandId(position));
        SKUSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.vacation_request_combobox_row, R.id.vacationTypeTextViewItem, merchandiseList.getSKUAdapter(SKUVector)));
        if (firstStart) {
            firstStart = false;
            SKUSpinner.setSelection(merchandiseList.getSKUPosition(itemId, SKUVector));
        }
        SKUSpinner.setEnabled(true);
        submitButton.setEnabled(true);
    }

    /**
     * Maps the selected spinner position back to an id: an SKU id through SKUVector in SKU mode,
     * otherwise a brand id.
     */
    public String getSelectedItemId() {
        if (SKUEnabled) {
            return merchandiseList.getSKUId(SKUSpinner.getSelectedItemPosition(), SKUVector);
        } else {
            return merchandiseList.getBrandId(brandSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            if (decisionListener != null) {
                // The listener runs before dismiss, while the spinners still hold the selection it
                // may read.
                decisionListener.onOkClicked(this);
            }
            dismiss();
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Callback for the submit button; it receives the dialog so it can call getSelectedItemId.
     */
    interface OnDecisionListener {
        public void onOkClicked(SalesPlanSubjectSelectionDialog dialog);
    }
}
