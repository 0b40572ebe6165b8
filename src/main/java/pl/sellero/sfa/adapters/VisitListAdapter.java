/*
 * Shows the forms of a customer visit as rows with a title, an edit dot, a status circle, and a
 * background and text color read from registry keys chosen by the item's new, mandatory and status
 * flags. Each getView also stores the item's mandatory flag in the shared
 * BlueSharkOfflineVisitData map and may hide the title through a per-form registry key. For an
 * edited form that is mandatory or needs a visit to edit, it also hands the whole list to a new
 * SurveyFillChecker. The list is replaced by reference through setFormListElements, and the caller
 * must call notifyDataSetChanged to redraw.
 */
package pl.sellero.sfa.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.visit.SurveyFillChecker;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

import timber.log.Timber;

public class VisitListAdapter extends BaseAdapter {

    /**
     * Registry values for the per-form hide key: HIDE_ROW hides the title, SHOW_ROW is the
     * default, and any other value also shows it.
     */
    private static final String SHOW_ROW = "0";
    private static final String HIDE_ROW = "1";

    private Activity act;
    private List<CustomerVisitItem> formListElements;
    private SurveyFillChecker surveyFillChecker;

    public VisitListAdapter(Activity act){
        this.act = act;
        formListElements = new ArrayList<>();
    }

    /**
     * Keeps the given list by reference and does not notify; the list must be non-null, since its
     * size is logged first.
     */
    public void setFormListElements(List<CustomerVisitItem> aFormListElements){
        Timber.i("Setting formList: %s", aFormListElements.size());
        formListElements = aFormListElements;
    }

    @Override
    public void notifyDataSetChanged() {
        Timber.i("Notifying data set changed");
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return formListElements.size();
    }

    @Override
    public CustomerVisitItem getItem(int position) {
        // Positions past the end give null instead of throwing; negative positions still go to
        // List.get.
        if(position < formListElements.size()) {
            return formListElements.get(position);
        }else{
           return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Answers from the first item whose id matches; an id not in the list gives false.
     */
    public boolean wasFormEdited(int formId){
        for(CustomerVisitItem visitItem : formListElements){
            if(visitItem.getId() == formId){
                return visitItem.wasEdited();
            }
        }
        return false;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = act.getLayoutInflater();
            convertView = inflater.inflate(R.layout.customer_card_visit_row, null);
        }

        if (formListElements.size() > 0) {
            TextView formName = (TextView) convertView.findViewById(R.id.customerVisitListRowTitle);
            formName.setText(formListElements.get(pos).getTitle());

            ImageView dotEditImage = (ImageView) convertView.findViewById(R.id.customerVisistListRowDot);

            // The dot marks edited forms; INVISIBLE keeps its layout space, unlike the GONE used
            // for status 3 below.
            if (formListElements.get(pos).wasEdited()) {
                dotEditImage.setVisibility(View.VISIBLE);
            } else {
                dotEditImage.setVisibility(View.INVISIBLE);
            }

            LinearLayout mainFormLayout = (LinearLayout) convertView.findViewById(R.id.customerVisitListRowMainLayout);
            // A fresh state list is built on each bind, with gray for pressed and focused first
            // and catch-all entries added below. A StateListDrawable uses the first matching
            // entry, so the first catch-all added sets the normal background and later ones are
            // never shown. Example: a new item with status 1 gets the new-item background (default
            // 70C3FF) but the open-item text color (default F24343), because setTextColor keeps
            // the last value.
            StateListDrawable highlightSelectedItem = new StateListDrawable();
            highlightSelectedItem.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
            highlightSelectedItem.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));

            ImageView noFormsImg = (ImageView) convertView.findViewById(R.id.customerVisistListRowCircle);
            // Status 3 shows the circle and removes the edit dot even for an edited form.
            if (formListElements.get(pos).getStatus() == 3) {
                noFormsImg.setVisibility(View.VISIBLE);
                dotEditImage.setVisibility(View.GONE);
            }else {
                noFormsImg.setVisibility(View.GONE);
            }

            if(formListElements.get(pos).isNew()){
                // Color.parseColor accepts only RRGGBB or AARRGGBB after the '#' prepended here,
                // so each color registry value must hold 6 or 8 hex digits.
                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_new_item_background","70C3FF");
                highlightSelectedItem.addState(new int[]{}, new ColorDrawable(Color.parseColor("#"+color)));
                mainFormLayout.setBackgroundDrawable(highlightSelectedItem);
                String textColor = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_new_item_text","000000");
                formName.setTextColor(Color.parseColor("#"+textColor));
            }

            if(formListElements.get(pos).isMandatory()){
                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_mandatory_item_background","FF7575");
                highlightSelectedItem.addState(new int[]{}, new ColorDrawable(Color.parseColor("#"+color)));
                mainFormLayout.setBackgroundDrawable(highlightSelectedItem);
                String textColor = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_mandatory_item_text","000000");
                formName.setTextColor(Color.parseColor("#"+textColor));
            }

            // Runs on every bind, so the shared map holds the mandatory flag of each form drawn so
            // far.
            updateMandatoryOfCustomerItemMap(formListElements.get(pos));


            // Status 1 uses the open-item keys; every other status, 3 included, uses the
            // processed-item keys.
            if(formListElements.get(pos).getStatus() == 1) {
                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_background","FFFFFF");
                highlightSelectedItem.addState(new int[]{}, new ColorDrawable(Color.parseColor("#"+color)));
                mainFormLayout.setBackgroundDrawable(highlightSelectedItem);
                String textColor = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_text","F24343");
                formName.setTextColor(Color.parseColor("#"+textColor));
            }else{
                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_background","FFFFFF");
                highlightSelectedItem.addState(new int[]{}, new ColorDrawable(Color.parseColor("#"+color)));
                mainFormLayout.setBackgroundDrawable(highlightSelectedItem);
                String textColor = SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_text","404040");
                formName.setTextColor(Color.parseColor("#"+textColor));
            }

            if(mainFormLayout.getBackground() == null){
                highlightSelectedItem.addState(new int[]{}, new ColorDrawable(Color.WHITE));
                mainFormLayout.setBackgroundDrawable(highlightSelectedItem);
            }

            showOrHideRow(formListElements.get(pos), formName);
        }

        // Only edited forms that are mandatory or need a visit to edit trigger this, and each such
        // bind builds a new SurveyFillChecker and passes it the whole list, not only this item.
        if(formListElements.get(pos).wasEdited() && isSurveyMandatoryOrNeedVisitToEdit(pos)){
            surveyFillChecker = new SurveyFillChecker(this.act);
            surveyFillChecker.saveFormListElements(formListElements);
        }
        return convertView;
    }

    private void updateMandatoryOfCustomerItemMap(CustomerVisitItem item){

        // Reads the singleton's map, puts the item's id as a string with its isMandatory value,
        // replacing any earlier entry for that id, and stores the map back.
        BlueSharkOfflineVisitData sp = BlueSharkOfflineVisitData.getInstance();
        Map <String, Boolean> mandatoryOfCustomerItemMap = sp.getMandatoryOfCustomerItemMap();
        mandatoryOfCustomerItemMap.put(String.valueOf(item.getId()), item.isMandatory());
        sp.setMandatoryOfCustomerItemMap(mandatoryOfCustomerItemMap);
    }

    private boolean isSurveyMandatoryOrNeedVisitToEdit(int elementPostion){
        return (formListElements.get(elementPostion).isMandatory() || formListElements.get(elementPostion).isNeedVisitToEdit());
    }

    private void showOrHideRow(CustomerVisitItem item, TextView formName){
        int itemId = item.getId();
        // The key is the fixed prefix plus the form id, so id 42 gives
        // tasks_list_hide_form_uifid42. Only the value "1" hides the title, a missing key falls
        // back to "0", and the rest of the row keeps its visibility.
        String hideRowRegistryValue = SysRegistryUtils.getInstance().getStringRegistryValue("tasks_list_hide_form_uifid" + itemId, SHOW_ROW);
        if(hideRowRegistryValue.equals(HIDE_ROW)) formName.setVisibility(View.GONE);
        else formName.setVisibility(View.VISIBLE);
    }

}
